/*
 * Sets a custom recurrence in the picker, with Custom checked, an interval of 2 and the spinner's
 * second unit, then saves and checks the stored recurring type and RRULE. It then opens the stored
 * event in a new editor and checks that the picker comes back on Custom. It confirms the picker,
 * saves again and checks that the rule is unchanged, so reading a rule into the picker and writing
 * it back loses nothing.
 */
package hdn.android.countdown.preference;

import static hdn.android.countdown.preference.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A custom recurrence rule picked in the editor survives a save, a reload and another save. */
@RunWith(RobolectricTestRunner.class)
public class EventRecurrenceTest {
    @Test
    public void customRecurrenceKeepsItsRuleAfterSaveAndReload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clickMenuItem(R.id.createEvent);
        Activity edit = openEditor(main);
        setName(edit, "Team call");
        clickPref(edit, "recurring");
        // The recurring preference opens the same SUBLIME_PICKER dialog fragment that the date
        // uses.
        View picker = picker(edit, "SUBLIME_PICKER");
        ((RadioButton) find(picker, RadioButton.class, "Custom")).setChecked(true);
        ((EditText) find(picker, EditText.class, null)).setText("2");
        ((Spinner) find(picker, Spinner.class, null)).setSelection(1);
        // The rule is only taken from the picker when OK is pressed; with interval 2 and spinner
        // position 1 it must come out as FREQ=WEEKLY;INTERVAL=2.
        clickOk(picker);
        shadowOf(edit).clickMenuItem(R.id.save);

        TestUtil.waitFor("stored", () -> stored("Team call") != null);
        final Event saved = stored("Team call");
        assertEquals(Event.RECURRING_CUSTOM, saved.getRecurring());
        assertEquals("FREQ=WEEKLY;INTERVAL=2", saved.getRrule());

        // Reopens the editor straight from the stored event, passed as a Parcelable under the
        // editor's key, without going through the list.
        Intent reopen = new Intent(main, EventEditActivity.class).putExtra("hdn.android.countdown.EVENT_KEY", (android.os.Parcelable) saved);
        Activity again = Robolectric.buildActivity(EventEditActivity.class, reopen).setup().visible().get();
        clickPref(again, "recurring");
        picker = picker(again, "SUBLIME_PICKER");
        assertTrue(((RadioButton) find(picker, RadioButton.class, "Custom")).isChecked());
        clickOk(picker);
        // The short sleep lets the second save's lastUpdated be strictly greater than the first,
        // which the wait below uses to tell the two saves apart.
        Thread.sleep(5);
        shadowOf(again).clickMenuItem(R.id.save);
        // stored reads the database again on each poll, so the wait ends only once the second save
        // has landed.
        TestUtil.waitFor("saved again", () -> stored("Team call").getLastUpdated() > saved.getLastUpdated());
        assertEquals("FREQ=WEEKLY;INTERVAL=2", stored("Team call").getRrule());
    }
}
