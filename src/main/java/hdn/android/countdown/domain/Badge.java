/*
 * Value object with a private constructor, built only through Builder. newBuilder(copy) seeds a
 * builder from an existing badge, so one field can be changed and a new Badge built. The fields
 * are public and non-final, so a built badge can still be edited in place.
 */
package hdn.android.countdown.domain;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * A notice counter such as the upgrades badge in the drawer. Stored as a Gson document keyed by id.
 */
public class Badge {

    /**
     * Badges that also drive the launcher icon count.
     */
    public static final Collection<String> BADGE_KEYS = ImmutableSet.of("badge:upgrades.2");

    public String id;
    public int value;
    public boolean acknowledged;
    public String message;

    private Badge(Builder builder) {
        id = builder.id;
        value = builder.value;
        acknowledged = builder.acknowledged;
        message = builder.message;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A null copy throws NullPointerException, unlike the WidgetPref equivalent.
     */
    public static Builder newBuilder(Badge copy) {
        Builder builder = new Builder();
        builder.id = copy.id;
        builder.value = copy.value;
        builder.acknowledged = copy.acknowledged;
        builder.message = copy.message;
        return builder;
    }

    public static final class Builder {
        private String id;
        private int value;
        private boolean acknowledged;
        private String message;

        private Builder() {
        }

        public Builder withId(String val) {
            id = val;
            return this;
        }

        public Builder withValue(int val) {
            value = val;
            return this;
        }

        public Builder withAcknowledged(boolean val) {
            acknowledged = val;
            return this;
        }

        public Builder withMessage(String val) {
            message = val;
            return this;
        }

        /**
         * Fields never set stay at their defaults: null strings, 0 and false.
         */
        public Badge build() {
            return new Badge(this);
        }
    }
}
