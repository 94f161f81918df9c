/*
 * Exercises the timer screen reached through MainActivity's navigation drawer, reading what the
 * app schedules and posts from Robolectric's shadow alarm and notification managers. Drawer
 * entries are found by their visible text with find(), and clickDrawerItem() climbs to the row
 * that is a direct child of the RecyclerView, because that row takes the click. The first test
 * sets the wheels, then starts, cancels, restarts and fires the alarm. The second sets a tone
 * preference, lets a short timer run out on screen, fires the alarm and recreates the activity.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdn.android.countdown.notify.NotifyReceiver;

import kankan.wheel.widget.WheelView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's Timer schedules an alarm for the time set on the wheels; cancel drops it; the alarm notifies and opens the timer. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @Test
    public void timerAlarmIsScheduledCancelledAndOpensTheTimer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        clickDrawerItem(activity, "Timer");
        ((WheelView) activity.findViewById(R.id.mins)).setCurrentItem(1);

        // Captured before the click, so the trigger time can be bounded on both sides.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.startBtn).performClick();
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // With the minutes wheel at 1, the trigger must be 60,000 ms after some moment between
        // before and now, which allows for the time the click takes.
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
        activity.findViewById(R.id.cancelBtn).performClick();
        // Cancel must remove the alarm, not leave it pending.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        activity.findViewById(R.id.startBtn).performClick();
        // Switching to Events before firing shows that the alarm brings the Timer back even when
        // another screen is showing.
        clickDrawerItem(activity, "Events");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        // The alarm posts a notification under id 8937 and starts MainActivity with the
        // TIMER_ALARM action.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8937));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyReceiver.TIMER_ALARM, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The intent goes to the running activity, not a new one, and that delivery alone must
        // switch the content frame to TimerFragment.
        controller.newIntent(open);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdownView).getVisibility());
    }

    @Test
    public void timerFinishedOnScreenStillRingsItsToneAndStaysShownWhenRecreated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored tone preference is expected to reappear as the notification's sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timer_alarm_tone", "content://media/internal/audio/media/7").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        clickDrawerItem(main.get(), "Timer");
        ((WheelView) main.get().findViewById(R.id.secs)).setCurrentItem(2);
        main.get().findViewById(R.id.startBtn).performClick();
        // Advancing the main looper by three seconds lets the two-second timer run out while the
        // screen is open, before the alarm is fired.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("content://media/internal/audio/media/7"),
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8937).sound);

        // recreated, the activity keeps the Timer shown instead of replaying its launch
        main.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimerFragment);
    }

    static void clickDrawerItem(MainActivity activity, String name) {
        View item = find(activity.getWindow().getDecorView(), name);
        // Climbs from the matched TextView until its parent is the RecyclerView; if no view shows
        // the name, item is null and this line throws NullPointerException.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Runs the work the click posted to the main looper before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string; returns null when nothing matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
