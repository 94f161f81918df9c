// Stand-in for the AppFlood ad SDK's utilities (obfuscated com.appflood.e.p): logging, a one-entry parameter map, enabling a view.
package com.appflood.e;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

public class p {
    private static final String TAG = "AppFlood";

    public static HashMap<String, Object> a(String key, Object value) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        return params;
    }

    public static void a() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void a(View view, boolean enabled) {
        view.setEnabled(enabled);
    }
}
