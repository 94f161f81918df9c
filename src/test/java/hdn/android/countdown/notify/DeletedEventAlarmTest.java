/*
 * Saves one event ten minutes ahead and waits until its alarm is the only one scheduled, at
 * exactly the target. It then removes the event by the docId read back through CouchbaseHelper and
 * waits for the alarm list to empty. With a single event, nothing else is left to reschedule, so
 * this covers cancelling with no replacement alarm.
 */
package hdn.android.countdown.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.TestUtil;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Deleting the event whose alarm is next takes its alarm away, even when nothing else is left to schedule. */
@RunWith(RobolectricTestRunner.class)
public class DeletedEventAlarmTest {
    @Test
    public void deletedEventsAlarmIsCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 600,000 ms is ten minutes, far enough ahead that the alarm does not come due during the
        // test.
        long target = System.currentTimeMillis() + 600000L;
        EventBus.getDefault().post(new SaveEventAction(new Event("Dentist", target, "UTC")));
        TestUtil.waitFor("alarm at " + target, () -> alarms.getScheduledAlarms().size() == 1
                && alarms.getScheduledAlarms().get(0).getTriggerAtMs() == target);

        // The test never sets a docId on the posted object, so the id is read back from the
        // database.
        EventBus.getDefault().post(new RemoveEventByIdAction(new CouchbaseHelper(app).queryEvents().get(0).getDocId()));
        TestUtil.waitFor("no alarm left", () -> alarms.getScheduledAlarms().isEmpty());
    }
}
