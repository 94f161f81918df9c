/*
 * Walks a paying user's path through the premium widget end to end. The application subclass
 * records the purchase at startup. The test saves two events over the EventBus and waits until the
 * store and the upgrade check see them. It then places the widget through WidgetHost, picks the
 * event and details in the configure screen, and checks that the live preview keeps counting. Next
 * it checks the stored WidgetPref and waits until the widget renders the countdown numbers and an
 * image from WidgetImageProvider. Finally, a tap on the widget must open CountdownActivity2 for
 * the chosen event.
 */
package hdn.android.countdown.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.provider.WidgetImageProvider;
import hdn.android.countdown.view.CountdownView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A user who bought widget.premium places the widget, picks an event with details; the widget shows it and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidgetPremiumTest.PremiumOwner.class, shadows = {WidgetHost.PartialUpdates.class, WidgetHost.ProviderImages.class})
public class WidgetPremiumTest {
    // Replaces the test application via @Config, so the purchase is in place for every component
    // the test starts.
    public static class PremiumOwner extends CountdownApplication {
        @Override
        public void onCreate() {
            BillingServiceStandIn.markOwned("widget.premium");
            super.onCreate();
        }
    }

    @Test
    public void configuredPremiumWidgetShowsTheChosenEvent() throws Exception {
        long now = System.currentTimeMillis();
        // The Holiday event lies 5 × 86,400,000 ms, which is 5 days, ahead. It is only a second
        // item that the spinner must skip over.
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", now + 5 * 86400000L)));
        // 2 days plus 1,800,000 ms gives 48.5 hours. The half hour of margin keeps the count at 48
        // whole hours through the test's waits, which are at most about 15 s real and 60 s of
        // looper time.
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", now + 2 * 86400000L + 1800000L)));
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        // Saving and the purchase check complete asynchronously, so the test waits for both before
        // placing the widget.
        TestUtil.waitFor("events and purchase", () -> store.getEventList().size() == 2
                && CountdownApplication.getInstance().hasUpgrade("widget.premium"));

        final WidgetHost host = new WidgetHost(WidgetProviderPremium.class);
        // Relies on the first update having asked for a service start. Otherwise the recorded
        // intent is null.
        host.startService();
        ActivityController<WidgetEditActivity> screen = host.configure();
        WidgetEditActivity edit = screen.get();
        Spinner events = (Spinner) edit.findViewById(R.id.event_select);
        // Items are Event objects. If two events share the name Exam, the last one wins.
        for (int i = 0; i < events.getCount(); i++) {
            if ("Exam".equals(((Event) events.getItemAtPosition(i)).getEventName())) {
                events.setSelection(i);
            }
        }
        ((Switch) edit.findViewById(R.id.showDetails)).setChecked(true);
        // the preview goes on counting after the screen was left and resumed
        CountdownView preview = (CountdownView) edit.findViewById(R.id.preview4x1);
        // The preview gets a first tick before the screen is paused.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Pause then resume stands for leaving and returning to the screen. The assertion below
        // fails if the preview's ticking did not restart.
        screen.pause().resume();
        long left = preview.getTimeLeft();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds of looper time must change the remaining time, which shows that the preview
        // is driven by main-looper callbacks.
        assertNotEquals(left, preview.getTimeLeft());
        edit.findViewById(R.id.create).performClick();
        // The configure screen must report RESULT_OK and finish, as a launcher expects before it
        // keeps the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        // The preference is keyed by the id the host bound, which ties the configure screen's
        // choice to this widget.
        WidgetPref pref = store.getWidgetPref(host.id);
        assertEquals("Exam", pref.getEvent().getEventName());
        assertTrue(pref.isShowDetails());

        // Waits until the image has loaded and the details layout shows 48 hours (48.5 h
        // truncated). The null check keeps the loop waiting while the shown layout has no hours
        // view.
        host.tickUntil("countdown image and details", () -> ((ImageView) host.view().findViewById(R.id.countdown)).getDrawable() != null
                && host.view().findViewById(R.id.hours) != null
                && "48".equals(((TextView) host.view().findViewById(R.id.hours)).getText().toString()));
        // 48.5 h / 24 ≈ 2.02 days, shown as "2.0".
        assertEquals("2.0", ((TextView) host.view().findViewById(R.id.days)).getText().toString());
        // The trailing slash requires a child path under the provider's content URI, not the bare
        // URI.
        assertTrue(host.imageUri().toString().startsWith(WidgetImageProvider.CONTENT_URI + "/"));

        Intent detail = host.tap();
        assertEquals(CountdownActivity2.class.getName(), detail.getComponent().getClassName());
        // The opened event must be the one stored in the preference, matched by document id.
        assertEquals(pref.getEventId(), ((Event) detail.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getDocId());
    }
}
