/*
 * Holds a user's profile and account data as a Serializable value object that callers create
 * through the nested Builder instead of a public constructor. newBuilder() starts empty, while
 * newBuilder(User) copies every field of an existing user so a caller can change a few with the
 * with* methods and build a new instance. Apart from setLastUpdated, fields change only by
 * building another User. Two getters derive values instead of returning the raw field: the profile
 * photo URL and the provider id, and the first depends on the second.
 */
package com.fendedor.fncd.model;

import android.text.TextUtils;

import java.io.Serializable;

public class User implements Serializable {
    /**
     * Any user whose userId equals this string counts as anonymous in isAnonymous(), not only the
     * ANONYMOUS instance below.
     */
    public static final String ANONYMOUS_USER_ID = "anonymous";
    /**
     * Shared sentinel with only the id set, so every other field keeps its default of null or
     * zero. getProviderId() on it returns the whole id "anonymous": the id has no colon, so
     * indexOf gives -1 and substring starts at 0.
     */
    public static final User ANONYMOUS = User.newBuilder().withUserId(ANONYMOUS_USER_ID).build();
    private String userId;
    private String username;
    private String profilePhoto;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private long createdDate;
    private String status;
    private String loginProvider;
    private String locale;
    private String gender;
    private int timezoneOffset;
    private int referrals;
    private long lastUpdated;
    private String providerId;
    private Address address;
    private String birthday;

    public int getReferrals() {
        return referrals;
    }

    public String getGender() {
        return gender;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public String getLocale() {
        return locale;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePhoto() {
        // A null or empty stored photo falls back to a picture URL built from getProviderId() at
        // 200 by 200. If both providerId and userId are empty, the id segment of that URL is
        // empty.
        if (TextUtils.isEmpty(profilePhoto))
            return "https://graph.facebook.com/" + getProviderId() + "/picture?width=200&height=200";

        return profilePhoto;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getStatus() {
        return status;
    }

    public String getLoginProvider() {
        return loginProvider;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * This is the only setter, so a User instance is not fully immutable. A change made here is
     * not seen by Builders already created from this user.
     */
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getProviderId() {
        // Without a stored providerId, the id is taken from userId after its first colon, so
        // "x:123" gives "123". An id with no colon is returned whole, and a null or empty userId
        // gives "".
        if (TextUtils.isEmpty(providerId))
            return TextUtils.isEmpty(userId) ? "" : userId.substring(userId.indexOf(":") + 1);
        else
            return providerId;
    }

    public Address getAddress() {
        return address;
    }

    public boolean isAnonymous() {
        // Calling equals on the constant means a null userId gives false instead of throwing.
        return ANONYMOUS_USER_ID.equals(userId);
    }

    // This constructor to be used exclusively by the Builder
    private User(Builder builder) {
        // Each field is copied one by one. A field added to User needs a line here, in the Builder
        // and in newBuilder(User), or it will silently keep its default.
        userId = builder.userId;
        username = builder.username;
        profilePhoto = builder.profilePhoto;
        email = builder.email;
        password = builder.password;
        firstName = builder.firstName;
        lastName = builder.lastName;
        createdDate = builder.createdDate;
        status = builder.status;
        loginProvider = builder.loginProvider;
        locale = builder.locale;
        gender = builder.gender;
        timezoneOffset = builder.timezoneOffset;
        referrals = builder.referrals;
        lastUpdated = builder.lastUpdated;
        providerId = builder.providerId;
        address = builder.address;
        birthday = builder.birthday;

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A null source yields an empty builder instead of failing. Fields are assigned directly, so
     * the new builder shares the same Address object with the source user.
     */
    public static Builder newBuilder(User from) {
        Builder builder = new Builder();
        if (from != null) {
            builder.userId = from.userId;
            builder.username = from.username;
            builder.profilePhoto = from.profilePhoto;
            builder.email = from.email;
            builder.password = from.password;
            builder.firstName = from.firstName;
            builder.lastName = from.lastName;
            builder.createdDate = from.createdDate;
            builder.status = from.status;
            builder.loginProvider = from.loginProvider;
            builder.locale = from.locale;
            builder.gender = from.gender;
            builder.timezoneOffset = from.timezoneOffset;
            builder.referrals = from.referrals;
            builder.lastUpdated = from.lastUpdated;
            builder.providerId = from.providerId;
            builder.address = from.address;
            builder.birthday = from.birthday;
        }
        return builder;
    }

    /**
     * Mutable holder of pending field values. Each with* call returns the same builder so calls
     * can be chained, and unset fields stay null or zero.
     */
    public static final class Builder {
        private String userId;
        private String username;
        private String profilePhoto;
        private String email;
        private String password;
        private String firstName;
        private String lastName;
        private long createdDate;
        private String status;
        private String loginProvider;
        private String locale;
        private String gender;
        private int timezoneOffset;
        private int referrals;
        private long lastUpdated;
        private String providerId;
        private Address address;
        private String birthday;

        private Builder() {
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withProfilePhoto(String profilePhoto) {
            this.profilePhoto = profilePhoto;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withCreatedDate(long createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder withStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder withLoginProvider(String loginProvider) {
            this.loginProvider = loginProvider;
            return this;
        }

        public Builder withLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder withGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder withTimezoneOffset(int timezoneOffset) {
            this.timezoneOffset = timezoneOffset;
            return this;
        }

        public Builder withReferrals(int referrals) {
            this.referrals = referrals;
            return this;
        }

        public Builder withLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public Builder withProviderId(String providerId) {
            this.providerId = providerId;
            return this;
        }

        public Builder withAddress(Address address) {
            this.address = address;
            return this;
        }

        public Builder withBirthday(String birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        /**
         * Each call makes a new User from the builder's current values. One builder can therefore
         * produce several users, and later with* calls do not change users already built.
         */
        public User build() {
            return new User(this);
        }
    }
}
