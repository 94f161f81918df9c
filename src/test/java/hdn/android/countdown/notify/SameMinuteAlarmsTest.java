/*
 * Saves two daily events with the same whole-second target and checks that each gets its own
 * alarm, with neither replacing the other. Both pending intents are sent before the main looper
 * runs. The started activities are then drained into a set of event names. Finally the test polls
 * until both stored targets are one day later and two alarms are scheduled again.
 */
package hdn.android.countdown.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.TestUtil;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Two events due at the same minute get an alarm each; both fire, open their event and roll over. */
@RunWith(RobolectricTestRunner.class)
public class SameMinuteAlarmsTest {
    @Test
    public void eventsDueTogetherBothFire() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Whole-second target two seconds ahead, the same rounding as in NotifyTest.
        long target = (System.currentTimeMillis() / 1000 + 2) * 1000;
        for (String name : new String[] {"Lunch", "Call"}) {
            Event event = new Event(name, target, "UTC");
            event.setRecurring(Event.RECURRING_DAILY);
            EventBus.getDefault().post(new SaveEventAction(event));
        }
        // Two entries prove that the second save did not replace the first event's alarm.
        TestUtil.waitFor("two alarms", () -> alarms.getScheduledAlarms().size() == 2);
        // The list is taken before firing, because the roll-over schedules new alarms.
        List<ScheduledAlarm> due = alarms.getScheduledAlarms();
        Thread.sleep(Math.max(0, target - System.currentTimeMillis() + 10));
        for (ScheduledAlarm alarm : due) {
            alarm.operation.send(); // as the system delivers alarms due at one time: all of them, then the receivers run
        }
        // Runs the work both deliveries posted to the main thread.
        ShadowLooper.idleMainLooper();

        Set<String> opened = new HashSet<>();
        // Drains every started activity, and the set makes the check independent of the order in
        // which the alarms ran.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened.add(((Event) i.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getEventName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Lunch", "Call")), opened);
        TestUtil.waitFor("both rolled over and scheduled again", () -> {
            for (Event e : new CouchbaseHelper(app).queryEvents()) {
                // Every stored event must sit at target plus one day (86,400,000 ms) before the
                // alarm count is checked.
                if (e.getTargetTime() != target + 86400000L) {
                    return false;
                }
            }
            return alarms.getScheduledAlarms().size() == 2;
        });
    }
}
