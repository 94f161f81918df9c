/*
 * Turns the broadcasts set by EventNotify, plus a timer alarm action, into notifications that wake
 * the screen and may open an activity. For reminder and alarm actions it reads the EventNotify
 * back out of the nested bundle and shows it. It then posts CountdownExpireAction so NotifyHandler
 * schedules the next time. Reminders and alarms each use one fixed notification id, so a new one
 * replaces the last of its kind. getClickIntent and getAlarmSound are public helpers that build a
 * click target and resolve a tone.
 */
package hdn.android.countdown.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.CountdownExpireAction;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.util.CountdownUtils;

public class NotifyReceiver extends BroadcastReceiver {
    public static final String TAG = NotifyReceiver.class.getName();

    public static final String TIMER_ALARM = "hdn.android.countdown.notify.TIMER_ALARM";
    public static final String COUNTDOWN_ALARM = "hdn.android.countdown.notify.COUNTDOWN_ALARM";
    public static final String COUNTDOWN_NOTIFY = "hdn.android.countdown.notify.COUNTDOWN_NOTIFY";

    /**
     * One id per kind: at most one reminder notification and one alarm notification from this
     * receiver are shown at a time.
     */
    public static final int NOTIFY_ID = 8101;
    public static final int ALARM_ID = 32035;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than these three are ignored.
        if (TIMER_ALARM.equals(intent.getAction())) {
            showTimerAlarm(context, intent);
        }
        else if (COUNTDOWN_ALARM.equals(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra(EventNotify.EVENT_NOTIFY_BUNDLE);
            if (bundle != null) {
                // The loader must be set before getParcelable, or the bundle cannot resolve the
                // EventNotify class when unparceling.
                bundle.setClassLoader(EventNotify.class.getClassLoader());
                EventNotify notify = bundle.getParcelable(EventNotify.EVENT_NOTIFY_INFO);
                showEventNotify(context, notify);
                // NotifyHandler reacts by rescheduling; the time that just fired is no longer in
                // the future, so the next one is picked.
                EventBus.getDefault().post(new CountdownExpireAction(notify.getEvent()));
            }
        }
        else if (COUNTDOWN_NOTIFY.equals(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra(EventNotify.EVENT_NOTIFY_BUNDLE);
            if (bundle != null) {
                bundle.setClassLoader(EventNotify.class.getClassLoader());
                EventNotify notify = bundle.getParcelable(EventNotify.EVENT_NOTIFY_INFO);
                showEventNotify(context, notify);
                // Same handling as the alarm branch; showEventNotify takes the notification id and
                // sound from the EventNotify's alarm flag.
                EventBus.getDefault().post(new CountdownExpireAction(notify.getEvent()));
            }
        }
    }



    private void showTimerAlarm(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.countdown_status_bar_icon)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setVibrate(CountdownConstants.ALARM_VIBRATE_PATTERN);


        // With no tone extra, or an empty one, only the default lights and the vibrate pattern are
        // used.
        String alarmTone = intent.getExtras().getString("timer_alarm_tone");
        if (!TextUtils.isEmpty(alarmTone)) {
            notificationBuilder.setSound(Uri.parse(alarmTone));
        }


        // The wake lock turns the screen on while the activity starts and the notification is
        // posted; ON_AFTER_RELEASE keeps it lit briefly after release.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                context.getResources().getString(R.string.app_name)
        );
        wl.acquire();

        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(TIMER_ALARM);
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses a
        // MainActivity already on top.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(activityIntent);

        notificationManager.notify(CountdownConstants.TIMER_ALARM_NOTIFY, notificationBuilder.getNotification());

        wl.release();

    }

    /**
     * The request code is always 0 and extras are ignored in matching, so the docId data URI keeps
     * one PendingIntent per event. FLAG_CANCEL_CURRENT drops the older one so the new event extra
     * is used.
     */
    public static PendingIntent getClickIntent(Context context, Event event) {
        Intent intent = new Intent(context, CountdownActivity2.class);
        intent.putExtra(CountdownConstants.EVENT_KEY, (Parcelable) event);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(String.format("fncd://widget?docId=%s", event.getDocId())));

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    private void showEventNotify(Context context, EventNotify notify) {
        if (notify != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int id = notify.isAlarm() ? NotifyReceiver.ALARM_ID : NotifyReceiver.NOTIFY_ID;
            // Cancelling first makes the new notification alert again, even though reminders set
            // onlyAlertOnce.
            notificationManager.cancel(id);

            Event event = notify.getEvent();
            if (event != null) {
                String[] messages = context.getResources().getStringArray(R.array.reminder_messages);
                // The event's reminder setting picks the message prefix; the index must fall
                // within the reminder_messages array.
                int index = CountdownUtils.getReminderIndex(event.getReminder());
                String message = messages[index] + " " + event.getEventName();


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentIntent(getClickIntent(context, notify.getEvent()))
                        .setContentTitle(event.getEventName())
                        .setContentText(message)
                        .setSmallIcon(R.drawable.countdown_status_bar_icon)
                        .setTicker(event.getEventName())
                        .setWhen(notify.getNotifyTime())
                ;
                if (notify.isAlarm()) {
                    Log.d(TAG, "playing alarm " + event.getAlarmTone());

                    // An alarm with no tone gets no custom sound or vibrate pattern, only the
                    // default vibrate and lights.
                    if (!TextUtils.isEmpty(event.getAlarmTone())) {
                        notificationBuilder.setSound(getAlarmSound(context, event.getAlarmTone()), AudioManager.STREAM_ALARM)
                                .setVibrate(CountdownConstants.ALARM_VIBRATE_PATTERN)
                                .setOnlyAlertOnce(false);
                    }
                }
                else {
                    // Reminders always play the bundled sound on the notification stream.
                    notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/gts_pips2"),
                            AudioManager.STREAM_NOTIFICATION)
                            .setOnlyAlertOnce(true);
                }


                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        context.getResources().getString(R.string.app_name)
                );
                wl.acquire();

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                // In NotifyHandler only alarms set launchActivity, so reminders show just the
                // notification and the toast. The extra flag tells the screen it was opened by an
                // alarm.
                if (notify.isLaunchActivity()) {
                    Intent intent = new Intent(context, CountdownActivity2.class);
                    intent.putExtra(CountdownConstants.EVENT_KEY, (Parcelable) event);
                    if (notify.isAlarm()) {
                        intent.putExtra(CountdownConstants.ALARM_TRIGGERED_KEY, true);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // Posted after the activity start and before the wake lock is released.
                notificationManager.notify(id, notificationBuilder.build());
                wl.release();
            }
        }
    }

    /**
     * Returns null for an empty input. Otherwise it keeps the given URI if RingtoneManager can
     * open it, else falls back to the default alarm, then the default ringtone, then the bundled
     * sound; any exception also yields the bundled sound. Example: an unplayable URI on a device
     * with no default alarm but a default ringtone returns the ringtone's URI.
     */
    public static Uri getAlarmSound(Context context, String alarmToneUri) {
        Uri alarmSound = null;

        try {
            if (!TextUtils.isEmpty(alarmToneUri)) {
                alarmSound = Uri.parse(alarmToneUri);

                Ringtone r = alarmSound != null ? RingtoneManager.getRingtone(context, alarmSound) : null;
                if (r == null) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (alarmSound == null) {
                        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        if (alarmSound == null) {
                            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/gts_pips2");
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/gts_pips2");
        }
        return alarmSound;
    }

}
