/*
 * Runs the upload path in order. It signs in, saves an event with a local PNG background while
 * backup is off, opens the profile screen, turns backup on, then reconnects the screen. A Firebase
 * listener on the user's events node records what reaches the cloud; its value staying null shows
 * that nothing was sent early. OwnerApp and download come from CloudBackupTest.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.AccessToken;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.login.ProfileActivity;
import hdn.android.countdown.login.SignInTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.FacebookUsers;
import standin.StandIns;

/** Events saved while backup is off stay local when the app connects; once backup is on, the next connect sends them,
 *  their background rewritten to its S3 copy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudBackupTest.OwnerApp.class)
public class CloudBackupRulesTest {
    /**
     * Unchecked because of the generic array and the casts of Firebase snapshot values to maps.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void eventsSavedBeforeBackupGoUpWithTheirBackgroundOnlyOnceItIsOn() throws Exception {
        StandIns.start();
        FacebookUsers.add("token-ann", SignInTest.ann());
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        // Sets a token for user id 1001, valid for one hour, which signs the store in. The
        // listener below watches that user's node.
        AccessToken.setCurrentAccessToken(new AccessToken("token-ann", "1001", new Date(System.currentTimeMillis() + 3600000L)));
        TestUtil.waitFor("signed in", () -> store.getAuthorization().authenticated());
        File bg = new File(CountdownApplication.getInstance().getFilesDir(), "photo.png");
        // A real 40x30 image file, so the background has content to upload.
        try (FileOutputStream out = new FileOutputStream(bg)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Event holiday = new Event("Holiday", System.currentTimeMillis() + 86400000L);
        holiday.setBackgroundImage(Uri.fromFile(bg).toString());
        EventBus.getDefault().post(new SaveEventAction(holiday));
        // The save is posted on the EventBus and handled asynchronously, hence the wait.
        TestUtil.waitFor("saved", () -> store.getEventList().size() == 1);

        // A one-element array so the anonymous listener can write to it. It stays null while the
        // node has no data.
        final Map<String, Object>[] cloud = new Map[1];
        new Firebase(CountdownApplication.getInstance().getString(R.string.firebase_url)).child("users/facebook:1001/events")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        cloud[0] = (Map<String, Object>) snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });
        // the screen connects (RUNNING) with backup off, then the switch turns it on
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        final android.widget.Switch sync = (android.widget.Switch) profile.get().findViewById(R.id.syncSwitch);
        TestUtil.waitFor("switch shown", () -> sync.getVisibility() == android.view.View.VISIBLE);
        sync.performClick();
        TestUtil.waitFor("backup on", store::isCloudBackupEnabled);
        // Backup is now on, yet nothing was sent, because the screen connected while backup was
        // off.
        assertNull(cloud[0]);

        // Pausing and resuming the screen is the next connect, which now sends the saved event.
        profile.pause().resume();
        TestUtil.waitFor("sent on the next connect", () -> cloud[0] != null);
        // The node's only child is the saved event. Its background is now a web address instead of
        // the local file URI.
        String url = (String) ((Map<String, Object>) cloud[0].values().iterator().next()).get("backgroundImage");
        assertTrue(url, url.matches("https://s3\\.amazonaws\\.com/final-countdown/background/.+\\.png"));
        // A positive byte count means the S3 object exists.
        TestUtil.waitFor("background on S3", () -> CloudBackupTest.download(url) > 0);
    }
}
