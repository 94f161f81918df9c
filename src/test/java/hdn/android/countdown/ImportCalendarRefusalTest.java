/*
 * Checks how ImportCalendarActivity handles a refused READ_CALENDAR request, in two rounds. The
 * first refusal, with the rationale flag set, must show a dialog with the explanation text, and
 * its positive button must lead to a second request. The second refusal, with the flag cleared,
 * must finish the screen with RESULT_CANCELED, an empty list and nothing stored, although
 * DeviceCalendar holds an event that could be imported.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The screen explains why it needs the calendar; refused for good it closes, reads no calendar and imports nothing. */
@RunWith(RobolectricTestRunner.class)
public class ImportCalendarRefusalTest {
    @Test
    public void refusedPermissionIsExplainedThenClosesWithoutImport() throws Exception {
        DeviceCalendar.install();
        // One future row, so an empty list shows the calendar was not read rather than that it was
        // empty.
        DeviceCalendar.add("Dentist", System.currentTimeMillis() + 86400000L, null);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ImportCalendarActivity a = Robolectric.buildActivity(ImportCalendarActivity.class).setup().visible().get();
        // Set after setup but before the answer, so only the refusal handling sees it.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        ImportCalendarActivityTest.answerPermission(a, false);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("We need this permission to read events from your calendar.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Pressing the positive button is expected to ask again; answerPermission then asserts
        // that the new request is READ_CALENDAR too.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, false);
        ImportCalendarActivityTest.answerPermission(a, false);
        // Runs the work the refusal posted, so the finishing state can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCount());
        assertTrue(ImportCalendarActivityTest.stored().isEmpty());
    }
}
