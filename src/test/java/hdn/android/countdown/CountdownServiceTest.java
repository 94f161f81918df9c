/*
 * Covers three CountdownService jobs: redrawing a widget bound to a stored widget pref, arming and
 * handling an event's alarm, and posting a due reminder. Each test saves events in the shared
 * store and builds the service with Robolectric. Results are read from the shadow widget, alarm
 * and notification managers. The helpers read widget 7's current bitmap and the event its tap
 * opens.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.widget.WidgetProviderBasic;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The old CountdownService, restarted by the system, draws a placed widget from its stored pref every second and arms the event's alarm. */
@RunWith(RobolectricTestRunner.class)
public class CountdownServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final CountdownStore store = CountdownApplication.getInstance().getDatastore();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Test
    public void restartedServiceKeepsAStoredWidgetCurrent() throws Exception {
        // saveEvent returns the stored event, which the widget pref then refers to.
        Event exam = store.saveEvent(new Event("Exam", System.currentTimeMillis() + 2 * 86400000L));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetProviderBasic.class);
        info.initialLayout = R.layout.countdown_widget_basic;
        // Registering the provider and binding id 7 gives the shadow manager a widget the service
        // can draw into.
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).bindAppWidgetId(7, info.provider);
        // The pref is stored before the service starts, so the service has to find it on its own.
        store.saveWidgetPref(WidgetPref.newBuilder().withWidgetId(7).withEvent(exam).build());

        // A null intent is what a system restart of a sticky service delivers.
        Robolectric.buildService(CountdownService.class, null).create().startCommand(0, 1);
        Bitmap first = shown();
        assertEquals("Exam", tap().getEventName());
        // After one second of main-looper time, the widget must hold a different Bitmap object,
        // which shows it was redrawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotSame(first, shown());

        // Building from exam keeps its id, so the save updates the event the widget shows.
        EventBus.getDefault().post(new SaveEventAction(Event.newBuilder(exam).withEventName("Final exam").build()));
        TestUtil.waitFor("widget shows the renamed event", () -> "Final exam".equals(tap().getEventName()));
    }

    @Test
    public void eventAlarmIsArmedAndNotifies() throws Exception {
        long target = System.currentTimeMillis() + 3600000L;
        store.saveEvent(Event.newBuilder().withEventName("Launch").withTargetTime(target).withAlarmTone("content://media/alarm/1").build());
        // Only create is run, so the alarm must be armed as the service starts, before any
        // command.
        ServiceController<CountdownService> service = Robolectric.buildService(CountdownService.class, null).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Picks the alarm that fires exactly at the event's target time. If none does, alarm stays
        // null and the test fails at the next line.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.getTriggerAtMs() == target) {
                alarm = a;
            }
        }
        // The intent that the alarm's PendingIntent would deliver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("hdn.android.countdown.COUNTDOWN_ALARM", fired.getAction());

        // Delivering that intent as a start command is the alarm firing.
        service.withIntent(fired).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Launch", shadowOf(shadowOf(notifications).getNotification(32035)).getContentTitle());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CountdownActivity2.class.getName(), open.getComponent().getClassName());
        // The detail screen is opened in alarm mode.
        assertTrue(open.getBooleanExtra("hdn.android.countdown.ALARM_KEY", false));
    }

    @Test
    public void dueReminderShownAfterARestart() throws Exception {
        long now = System.currentTimeMillis();
        // reminder codes 1 = 5 minutes before: the first reminder is due, the second hours ahead
        Event due = store.saveEvent(Event.newBuilder().withEventName("Call").withTargetTime(now + 4 * 60000L).withReminder(1).build());
        store.saveEvent(Event.newBuilder().withEventName("Dinner").withTargetTime(now + 3 * 3600000L).withReminder(1).build());
        ServiceController<CountdownService> service = Robolectric.buildService(CountdownService.class, null).create();
        // A notify action carrying the due event as a Parcelable extra makes the service post the
        // reminder.
        service.withIntent(new Intent(app, CountdownService.class).setAction("hdn.android.countdown.COUNTDOWN_NOTIFY")
                .putExtra("hdn.android.countdown.EVENT_KEY", (android.os.Parcelable) due)).startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Call", shadowOf(shadowOf(notifications).getNotification(8101)).getContentTitle());
        store.removeEvent(due); // the store outlives this test; its alarm would come before the others'
    }

    /**
     * Widget 7's countdown is an ImageView; a drawable must exist, meaning the service has drawn
     * the widget.
     */
    private Bitmap shown() {
        ImageView countdown = (ImageView) shadowOf(manager).getViewFor(7).findViewById(R.id.countdown);
        assertNotNull(countdown.getDrawable());
        return ((BitmapDrawable) countdown.getDrawable()).getBitmap();
    }

    /**
     * Clicks the widget root and runs the main looper so the launch is processed. It then takes
     * the started intent off the queue, so each call sees the newest launch.
     */
    private Event tap() {
        shadowOf(manager).getViewFor(7).findViewById(R.id.countdownWidget).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CountdownActivity2.class.getName(), open.getComponent().getClassName());
        return open.getParcelableExtra("hdn.android.countdown.EVENT_KEY");
    }
}
