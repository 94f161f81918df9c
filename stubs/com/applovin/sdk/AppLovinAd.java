// Stand-in for the AppLovin SDK ad type.
package com.applovin.sdk;

public interface AppLovinAd {
}
