// Stand-in for the AdColony 2.x SDK rewarded video: show() plays nothing and rewards only when the test hook made an ad ready.
package com.jirbo.adcolony;

import java.util.ArrayList;

public class AdColonyV4VCAd extends AdColonyAd {
    private AdColonyAdListener listener;

    /**
     * The zone id is ignored, so readiness is one shared flag for every zone.
     */
    public AdColonyV4VCAd(String zoneId) {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isReady() {
        return AdColony.rewardReady;
    }

    public void show() {
        shown = AdColony.rewardReady;
        AdColony.rewardReady = false;
        if (shown) {
            if (listener != null) {
                listener.onAdColonyAdStarted(this);
            }
            for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners)) {
                l.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
            }
        }
        if (listener != null) {
            listener.onAdColonyAdAttemptFinished(this);
        }
    }
}
