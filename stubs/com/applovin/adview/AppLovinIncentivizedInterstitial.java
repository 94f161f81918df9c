// Stand-in for the AppLovin SDK rewarded video. Preload fails ("no fill") unless a test calls testSetRewardReady(true).
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private static boolean rewardReady;
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    /** Test hook, never called by the app: the next preload receives one rewarded video (true) or none. */
    public static void testSetRewardReady(boolean ready) {
        rewardReady = ready;
    }

    public void preload(AppLovinAdLoadListener listener) {
        if (rewardReady) {
            rewardReady = false;
            ad = new AppLovinAd() {
            };
            listener.adReceived(ad);
        } else {
            listener.failedToReceiveAd(204);
        }
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
        AppLovinAd shown = ad;
        ad = null;
        if (shown == null) {
            return;
        }
        if (displayListener != null) {
            displayListener.adDisplayed(shown);
        }
        if (playbackListener != null) {
            playbackListener.videoPlaybackBegan(shown);
            playbackListener.videoPlaybackEnded(shown, 100d, true);
        }
        if (rewardListener != null) {
            rewardListener.userRewardVerified(shown, new HashMap());
        }
        if (displayListener != null) {
            displayListener.adHidden(shown);
        }
    }
}
