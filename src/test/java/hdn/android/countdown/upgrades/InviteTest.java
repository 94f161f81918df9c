/*
 * Checks that the referral dialog's Invite button opens the detail screen of the first stored
 * event. An event is saved through the event bus and read back from the store for its docId. The
 * Upgrades screen is then opened through the drawer, and the referral cost on the second upgrade
 * row is clicked to raise the dialog. After the button click the main looper is idled so posted
 * work runs. The next started activity must then be CountdownActivity2, carrying that event as a
 * parcelable extra.
 */
package hdn.android.countdown.upgrades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The referral dialog's Invite opens the first event's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InviteTest {
    @Test
    public void inviteFromTheReferralDialogOpensTheFirstEventsDetail() throws Exception {
        // StandIns.start() runs before anything reads the store or builds the activity, as in the
        // other tests of this package.
        StandIns.start();
        CountdownStore store = CountdownApplication.getInstance().getDatastore();
        EventBus.getDefault().post(new SaveEventAction(new Event("Party", System.currentTimeMillis() + 86400000L)));
        TestUtil.waitFor("stored", () -> store.getEventList().size() == 1);
        // The docId is taken from the stored copy, which is the event the intent's extra is
        // compared with below.
        Event event = store.getEventList().get(0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        UpgradesTest.clickDrawerItem(a, "Upgrades");
        TestUtil.waitFor("five upgrades", () -> UpgradesTest.rows(a).size() == 5);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        // Row 1 is Cloud backup in the inventory order that UpgradesTest asserts, and its
        // referral_cost view is what raises the dialog.
        list.getChildAt(1).findViewById(R.id.referral_cost).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's negative button is the Invite action.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, so the activity start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(CountdownActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(event.getDocId(), ((Event) detail.getParcelableExtra("hdn.android.countdown.EVENT_KEY")).getDocId());
    }
}
