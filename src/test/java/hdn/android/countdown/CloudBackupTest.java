/*
 * Moves one user's events through the cloud between two stores. The first store signs in, turns
 * backup on and saves two events, one with a JPEG background. The test then reads the user's
 * Firebase node directly to find their ids and background address. Next it swaps the store's
 * database for an empty one, signs in again with a second token and waits for the events to come
 * back. Finally it checks removals in both directions.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.android.vending.billing.BillingServiceStandIn;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.facebook.AccessToken;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.login.ProfileActivity;
import hdn.android.countdown.login.SignInTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.FacebookUsers;
import standin.StandIns;

/** With cloud.backup owned and backup on, saved events go to the user's Firebase tree and their background to S3;
 *  a second, empty store of the same user receives them, and removals reach the other side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudBackupTest.OwnerApp.class)
public class CloudBackupTest {
    public static class OwnerApp extends CountdownApplication {
        @Override
        public void onCreate() {
            BillingServiceStandIn.markOwned("cloud.backup");
            super.onCreate();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void backedUpEventsReachASecondStoreOfTheSameUser() throws Exception {
        StandIns.start();
        FacebookUsers.add("token-ann", SignInTest.ann());
        // A second token for the same user lets the later sign-in be told apart, because
        // signInAndTurnBackupOn waits until the store holds the given token.
        FacebookUsers.add("token-ann-2", SignInTest.ann());
        final CountdownApplication app = CountdownApplication.getInstance();
        final CountdownStore store = app.getDatastore();
        Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        signInAndTurnBackupOn("token-ann");

        File bg = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(bg)) {
            // A 40x30 JPEG file gives Holiday a local background to upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long now = System.currentTimeMillis();
        Event holiday = new Event("Holiday", now + 3 * 86400000L);
        holiday.setBackgroundImage(Uri.fromFile(bg).toString());
        EventBus.getDefault().post(new SaveEventAction(holiday));
        EventBus.getDefault().post(new SaveEventAction(new Event("Exam", now + 86400000L)));

        // Null until the node has data, and null again once the node is emptied, which the final
        // wait relies on.
        final Map<String, Object>[] cloud = new Map[1];
        new Firebase(app.getString(R.string.firebase_url)).child("users/facebook:1001/events").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                cloud[0] = (Map<String, Object>) snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // Children are keyed by event id, so two children mean both saves arrived.
        TestUtil.waitFor("two events in the cloud", () -> cloud[0] != null && cloud[0].size() == 2);
        String holidayId = null, examId = null, bgUrl = null;
        for (Map.Entry<String, Object> e : cloud[0].entrySet()) {
            Map<String, Object> event = (Map<String, Object>) e.getValue();
            // Events are told apart by name; any entry that is not Holiday is Exam.
            if ("Holiday".equals(event.get("eventName"))) {
                holidayId = e.getKey();
                bgUrl = (String) event.get("backgroundImage");
            } else {
                examId = e.getKey();
            }
        }
        assertTrue(bgUrl, bgUrl.startsWith("https://s3.amazonaws.com/final-countdown/background/"));
        final String url = bgUrl;
        TestUtil.waitFor("background on S3", () -> download(url) > 0);

        // a second device: its screen is another store with an empty database, signed in as the same user
        emptyDatabase(store.getCouchbaseHelper());
        assertEquals(0, store.getEventList().size());
        // Signing in with the second token and turning backup on again lets the empty store fetch
        // the events.
        signInAndTurnBackupOn("token-ann-2");
        final RecyclerView list = (RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().visible().get()
                .findViewById(R.id.recycler_view);
        TestUtil.waitFor("both events received", () -> MainActivityTest.shownNames(list).size() == 2);
        // The received Holiday keeps the same id and the S3 address, not a local path.
        assertEquals(url, store.getEventById(holidayId).getBackgroundImage());

        // the first device removes Exam (its store removes the child): gone here; Holiday removed here: gone from the cloud
        new Firebase(app.getString(R.string.firebase_url)).child("users/facebook:1001/events").child(examId).removeValue((e, r) -> { });
        TestUtil.waitFor("Exam removed", () -> MainActivityTest.shownNames(list).equals(Collections.singletonList("Holiday")));
        // A local removal must reach the cloud. Once its last child is gone, the node reads as
        // null.
        EventBus.getDefault().post(new RemoveEventByIdAction(holidayId));
        TestUtil.waitFor("cloud empty", () -> cloud[0] == null);
    }

    /**
     * Sets the token and waits until the store's authorization holds exactly that token. It then
     * opens the profile screen, flips the backup switch, and waits until both the switch and the
     * store report backup on.
     */
    private static void signInAndTurnBackupOn(String token) throws Exception {
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        AccessToken.setCurrentAccessToken(new AccessToken(token, "1001", new Date(System.currentTimeMillis() + 3600000L)));
        TestUtil.waitFor("signed in", () -> token.equals(store.getAuthorization().getToken()));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
        final Switch sync = (Switch) profile.findViewById(R.id.syncSwitch);
        TestUtil.waitFor("backup switch shown", () -> sync.getVisibility() == View.VISIBLE);
        sync.performClick();
        TestUtil.waitFor("backup on", () -> sync.isChecked() && store.isCloudBackupEnabled());
    }

    /**
     * Counts the bytes at the address, one read at a time. A missing object, which HTTP reports as
     * FileNotFoundException, gives 0 so the waits keep polling. Any other error is thrown.
     */
    static int download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            int n = 0;
            while (in.read() >= 0) n++;
            return n;
        } catch (java.io.FileNotFoundException e) {
            return 0;
        }
    }

    /** The helper's database becomes a new, empty one in another directory (another device's files). */
    private static void emptyDatabase(CouchbaseHelper helper) throws Exception {
        final File dir = new File(CountdownApplication.getInstance().getFilesDir(), "device2");
        // Only getFilesDir is overridden, so the Couchbase Manager built on this context keeps its
        // files in the device2 directory.
        Context device2 = new ContextWrapper(CountdownApplication.getInstance()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        set(helper, "database", new Manager(new AndroidContext(device2), Manager.DEFAULT_OPTIONS).getDatabase(CouchbaseHelper.DATABASE_NAME));
        set(helper, "appProperties", null);
        set(helper, "backgroundMap", null);
        set(helper, "defaultStyle", null);
    }

    /**
     * Looks the field up on the target's own class only, so inherited fields are not found.
     * setAccessible allows private fields to be written.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
