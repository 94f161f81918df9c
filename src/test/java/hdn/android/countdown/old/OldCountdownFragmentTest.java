/*
 * Tests the older countdown page and FinalCountdownTimer under Robolectric. The first test saves
 * an event about two days ahead and opens CountdownActivity2 with it. It then adds the adapter's
 * page for that event, waits for the days field to fill, and checks that a page built for an event
 * that no longer exists finishes the activity. The second test starts a timer, moves its target
 * while it runs, and checks that the time left it reports follows the new target.
 */
package hdn.android.countdown.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownFragment;
import hdn.android.countdown.CountdownFragmentAdapter;
import hdn.android.countdown.FinalCountdownTimer;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.material.CountdownActivity2;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The older detail page: CountdownFragmentAdapter's page in the detail screen counts down its event. */
@RunWith(RobolectricTestRunner.class)
public class OldCountdownFragmentTest {
    @Test
    public void pageCountsDownItsEvent() throws Exception {
        // The extra 5000 ms keeps the time left just above two whole days when the page first
        // ticks, which the "2.0" check below relies on.
        Event event = CountdownApplication.getInstance().getDatastore()
                .saveEvent(new Event("Trip", System.currentTimeMillis() + 2 * 86400000L + 5000));
        // The cast selects the Parcelable overload of putExtra, so the event travels as a parcel
        // under this key.
        Intent intent = new Intent().putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
        CountdownActivity2 activity = Robolectric.buildActivity(CountdownActivity2.class, intent).setup().visible().get();
        CountdownFragmentAdapter adapter = new CountdownFragmentAdapter(activity.getSupportFragmentManager(),
                Collections.singletonList(event));
        final CountdownFragment page = (CountdownFragment) adapter.getItem(0);
        // commitNow attaches the page synchronously, so getView is non-null by the time the wait
        // below runs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The days text is filled by a later tick, not on attach, so the test waits for it to be
        // non-empty before comparing.
        TestUtil.waitFor("days shown", () -> ((TextView) page.getView().findViewById(R.id.days)).getText().length() > 0);
        assertEquals("2.0", ((TextView) page.getView().findViewById(R.id.days)).getText().toString());

        // a page whose event was removed ends the screen
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CountdownFragment.newInstance(1, "removed")).commitNow();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dateTargetMovesARunningTimer() {
        long now = System.currentTimeMillis();
        // A one-element array lets the lambda store the last reported millis, because captured
        // locals must be effectively final.
        final long[] left = {0};
        FinalCountdownTimer timer = new FinalCountdownTimer(now + 10000);
        timer.setTickListener(millis -> left[0] = millis);
        timer.start();
        // The target moves from 10 s to 100 s ahead after the timer has started.
        timer.setTargetTime(new Date(now + 100000));
        // After 100 ms of main-looper time, a value above 90000 can only come from the new target,
        // because the old one leaves less than 10000.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(left[0] > 90000);
    }
}
