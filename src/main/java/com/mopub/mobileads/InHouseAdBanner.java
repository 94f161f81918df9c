/*
 * MoPub custom banner event that serves a locally inflated layout instead of a network ad.
 * loadBanner needs an Activity context, inflates the view once and reports it loaded about 100 ms
 * later through a Handler. A tap reports the click and then opens MainActivity with the REMOVE_ADS
 * action. onInvalidate only detaches the view, so a later load can reuse it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.mopub.common.util.Views;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;

import java.util.Map;

class InHouseAdBanner extends CustomEventBanner implements View.OnClickListener {
    private View adView;
    private CustomEventBannerListener listener;
    private Handler handler;
    private Context context;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.context = context;
        this.listener = listener;

        if (!(context instanceof Activity)) {
            this.listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // new Handler() binds to the calling thread's Looper, so the delayed callback runs on that
        // same thread.
        if (handler == null) {
            handler = new Handler();
        }

        if (adView == null) {
            adView = LayoutInflater.from(context).inflate(R.layout.in_house_ad, null);
            adView.setOnClickListener(this);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("MoPub", "In House banner ad loaded successfully. Showing ad...");
                // Reads the fields when it runs, so it reports the view to whichever listener the
                // latest loadBanner call stored.
                InHouseAdBanner.this.listener.onBannerLoaded(InHouseAdBanner.this.adView);
            }
        }, 100);
    }

    @Override
    protected void onInvalidate() {
        Views.removeFromParent(adView);
    }

    @Override
    public void onClick(View view) {
        Log.d("MoPub", "In House banner ad clicked.");
        listener.onBannerClicked();

        Intent removeAd = new Intent(context, MainActivity.class);
        removeAd.setAction("hdn.android.countdown.REMOVE_ADS");
        // SINGLE_TOP delivers the intent to a MainActivity already at the top of the stack instead
        // of starting another instance.
        removeAd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(removeAd);
    }
}
