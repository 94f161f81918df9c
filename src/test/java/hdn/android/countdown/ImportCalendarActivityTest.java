/*
 * Drives the calendar import from MainActivity's menu through ImportCalendarActivity, with
 * DeviceCalendar holding one past entry and three future ones, one of them weekly recurring. After
 * permission is granted, the list must show only the future entries in start order. Choosing the
 * second and third rows and pressing import must store exactly those two with their start times
 * and rule, finish with RESULT_OK, and show them in MainActivity's list. answerPermission and
 * stored are shared with the other import tests.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The future events of the device calendar are listed on the import screen; the chosen ones join the Events list. */
@RunWith(RobolectricTestRunner.class)
public class ImportCalendarActivityTest {
    /**
     * One day in milliseconds; the entries are placed whole days from now.
     */
    static final long DAY = 86400000L;
    static final String[] PERM = {Manifest.permission.READ_CALENDAR};

    @Test
    public void chosenFutureEntriesAreAddedToTheEventsList() throws Exception {
        // Read once, so the stored target times can be compared exactly with what was added.
        long now = System.currentTimeMillis();
        DeviceCalendar.install();
        DeviceCalendar.add("Dentist", now + 2 * DAY, null);
        // Three days past, so it must not be listed; the names and their order show that the
        // screen filters and sorts.
        DeviceCalendar.add("Past party", now - 3 * DAY, null);
        DeviceCalendar.add("Yoga", now + 5 * DAY, "FREQ=WEEKLY;BYDAY=MO");
        DeviceCalendar.add("Flight", now + 9 * DAY, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clickMenuItem(R.id.importCalendar);
        // The menu item only records the start; the test builds the import activity from that
        // recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ImportCalendarActivity> c = Robolectric.buildActivity(ImportCalendarActivity.class, intent).setup().visible();
        // The screen asks for READ_CALENDAR during setup, and rows come only after the grant is
        // answered; reading before that would make DeviceCalendar throw.
        answerPermission(c.get(), true);

        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        TestUtil.waitFor("rows", () -> list.getChildCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.eventNameTv)).getText().toString());
        }
        assertEquals(Arrays.asList("Dentist", "Yoga", "Flight"), names);
        // Positions 1 and 2 are Yoga and Flight; Dentist stays unchosen, so two stored events are
        // expected.
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        c.get().findViewById(R.id.importBtn).performClick();

        // Polls until the screen is finishing and the store holds two events; stored queries the
        // store afresh on every poll.
        TestUtil.waitFor("import done", () -> c.get().isFinishing() && stored().size() == 2);
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Map<String, Event> stored = stored();
        assertEquals(now + 5 * DAY, stored.get("Yoga").getTargetTime());
        assertEquals("FREQ=WEEKLY;BYDAY=MO", stored.get("Yoga").getRrule());
        // Yoga's rrule must make the event custom recurring; Flight has none, so its rrule stays
        // null.
        assertEquals(Event.RECURRING_CUSTOM, stored.get("Yoga").getRecurring());
        assertEquals(now + 9 * DAY, stored.get("Flight").getTargetTime());
        assertNull(stored.get("Flight").getRrule());
        RecyclerView events = (RecyclerView) main.findViewById(R.id.recycler_view);
        // MainActivity is still alive beneath the import screen and must refresh its list with
        // both imported names.
        TestUtil.waitFor("events list", () -> MainActivityTest.shownNames(events).size() == 2);
        assertTrue(MainActivityTest.shownNames(events).containsAll(Arrays.asList("Yoga", "Flight")));
    }

    /** The user answers the system's permission request the screen made. */
    static void answerPermission(Activity a, boolean grant) {
        // The last request must be exactly READ_CALENDAR. A grant is applied to the application
        // first, so a permission check the screen makes after the callback sees it. The result
        // array carries one code, matching PERM.
        assertTrue(Arrays.equals(PERM, shadowOf(a).getLastRequestedPermission().requestedPermissions));
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERM);
        }
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, PERM,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Builds a new CouchbaseHelper on each call and keys the events by name, so with duplicate
     * names the last event read wins.
     */
    static Map<String, Event> stored() {
        Map<String, Event> byName = new HashMap<>();
        for (Event e : new CouchbaseHelper(RuntimeEnvironment.getApplication()).queryEvents()) {
            byName.put(e.getEventName(), e);
        }
        return byName;
    }
}
