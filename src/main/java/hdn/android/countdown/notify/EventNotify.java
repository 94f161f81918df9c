/*
 * Describes one pending reminder or alarm for an event and turns it into an AlarmManager broadcast
 * aimed at NotifyReceiver. Instances come from Builder or are rebuilt from a Parcel. The broadcast
 * carries the instance itself in a nested bundle so the receiver can read it back. scheduleNotify
 * sets a wake-up alarm at most once per instance, tracked by the scheduled flag, and cancelNotify
 * removes it by building a matching PendingIntent.
 */
package hdn.android.countdown.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;

public class EventNotify  implements Parcelable {

    private static final String TAG = EventNotify.class.getName();

    /**
     * Key of the bundle inside the broadcast intent; EVENT_NOTIFY_INFO is the key of this object
     * inside that bundle.
     */
    public static final String EVENT_NOTIFY_BUNDLE = "EVENT_NOTIFY_BUNDLE";
    public static final String EVENT_NOTIFY_INFO = "hdn.android.countdown.notify.EVENT_NOTIFY_INFO";

    private final Event event;
    private final long notifyTime;
    private final boolean alarm;
    /**
     * Not final because scheduleNotify sets it, which makes later calls on the same instance do
     * nothing.
     */
    private boolean scheduled;
    private final String alarmTone;

    private boolean launchActivity;


    public boolean isAlarm() {
        return alarm;
    }


    public String getAlarmTone() {
        return alarmTone;
    }

    public Event getEvent() {
        return event;
    }

    public PendingIntent getNotifyIntent(Context context) {
        Intent intent = new Intent(context, NotifyReceiver.class);
        CountdownApplication.getInstance().getGson();
        // The action decides which branch of NotifyReceiver runs. It is also part of PendingIntent
        // matching, so an alarm and a reminder for the same event are separate alarms.
        intent.setAction(this.isAlarm() ? NotifyReceiver.COUNTDOWN_ALARM : NotifyReceiver.COUNTDOWN_NOTIFY);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EVENT_NOTIFY_INFO, this);
        intent.putExtra(EVENT_NOTIFY_BUNDLE, bundle);
        // PendingIntent matching ignores extras, and the request code is always 0. The data URI,
        // built from the event's docId, gives each event its own PendingIntent per action.
        intent.setData(Uri.parse("fncd://notify?docId=" + event.getDocId()));
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with this instance.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
    }

    public long getNotifyTime() {
        return notifyTime;
    }


    public void scheduleNotify(Context context) {
        Log.v(TAG, "scheduleNotify");
        if (!this.scheduled) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set() may be delayed and batched by the system, so setExact is used
            // to fire on time; RTC_WAKEUP wakes the device at the wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, this.getNotifyTime(),
                        getNotifyIntent(context));
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, this.getNotifyTime(),
                        getNotifyIntent(context));
            }
            this.scheduled = true;
        }
    }

    public void cancelNotify(Context context) {
        // A null context makes this a no-op.
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Matches by action and event, not by instance.
            alarmManager.cancel(getNotifyIntent(context));
        }
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isLaunchActivity() {
        return launchActivity;
    }

    private EventNotify(Builder builder) {
        event = builder.event;
        notifyTime = builder.notifyTime;
        alarmTone = builder.alarmTone;
        alarm = builder.alarm;
        scheduled = builder.scheduled;
        launchActivity = builder.launchActivity;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies every field so that a changed copy can be built; the Event reference is shared, not
     * copied.
     */
    public static Builder newBuilder(EventNotify copy) {
        Builder builder = new Builder();
        builder.event = copy.event;
        builder.notifyTime = copy.notifyTime;
        builder.alarmTone = copy.alarmTone;
        builder.alarm = copy.alarm;
        builder.scheduled = copy.scheduled;
        builder.launchActivity = copy.launchActivity;
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the Parcel constructor: time, then the alarm, scheduled and
        // launch flags as 1/0 bytes, then tone, then event.
        parcel.writeLong(this.notifyTime);
        parcel.writeByte(alarm ? (byte)1 : (byte)0);
        parcel.writeByte(scheduled ? (byte) 1 : (byte) 0);
        parcel.writeByte(launchActivity ? (byte) 1 : (byte) 0);
        parcel.writeString(this.alarmTone);
        parcel.writeParcelable(this.event, 0);
    }

    public static final Parcelable.Creator<EventNotify> CREATOR =
            new Parcelable.Creator<EventNotify>() {
                @Override
                public EventNotify createFromParcel(Parcel in) {
                    return new EventNotify(in);
                }

                @Override
                public EventNotify[] newArray(int size) {
                    return new EventNotify[size];
                }
            };

    protected EventNotify(Parcel in) {
        this.notifyTime = in.readLong();
        this.alarm = in.readByte()!=0;
        this.scheduled = in.readByte()!=0;
        this.launchActivity = in.readByte()!=0;
        this.alarmTone = in.readString();
        // Event is read with its own class loader; the receiver must also set EventNotify's loader
        // on the bundle before reading this object.
        this.event = in.readParcelable(Event.class.getClassLoader());

    }

    /**
     * Unset fields default to 0, false or null, and build does no checks. The event must be set
     * before getNotifyIntent, which reads its docId.
     */
    public static final class Builder {
        private Event event;
        private long notifyTime;
        private boolean alarm;
        private boolean scheduled;
        private boolean launchActivity;
        private String alarmTone;

        private Builder() {
        }



        public Builder withEvent(Event val) {
            event = val;
            return this;
        }

        public Builder withNotifyTime(long val) {
            notifyTime = val;
            return this;
        }

        public EventNotify build() {
            return new EventNotify(this);
        }

        public Builder withAlarm(boolean val) {
            alarm = val;
            return this;
        }

        public Builder withScheduled(boolean val) {
            scheduled = val;
            return this;
        }

        public Builder withLaunchActivity(boolean val) {
            launchActivity = val;
            return this;
        }

        public Builder withAlarmTone(String val) {
            alarmTone = val;
            return this;
        }
    }
}
