/*
 * Checks that a detail page left with its details hidden stops counting once its activity is
 * destroyed, and that a second CountdownActivity2 opened with the same intent counts down and
 * fills the years field after a tap shows the details. The event is saved first, so the intent
 * carries a stored Event as a Parcelable under the EVENT_KEY extra. The first page's CountdownView
 * is kept past destroy, and its time left is read twice, 200 ms of main-looper time apart. Both
 * pages are found with current from CountdownActivity2Test.
 */
package hdn.android.countdown;

import static hdn.android.countdown.CountdownActivity2Test.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.view.CountdownView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The detail screen opened again (hidden details) leaves the old page alone, counts down once shown, and fills the details turned on. */
@RunWith(RobolectricTestRunner.class)
public class DetailPageTest {
    @Test
    public void reopenedDetailCountsDownAndFillsDetailsTurnedOn() throws Exception {
        // The target is one day (86400000 ms) ahead, so time left is positive and the years field
        // has something to show.
        Event exam = CountdownApplication.getInstance().getDatastore().saveEvent(new Event("Exam", System.currentTimeMillis() + 86400000L));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CountdownActivity2.class).putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) exam);
        ActivityController<CountdownActivity2> first = Robolectric.buildActivity(CountdownActivity2.class, open).setup().visible();
        // Polls until the page has a CountdownView with a positive time left; zero would mean
        // counting has not started yet.
        TestUtil.waitFor("first page", () -> current(first.get()) != null && current(first.get()).getTimeLeft() > 0);
        first.get().findViewById(R.id.clickFrame).performClick(); // hides the details
        // Captured before destroy so it can still be read after its activity is gone.
        CountdownView old = current(first.get());
        first.pause().stop().destroy();
        long frozen = old.getTimeLeft();

        // Only resumed, not yet visible, while 200 ms of looper time run; any change in old's time
        // left during that span would come from the destroyed page.
        ActivityController<CountdownActivity2> again = Robolectric.buildActivity(CountdownActivity2.class, open).create().start().resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(frozen, old.getTimeLeft());
        // Made visible only after the frozen check, so the new page's drawing starts afterwards.
        CountdownActivity2 detail = again.visible().get();
        TestUtil.waitFor("page counting down", () -> current(detail) != null && current(detail).getTimeLeft() > 0);

        detail.findViewById(R.id.clickFrame).performClick(); // shows the details
        // Lets the shown details fill before the years text is read; an empty string means they
        // were not filled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotEquals("", ((TextView) detail.findViewById(R.id.years)).getText().toString());
    }
}
