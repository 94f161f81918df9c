// Stand-in for the AdColony 2.x SDK ad base class.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean shown;

    public boolean shown() {
        return shown;
    }
}
