/*
 * Holds two unrelated checks: the rate dialog's button on a device where nothing handles its
 * intent, and the frequency kept by the recurrence rule builder.
 */
package hdn.android.countdown.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.ical.values.Frequency;

import hdn.android.countdown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    @Test
    public void rateOnADeviceWithoutAnAppStoreKeepsTheAppRunning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // checkActivities(true) makes starting an activity with no matching handler throw, so the
        // test passes only if the rate click copes with that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppRater.showRateDialog(activity, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.rateBtn).performClick();
    }

    @Test
    public void aRuleIsBuiltForAFrequency() {
        CountdownUtils.RRuleBuilder builder = new CountdownUtils.RRuleBuilder();
        builder.setFrequency(Frequency.WEEKLY);
        // The built rule carries the weekly frequency that was set on the builder.
        assertEquals(Frequency.WEEKLY, builder.build().getFreq());
    }
}
