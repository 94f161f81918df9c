// Stand-in for the AppFlood ad SDK's device info (obfuscated com.appflood.e.c): j is the platform API level.
package com.appflood.e;

import android.os.Build;

public class c {
    public static int j = Build.VERSION.SDK_INT;
}
