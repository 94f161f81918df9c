/*
 * Independent checks of older parts of the app: the TIMER_ALARM receiver, the app's FileProvider,
 * TestFragment coming back from the back stack, PickEventDialogFragment's list, GalleryActivity's
 * photo grid, and the video ad screen. Each test starts its component directly or by broadcast and
 * checks one visible outcome. app is the Robolectric application used by all of them.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.appflood.AFVideoActivity;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.material.EventsRecyclerAdapter;
import hdn.android.countdown.notify.NotifyReceiver;
import hdn.android.countdown.pixabay.GalleryActivity;
import hdn.android.countdown.pixabay.PixabayGalleryAdapter;
import hdn.android.countdown.widget.PickEventDialogFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The old timer receiver, the app's file provider, and the older screens started directly. */
@RunWith(RobolectricTestRunner.class)
public class OldComponentsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oldTimerAlarmNotifiesWithItsToneAndOpensTheTimer() {
        // setPackage limits delivery to the app's own receivers; the tone extra must come back as
        // the notification's sound.
        app.sendBroadcast(new Intent(CountdownConstants.TIMER_ALARM).setPackage(app.getPackageName())
                .putExtra("timer_alarm_tone", "content://media/internal/audio/media/7"));
        ShadowLooper.idleMainLooper();

        // getNotification gives null when nothing was posted under that id, so a missing
        // notification fails when its sound is read.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8937);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shown.sound);
        // The receiver also starts an activity; that intent is reused to build MainActivity, whose
        // TIMER_ALARM action must put a TimerFragment in content_frame.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyReceiver.TIMER_ALARM, open.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimerFragment);
    }

    @Test
    public void testScreenShownAgainFromTheBackStack() {
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get().getSupportFragmentManager();
        TestFragment test = new TestFragment();
        fm.beginTransaction().add(android.R.id.content, test).commitNow();
        // The replacement is committed and run, then popBackStackImmediate restores TestFragment,
        // which must be visible again.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        assertTrue(test.isVisible());
    }

    @Test
    public void fileProviderListsAFileWithItsDataColumn() throws Exception {
        File file = new File(app.getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes, so the SIZE column must read "3".
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The authority must match a provider declared for the app; FileProvider throws
        // IllegalArgumentException for an unknown one.
        Uri uri = FileProvider.getUriForFile(app, "hdn.android.countdown.fileprovider", file);

        // A null projection asks for every column; besides the standard name and size, a _data
        // column must be present.
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals("3", cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)));
        // getColumnIndex returns -1 for an absent column, so zero or more means _data is there.
        assertTrue(cursor.getColumnIndex("_data") >= 0);
    }

    @Test
    public void pickEventDialogListsTheStoredEvents() throws Exception {
        // Stored before MainActivity and the dialog exist, so the dialog must load it from the
        // store; exactly one row is expected.
        CountdownApplication.getInstance().getDatastore().saveEvent(new Event("Holiday", System.currentTimeMillis() + 86400000L));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        PickEventDialogFragment dialog = new PickEventDialogFragment();
        dialog.show(main.getSupportFragmentManager(), "pick");
        // Lets the show transaction and the list binding run before the dialog's view is used.
        ShadowLooper.idleMainLooper();
        RecyclerView rows = (RecyclerView) dialog.getView().findViewById(R.id.recycler_view);
        assertEquals(1, rows.getChildCount());
        assertEquals("Holiday", ((EventsRecyclerAdapter.EventViewHolder) rows.getChildViewHolder(rows.getChildAt(0))).getEvent().getEventName());
    }

    @Test
    public void galleryShowsPixabayPhotos() throws Exception {
        StandIns.start();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().visible().get();
        // The grid is taken as the first child of content_frame, not by id.
        RecyclerView grid = (RecyclerView) ((ViewGroup) gallery.findViewById(R.id.content_frame)).getChildAt(0);
        // Rows can exist before their photos arrive, so the poll also requires the first
        // ViewHolder's photo to be set.
        TestUtil.waitFor("photos", () -> grid.getChildCount() > 0
                && ((PixabayGalleryAdapter.ViewHolder) grid.getChildAt(0).getTag()).photo != null);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.adview).getVisibility());
    }

    @Test
    public void adVideoScreenShowsItsButtonsAndSkipCloses() {
        AFVideoActivity video = Robolectric.buildActivity(AFVideoActivity.class).setup().visible().get();
        // Both buttons are found by the numeric ids the video screen gives them; skip must be
        // shown, the other disabled, and a click on skip finishes the screen.
        View skip = video.findViewById(21964);
        assertTrue(skip.isShown());
        assertFalse(video.findViewById(21965).isEnabled());
        skip.performClick();
        assertTrue(video.isFinishing());
    }
}
