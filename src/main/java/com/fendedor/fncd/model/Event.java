/*
 * Immutable event record whose fields are set only through Builder and read back by getters. To
 * change an event, start from newBuilder(existing), override the fields that differ and build a
 * new one. Two getters derive values: getSkin substitutes Skin.DEFAULT_SKIN when no skin was set,
 * and getDateString formats targetTime with Joda-Time. The tags set and the Skin are held by
 * reference, so copies made through newBuilder(copy) share them with the original.
 */
package com.fendedor.fncd.model;

import java.util.Set;

import org.joda.time.DateTime;

public class Event {
    private final String eventId;
    private final String owner;
    private final long startTime;
    /**
     * getDateString reads this as milliseconds since the Unix epoch, which is how Joda's
     * DateTime(long) takes it.
     */
    private final long targetTime;
    private final long createdDate;
    private final String eventName;
    private final boolean countUp;
    private final String timezone;
    private final int recurring;
    private final String rrule;
    private final String backgroundImage;
    private final String screenshot;
    private final Skin skin;
    private final String shareType;
    private final String docId;
    private final String appId;
    private final String shortUrl;
    private final String uuid;
    private final String shareId;
    private final long lastUpdated;
    /**
     * Stored exactly as handed to the Builder, with no defensive copy.
     */
    private final Set<String> tags;
    private final boolean _deleted;


    public String getScreenshot() {
        return screenshot;
    }

    public String getAppId() {
        return appId;
    }

    public String getDocId() {
        return docId;
    }

    public String getShareId() {
        return shareId;
    }

    /**
     * The flag is only reported; nothing in this class hides or filters a deleted event.
     */
    public boolean is_deleted() {
        return _deleted;
    }

    public String getEventId() {
        return eventId;
    }

    public String getOwner() {
        return owner;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTargetTime() {
        return targetTime;
    }

    public String getDateString() {
        // DateTime(long) uses the JVM's default time zone, not the timezone field, so the same
        // targetTime prints differently on devices set to different zones; with targetTime 0 in a
        // UTC zone the result is "1970-01-01T00:00:00.000Z".
        DateTime dateTime = new DateTime(targetTime);
        return dateTime.toString();
    }

    /**
     * Returns exactly the getDateString text, with no formatting of its own.
     */
    public String getAddthiseventDateString() {
        return getDateString();
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isCountUp() {
        return countUp;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getRecurring() {
        return recurring;
    }

    public String getRrule() {
        return rrule;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public Skin getSkin() {
        // Null is replaced only in what this getter returns; the field itself stays null.
        return skin == null ? Skin.DEFAULT_SKIN : skin;
    }

    public String getShareType() {
        return shareType;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Set<String> getTags() {
        // Returns the stored Set itself, so edits by a caller are seen by this event and by every
        // copy sharing it.
        return tags;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Only Builder.build() calls this, and it copies each Builder field one to one. Later Builder
     * changes therefore leave this event alone, except for changes made inside the shared tags
     * set.
     */
    private Event(Builder builder) {
        eventId = builder.eventId;
        owner = builder.owner;
        startTime = builder.startTime;
        targetTime = builder.targetTime;
        createdDate = builder.createdDate;
        eventName = builder.eventName;
        countUp = builder.countUp;
        timezone = builder.timezone;
        recurring = builder.recurring;
        rrule = builder.rrule;
        backgroundImage = builder.backgroundImage;
        screenshot = builder.screenshot;
        skin = builder.skin;
        shareType = builder.shareType;
        docId = builder.docId;
        appId = builder.appId;
        shortUrl = builder.shortUrl;
        uuid = builder.uuid;
        shareId = builder.shareId;
        lastUpdated = builder.lastUpdated;
        tags = builder.tags;
        _deleted = builder._deleted;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Starts a Builder preloaded with all twenty-two fields of copy, so a caller overrides only
     * what differs. For example, newBuilder(e).with_deleted(true).build() gives a deleted twin of
     * e. Unlike getSkin, it copies the raw skin field, null included.
     */
    public static Builder newBuilder(Event copy) {
        Builder builder = new Builder();
        builder.eventId = copy.eventId;
        builder.owner = copy.owner;
        builder.startTime = copy.startTime;
        builder.targetTime = copy.targetTime;
        builder.createdDate = copy.createdDate;
        builder.eventName = copy.eventName;
        builder.countUp = copy.countUp;
        builder.timezone = copy.timezone;
        builder.recurring = copy.recurring;
        builder.rrule = copy.rrule;
        builder.backgroundImage = copy.backgroundImage;
        builder.screenshot = copy.screenshot;
        builder.skin = copy.skin;
        builder.shareType = copy.shareType;
        builder.docId = copy.docId;
        builder.appId = copy.appId;
        builder.shortUrl = copy.shortUrl;
        builder.uuid = copy.uuid;
        builder.shareId = copy.shareId;
        builder.lastUpdated = copy.lastUpdated;
        builder.tags = copy.tags;
        builder._deleted = copy._deleted;
        return builder;
    }

    /**
     * Mutable and reusable: build() may be called more than once, each time capturing the current
     * values in a new Event. Fields never set default to null, 0 or false.
     */
    public static final class Builder {
        private String eventId;
        private String owner;
        private long startTime;
        private long targetTime;
        private long createdDate;
        private String eventName;
        private boolean countUp;
        private String timezone;
        private int recurring;
        private String rrule;
        private String backgroundImage;
        private String screenshot;
        private Skin skin;
        private String shareType;
        private String docId;
        private String appId;
        private String shortUrl;
        private String uuid;
        private String shareId;
        private long lastUpdated;
        private Set<String> tags;
        private boolean _deleted;

        private Builder() {
        }

        public Builder withEventId(String val) {
            eventId = val;
            return this;
        }

        public Builder withOwner(String val) {
            owner = val;
            return this;
        }

        public Builder withStartTime(long val) {
            startTime = val;
            return this;
        }

        public Builder withTargetTime(long val) {
            targetTime = val;
            return this;
        }

        public Builder withCreatedDate(long val) {
            createdDate = val;
            return this;
        }

        public Builder withEventName(String val) {
            eventName = val;
            return this;
        }

        public Builder withCountUp(boolean val) {
            countUp = val;
            return this;
        }

        public Builder withTimezone(String val) {
            timezone = val;
            return this;
        }

        /**
         * Any int is accepted; nothing here checks a range.
         */
        public Builder withRecurring(int val) {
            recurring = val;
            return this;
        }

        public Builder withRrule(String val) {
            rrule = val;
            return this;
        }

        public Builder withBackgroundImage(String val) {
            backgroundImage = val;
            return this;
        }

        public Builder withScreenshot(String val) {
            screenshot = val;
            return this;
        }

        public Builder withSkin(Skin val) {
            skin = val;
            return this;
        }

        public Builder withShareType(String val) {
            shareType = val;
            return this;
        }

        public Builder withDocId(String val) {
            docId = val;
            return this;
        }

        public Builder withAppId(String val) {
            appId = val;
            return this;
        }

        public Builder withShortUrl(String val) {
            shortUrl = val;
            return this;
        }

        public Builder withUuid(String val) {
            uuid = val;
            return this;
        }

        public Builder withShareId(String val) {
            shareId = val;
            return this;
        }

        public Builder withLastUpdated(long val) {
            lastUpdated = val;
            return this;
        }

        /**
         * The reference is kept, not copied, so later changes to val reach every Event built from
         * this Builder.
         */
        public Builder withTags(Set<String> val) {
            tags = val;
            return this;
        }

        public Builder with_deleted(boolean val) {
            _deleted = val;
            return this;
        }

        /**
         * No field is validated, so an Event with a null eventId or eventName can be built.
         */
        public Event build() {
            return new Event(this);
        }
    }
}
