// Stand-in for the AppFlood ad SDK entry point; with no ad service, a banner preload never finishes.
package com.appflood;

import android.content.Context;

import org.json.JSONObject;

public class AppFlood {
    public interface AFRequestDelegate {
        void onFinish(JSONObject result);
    }

    public static void initialize(Context context, String appKey, String secretKey, int adType) {
    }

    public static void preloadBanner(int bannerType, AFRequestDelegate delegate) {
    }
}
