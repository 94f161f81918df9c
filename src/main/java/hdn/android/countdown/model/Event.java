/*
 * Holds one countdown target: a name, a target instant in epoch milliseconds, an optional time
 * zone ID, a linked Style, and reminder, recurrence, alarm and count-up settings. The Parcel
 * constructor reads fields in the exact order writeToParcel writes them, and description,
 * reminderTone, reminderTime, eventNotified and endTime pass through neither the parcel nor copy.
 * compareTo orders by targetTime, while equals matches by id or by name and time.
 */
package hdn.android.countdown.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import hdn.android.countdown.CountdownConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@Deprecated
public class Event implements Parcelable, Comparable<Event> {
	/**
	 * Recurrence codes held in recurring: RECURRING_NONE makes isRecurring false, and each other
	 * code picks the Calendar step used by updateRecurringEvent.
	 */
	public static final int RECURRING_NONE = 0;
	public static final int RECURRING_DAILY = 1;
	public static final int RECURRING_WEEKLY = 2;
	public static final int RECURRING_MONTHLY = 3;
	public static final int RECURRING_YEARY = 4;

	/**
	 * Reminder codes held in reminder; getReminderOffset looks each one up in
	 * CountdownConstants.REMINDER_OFFSET_BIMAP.
	 */
	public static final int REMINDER_NONE = 0;
	public static final int REMINDER_5_MINUTES = 1;
	public static final int REMINDER_15_MINUTES = 2;
	public static final int REMINDER_30_MINUTES = 3;
	public static final int REMINDER_1_HOUR = 4;
	public static final int REMINDER_2_HOURS = 5;
	public static final int REMINDER_1_DAY = 6;
	public static final int REMINDER_2_DAYS = 7;

	/**
	 * equals treats zero as having no id, so such events are matched by name and targetTime
	 * instead.
	 */
	private int eventId;

	public int getId() {
		return eventId;
	}

	public void setId(int id) {
		this.eventId = id;
	}

	public int getStyleId() {
		return styleId;
	}

	public void setStyleId(int styleId) {
		this.styleId = styleId;
	}

	/**
	 * setStyle keeps this in step with style, but setStyleId changes it alone and leaves style as
	 * it was.
	 */
	private int styleId;

	public String widgetStyle;

	private Style style;

	private String description;

	public String eventName;

	public long targetTime;

	public boolean eventNotified; // whether target event notified

	public String reminderTone;

	public String reminderTime;

	public String alarmTone;

	public String backgroundImage;

	public int recurring;

	public int reminder;

	public boolean countUp;

	public String timezone;

	/**
	 * Package-private and neither parcelled nor copied, so it is lost in both.
	 */
	long endTime;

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

	/**
	 * The first call that finds timezone null or empty stores the device's default zone ID, so
	 * later calls, writeToParcel and copy keep that ID even if the device zone changes.
	 */
	public String getTimezone() {
		if (!TextUtils.isEmpty(timezone)) {
			return timezone;
		}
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
		return style;
	}

	public void setStyle(Style style) {
		if (style == null) {
			this.styleId = 0;
		} else {
			this.styleId = style.getId();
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

	/**
	 * Reads the timezone field directly rather than through getTimezone, so an empty zone or
	 * includingTimezone false formats in the device zone with no suffix. Otherwise the short
	 * standard-time name is appended only when the zone differs from the device's: Europe/London
	 * seen from America/New_York gains " GMT" even in summer, since daylight is passed as false.
	 */
	public String getTimeString(boolean includingTimezone) {
		DateFormat fmt = SimpleDateFormat.getDateTimeInstance();
		String timeStr;
		if (!includingTimezone || TextUtils.isEmpty(timezone)) {
			timeStr = fmt.format(new Date(targetTime));
		} else {
			TimeZone tz = TimeZone.getTimeZone(timezone);
			fmt.setTimeZone(tz);
			timeStr = fmt.format(new Date(targetTime));

			if (!TextUtils.equals(timezone, TimeZone.getDefault().getID())) {
				timeStr += (" " + tz.getDisplayName(false, TimeZone.SHORT));
			}
		}

		return timeStr;
	}

	/**
	 * Static variant with no event; it always formats in the device's default zone.
	 */
	public static String getTimeString(long timeInMillis) {
		DateFormat fmt = SimpleDateFormat.getDateTimeInstance();
		return fmt.format(new Date(timeInMillis));
	}

	public void setTargetTime(long targetTime) {
		this.targetTime = targetTime;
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

	public int getReminder() {
		return reminder;
	}

	public void setReminder(int reminder) {
		this.reminder = reminder;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public Event() {

	}

	/**
	 * Must read in the same order as writeToParcel writes, or every later field shifts. countUp is
	 * true only for 1, and style is read with Style's class loader.
	 */
	public Event(Parcel in) {
		eventId = in.readInt();
		eventName = in.readString();
		targetTime = in.readLong();
		widgetStyle = in.readString();
		styleId = in.readInt();
		style = in.readParcelable(Style.class.getClassLoader());
		countUp = in.readInt() == 1;
		recurring = in.readInt();
		reminder = in.readInt();
		alarmTone = in.readString();
		backgroundImage = in.readString();
		timezone = in.readString();
	}

	public Event(Event other) {
		this.copy(other);
	}

	/**
	 * Copies the same fields as the parcel. Style is duplicated through Style's copy constructor,
	 * so the two events never share one Style object.
	 */
	public void copy(Event other) {
		this.eventId = other.eventId;
		this.eventName = other.eventName;
		this.targetTime = other.targetTime;
		this.widgetStyle = other.widgetStyle;
		this.styleId = other.styleId;
		// setStyle recomputes styleId from the copied style, overriding the styleId just copied:
		// when other has no style, styleId becomes 0 even if other.styleId was nonzero.
		this.setStyle(other.getStyle() == null ? null : new Style(other.getStyle()));
		this.countUp = other.countUp;
		this.recurring = other.recurring;
		this.reminder = other.reminder;
		this.alarmTone = other.alarmTone;
		this.backgroundImage = other.backgroundImage;
		this.timezone = other.timezone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(eventId);
		dest.writeString(eventName);
		dest.writeLong(targetTime);
		dest.writeString(widgetStyle);
		dest.writeInt(styleId);
		dest.writeParcelable(style, flags);
		dest.writeInt(countUp ? 1 : 0);
		dest.writeInt(recurring);
		dest.writeInt(reminder);
		dest.writeString(alarmTone);
		dest.writeString(backgroundImage);
		dest.writeString(timezone);
	}

	public static final Creator<Event> CREATOR = new Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	public Event(String eventName, long targetTime) {
		this.eventName = eventName;
		this.targetTime = targetTime;
	}

	public Event(String eventName, long targetTime, String timezone){
		this.eventName = eventName;
		this.targetTime = targetTime;
		this.timezone = timezone;
	}

	/**
	 * Returns targetTime minus the reminder offset, e.g. an offset of 900000 on a targetTime of
	 * 10000000 gives 9100000. A zero or negative offset yields Long.MAX_VALUE, later than any real
	 * time.
	 */
	public long getReminderTimeMillis() {
		long offset = getReminderOffset(this.reminder);
		if (offset <= 0) {
			return Long.MAX_VALUE;
		}

		return this.targetTime - offset;
	}

	public static long getReminderOffset(int reminder) {
		Long offset = CountdownConstants.REMINDER_OFFSET_BIMAP.get(reminder);
		// A null lookup result becomes 0 here instead of being unboxed.
		return offset == null ? 0 : offset;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Matches by id when this id is nonzero, otherwise by name and targetTime. Anything that is not
	 * an Event never matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Event)) {
			return false;
		}

		Event evt = (Event) o;

		// An id of 0 never matches by id, so two unsaved events compare by name and targetTime.
		boolean result = this.eventId != 0 && this.eventId == evt.eventId;

		if (!result) {
			result = TextUtils.equals(eventName, evt.getEventName())
					&& this.targetTime == evt.getTargetTime();
		}

		return result;
	}

	public String uniqueStr() {
		// Joins the fully qualified class name, id and name with no separator: id 7 and name
		// "Exam" give "hdn.android.countdown.model.Event7Exam".
		return Event.class.getName() + eventId + eventName;
	}

	/**
	 * The same for every event: equals matches by id or by name and targetTime, so no field is
	 * shared by all events that are equal.
	 */
	@Override
	public int hashCode() {
		return Event.class.hashCode();
	}

	public boolean isRecurring() {
		return this.recurring != RECURRING_NONE;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Steps a Calendar in the device's default zone until targetTime is at or after now, and
	 * returns true if it moved. Steps build on the same Calendar, so month-end clamping carries
	 * on: a monthly event on 31 January goes to 28 February in a non-leap year, then to 28 March.
	 * Non-recurring events skip the loop and return false.
	 */
	public boolean updateRecurringEvent() {
		long oldTime = this.targetTime;
		Calendar cal = Calendar.getInstance();
		long current = cal.getTimeInMillis();
		cal.setTimeInMillis(this.targetTime);

		while (this.isRecurring() && current > this.targetTime) {
			switch (this.recurring) {
			case RECURRING_DAILY:
				cal.add(Calendar.DAY_OF_MONTH, 1);
				this.targetTime = cal.getTimeInMillis();
				break;

			case RECURRING_MONTHLY:
				cal.add(Calendar.MONTH, 1);
				this.targetTime = cal.getTimeInMillis();
				break;

			case RECURRING_WEEKLY:
				// Adding one WEEK_OF_MONTH moves the date forward seven days.
				cal.add(Calendar.WEEK_OF_MONTH, 1);
				this.targetTime = cal.getTimeInMillis();
				break;

			case RECURRING_YEARY:
				cal.add(Calendar.YEAR, 1);
				this.targetTime = cal.getTimeInMillis();
				break;
			}
		}

		return (oldTime != this.targetTime);
	}

	@Override
	public int compareTo(Event another) {
		// Compares explicitly instead of subtracting, since the difference of two longs could
		// overflow when cast to int.
		return targetTime == another.targetTime ? 0 : targetTime < another.targetTime ? -1 : 1; 
	}
	
}
