/*
 * Adapts an AppFlood banner to MoPub's custom banner contract. loadBanner first checks that the
 * context is an Activity and that the server extras hold integer width and height. It then
 * initializes AppFlood, starts a preload with this object as the request delegate, and creates the
 * banner view, listening for its clicks. The stored listener hears of failure at once, of a load
 * when onFinish arrives, and of each click; onInvalidate detaches the view.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.appflood.AFBannerView;
import com.appflood.AppFlood;
import com.appflood.AppFlood.AFRequestDelegate;
import com.mopub.common.util.Views;

import hdn.android.countdown.R;

import java.util.Map;

import org.json.JSONObject;

class AppfloodAdBanner extends CustomEventBanner implements View.OnClickListener,AFRequestDelegate {

    static final String TAG = AppfloodAdBanner.class.getName();

    AFBannerView afBannerView;

    public static final String AD_UNIT_ID_KEY = "adUnitID";
    public static final String LOCATION_KEY = "location";
    public static final String AD_WIDTH_KEY = "adWidth";
    public static final String AD_HEIGHT_KEY = "adHeight";


    private CustomEventBanner.CustomEventBannerListener mBannerListener;


    @Override
    protected void loadBanner(Context context, CustomEventBanner.CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The listener is stored before any check so the failure branches below and the later
        // callbacks can all report through it.
        mBannerListener = customEventBannerListener;
        if(!(context instanceof Activity)){
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else if (extrasAreValid(serverExtras)) {
            final String adUnitId = serverExtras.get(AD_UNIT_ID_KEY);
            final int adWidth = Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            final int adHeight = Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));

            // A missing or empty ad unit id from the server falls back to the app key kept in
            // resources.
            String appKey = TextUtils.isEmpty(adUnitId) ? context.getString(R.string.appflood_app_key) : adUnitId;

            AppFlood.initialize(context, appKey,context.getString(R.string.appflood_secret_key), 671);
            AppFlood.preloadBanner(16, this);
            afBannerView = new AFBannerView(context, 16);
            afBannerView.setOnClickListener(this);

        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }


    @Override
    public void onClick(View view) {
        mBannerListener.onBannerClicked();
    }

    /**
     * The preload registered this object as its delegate, so this reports the view built in
     * loadBanner as the loaded banner.
     */
    @Override
    public void onFinish(JSONObject jsonObject) {
        mBannerListener.onBannerLoaded(afBannerView);
    }

    @Override
    protected void onInvalidate() {
        Views.removeFromParent(afBannerView);
    }

    /*
     * Verifies that the ad width and height are valid integers.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        boolean valid = true;
        try {
            // A missing key also counts as invalid, since Integer.parseInt(null) throws
            // NumberFormatException; for example adWidth "320" with no adHeight returns false.
            final int adWidth = Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            final int adHeight = Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
        } catch (NumberFormatException e) {
            valid = false;
        }
        return valid;
    }
}
