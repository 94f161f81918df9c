// Stand-in for the Facebook SDK 4.x access token; a test signs in via setCurrentAccessToken(new AccessToken(token, userId, expires)).
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessToken implements Parcelable {
    static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    /**
     * Trackers are called at once on the calling thread, and the token is kept only in memory,
     * whereas the SDK saves the current token and tells trackers through a local broadcast.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            for (AccessTokenTracker t : new ArrayList<AccessTokenTracker>(trackers)) {
                t.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(userId);
        dest.writeLong(expires.getTime());
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel in) {
            return new AccessToken(in.readString(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
