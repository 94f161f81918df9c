package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the older calendar import screen and its test shell, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OldImportScreensTest {
    @Test
    public void oldImportScreenImportsTheChosenCalendarEntryAndTheTestShellCancels() throws Exception {
        long now = System.currentTimeMillis();
        DeviceCalendar.install();
        DeviceCalendar.add("Dentist", now + 86400000L, null);
        DeviceCalendar.add("Flight", now + 2 * 86400000L, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().visible().get();
        ListView list = importer.getListView();
        assertEquals("Flight", ((TextView) list.getChildAt(1).findViewById(R.id.eventNameTv)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        importer.findViewById(R.id.importBtn).performClick();
        TestUtil.waitFor("imported", () -> importer.isFinishing() && ImportCalendarActivityTest.stored().containsKey("Flight"));
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        assertEquals(1, ImportCalendarActivityTest.stored().size());

        FirebaseTestActivity shell = Robolectric.buildActivity(FirebaseTestActivity.class).setup().visible().get();
        assertEquals(0, shell.getListView().getCount());
        shell.findViewById(R.id.cancelBtn).performClick();
        assertTrue(shell.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shell).getResultCode());
    }
}
