// Stand-in for the AppFlood ad SDK's video ad view (obfuscated com.appflood.c.a); with no ad service no video loads.
package com.appflood.c;

import android.content.Context;
import android.view.View;

import com.appflood.AFBannerView;

public class a {
    private final View view;

    public a(Context context) {
        view = new View(context);
    }

    public void a(int adType) {
    }

    public void a(AFBannerView.a listener) {
    }

    public void a(int width, int height, int mode) {
    }

    public View c() {
        return view;
    }

    public void d() {
    }
}
