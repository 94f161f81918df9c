/*
 * Handles the timer alarm broadcast, ignoring other actions: it builds an auto-cancelling
 * notification with lights, the app's vibration pattern and the tone named in the extras, wakes
 * the screen with a wake lock, brings MainActivity forward and posts the notification before
 * releasing the lock.
 */
package hdn.android.countdown;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import hdn.android.countdown.notify.NotifyReceiver;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("hdn.android.countdown.TIMER_ALARM".equals(intent.getAction())) {
			NotificationManager manager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setOnlyAlertOnce(false)
					.setAutoCancel(true)
					.setVibrate(CountdownConstants.ALARM_VIBRATE_PATTERN);

			Bundle extras = intent.getExtras();
			String alarmTone = extras.getString("timer_alarm_tone");
			// A missing or empty timer_alarm_tone extra leaves the notification without a sound.
			if (!TextUtils.isEmpty(alarmTone)) {
				Uri ringtoneUri = Uri.parse(alarmTone);
				builder.setSound(ringtoneUri);
			}

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			// ON_AFTER_RELEASE keeps it on for a while after release.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getResources().getString(R.string.app_name));
			wl.acquire();

			Intent i = new Intent(context, MainActivity.class);
			i.setAction(NotifyReceiver.TIMER_ALARM);
			// NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
			// reuses an instance already on top.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);

			// The id is fixed, so a new alarm replaces the previous alarm notification.
			manager.notify(CountdownConstants.TIMER_ALARM_NOTIFY, builder.getNotification());
			wl.release();
		}
	}
}
