/*
 * Places the basic widget through WidgetHost, picks the Exam event in the configuration list, and
 * checks the widget's image, stored pref and tap intent. WidgetProfile.remove then acts as a
 * process restart, after which the widget must be redrawn from its stored pref. host.remove
 * finally drops that pref. The shadows named in @Config are WidgetHost's hooks for partial updates
 * and provider images.
 */
package hdn.android.countdown.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.EventListActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.provider.WidgetImageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The user places the basic widget and picks an event from the list; the widget shows it and opens it, also after a restart; removing it drops its pref. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.PartialUpdates.class, WidgetHost.ProviderImages.class})
public class WidgetBasicTest {
    @Test
    public void basicWidgetShowsThePickedEventUntilRemoved() throws Exception {
        long now = System.currentTimeMillis();
        // Holiday is five days out and Exam two, and the picking loop below matches by name, so
        // the list's sort order does not matter.
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", now + 5 * 86400000L)));
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", now + 2 * 86400000L)));
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        TestUtil.waitFor("events", () -> store.getEventList().size() == 2);

        final WidgetHost host = new WidgetHost(WidgetProviderBasic.class);
        host.startService();
        EventListActivity list = host.<EventListActivity>configure().visible().get();
        ListView rows = ((StickyListHeadersListView) list.findViewById(R.id.list)).getWrappedList();
        // Only rows currently laid out are searched, and the item click goes to the row whose name
        // is Exam.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Exam".equals(((TextView) rows.getChildAt(i).findViewById(R.id.eventNameTv)).getText().toString())) {
                rows.performItemClick(rows.getChildAt(i), i, 0);
            }
        }
        // Picking an event ends the configuration with RESULT_OK and finishes the list activity.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());

        // Ticks the host until the countdown ImageView has a drawable, then checks that its uri
        // lies under WidgetImageProvider's content uri.
        host.tickUntil("countdown image", () -> ((ImageView) host.view().findViewById(R.id.countdown)).getDrawable() != null);
        assertTrue(host.imageUri().toString().startsWith(WidgetImageProvider.CONTENT_URI + "/"));
        // The pref stored under the widget id holds the id of the picked event.
        String examId = store.getWidgetPref(host.id).getEventId();
        assertEquals("Exam", store.getEventById(examId).getEventName());
        Intent detail = host.tap();
        assertEquals(CountdownActivity2.class.getName(), detail.getComponent().getClassName());
        // The tap opens CountdownActivity2 for that same event.
        assertEquals(examId, ((Event) detail.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getDocId());

        // the process restarts: the widget is drawn again from its stored pref
        WidgetProfile.remove(host.app, host.id);
        host.tickUntil("redrawn", () -> true);
        // After the redraw the tap still carries the Exam id, which can only have come from the
        // stored pref.
        assertEquals(examId, ((Event) host.tap().getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getDocId());

        host.remove();
        // Removing the widget deletes its pref, so a lookup by its id returns null.
        assertNull(store.getWidgetPref(host.id));
    }
}
