/*
 * Seeds one event through the EventBus, opens the editor with that row's edit button, renames the
 * event and moves it to 14:00 three days ahead, then saves. It checks that the list shows the new
 * name and not the old one. It also checks that the database still holds exactly one event, so the
 * edit replaced the stored event rather than adding a copy.
 */
package hdn.android.countdown.preference;

import static hdn.android.countdown.preference.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A row's edit button opens the editor; the changed name and date replace that row. */
@RunWith(RobolectricTestRunner.class)
public class EventEditTest {
    @Test
    public void editRowKeepsNewNameAndDate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", System.currentTimeMillis() + 86400000L)));
        TestUtil.waitFor("Exam listed", () -> row(list, "Exam") != null);

        clickRowButton(list, "Exam", R.id.editBtn);
        // The edit button starts the editor for result, and openEditor launches it with that same
        // intent.
        Activity edit = openEditor(main);
        setName(edit, "Final exam");
        // Uses the default zone because no zone is picked; seconds and millis are zeroed because
        // the picker sets only hour and minute.
        DateTime target = new DateTime().plusDays(3).withTime(14, 0, 0, 0);
        pickDateTime(edit, target);
        shadowOf(edit).clickMenuItem(R.id.save);

        TestUtil.waitFor("renamed row", () -> row(list, "Final exam") != null && row(list, "Exam") == null);
        // One event, not two: the edit keeps the stored event's identity.
        assertEquals(1, new CouchbaseHelper(RuntimeEnvironment.getApplication()).queryEvents().size());
        assertEquals(target.getMillis(), stored("Final exam").getTargetTime());
    }
}
