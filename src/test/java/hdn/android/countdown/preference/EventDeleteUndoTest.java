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

/** J3: a row's delete button removes the event; the Snackbar's Undo brings it back. */
@RunWith(RobolectricTestRunner.class)
public class EventDeleteUndoTest {
    @Test
    public void deleteRowThenUndoBringsItBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        EventBus.getDefault().post(new SaveEventAction(new Event("Party", System.currentTimeMillis() + 86400000L)));
        TestUtil.waitFor("Party listed", () -> row(list, "Party") != null);

        clickRowButton(list, "Party", R.id.deleteBtn);
        TestUtil.waitFor("Party gone", () -> row(list, "Party") == null);
        assertNull(stored("Party"));

        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestUtil.waitFor("Party back", () -> row(list, "Party") != null);
        assertNotNull(stored("Party"));
    }
}
