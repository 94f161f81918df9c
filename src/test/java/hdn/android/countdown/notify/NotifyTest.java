/*
 * Follows one daily event from save to firing and roll-over, then a one-off event with a
 * five-minute reminder. The fields hold the application and the shadows of its alarm and
 * notification managers. The test and nextAlarmAt() share them, and nextAlarmAt() polls until the
 * next scheduled alarm has an exact trigger time. Each alarm is fired only after real time has
 * passed its target.
 */
package hdn.android.countdown.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.TestUtil;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.material.CountdownActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** A saved event gets its target-time alarm or reminder scheduled; firing it notifies (the alarm also opens the event), and a daily event rolls over and is scheduled again. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    static final long MINUTE = 60000L, DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void dailyEventAlarmsRollOverAndAReminderNotifies() throws Exception {
        // Rounds now down to a whole second and adds two, so the target has no milliseconds: a
        // time of 1,000,000,500 ms gives 1,000,002,000.
        long target = (System.currentTimeMillis() / 1000 + 2) * 1000;
        Event standup = new Event("Standup", target, "UTC");
        standup.setRecurring(Event.RECURRING_DAILY);
        EventBus.getDefault().post(new SaveEventAction(standup));

        ScheduledAlarm alarm = nextAlarmAt(target);
        // Sleeps until 10 ms past the target, or not at all when the target has already passed.
        Thread.sleep(Math.max(0, target - System.currentTimeMillis() + 10));
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        // The alarm notification is posted under ALARM_ID with the event name as its title, and
        // CountdownActivity2 is started with the alarm flag and the event.
        assertEquals("Standup", notifications.getNotification(NotifyReceiver.ALARM_ID).extras.getString(Notification.EXTRA_TITLE));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(CountdownActivity2.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("hdn.android.countdown.ALARM_TRIGGERED_KEY", false));
        assertEquals("Standup", ((Event) detail.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getEventName());
        // After firing, the next alarm must be exactly one day later, and the stored target must
        // match it.
        nextAlarmAt(target + DAY);
        assertEquals(target + DAY, new CouchbaseHelper(app).queryEvents().get(0).getTargetTime());

        long exam = System.currentTimeMillis() + 10 * MINUTE;
        Event event = new Event("Exam", exam);
        event.setReminder(Event.REMINDER_5_MINUTES);
        EventBus.getDefault().post(new SaveEventAction(event));
        // REMINDER_5_MINUTES must put the alarm 300,000 ms before the event's target.
        alarms.fireAlarm(nextAlarmAt(exam - 5 * MINUTE));
        ShadowLooper.idleMainLooper();

        // Reminders use NOTIFY_ID, an id separate from the alarm notification's.
        Notification n = notifications.getNotification(NotifyReceiver.NOTIFY_ID);
        assertEquals("Exam", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("In 5 minutes: Exam", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Waits for the earliest scheduled alarm to trigger at exactly the given time and returns it;
     * the test fails when the wait runs out.
     */
    ScheduledAlarm nextAlarmAt(final long time) throws Exception {
        TestUtil.waitFor("alarm at " + time, () -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() == time);
        return alarms.peekNextScheduledAlarm();
    }
}
