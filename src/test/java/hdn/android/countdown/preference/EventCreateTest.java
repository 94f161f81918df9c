/*
 * Creates an event from start to end: it opens the editor from the Events menu, sets a name, the
 * Tokyo zone and a date five days ahead at 09:30 Tokyo time, then saves. It checks the list row's
 * time left against that instant and checks the stored zone and target millis.
 */
package hdn.android.countdown.preference;

import static hdn.android.countdown.preference.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An event made in the editor from the Events menu is stored and listed with its time left. */
@RunWith(RobolectricTestRunner.class)
public class EventCreateTest {
    @Test
    public void createFromMenuWithNameDateAndZoneShowsInList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        shadowOf(main).clickMenuItem(R.id.createEvent);
        Activity edit = openEditor(main);

        setName(edit, "Trip");
        pickZone(edit, "Asia/Tokyo");
        // Built in the Tokyo zone so that 9:30 is Tokyo's wall clock; the stored target must be
        // this same instant.
        DateTime target = new DateTime(DateTimeZone.forID("Asia/Tokyo")).plusDays(5).withTime(9, 30, 0, 0);
        pickDateTime(edit, target);
        shadowOf(edit).clickMenuItem(R.id.save);
        // Saving must finish the editor with RESULT_OK before the list is checked.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Waits for a positive time left, not just for the row, because the row may show before
        // its countdown is set.
        TestUtil.waitFor("Trip listed", () -> row(list, "Trip") != null && row(list, "Trip").getTimeLeft() > 0);
        long left = row(list, "Trip").getTimeLeft();
        // Time left should equal the target minus now, within five seconds for the time spent
        // between saving and this read.
        assertTrue("time left " + left, Math.abs(target.getMillis() - System.currentTimeMillis() - left) < 5000);
        Event stored = stored("Trip");
        assertEquals("Asia/Tokyo", stored.getTimezone());
        assertEquals(target.getMillis(), stored.getTargetTime());
    }
}
