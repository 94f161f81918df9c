package hdn.android.countdown.old;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownFragment;
import hdn.android.countdown.CountdownFragmentAdapter;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.material.CountdownActivity2;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older detail page: CountdownFragmentAdapter's page in the detail screen counts down its event. */
@RunWith(RobolectricTestRunner.class)
public class OldCountdownFragmentTest {
    @Test
    public void pageCountsDownItsEvent() throws Exception {
        Event event = CountdownApplication.getInstance().getDatastore()
                .saveEvent(new Event("Trip", System.currentTimeMillis() + 2 * 86400000L + 5000));
        Intent intent = new Intent().putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
        CountdownActivity2 activity = Robolectric.buildActivity(CountdownActivity2.class, intent).setup().visible().get();
        CountdownFragmentAdapter adapter = new CountdownFragmentAdapter(activity.getSupportFragmentManager(),
                Collections.singletonList(event));
        final CountdownFragment page = (CountdownFragment) adapter.getItem(0);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        TestUtil.waitFor("days shown", () -> ((TextView) page.getView().findViewById(R.id.days)).getText().length() > 0);
        assertEquals("2.0", ((TextView) page.getView().findViewById(R.id.days)).getText().toString());
    }
}
