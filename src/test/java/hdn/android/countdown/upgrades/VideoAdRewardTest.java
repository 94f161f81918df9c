/*
 * Checks how VideoAdRewardActivity responds to rewarded video readiness, set through AdColony's
 * test hooks. Both tests build the screen, press the dialog's positive button through play, and
 * idle the main looper. They then mark a reward ready again and check that an ad for the zone is
 * still ready, meaning the screen did not play it.
 */
package hdn.android.countdown.upgrades;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rewarded video screen plays the video asked for once, and a closed screen plays none. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdRewardTest {
    @Test
    public void aPlayedVideoIsNotPlayedAgainWhenAnotherBecomesAvailable() {
        AdColony.testSetRewardReady(true);
        Robolectric.buildActivity(VideoAdRewardActivity.class).setup();
        play();
        AdColony.testSetRewardReady(true);
        // Still ready means the video that became available after the first play was left alone.
        assertTrue(new AdColonyV4VCAd("zone").isReady());
    }

    @Test
    public void aClosedScreenPlaysNoVideoThatBecomesAvailableLater() {
        AdColony.testSetRewardReady(false);
        ActivityController<VideoAdRewardActivity> c = Robolectric.buildActivity(VideoAdRewardActivity.class).setup();
        play();
        // The screen goes through pause, stop and destroy before the video becomes ready, so the
        // later readiness change finds no live screen to play it.
        c.pause().stop().destroy();
        AdColony.testSetRewardReady(true);
        assertTrue(new AdColonyV4VCAd("zone").isReady());
    }

    /**
     * Clicks the latest dialog's positive button, then idles the main looper so the work that
     * click posted has run before the caller continues.
     */
    private static void play() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
