/*
 * Holds only the SKU of an owned product, fixed at construction.
 */
package hdn.android.countdown.util;

/**
 * An owned in-app product.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
