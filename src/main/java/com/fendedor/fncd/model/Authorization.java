/*
 * Immutable record of a sign-in state: a User, an app token, a Facebook token and an expiry, put
 * together through Builder. Every field is final, so a change means calling newBuilder(existing),
 * adjusting fields and calling build() again. authenticated() and facebookAuthenticated() only
 * test whether the matching token is non-empty.
 */
package com.fendedor.fncd.model;

import android.text.TextUtils;

import java.io.Serializable;

public final class Authorization implements Serializable {
    /**
     * Built with no tokens, so both authenticated() and facebookAuthenticated() return false for
     * it.
     */
    public static final Authorization ANONYMOUS = newBuilder().withUser(User.ANONYMOUS).build();

    private final User user;
    private final String token;
    private final String facebookToken;
    private final long expire;

    private Authorization(Builder builder) {
        user = builder.user;
        token = builder.token;
        facebookToken = builder.facebookToken;
        expire = builder.expire;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies references, so the new Builder and the original share the same User object.
     */
    public static Builder newBuilder(Authorization copy) {
        Builder builder = new Builder();
        builder.user = copy.user;
        builder.token = copy.token;
        builder.facebookToken = copy.facebookToken;
        builder.expire = copy.expire;
        return builder;
    }

    public boolean facebookAuthenticated() {
        // TextUtils.isEmpty treats null and "" alike, so an unset token and an empty one both
        // count as absent.
        return !TextUtils.isEmpty(facebookToken);
    }

    public boolean authenticated() {
        return !TextUtils.isEmpty(token);
    }

    public User getUser() {
        return user;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }

    public static final class Builder {
        private User user;
        private String token;
        private String facebookToken;
        private long expire;

        private Builder() {
        }

        public Builder withUser(User val) {
            user = val;
            return this;
        }

        public Builder withToken(String val) {
            token = val;
            return this;
        }

        public Builder withFacebookToken(String val) {
            facebookToken = val;
            return this;
        }

        public Builder withExpire(long val) {
            expire = val;
            return this;
        }

        /**
         * No field is checked; any field left unset stays null or 0.
         */
        public Authorization build() {
            return new Authorization(this);
        }
    }
}
