// Stand-in for the AppFlood ad SDK banner view: an empty FrameLayout.
package com.appflood;

import android.content.Context;
import android.widget.FrameLayout;

public class AFBannerView extends FrameLayout {
    public AFBannerView(Context context, int bannerType) {
        super(context);
    }
}
