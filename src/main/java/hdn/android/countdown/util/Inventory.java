/*
 * Holds the result of one inventory query: store listings and owned purchases, each in a map keyed
 * by SKU. The package-private add methods fill the maps and the public getters read them.
 */
package hdn.android.countdown.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned products and product listings, as returned by one inventory query.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a new list on each call, so callers can change it without touching the map. The
        // order follows the HashMap and is unspecified.
        return new ArrayList<String>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
