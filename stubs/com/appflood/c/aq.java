// Stand-in for the AppFlood ad SDK's main-thread helper (obfuscated com.appflood.c.aq).
package com.appflood.c;

import android.os.Handler;
import android.os.Looper;

public class aq {
    public static boolean g() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void a(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
