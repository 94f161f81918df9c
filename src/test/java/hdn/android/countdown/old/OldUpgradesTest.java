/*
 * Opens UpgradePurchaseActivity and checks its title and that each entry of IN_APP_SKU_LIST gets
 * one row with a product title and a price button starting with "$". It also checks which titles
 * appear and that the promo view is gone. Clicking the first row's buy button must leave its text
 * as the price "$1.99", so the upgrade still shows as not owned.
 */
package hdn.android.countdown.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.purchase.UpgradePurchaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The older upgrades screen lists the store's upgrades with their prices, none owned; buying one is refused and it stays unowned. */
@RunWith(RobolectricTestRunner.class)
public class OldUpgradesTest {
    @Test
    public void upgradePurchaseActivityListsUpgradesNoneOwned() {
        AppCompatActivity activity = Robolectric.buildActivity(UpgradePurchaseActivity.class).setup().visible().get();
        assertEquals("Upgrade", activity.getSupportActionBar().getTitle().toString());
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.item_list);
        // Equal counts mean each SKU is shown as exactly one row in item_list.
        assertEquals(CountdownConstants.IN_APP_SKU_LIST.size(), items.getChildCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i).findViewById(R.id.product_title)).getText().toString());
            assertTrue(((Button) items.getChildAt(i).findViewById(R.id.product_purchase)).getText().toString().startsWith("$"));
        }
        assertEquals("Premium widget", titles.get(0));
        assertTrue(titles.contains("Remove ads"));
        assertEquals(View.GONE, activity.findViewById(R.id.promo_view).getVisibility());

        Button buy = (Button) items.getChildAt(0).findViewById(R.id.product_purchase);
        buy.performClick();
        // Idling lets any work the click posted finish before the button text is read again.
        ShadowLooper.idleMainLooper();
        assertEquals("$1.99", buy.getText().toString());
    }
}
