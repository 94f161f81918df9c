/*
 * Checks MainActivity's Events list end to end. Two SaveEventAction posts on the default EventBus
 * must appear as rows named by their CountdownViews, and one row must show a time left within one
 * day. After the Manager's open-database map is cleared, a new CouchbaseHelper must still read
 * both events, and destroying the screen must leave no task on the main looper. shownNames is
 * shared with ImportCalendarActivityTest.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.view.CountdownView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher screen shows the Events list; events saved while it runs appear with their names and stay stored. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eventsListShowsSavedEventsThatSurviveANewStore() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        final MainActivity activity = screen.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        long now = System.currentTimeMillis();
        // Sent through the bus rather than saved directly, so whatever handles SaveEventAction
        // does both the save and the list refresh.
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", now + 3 * 86400000L)));
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", now + 86400000L)));

        TestUtil.waitFor("two rows", () -> shownNames(list).size() == 2);
        assertTrue(shownNames(list).contains("Holiday"));
        assertTrue(shownNames(list).contains("Exam"));
        TestUtil.waitFor("time left shown", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                CountdownView row = (CountdownView) list.getChildAt(i).findViewById(R.id.countdownView);
                // Exam is one day ahead, so its time left must be at most 86400000 ms and above
                // 86000000 ms, a 400-second margin for the time since now was read; Holiday, three
                // days ahead, can't match.
                if (row != null && row.getTimeLeft() <= 86400000L && row.getTimeLeft() > 86000000L) {
                    return true;
                }
            }
            return false;
        });

        // a new store on the same files: the Couchbase stand-in forgets its open databases and reads its file again
        java.lang.reflect.Field open = com.couchbase.lite.Manager.class.getDeclaredField("OPEN");
        open.setAccessible(true);
        ((java.util.Map<?, ?>) open.get(null)).clear();
        List<String> stored = new ArrayList<>();
        for (Event e : new CouchbaseHelper(RuntimeEnvironment.getApplication()).queryEvents()) {
            stored.add(e.getEventName());
        }
        assertEquals(2, stored.size());
        assertTrue(stored.contains("Holiday") && stored.contains("Exam"));

        // leaving the screen leaves nothing ticking
        screen.pause().stop().destroy();
        // Three seconds of looper time run any pending ticks; a countdown still rescheduling
        // itself would leave a next task time other than zero.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Reads the CountdownView of each attached row, skipping rows without one or without an event;
     * only laid-out children are seen, not every adapter item.
     */
    static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CountdownView v = (CountdownView) list.getChildAt(i).findViewById(R.id.countdownView);
            if (v != null && v.getEvent() != null) {
                names.add(v.getEvent().getEventName());
            }
        }
        return names;
    }
}
