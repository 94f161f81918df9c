/*
 * Models one countdown event: a name, a target time in epoch milliseconds, an optional recurrence
 * rule, and reminder, alarm, style and sharing data. It moves between Android parcels, Java
 * serialization, Jackson- or Gson-mapped JSON and an older model class. Instances come from two
 * builders (Builder, which routes every field through the setters, and EventBuilder, which stamps
 * a creation time and aligns start and target times), from copy or migrate, or from the parcel
 * constructor. Several getters fill a missing value on first read and store it: rrule from
 * recurring, startTime from targetTime, timezone from the device default, and style from a default
 * style. updateRecurringEvent moves a past targetTime to the next occurrence of the rule, and the
 * reminder time, ordering and formatted time all read targetTime, so they follow that
 * roll-forward.
 */
package hdn.android.countdown.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;
import com.google.ical.compat.jodatime.DateTimeIterator;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;

import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.util.CountdownUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Jackson skips JSON keys with no matching property here instead of failing, so payloads with
 * extra fields still map onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Parcelable, IDHolder, Serializable, Comparable<Event> {

    public static final String EVENT_NOT_FOUND_ID = "EVENT_NOT_FOUND";
    /**
     * Shared sentinel built with targetTime 0. Because equals matches on a non-empty docId, any
     * event whose docId is EVENT_NOT_FOUND_ID compares equal to it.
     */
    public static final Event EVENT_NOT_FOUND = Event.newBuilder()
            .withEventName("Event not found")
            .withDocId(EVENT_NOT_FOUND_ID)
            .withTargetTime(0)
            .build();

    public static final int REMINDER_NONE = 0;
    public static final int REMINDER_5_MINUTES = 1;
    public static final int REMINDER_15_MINUTES = 2;
    public static final int REMINDER_30_MINUTES = 3;
    public static final int REMINDER_1_HOUR = 4;
    public static final int REMINDER_2_HOURS = 5;
    public static final int REMINDER_1_DAY = 6;
    public static final int REMINDER_2_DAYS = 7;

    public static final int RECURRING_NONE = 0;
    public static final int RECURRING_DAILY = 1;
    public static final int RECURRING_WEEKLY = 2;
    public static final int RECURRING_MONTHLY = 3;
    public static final int RECURRING_YEARY = 4;
    public static final int RECURRING_CUSTOM = 5;

    private String docId;

    private String eventId;

    private String skinId;

    private int id;
    private String eventName;
    private long targetTime;
    private long startTime;
    private String widgetStyle;
    private long createdDate;

    private int styleId;

    /**
     * Gson reads and writes this field under the JSON key "skin", not "style".
     */
    @SerializedName("skin")
    private Style style;

    private boolean countUp;

    private int recurring;
    /**
     * Recurrence rule text in RRULE form, stored with or without the "RRULE:" prefix;
     * updateRecurringEvent adds the prefix when it is missing.
     */
    private String rrule;

    private long reminder;

    private String alarmTone;
    private String backgroundImage;
    private String timezone;
    private String shareId;
    private String shareType;

    private String description;

    private String shortUrl;

    private String url;

    private String screenshot;

    private boolean _deleted;
    private String _rev;
    private boolean removed;

    private long endTime;

    private long lastUpdated;

    public boolean eventNotified;

    private String reminderTime;
    private String reminderTone;

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Copies only part of the builder: endTime, reminderTime, reminderTone, shareType and
     * description stay at their defaults. createdDate is always the current clock, whatever the
     * builder held.
     */
    public Event(EventBuilder builder) {
        this.docId = builder.docId;
        this.skinId = builder.skinId;
        this.eventName = builder.eventName;
        this.targetTime = builder.targetTime;
        this.style = builder.style;
        this.countUp = builder.countUp;
        this.recurring = builder.recurring;
        this.rrule = builder.rrule;
        this.reminder = builder.reminder;
        this.alarmTone = builder.alarmTone;
        this.backgroundImage = builder.backgroundImage;
        this.timezone = builder.timezone;
        this.shareId = builder.shareId;
        this.id = builder.id;
        this.startTime = builder.startTime;
        this.createdDate = System.currentTimeMillis();
    }

    public String getRrule() {
        // A positive recurring code with no rule text is turned into a rule through the
        // RRULE_VALUES lookup. The result is stored, so later changes to recurring no longer
        // affect what this returns.
        if (TextUtils.isEmpty(rrule) && recurring > 0) {
            rrule = CountdownConstants.RRULE_VALUES.get(recurring);
        }
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getDocId() {
        return docId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String get_rev() {
        return _rev;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public void setTargetTime(long targetTime) {
        this.targetTime = targetTime;
    }

    public long getStartTime() {
        // A zero startTime means none was set. It falls back to targetTime and keeps that value,
        // so later changes to targetTime no longer move it.
        if (startTime == 0) {
            startTime = targetTime;
        }
        return startTime;
    }

    public String getUrl() {
        // An explicit url takes priority; otherwise a share link is built from shareId. With
        // neither set, the result is null.
        if(!TextUtils.isEmpty(url)) {
            return url;
        } else if(!TextUtils.isEmpty(shareId)) {
            return "https://share.example/v?id=" + shareId;
        }
        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSkinId() {
        return skinId;
    }

    public void setSkinId(String skinId) {
        this.skinId = skinId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void set_deleted(boolean deleted) {
        _deleted = deleted;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public boolean isEventNotified() {
        return eventNotified;
    }

    public void setEventNotified(boolean eventNotified) {
        this.eventNotified = eventNotified;
    }

    public String getReminderTone() {
        return reminderTone;
    }

    public void setReminderTone(String reminderTone) {
        this.reminderTone = reminderTone;
    }

    public String getReminderTime() {
        return reminderTime;
    }

    public boolean is_deleted() {
        return _deleted;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public String getTimezone() {
        if (!TextUtils.isEmpty(timezone)) {
            return timezone;
        }
        // When no zone is stored, the device default zone ID is saved into the field. From then on
        // the event keeps that zone even if the device zone changes later.
        timezone = TimeZone.getDefault().getID();
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setReminderTime(String reminderTime) {
        this.reminderTime = reminderTime;
    }

    public String getAlarmTone() {
        return alarmTone;
    }

    public boolean hasAlarm() {
        return !TextUtils.isEmpty(alarmTone);
    }

    public void setAlarmTone(String alarmTone) {
        this.alarmTone = alarmTone;
    }

    public Style getStyle() {
        if (style == null) {
            style = Style.newDefaultStyle();
        }
        return style;
    }

    public void setStyle(Style style) {
        // Keeps styleId and skinId in step with the style object. Passing null clears both, so a
        // style set here always replaces any earlier direct setStyleId or setSkinId.
        if (style == null) {
            this.styleId = 0;
            this.skinId = null;
        } else {
            this.styleId = style.id;
            this.skinId = style.getDocId();
        }
        this.style = style;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getTargetTime() {
        return targetTime;
    }

    public String getTimeString() {
        return getTimeString(true);
    }

    public String getTimeString(boolean showTimezone) {
        // Uses the default locale's date-time pattern, formatted in the JVM default zone unless
        // the event zone is applied below.
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        String timeStr;
        // Reads the field directly rather than getTimezone, so an event with no zone is formatted
        // in the device zone and no default is stored as a side effect.
        if (showTimezone && !TextUtils.isEmpty(timezone)) {
            TimeZone eventTimezone = TimeZone.getTimeZone(timezone);
            df.setTimeZone(eventTimezone);
            timeStr = df.format(new Date(targetTime));
            // The short zone name is appended only when the event zone differs from the device
            // zone; otherwise the plain local time is enough.
            if (!TextUtils.equals(timezone, TimeZone.getDefault().getID())) {
                timeStr += " " + eventTimezone.getDisplayName(false, TimeZone.SHORT);
            }
        } else {
            timeStr = df.format(new Date(targetTime));
        }
        return timeStr;
    }

    public static String getTimeString(long millis) {
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        return df.format(new Date(millis));
    }

    public String getWidgetStyle() {
        return widgetStyle;
    }

    public void setWidgetStyle(String widgetStyle) {
        this.widgetStyle = widgetStyle;
    }

    public boolean isCountUp() {
        return countUp;
    }

    public void setCountUp(boolean countUp) {
        this.countUp = countUp;
    }

    public int getRecurring() {
        return recurring;
    }

    public void setRecurring(int recurring) {
        this.recurring = recurring;
    }

    public long getReminder() {
        return reminder;
    }

    public void setReminder(long reminder) {
        this.reminder = reminder;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String checksum() {
        // Fields are joined as text in a fixed order, with null fields becoming "null". Reordering
        // or adding a field changes every checksum. getStyle() here installs a default style when
        // none is set, so computing a checksum can change the event.
        String str =
                eventName + targetTime + startTime
                        + countUp + timezone + recurring + rrule + backgroundImage + screenshot
                        + getStyle().checksum() + shortUrl + alarmTone + reminder + _deleted;
        return CountdownUtils.createUniqueHash(str);
    }

    public Event() { /* Required empty constructor */ }

    public Event(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them. Fields not written
        // there, such as skinId, eventId, endTime and _rev, come back at their defaults.
        this.docId = in.readString();
        this.id = in.readInt();
        this.eventName = in.readString();
        this.targetTime = in.readLong();
        this.startTime = in.readLong();
        this.widgetStyle = in.readString();
        this.styleId = in.readInt();
        this.style = in.readParcelable(Style.class.getClassLoader());
        this.countUp = in.readInt() == 1;
        this.recurring = in.readInt();
        this.rrule = in.readString();
        this.reminder = in.readLong();
        this.alarmTone = in.readString();
        this.backgroundImage = in.readString();
        this.timezone = in.readString();
        this.shareId = in.readString();
        this.createdDate = in.readLong();
        this.shortUrl = in.readString();
        this.url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.docId);
        dest.writeInt(this.id);
        dest.writeString(this.eventName);
        dest.writeLong(this.targetTime);
        dest.writeLong(this.startTime);
        dest.writeString(this.widgetStyle);
        dest.writeInt(this.styleId);
        // The style is written as a nested Parcelable, so Style must implement Parcelable and the
        // reader supplies Style's class loader.
        dest.writeParcelable(this.style, flag);
        // A boolean is stored as an int, 1 or 0, and read back by comparing with 1.
        dest.writeInt(this.countUp ? 1 : 0);
        dest.writeInt(this.recurring);
        dest.writeString(this.rrule);
        dest.writeLong(this.reminder);
        dest.writeString(this.alarmTone);
        dest.writeString(this.backgroundImage);
        dest.writeString(this.timezone);
        dest.writeString(this.shareId);
        dest.writeLong(this.createdDate);
        dest.writeString(this.shortUrl);
        dest.writeString(this.url);
    }

    public Event(Event other) {
        copy(other);
    }

    public Event(hdn.android.countdown.model.Event old) {
        migrate(old);
    }

    public void migrate(hdn.android.countdown.model.Event old) {
        // Only this subset of the older model is carried over. docId, rrule, startTime and share
        // data stay unset, so getRrule and getStartTime fill their defaults later.
        this.id = old.getId();
        this.eventName = old.eventName;
        this.targetTime = old.targetTime;
        this.widgetStyle = old.widgetStyle;
        // The older style is converted into a new Style only when present; otherwise getStyle
        // supplies a default on first read.
        if(old.getStyle() != null) {
            this.style = new Style(old.getStyle());
        }
        this.countUp = old.countUp;
        this.recurring = old.recurring;
        this.reminder = old.reminder;
        this.alarmTone = old.alarmTone;
        this.backgroundImage = old.backgroundImage;
        this.timezone = old.timezone;
    }

    public void copy(Event other) {
        this.docId = other.docId;
        this.skinId = other.skinId;
        this.id = other.id;
        this.eventName = other.eventName;
        this.targetTime = other.targetTime;
        this.startTime = other.startTime;
        this.widgetStyle = other.widgetStyle;
        this.styleId = other.styleId;
        // other.getStyle() never returns null, because it installs a default on other if needed,
        // so this branch always runs. Because setStyle runs after the direct assignments above,
        // styleId and skinId end up taken from the copied style rather than from other.
        if(other.getStyle() != null) {
            this.setStyle(new Style(other.getStyle()));
        }
        this.countUp = other.countUp;
        this.recurring = other.recurring;
        this.rrule = other.rrule;
        this.reminder = other.reminder;
        this.alarmTone = other.alarmTone;
        this.backgroundImage = other.backgroundImage;
        this.timezone = other.timezone;
        // Fields such as description, url, shortUrl, screenshot, endTime and _rev are not copied
        // and keep their current values on this event.
        this.shareId = other.getShareId();
        this.createdDate = other.getCreatedDate();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public Event(String eventName, long targetTime, String timezone) {
        this.eventName = eventName;
        this.targetTime = targetTime;
        this.timezone = timezone;
    }

    public Event(String eventName, long targetTime) {
        this.eventName = eventName;
        this.targetTime = targetTime;
    }

    public long getReminderTimeMillis() {
        // Example: with targetTime 10,000,000 and an offset of 300,000 ms, the reminder fires at
        // 9,700,000. With no offset the result is Long.MAX_VALUE, which places "no reminder" after
        // every real time.
        long time = getReminderOffset(reminder);
        return time > 0 ? targetTime - time : Long.MAX_VALUE;
    }

    public static long getReminderOffset(long reminder) {
        // A code with no known offset maps to 0, which getReminderTimeMillis treats as no
        // reminder.
        Long offset = CountdownUtils.getReminderOffset(reminder);
        return offset == null ? 0 : offset;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Two events match when they share a non-empty docId. Otherwise they match by the same name
     * and the same targetTime. Anything that is not an Event never matches.
     */
    @Override public boolean equals(Object o) {
        boolean equals = false;
        if(o instanceof Event) {
            Event event = (Event) o;
            // Example: two events with docId "a" but different names are equal. Two events with
            // different docIds but the same name and targetTime are also equal, because the second
            // test runs whenever the first fails.
            equals = !TextUtils.isEmpty(docId) && TextUtils.equals(docId, event.getDocId());
            if(!equals) {
                equals = TextUtils.equals(eventName, event.getEventName())
                        && targetTime == event.getTargetTime();
            }
        }
        return equals;
    }

    public String uniqueStr() {
        // Joins id, docId and eventName as text; null values appear as "null", so two events with
        // the same id and name but no docId give the same string.
        return Event.class.getName() + id + docId + eventName;
    }

    /**
     * The same for every event: equals matches by docId or by name and targetTime, so no field
     * is shared by all events that are equal.
     */
    @Override public int hashCode() {
        return Event.class.hashCode();
    }

    public boolean recurringEnabled() {
        // Goes through getRrule, so an event with only a positive recurring code and no rule text
        // counts as recurring when the lookup yields a rule.
        return !TextUtils.isEmpty(getRrule());
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean updateRecurringEvent() {
        boolean updated = false;
        long oldTargetTime = targetTime;
        // Seeds startTime before moving targetTime, so the first occurrence is kept as the start
        // of the series.
        if(startTime == 0) {
            startTime = targetTime;
        }

        // Nothing happens until the target time is reached; a future event is left as is and the
        // method returns false.
        if(System.currentTimeMillis() >= targetTime) {
            final String rrule = getRrule();
            if(!TextUtils.isEmpty(rrule)) {
                DateTime now = DateTime.now();
                try {
                    // The iterator factory expects the "RRULE:" prefix, so it is added for bare
                    // rule text such as "FREQ=DAILY".
                    final String rruleStr = !rrule.startsWith("RRULE:") ? "RRULE:" + rrule : rrule;
                    // Occurrences are computed from the current targetTime in the event zone.
                    // getTimezone falls back to the device zone, and the final true asks the
                    // library for strict parsing.
                    DateTimeIterator iter = DateTimeIteratorFactory
                            .createDateTimeIterable(rruleStr, new DateTime(getTargetTime()),
                                    DateTimeZone.forID(getTimezone()), true)
                            .iterator();

                    // Skips every occurrence up to now plus one second, so next() yields the first
                    // occurrence strictly in the future. Example: a daily rule with target 09:00
                    // yesterday and now 10:00 today moves the target to 09:00 tomorrow.
                    if(now.isAfter(getTargetTime())) {
                        iter.advanceTo(now.plusSeconds(1));
                    }
                    // When the rule has ended, for example through COUNT or UNTIL, there is no
                    // next occurrence, targetTime stays the same and the method returns false.
                    if(iter.hasNext()) {
                        DateTime next = iter.next();
                        setTargetTime(next.getMillis());
                    }
                } catch (Exception e) {
                    return updated;
                }
            }
            updated = oldTargetTime != targetTime;
        }
        return updated;
    }

    @Override public int compareTo(Event other) {
        // Orders by targetTime alone, using explicit comparisons rather than subtraction so that
        // far-apart times cannot overflow an int. Events with the same target time compare as 0
        // even when equals is false.
        return targetTime == other.targetTime ? 0
                : targetTime < other.targetTime ? -1 : 1;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    private Event(Builder builder) {
        // Every field goes through its setter, so order matters. setStyle, which runs after
        // setStyleId, resets styleId from the style, or to 0 when it is null. setSkinId then runs
        // after setStyle, so the builder's skinId wins over the style's docId.
        setEventNotified(builder.eventNotified);
        setReminderTone(builder.reminderTone);
        setEventName(builder.eventName);
        setTargetTime(builder.targetTime);
        setEndTime(builder.endTime);
        setReminderTime(builder.reminderTime);
        setWidgetStyle(builder.widgetStyle);
        setAlarmTone(builder.alarmTone);
        setTimezone(builder.timezone);
        setCountUp(builder.countUp);
        setRecurring(builder.recurring);
        setRrule(builder.rrule);
        setReminder(builder.reminder);
        setBackgroundImage(builder.backgroundImage);
        setScreenshot(builder.screenshot);
        setShareId(builder.shareId);
        setShareType(builder.shareType);
        // Taken as given, so createdDate is 0 unless the builder sets it, unlike EventBuilder,
        // which stamps the current time.
        setCreatedDate(builder.createdDate);
        setStartTime(builder.startTime);
        setLastUpdated(builder.lastUpdated);
        setStyleId(builder.styleId);
        setStyle(builder.style);
        setDescription(builder.description);
        setId(builder.id);
        setSkinId(builder.skinId);
        setDocId(builder.docId);
        setEventId(builder.eventId);
        setShortUrl(builder.shortUrl);
        setUrl(builder.url);
        set_deleted(builder._deleted);
        // There is no setter for _rev, so it is assigned directly.
        this._rev = builder._rev;
        setRemoved(builder.removed);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Event copy) {
        // Reads fields directly rather than through the filling getters, so unset rrule,
        // startTime, timezone and style stay unset in the builder. The style reference is shared,
        // not cloned as in copy().
        Builder builder = new Builder();
        builder.eventNotified = copy.eventNotified;
        builder.reminderTone = copy.reminderTone;
        builder.eventName = copy.eventName;
        builder.targetTime = copy.targetTime;
        builder.endTime = copy.endTime;
        builder.reminderTime = copy.reminderTime;
        builder.widgetStyle = copy.widgetStyle;
        builder.alarmTone = copy.alarmTone;
        builder.timezone = copy.timezone;
        builder.countUp = copy.countUp;
        builder.recurring = copy.recurring;
        builder.rrule = copy.rrule;
        builder.reminder = copy.reminder;
        builder.backgroundImage = copy.backgroundImage;
        builder.screenshot = copy.screenshot;
        builder.shareId = copy.shareId;
        builder.shareType = copy.shareType;
        builder.createdDate = copy.createdDate;
        builder.startTime = copy.startTime;
        builder.lastUpdated = copy.lastUpdated;
        builder.styleId = copy.styleId;
        builder.style = copy.style;
        builder.description = copy.description;
        builder.id = copy.id;
        builder.skinId = copy.skinId;
        builder.docId = copy.docId;
        builder.eventId = copy.eventId;
        builder.shortUrl = copy.shortUrl;
        builder.url = copy.url;
        builder._deleted = copy._deleted;
        builder._rev = copy._rev;
        builder.removed = copy.removed;
        return builder;
    }

    /**
     * Fluent builder covering every field, including the ones the parcel and EventBuilder paths
     * leave out. Each with-method overwrites the previous value and returns the same builder.
     */
    public static final class Builder {
        private boolean eventNotified;
        private String reminderTone;
        private String eventName;
        private long targetTime;
        private long endTime;
        private String reminderTime;
        private String widgetStyle;
        private String alarmTone;
        private String timezone;
        private boolean countUp;
        private int recurring;
        private String rrule;
        private long reminder;
        private String backgroundImage;
        private String screenshot;
        private String shareId;
        private String shareType;
        private long createdDate;
        private long startTime;
        private long lastUpdated;
        private int styleId;
        private Style style;
        private String description;
        private int id;
        private String skinId;
        private String docId;
        private String eventId;
        private String shortUrl;
        private String url;
        private boolean _deleted;
        private String _rev;
        private boolean removed;

        private Builder() {
        }

        public Builder withAlarmTone(String val) {
            alarmTone = val;
            return this;
        }

        public Builder withEventNotified(boolean val) {
            eventNotified = val;
            return this;
        }

        public Builder withReminderTone(String val) {
            reminderTone = val;
            return this;
        }

        public Builder withEventName(String val) {
            eventName = val;
            return this;
        }

        public Builder withTargetTime(long val) {
            targetTime = val;
            return this;
        }

        public Builder withEndTime(long val) {
            endTime = val;
            return this;
        }

        public Builder withReminderTime(String val) {
            reminderTime = val;
            return this;
        }

        public Builder withWidgetStyle(String val) {
            widgetStyle = val;
            return this;
        }

        public Builder withTimezone(String val) {
            timezone = val;
            return this;
        }

        public Builder withCountUp(boolean val) {
            countUp = val;
            return this;
        }

        public Builder withRecurring(int val) {
            recurring = val;
            return this;
        }

        public Builder withRrule(String val) {
            rrule = val;
            return this;
        }

        public Builder withReminder(long val) {
            reminder = val;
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

        public Builder withShareId(String val) {
            shareId = val;
            return this;
        }

        public Builder withShareType(String val) {
            shareType = val;
            return this;
        }

        public Builder withCreatedDate(long val) {
            createdDate = val;
            return this;
        }

        public Builder withStartTime(long val) {
            startTime = val;
            return this;
        }

        public Builder withLastUpdated(long val) {
            lastUpdated = val;
            return this;
        }

        public Builder withStyleId(int val) {
            styleId = val;
            return this;
        }

        public Builder withStyle(Style val) {
            style = val;
            return this;
        }

        public Builder withDescription(String val) {
            description = val;
            return this;
        }

        public Builder withId(int val) {
            id = val;
            return this;
        }

        public Builder withSkinId(String val) {
            skinId = val;
            return this;
        }

        public Builder withDocId(String val) {
            docId = val;
            return this;
        }

        public Builder withEventId(String val) {
            eventId = val;
            return this;
        }

        public Builder withShortUrl(String val) {
            shortUrl = val;
            return this;
        }

        public Builder withUrl(String val) {
            url = val;
            return this;
        }

        public Builder with_deleted(boolean val) {
            _deleted = val;
            return this;
        }

        public Builder with_rev(String val) {
            _rev = val;
            return this;
        }

        public Builder withRemoved(boolean val) {
            removed = val;
            return this;
        }

        public Event build() {
            return new Event(this);
        }
    }

    /**
     * Smaller builder whose setters return the builder for chaining. build() adjusts the start and
     * target times before handing its values to the Event(EventBuilder) constructor.
     */
    public static class EventBuilder {
        private int id;
        private Style style;
        private boolean countUp;
        private int recurring;
        private long reminder;

        private long createdDate;

        private String docId;
        private String skinId;
        private String reminderTone;
        private String eventName;
        private long targetTime;
        private long endTime;
        private String reminderTime;
        private String alarmTone;
        private String timezone;
        private String rrule;
        private String backgroundImage;
        private String shareId;
        private String shareType;
        private String description;

        private long startTime;

        public int getId() {
            return id;
        }

        public EventBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public EventBuilder setReminderTone(String reminderTone) {
            this.reminderTone = reminderTone;
            return this;
        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder setTargetTime(long targetTime) {
            this.targetTime = targetTime;
            return this;
        }

        public EventBuilder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public EventBuilder setRecurrence(String rrule) {
            this.rrule = rrule;
            return this;
        }

        public EventBuilder setReminderTime(String reminderTime) {
            this.reminderTime = reminderTime;
            return this;
        }

        public EventBuilder setAlarmTone(String alarmTone) {
            this.alarmTone = alarmTone;
            return this;
        }

        public EventBuilder setTimezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public EventBuilder setCountUp(boolean countUp) {
            this.countUp = countUp;
            return this;
        }

        public EventBuilder setRecurring(int recurring) {
            this.recurring = recurring;
            return this;
        }

        public EventBuilder setReminder(long reminder) {
            this.reminder = reminder;
            return this;
        }

        public EventBuilder setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public EventBuilder setShareId(String shareId) {
            this.shareId = shareId;
            return this;
        }

        public EventBuilder setShareType(String shareType) {
            this.shareType = shareType;
            return this;
        }

        public EventBuilder setCreatedDate(long createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public EventBuilder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public EventBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public EventBuilder setSkinId(String skinId) {
            this.skinId = skinId;
            return this;
        }

        public EventBuilder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public EventBuilder setDocId(String docId) {
            this.docId = docId;
            return this;
        }

        public Event build() {
            // Both times are raised to the later of the two, so they always leave equal. Example:
            // start 1000 and target 500 become 1000 and 1000; start 0 and target 2000 become 2000
            // and 2000.
            if(targetTime < startTime) {
                targetTime = startTime;
            } else if(startTime < targetTime) {
                startTime = targetTime;
            }
            // The Event constructor stamps its own creation time as well, so a value given through
            // setCreatedDate never reaches the event.
            this.createdDate = System.currentTimeMillis();
            return new Event(this);
        }
    }
}
