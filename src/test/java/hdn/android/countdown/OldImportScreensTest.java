/*
 * Covers ImportActivity, FirebaseTestActivity, ImportListAdapter and ImportFacebookListAdapter
 * directly. The first test grants READ_CALENDAR before setup, so ImportActivity lists the
 * DeviceCalendar rows at once; choosing the second row and importing must store only that event
 * and finish with RESULT_OK, while FirebaseTestActivity shows an empty list and cancels with
 * RESULT_CANCELED. The second test checks that setList clears both adapters' selection and that a
 * reused Facebook row loses its old picture.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hdn.android.countdown.domain.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older calendar import screen and its test shell, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OldImportScreensTest {
    @Test
    public void oldImportScreenImportsTheChosenCalendarEntryAndTheTestShellCancels() throws Exception {
        long now = System.currentTimeMillis();
        DeviceCalendar.install();
        DeviceCalendar.add("Dentist", now + 86400000L, null);
        DeviceCalendar.add("Flight", now + 2 * 86400000L, null);
        // Granted before setup, unlike in ImportCalendarActivityTest, so no request needs
        // answering and the rows exist right after setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().visible().get();
        ListView list = importer.getListView();
        // Rows come in start order, Dentist one day ahead and then Flight two days ahead, so
        // position 1 is Flight.
        assertEquals("Flight", ((TextView) list.getChildAt(1).findViewById(R.id.eventNameTv)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        importer.findViewById(R.id.importBtn).performClick();
        TestUtil.waitFor("imported", () -> importer.isFinishing() && ImportCalendarActivityTest.stored().containsKey("Flight"));
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // A count of one shows that Dentist, never chosen, was not imported alongside Flight.
        assertEquals(1, ImportCalendarActivityTest.stored().size());

        FirebaseTestActivity shell = Robolectric.buildActivity(FirebaseTestActivity.class).setup().visible().get();
        assertEquals(0, shell.getListView().getCount());
        shell.findViewById(R.id.cancelBtn).performClick();
        assertTrue(shell.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shell).getResultCode());
    }

    @Test
    public void aNewListDropsTheSelectionAndARecycledRowItsPicture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        List<Event> events = Arrays.asList(new Event("Dentist", now + 86400000L), new Event("Flight", now + 2 * 86400000L));
        ImportListAdapter calendar = new ImportListAdapter(activity, events);
        // Selects position 1, Flight; getView without a convert view builds a fresh row to pass as
        // the clicked view.
        calendar.onItemClick(null, calendar.getView(1, null, null), 1, 1);
        // Replacing the list with one item must empty the selection that pointed at the old second
        // item.
        calendar.setList(events.subList(0, 1));
        assertTrue(calendar.getSelectedEvents().isEmpty());

        ImportFacebookListAdapter facebook = new ImportFacebookListAdapter(activity, events);
        facebook.onItemClick(null, facebook.getView(1, null, null), 1, 1);
        facebook.setList(events.subList(0, 1));
        assertTrue(facebook.getSelectedEvents().isEmpty());

        File pic = new File(activity.getFilesDir(), "dentist.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // An 8 by 8 PNG is written to the files directory, so the picture can be loaded from a
            // file Uri.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Graph data is keyed by the event's uniqueStr; pic_square holds the file Uri of Dentist's
        // picture.
        facebook.addGraphData(events.get(0).uniqueStr(), new JSONObject().put("pic_square", Uri.fromFile(pic).toString()));
        View row = facebook.getView(0, null, null);
        ImageView picture = (ImageView) row.findViewById(R.id.imageView);
        // The picture may arrive after getView returns, so its drawable is polled.
        TestUtil.waitFor("Dentist's picture", () -> picture.getDrawable() != null);
        facebook.setList(events.subList(1, 2));
        // Reusing Dentist's row for Flight, which has no graph data, must clear the drawable
        // rather than keep Dentist's picture.
        facebook.getView(0, row, null);
        assertNull(picture.getDrawable());
    }
}
