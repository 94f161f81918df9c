// Stand-in for the AppFlood ad SDK's ad-event reporter (obfuscated com.appflood.c.ab); with no ad service it reports nowhere.
package com.appflood.c;

public class ab {
    private static final ab instance = new ab();

    public static ab a() {
        return instance;
    }

    public void a(boolean shown, Object params) {
    }

    public void a(boolean closedEarly) {
    }

    public void a(boolean success, int adType) {
    }
}
