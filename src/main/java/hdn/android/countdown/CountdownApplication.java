/*
 * Builds the shared services once per process in onCreate: JSON mappers, the HTTP client, the job
 * queue and the document store. It also publishes itself through the static instance and starts
 * billing setup, whose result arrives asynchronously. Owned SKUs reach the purchases set from the
 * inventory query after setup and from the purchase-finished listener handed to purchase flows.
 * Both paths go through addPurchase, which also posts AppFeatureChanged events on the default
 * EventBus. Because of that, hasUpgrade can report a bought product as missing until the inventory
 * query completes.
 */
package hdn.android.countdown;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendedor.fncd.model.User;
import com.firebase.client.Firebase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.thefinestartist.Base;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Promotion;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.UpdatePropertyAction;
import hdn.android.countdown.invite.AuthenticationListener;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.notify.NotifyHandler;
import hdn.android.countdown.util.BooleanSerializer;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.util.IabHelper;
import hdn.android.countdown.util.IabResult;
import hdn.android.countdown.util.Inventory;
import hdn.android.countdown.util.Purchase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Application singleton: creates the store, the notification handler, the sign-in listener and the
 * shared clients, and keeps the set of owned in-app products.
 */
public class CountdownApplication extends Application {
    static final String TAG = CountdownApplication.class.getName();

    /**
     * Null until onCreate runs; getInstance and the static hasRemoveAd depend on it.
     */
    private static CountdownApplication instance;
    /**
     * Process-wide cache keyed by asset path, guarded by locking on the map itself.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Written from billing callbacks and read by hasUpgrade, so every access locks on the set.
     */
    private final Set<String> purchases = new HashSet<String>();
    private Gson gson;
    private ObjectMapper objectMapper;
    private OkHttpClient httpClient;
    private JobManager jobManager;
    private TransferManager transferManager;
    private CountdownStore datastore;
    private IabHelper iabHelper;

    /**
     * Handed to purchase flows through getPurchaseFinishedListener; a failed result or a null
     * purchase adds nothing.
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess() && purchase != null) {
                addPurchase(purchase.getSku());
            }
        }
    };

    public static CountdownApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else is built, so getInstance is non-null for any code run by
        // the calls below.
        instance = this;
        Base.initialize(this);
        Firebase.setAndroidContext(this);
        // Boolean values are handled by BooleanSerializer instead of Gson's default handling.
        gson = new GsonBuilder().registerTypeAdapter(Boolean.class, new BooleanSerializer()).create();
        // JSON properties with no matching field are skipped instead of failing the read.
        objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        httpClient = new OkHttpClient();
        jobManager = new JobManager(this);
        datastore = new CountdownStore(this);
        // Events of the older SQLite tables move into the document store once.
        Properties properties = datastore.getAppProperties();
        // Any value other than the exact string "true", including an absent property, runs the
        // migration.
        if (!"true".equals(properties.getProperty("sqlite.migrated"))) {
            datastore.getCouchbaseHelper().migrateEvents(datastore.getSqliteEventList());
            properties.setProperty("sqlite.migrated", "true");
        }
        // The returned handler is not kept; the call is made for its side effects.
        NotifyHandler.getInstance(this);
        // No reference is kept; the object is constructed for its side effects.
        new AuthenticationListener();
        iabHelper = new IabHelper(this);
        // A failed setup never queries the inventory, leaving purchases empty, so only
        // referral-based upgrades count.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // Queries ownership of IN_APP_SKU_LIST; each owned SKU goes through
                    // addPurchase, the same as a completed purchase.
                    iabHelper.queryInventoryAsync(false, CountdownConstants.IN_APP_SKU_LIST, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isSuccess()) {
                                for (String sku : inventory.getAllOwnedSkus()) {
                                    addPurchase(sku);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void addPurchase(String sku) {
        Log.d(TAG, "owned " + sku);
        synchronized (purchases) {
            purchases.add(sku);
        }
        // Events are posted after the lock is released, so subscribers do not run while holding
        // purchases.
        EventBus.getDefault().post(new AppFeatureChanged(sku, "true"));
        // The ad-free bundle also announces REMOVE_ADS_SKU, so listeners keyed on that SKU update,
        // matching the bundle rule in hasUpgrade.
        if (CountdownConstants.BUNDLE_FONTS345_ADREMOVE_SKU.equals(sku)) {
            EventBus.getDefault().post(new AppFeatureChanged(CountdownConstants.REMOVE_ADS_SKU, "true"));
        }
    }

    /**
     * A product is owned when it was bought, when a bought bundle holds it (the font bundles hold
     * the fonts, the ad-free bundle also removes ads), or when the user's referrals reach its
     * referral value.
     */
    public boolean hasUpgrade(String sku) {
        synchronized (purchases) {
            // Any SKU starting with "font." counts once either fonts345 bundle is owned, whether
            // or not it is one of the fonts sold singly.
            if (purchases.contains(sku)
                    || (sku.startsWith("font.") && (purchases.contains(CountdownConstants.BUNDLE_FONTS345_SKU)
                    || purchases.contains(CountdownConstants.BUNDLE_FONTS345_ADREMOVE_SKU)))
                    || (CountdownConstants.REMOVE_ADS_SKU.equals(sku)
                    && purchases.contains(CountdownConstants.BUNDLE_FONTS345_ADREMOVE_SKU))) {
                return true;
            }
        }
        // Checked outside the lock. A SKU with no referral value returns false; with a value of 3,
        // a user with 3 or more referrals owns it.
        Integer referrals = CountdownConstants.SKU_REFERRAL_VALUES.get(sku);
        // datastore is null before onCreate, so the check answers false instead of throwing.
        User user = datastore == null ? null : datastore.getUser();
        return referrals != null && user != null && user.getReferrals() >= referrals;
    }

    public boolean hasFont(int fontId) {
        return CountdownUtils.hasFont(this, fontId);
    }

    /**
     * Needs onCreate to have set instance; before that the call throws NullPointerException.
     */
    public static boolean hasRemoveAd() {
        return instance.hasUpgrade(CountdownConstants.REMOVE_ADS_SKU);
    }

    /**
     * If createFromAsset throws, nothing is cached and the exception reaches the caller, so a
     * later call tries again.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                typefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * Falls back to the second asset when the first is empty or cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String font, String fallbackAssetPath) {
        // A null or empty font goes straight to the fallback. The fallback call is not guarded, so
        // its failure propagates.
        if (!TextUtils.isEmpty(font)) {
            try {
                return getTypeface(context, font);
            } catch (RuntimeException e) {
                Log.w(TAG, "no font " + font);
            }
        }
        return getTypeface(context, fallbackAssetPath);
    }

    public CountdownStore getDatastore() {
        return datastore;
    }

    public Gson getGson() {
        return gson;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Picasso.with returns the library's shared instance; nothing is stored here.
     */
    public Picasso getPicasso() {
        return Picasso.with(this);
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Created on first use under the object lock, so concurrent callers share one instance built
     * with anonymous AWS credentials.
     */
    public synchronized TransferManager getTransferManager() {
        if (transferManager == null) {
            transferManager = new TransferManager(new AnonymousAWSCredentials());
        }
        return transferManager;
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
        return purchaseFinishedListener;
    }

    /**
     * The running promotion of the older upgrades screen, kept as JSON in the app property
     * "promotion"; null when there is none.
     */
    public Promotion getPromotion() {
        // Needs datastore, so onCreate must have run; a malformed JSON value makes Gson throw.
        String json = datastore.getAppProperties().getProperty("promotion");
        return json == null ? null : gson.fromJson(json, Promotion.class);
    }

    /**
     * Records a redeemed promotion code in the app properties; it grants nothing by itself.
     */
    public void registerRedeemCode(String code) {
        // Nothing is written here directly; the property changes only if a subscriber handles the
        // event.
        EventBus.getDefault().post(new UpdatePropertyAction("redeem.code", code));
    }
}
