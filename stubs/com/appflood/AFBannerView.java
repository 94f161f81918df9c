// Stand-in for the AppFlood ad SDK banner view: an empty FrameLayout.
package com.appflood;

import android.content.Context;
import android.widget.FrameLayout;

public class AFBannerView extends FrameLayout {
    /** Stand-in for the SDK's video-ad listener (obfuscated AFBannerView$a), which AFVideoActivity implements. */
    public interface a {
    }

    public AFBannerView(Context context, int bannerType) {
        super(context);
    }
}
