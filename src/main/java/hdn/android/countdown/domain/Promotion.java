/*
 * A data holder with getters only, so its fields are filled by a deserializer or stay at their
 * defaults.
 */
package hdn.android.countdown.domain;

import java.util.Set;

/**
 * A promotion shown on the older upgrades screen: a clickable panel, a time window and the codes
 * that can be redeemed during it.
 */
public class Promotion {

    private String panelImage;
    private String panelLink;
    private long startTime;
    private long endTime;
    private Set<String> redeemCodes;

    public String getPanelImage() {
        return panelImage;
    }

    public String getPanelLink() {
        return panelLink;
    }

    public boolean isPromoTime() {
        long now = System.currentTimeMillis();
        // The window is half-open: it includes startTime and ends just before endTime, both
        // compared with System.currentTimeMillis.
        return now >= startTime && now < endTime;
    }

    public boolean checkRedeemCode(String code) {
        // A missing code set matches no code.
        return redeemCodes != null && redeemCodes.contains(code);
    }
}
