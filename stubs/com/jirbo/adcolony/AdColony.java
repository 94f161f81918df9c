// Stand-in for the AdColony 2.x SDK entry point. No ad is ever available unless a test calls testSetRewardReady(true).
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {
    static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    static boolean rewardReady;
    private static String zoneId;

    /**
     * Only clears both listener lists and keeps the first zone id; the real SDK starts loading ads
     * here.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        availabilityListeners.clear();
        v4vcListeners.clear();
        zoneId = zoneIds.length > 0 ? zoneIds[0] : null;
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.remove(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.remove(listener);
    }

    /**
     * Empty here, as is resume; in the real SDK these follow the activity's lifecycle.
     */
    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    /** Test hook, never called by the app: makes one rewarded video available (true) or withdraws it. */
    public static void testSetRewardReady(boolean ready) {
        rewardReady = ready;
        for (AdColonyAdAvailabilityListener l : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners)) {
            l.onAdColonyAdAvailabilityChange(ready, zoneId);
        }
    }
}
