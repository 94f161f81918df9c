// Stand-in for the Google Play services analytics install-referrer receiver (tracks nothing).
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * Empty here, so the install-referrer broadcast is dropped; the real receiver hands its
     * campaign data to Analytics.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
