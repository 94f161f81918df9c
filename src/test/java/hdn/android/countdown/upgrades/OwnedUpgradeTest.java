/*
 * Starts the app with remove_ads.test already owned at the billing service and checks both
 * effects. The events list shows no ad row, and the Upgrades screen marks Remove ads owned while
 * the ad-free font bundle stays for sale. OwnerApp is wired in through @Config, so the ownership
 * is in place before CountdownApplication's own onCreate runs.
 */
package hdn.android.countdown.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remove_ads.test, owned at the billing service before the app starts, leaves no ad row and is listed owned on the Upgrades screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", application = OwnedUpgradeTest.OwnerApp.class)
public class OwnedUpgradeTest {
    public static class OwnerApp extends CountdownApplication {
        @Override
        public void onCreate() {
            // Ownership is marked before super.onCreate(), so it already holds when the
            // application's startup begins.
            BillingServiceStandIn.markOwned("remove_ads.test");
            super.onCreate();
        }
    }

    @Test
    public void ownedRemoveAdsIsListedOwnedAndTheEventsListHasNoAdRow() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits until hasRemoveAd reports true before any event is added.
        TestUtil.waitFor("remove ads owned", CountdownApplication::hasRemoveAd);
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", System.currentTimeMillis() + 86400000L)));
        // An event is added so the list has a real row; only then does the missing ad row mean
        // something, rather than coming from an empty list.
        TestUtil.waitFor("event row", () -> a.findViewById(R.id.countdownView) != null);
        assertFalse(UpgradesTest.hasAdRow(a));

        // UpgradesActivity is built on its own here, so its rows are read under
        // android.R.id.content instead of MainActivity's content_frame.
        UpgradesActivity upgrades = Robolectric.buildActivity(UpgradesActivity.class).setup().visible().get();
        View screen = upgrades.findViewById(android.R.id.content);
        TestUtil.waitFor("five upgrades", () -> UpgradesTest.rows(screen).size() == 5);
        // Index 4 is Remove ads and index 3 is the bundle: owning remove_ads.test alone does not
        // mark the bundle that includes it as owned.
        assertEquals("Remove ads Owned", UpgradesTest.rows(screen).get(4));
        assertEquals("Font bundle and no ads $2.49", UpgradesTest.rows(screen).get(3));
        assertEquals("Upgrades", upgrades.getSupportActionBar().getTitle().toString());
    }
}
