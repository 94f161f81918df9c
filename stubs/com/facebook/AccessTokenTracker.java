// Stand-in for the Facebook SDK 4.x token tracker: tracks from construction and is told of every AccessToken.setCurrentAccessToken change.
package com.facebook;

public abstract class AccessTokenTracker {
    public AccessTokenTracker() {
        // A tracker stays registered for good, since this stub has no stopTracking as the SDK
        // does.
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
