// Stand-in for the Facebook SDK 4.x initializer (nothing to set up without the service).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
    }
}
