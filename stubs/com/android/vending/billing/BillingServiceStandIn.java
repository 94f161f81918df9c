// Stand-in for the Play in-app billing service (v3) that util.IabHelper talks to. Nothing is owned and no purchase
// completes; only a test's own call to markOwned(sku) makes a SKU owned.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingServiceStandIn {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final Set<String> owned = new LinkedHashSet<String>();
    private static final Map<String, String[]> details = new HashMap<String, String[]>();

    static {
        // Titles, descriptions and prices are fixed text here. The real service answers those set
        // in the Play Console, priced in the user's currency.
        product("widget.premium", "Premium widget", "Large home-screen widgets with details and background", "$1.99");
        product("cloud.backup", "Cloud backup", "Back up and sync events with your account", "$0.99");
        product("bundle.fonts345", "Font bundle", "Three extra countdown fonts", "$1.49");
        product("bundle.fonts345_adremove", "Font bundle and no ads", "Three extra fonts, and ads removed", "$2.49");
        product("remove_ads.test", "Remove ads", "Use the app without ads", "$0.99");
        product("font.romantiques", "Romantiques font", "Countdown font", "$0.99");
        product("font.idroid", "iDroid font", "Countdown font", "$0.99");
        product("font.freshman", "Freshman font", "Countdown font", "$0.99");
    }

    private static void product(String sku, String title, String description, String price) {
        details.put(sku, new String[]{title, description, price});
    }

    /** Test hook, never called by the app: the SKU counts as bought from now on. */
    public static synchronized void markOwned(String sku) {
        owned.add(sku);
    }

    public static int isBillingSupported(String packageName) {
        // Always OK here for any package. The real service can answer BILLING_UNAVAILABLE (3).
        return RESULT_OK;
    }

    public static synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<String>(owned);
    }

    /** Title, description and price of a SKU, or null for an unknown one. */
    public static String[] getSkuDetails(String packageName, String sku) {
        return details.get(sku);
    }

    /** Answers the response code of a buy request: no product can be bought here. */
    public static int buy(String packageName, String sku) {
        return RESULT_ITEM_UNAVAILABLE;
    }
}
