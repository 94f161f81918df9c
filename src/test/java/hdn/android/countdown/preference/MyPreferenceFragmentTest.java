/*
 * Tests the older editor, MyPreferenceActivity with MyPreferenceFragment, and the style list that
 * both editors use. The fragment helper finds the fragment in R.id.content, so the tests work on
 * editedEvent and the fragment's callbacks directly rather than through the UI. The tests cover
 * edits surviving recreation, a crop result, the zone used for a picked date and time, and the
 * style adapter leaving the EventBus when either editor is destroyed.
 */
package hdn.android.countdown.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.EventPreferenceActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The older editor (MyPreferenceActivity with MyPreferenceFragment). */
@RunWith(RobolectricTestRunner.class)
public class MyPreferenceFragmentTest {
    @Test
    public void recreationKeepsTheEditsAndACropResultSetsTheBackground() {
        ActivityController<MyPreferenceActivity> c = Robolectric.buildActivity(MyPreferenceActivity.class).setup();
        fragment(c).editedEvent.setEventName("Exam");
        // recreate destroys and rebuilds the activity; the fragment must be looked up again, and
        // the name set earlier must survive.
        c.recreate();
        MyPreferenceFragment f = fragment(c);
        assertEquals("Exam", f.editedEvent.getEventName());
        // The extra holds a plain path, and the background must come back as that path with the
        // file scheme in front.
        f.onActivityResult(9835, Activity.RESULT_OK, new Intent().putExtra("image-path", "/data/cropped.png"));
        assertEquals("file:///data/cropped.png", f.editedEvent.getBackgroundImage());
    }

    @Test
    public void aPickedDateAndTimeAreTakenInTheEventsZone() {
        Event exam = new Event("Exam", System.currentTimeMillis() + 86400000L, "Asia/Tokyo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPreferenceActivity.class)
                .putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) exam);
        MyPreferenceFragment f = fragment(Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup());
        // Clicks eventTime before delivering the picker's result, in the order that the user's tap
        // and the picker's reply would arrive.
        f.onPreferenceClick(f.findPreference("eventTime"));
        // Months are zero-based here, so 0 is January 2040 at 9:30.
        f.onDateTimeRecurrenceSet(2040, 0, 15, 9, 30, null, null);
        // Read back in Tokyo: 9:30 must be Tokyo's wall-clock time, whatever the default zone of
        // the test run is.
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        target.setTimeInMillis(f.editedEvent.getTargetTime());
        assertEquals(9, target.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, target.get(Calendar.MINUTE));
    }

    @Test
    public void theStyleListLeavesTheEventBusWithTheScreen() {
        ActivityController<MyPreferenceActivity> c = Robolectric.buildActivity(MyPreferenceActivity.class).setup();
        StylePrefAdapter adapter = ((StyleListPreference) fragment(c).findPreference("styleSelect")).adapter;
        assertTrue(EventBus.getDefault().isRegistered(adapter));
        // A full pause, stop and destroy must unregister the adapter that was registered while the
        // screen was up.
        c.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void theTabbedEditorsStyleListLeavesTheEventBusWithTheScreen() {
        ActivityController<EventPreferenceActivity> c = Robolectric.buildActivity(EventPreferenceActivity.class).setup();
        // EventPreferenceActivity answers findPreference itself, and the same key gives its style
        // list.
        StylePrefAdapter adapter = ((StyleListPreference) c.get().findPreference("styleSelect")).adapter;
        c.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    private static MyPreferenceFragment fragment(ActivityController<MyPreferenceActivity> c) {
        return (MyPreferenceFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
