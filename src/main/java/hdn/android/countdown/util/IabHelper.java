package hdn.android.countdown.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.List;

/**
 * In-app billing (v3) helper: setup, inventory queries and purchases against the billing service.
 */
public class IabHelper {
    static final String TAG = IabHelper.class.getName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private static final String[] RESPONSE_DESC = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    private final String packageName;
    private boolean setupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
        packageName = context.getPackageName();
    }

    public static String getResponseDesc(int code) {
        return code >= 0 && code < RESPONSE_DESC.length ? code + ":" + RESPONSE_DESC[code] : code + ":Unknown";
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = BillingServiceStandIn.isBillingSupported(packageName);
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        Log.d(TAG, "billing setup " + getResponseDesc(response));
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing not supported."));
        }
    }

    /**
     * Owned products, plus the listings of the given SKUs when querySkuDetails is set.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        for (String sku : BillingServiceStandIn.getPurchases(packageName)) {
            inv.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                String[] details = BillingServiceStandIn.getSkuDetails(packageName, sku);
                if (details != null) {
                    inv.addSkuDetails(new SkuDetails(sku, details[0], details[1], details[2]));
                }
            }
        }
        return inv;
    }

    /**
     * Runs queryInventory on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * The service answers the buy request at once, so the listener is called before this returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        int response = BillingServiceStandIn.buy(packageName, sku);
        Log.d(TAG, "buy " + sku + " " + getResponseDesc(response));
        IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful." : "Unable to buy item");
        if (listener != null) {
            listener.onIabPurchaseFinished(result, result.isSuccess() ? new Purchase(sku) : null);
        }
    }

    /**
     * Purchases finish inside launchPurchaseFlow, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
