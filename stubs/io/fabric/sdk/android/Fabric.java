// Stand-in for the Fabric SDK initializer; there is no crash-reporting service, so it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
