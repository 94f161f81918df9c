/*
 * Starts from the main list with two saved events and taps the row of the store's first event to
 * open the detail pager. It then swipes to the second event, opens an event from a widget URI, and
 * starts the editor from the menu. Finally it deletes the first event and checks that both its
 * widget URI and its notification extra make the detail screen finish. The static helpers find the
 * countdown of the page that fills the pager.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.preference.EventEditActivity;
import hdn.android.countdown.view.CountdownView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** A row tap opens the event's detail, a swipe shows the next event, a widget URI opens its event, edit opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class CountdownActivity2Test {
    @Test
    public void rowTapOpensDetailSwipeWidgetUriAndEdit() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        long now = System.currentTimeMillis();
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", now + 86400000L)));
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", now + 3 * 86400000L)));
        TestUtil.waitFor("two rows", () -> MainActivityTest.shownNames(list).size() == 2);
        // Names are taken from the store's list order rather than assumed, so first and second
        // follow whatever order the store keeps.
        List<Event> events = CountdownApplication.getInstance().getDatastore().getEventList();
        String first = events.get(0).getEventName(), second = events.get(1).getEventName();
        // Clicks every row whose countdown shows the first event; shown skips rows with no event
        // yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)) != null && first.equals(shown(list.getChildAt(i)).getEvent().getEventName())) {
                list.getChildAt(i).performClick();
            }
        }
        // The detail screen is built from the intent the main activity started on the tap.
        final CountdownActivity2 detail = Robolectric.buildActivity(CountdownActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // Time left must be positive and at most target minus now, since now was taken before the
        // save.
        TestUtil.waitFor("first event with time left", () -> first.equals(name(detail))
                && current(detail).getTimeLeft() > 0 && current(detail).getTimeLeft() <= events.get(0).getTargetTime() - now);

        RecyclerView pager = (RecyclerView) detail.findViewById(R.id.pager);
        // A manual swipe: down near the right edge, five moves each a sixth of the width to the
        // left, then up at a sixth of the width after 60 ms. For a width of 600, x goes 590, 490,
        // 390, 290, 190, 90, then 100.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 6f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, pager.getWidth() / 6f, y, 0));
        TestUtil.waitFor("second event after a swipe", () -> second.equals(name(detail))
                && second.equals(detail.getTitle().toString()));

        // A widget-tap URI that names the second event by docId.
        Intent widgetTap = new Intent(RuntimeEnvironment.getApplication(), CountdownActivity2.class)
                .setData(Uri.parse("fncd://widget?docId=" + events.get(1).getDocId() + "&widgetId=3&ts=1"));
        final CountdownActivity2 fromWidget = Robolectric.buildActivity(CountdownActivity2.class, widgetTap).setup().visible().get();
        TestUtil.waitFor("widget's event", () -> second.equals(name(fromWidget)));

        // An unknown docId makes the screen finish instead of showing some other event.
        CountdownActivity2 unknown = Robolectric.buildActivity(CountdownActivity2.class,
                new Intent().setData(Uri.parse("fncd://widget?docId=gone"))).setup().get();
        assertTrue(unknown.isFinishing());

        fromWidget.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        Intent edit = shadowOf(fromWidget).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the shown event as a Parcelable extra.
        assertEquals(second, ((Event) edit.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getEventName());

        // a deleted event's widget URI or notification extra opens no other event
        EventBus.getDefault().post(new RemoveEventByIdAction(events.get(0).getDocId()));
        TestUtil.waitFor("first deleted", () -> CountdownApplication.getInstance().getDatastore().getEventList().size() == 1);
        // Only create is run, because the decision to finish is already made there.
        assertTrue(Robolectric.buildActivity(CountdownActivity2.class, new Intent()
                .setData(Uri.parse("fncd://widget?docId=" + events.get(0).getDocId()))).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CountdownActivity2.class, new Intent()
                .putExtra("hdn.android.countdown.EVENT_KEY", (android.os.Parcelable) events.get(0))).create().get().isFinishing());
    }

    /**
     * Returns null for a missing page, a page without a countdown view, or a countdown not yet
     * bound to an event. The waits poll until it is not null.
     */
    static CountdownView shown(View page) {
        CountdownView v = page == null ? null : (CountdownView) page.findViewById(R.id.countdownView);
        return v == null || v.getEvent() == null ? null : v;
    }

    /** The countdown of the page that fills the pager. */
    static CountdownView current(CountdownActivity2 detail) {
        // findFirstCompletelyVisibleItemPosition gives -1 while no page fills the pager, for
        // example mid-swipe. The lookup then yields null.
        RecyclerView pager = (RecyclerView) detail.findViewById(R.id.pager);
        LinearLayoutManager lm = (LinearLayoutManager) pager.getLayoutManager();
        return shown(lm.findViewByPosition(lm.findFirstCompletelyVisibleItemPosition()));
    }

    /**
     * Returns null when no page is current, so callers put the expected name on the left of
     * equals.
     */
    static String name(CountdownActivity2 detail) {
        CountdownView v = current(detail);
        return v == null ? null : v.getEvent().getEventName();
    }
}
