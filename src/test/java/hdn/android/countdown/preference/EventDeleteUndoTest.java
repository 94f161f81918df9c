/*
 * Seeds one event through the EventBus, deletes it with its row button and checks that it is gone
 * from both the list and the database. The Snackbar action then restores it. A second delete,
 * followed by pausing and resuming the screen, checks that pressing Undo afterwards no longer
 * restores the event.
 */
package hdn.android.countdown.preference;

import static hdn.android.countdown.preference.EditorSteps.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A row's delete button removes the event; the Snackbar's Undo brings it back. */
@RunWith(RobolectricTestRunner.class)
public class EventDeleteUndoTest {
    @Test
    public void deleteRowThenUndoBringsItBack() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = screen.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // SaveEventAction on the default bus stores the event without going through the editor;
        // 86400000 ms puts it one day ahead.
        EventBus.getDefault().post(new SaveEventAction(new Event("Party", System.currentTimeMillis() + 86400000L)));
        TestUtil.waitFor("Party listed", () -> row(list, "Party") != null);

        clickRowButton(list, "Party", R.id.deleteBtn);
        TestUtil.waitFor("Party gone", () -> row(list, "Party") == null);
        // The delete must reach the database, not just the view.
        assertNull(stored("Party"));

        // The Snackbar's action view, found by the design library's id; clicking it is the Undo.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestUtil.waitFor("Party back", () -> row(list, "Party") != null);
        assertNotNull(stored("Party"));

        // deleted again, the screen left and resumed: its Undo can no longer restore it
        clickRowButton(list, "Party", R.id.deleteBtn);
        TestUtil.waitFor("Party gone again", () -> row(list, "Party") == null);
        // Pause then resume is the step after which Undo must no longer work.
        screen.pause().resume();
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Idles so that any restore the click queued would have run before the check that it did
        // not.
        ShadowLooper.idleMainLooper();
        assertNull(stored("Party"));
    }
}
