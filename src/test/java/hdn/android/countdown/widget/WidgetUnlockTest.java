/*
 * Checks how a premium widget behaves when the upgrade is not owned, using the default application
 * with no purchase marked. The test first shows that Create with no events keeps the configure
 * screen open. It then saves one event, places and configures the widget, and waits for its first
 * view. Each tap while the widget is locked must open VideoAdRewardActivity. Watching without a
 * ready reward leaves the widget locked; with AdColony's reward ready it unlocks. After unlocking,
 * the widget shows its image and opens the event's detail screen.
 */
package hdn.android.countdown.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.jirbo.adcolony.AdColony;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.upgrades.VideoAdRewardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Without the upgrade a premium widget is locked; its tap offers a video, which unlocks it only when an ad rewards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.PartialUpdates.class, WidgetHost.ProviderImages.class})
public class WidgetUnlockTest {
    @Test
    public void lockedPremiumWidgetUnlocksOnlyByARewardedVideo() throws Exception {
        // Create with no event to pick keeps the screen open
        WidgetEditActivity empty = Robolectric.buildActivity(WidgetEditActivity.class).setup().get();
        empty.findViewById(R.id.create).performClick();
        assertFalse(empty.isFinishing());
        // The single event is 2 days ahead, so the configure screen's default selection is this
        // event.
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", System.currentTimeMillis() + 2 * 86400000L)));
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        // The save completes asynchronously, so the test waits before the widget is placed.
        TestUtil.waitFor("event", () -> store.getEventList().size() == 1);
        final WidgetHost host = new WidgetHost(WidgetProviderPremium.class);
        host.startService();
        // Presses Create at once, relying on the spinner's default pick being the only event.
        host.<WidgetEditActivity>configure().get().findViewById(R.id.create).performClick();
        // A condition that is always true returns on the first round in which view() is non-null,
        // that is, once the first full update has arrived.
        host.tickUntil("locked widget", () -> true);

        playVideo(host.tap());
        // No reward was ready, so watching the video must leave the widget locked.
        assertFalse(store.getWidgetPref(host.id).isUnlocked());

        // From here on the ad reports a reward, so the next video counts.
        AdColony.testSetRewardReady(true);
        playVideo(host.tap());
        assertTrue(store.getWidgetPref(host.id).isUnlocked());
        // After unlocking, the widget must load its countdown image before it is tapped.
        host.tickUntil("countdown image", () -> ((ImageView) host.view().findViewById(R.id.countdown)).getDrawable() != null);
        // Once unlocked, a tap opens the detail screen instead of the video offer.
        Intent detail = host.tap();
        assertEquals(CountdownActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals("Exam", ((Event) detail.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getEventName());
    }

    private void playVideo(Intent unlock) {
        // Fails unless the tap's intent names VideoAdRewardActivity. It also fails with a
        // NullPointerException if the tap started no activity.
        assertEquals(VideoAdRewardActivity.class.getName(), unlock.getComponent().getClassName());
        // setup() must show the offer dialog. The next line casts the latest dialog to appcompat's
        // AlertDialog and fails if it is another kind.
        Robolectric.buildActivity(VideoAdRewardActivity.class, unlock).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the work posted by the positive button, so the reward outcome is stored before
        // the caller reads the preference.
        ShadowLooper.idleMainLooper();
    }
}
