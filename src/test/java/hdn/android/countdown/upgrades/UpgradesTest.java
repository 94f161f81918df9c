/*
 * Covers the Upgrades screen against the billing inventory. It checks the five listed items and
 * their prices, a buy tap that never completes, and the REMOVE_ADS action that opens the screen
 * and starts a purchase. It also checks a completed bundle purchase. The static helpers rows,
 * hasAdRow and clickDrawerItem read and drive the attached RecyclerView rows, and the other
 * upgrade tests reuse them. rows sees only attached children, so the tall screen qualifier lets
 * all five rows be laid out at once.
 */
package hdn.android.countdown.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.util.IabHelper;
import hdn.android.countdown.util.IabResult;
import hdn.android.countdown.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

/** The Upgrades screen lists the billing inventory; buying, REMOVE_ADS, and what an owned upgrade changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UpgradesTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void drawerUpgradesListsInventoryNoneOwnedAndUnpaidBuyStaysUnowned() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The ad row showing confirms that the events list has loaded before the drawer is used.
        TestUtil.waitFor("ad row in the Events list", () -> hasAdRow(a));
        clickDrawerItem(a, "Upgrades");
        TestUtil.waitFor("five upgrades", () -> rows(a).size() == 5);
        // The list follows the inventory order; index 4 is Remove ads, which is used below.
        assertEquals("[Premium widget $1.99, Cloud backup $0.99, Font bundle $1.49, Font bundle and no ads $2.49, "
                + "Remove ads $0.99]", rows(a).toString());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        // The preview image is filled in after the row appears, so it is waited for on its own.
        TestUtil.waitFor("preview image", () -> ((android.widget.ImageView) list.getChildAt(4)
                .findViewById(R.id.previewImage)).getDrawable() != null);

        // Tapping the price starts a buy that is never completed here, so remove ads stays unowned
        // and the row keeps its price.
        list.getChildAt(4).findViewById(R.id.cost).performClick();
        assertFalse(CountdownApplication.hasRemoveAd());
        assertEquals("Remove ads $0.99", rows(a).get(4));
    }

    @Test
    public void removeAdsIntentOpensUpgradesAndLaunchesThePurchase() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // NEW_TASK together with SINGLE_TOP delivers the intent to the running MainActivity
        // through newIntent instead of building a second one.
        c.newIntent(new Intent(c.get(), MainActivity.class).setAction("hdn.android.countdown.REMOVE_ADS")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        TestUtil.waitFor("upgrades list", () -> rows(c.get()).size() == 5);
        boolean bought = false;
        // The purchase launch is detected from log lines tagged with IabHelper's class name; any
        // message starting with "buy remove_ads.test" counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IabHelper.class.getName())) {
            bought |= item.msg.startsWith("buy remove_ads.test");
        }
        assertTrue("purchase flow launched", bought);
        // Launching the purchase does not by itself grant remove ads.
        assertFalse(CountdownApplication.hasRemoveAd());
    }

    @Test
    public void boughtAdFreeBundleMarksItsPartsOwnedAndDropsTheAdRow() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TestUtil.waitFor("ad row in the Events list", () -> hasAdRow(a));
        clickDrawerItem(a, "Upgrades");
        TestUtil.waitFor("five upgrades", () -> rows(a).size() == 5);

        CountdownApplication app = CountdownApplication.getInstance();
        // Calls the app's purchase listener directly with a successful result for the bundle SKU,
        // as the billing flow would once a purchase completes.
        app.getPurchaseFinishedListener().onIabPurchaseFinished(new IabResult(0, "Purchase successful."),
                new Purchase("bundle.fonts345_adremove"));
        // Rows 3 and 4, the bundle and Remove ads, must both end in Owned: buying the bundle
        // grants its parts.
        TestUtil.waitFor("bundle and remove ads owned", () -> rows(a).get(3).endsWith("Owned")
                && rows(a).get(4).endsWith("Owned"));
        // The plain Font bundle row keeps its price, yet the font.idroid upgrade is granted.
        assertEquals("Font bundle $1.49", rows(a).get(2));
        assertTrue(app.hasUpgrade("font.idroid"));

        clickDrawerItem(a, "Events");
        // The wait also requires the events RecyclerView to exist, so a list that has not loaded
        // yet cannot pass as having no ad row.
        TestUtil.waitFor("no ad row", () -> !hasAdRow(a) && a.findViewById(R.id.content_frame)
                .findViewById(R.id.recycler_view) != null);
    }

    /** "title price" of each upgrade row shown. */
    static List<String> rows(Activity a) {
        // The search is scoped to content_frame so the drawer's RecyclerView is never read as
        // upgrade rows.
        return rows(a.findViewById(R.id.content_frame));
    }

    static List<String> rows(View screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // A missing list gives an empty result instead of failing, so waits can poll before the
        // screen is built.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows with a cost view count as upgrade rows. For example, the title Remove ads
            // with the cost $0.99 gives "Remove ads $0.99".
            if (row.findViewById(R.id.cost) != null) {
                rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                        + ((TextView) row.findViewById(R.id.cost)).getText());
            }
        }
        return rows;
    }

    static boolean hasAdRow(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Any attached row holding an adview counts, and a missing list counts as having no ad
            // row.
            if (list.getChildAt(i).findViewById(R.id.adview) != null) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the drawer row labelled name. */
    static void clickDrawerItem(Activity a, String name) {
        // Fails with the name as its message when no drawer row with that text is found.
        assertTrue(name, click(a.getWindow().getDecorView(), name));
    }

    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // Climbs from the label until an ancestor's parent is a RecyclerView and clicks that
            // ancestor. If the chain leaves the View tree first, the label is not in a list and
            // the search moves on to other views.
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof RecyclerView) {
                    row.performClick();
                    return true;
                }
            }
        }
        // The search is depth-first over children, and the first click made ends it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
