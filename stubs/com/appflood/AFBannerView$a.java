// Stand-in for the AppFlood ad SDK's video-ad listener (obfuscated AFBannerView$a), which AFVideoActivity implements.
package com.appflood;

public interface AFBannerView$a {
}
