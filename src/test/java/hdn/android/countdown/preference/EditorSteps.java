/*
 * Drives the Events list and the event editor from tests the way a user would, using Robolectric
 * shadows. openEditor turns the intent a screen started into a live EventEditActivity. clickPref
 * finds a preference by key in the editor's list and clicks it; setName, pickZone and pickDateTime
 * build on it by working the dialog or picker fragment that the click opened. find walks a view
 * tree depth-first, and row and stored read back what the list shows and what the database holds.
 * After each click the main looper is idled so that posted work runs before the next step looks at
 * the UI.
 */
package hdn.android.countdown.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import hdn.android.countdown.R;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.view.CountdownView;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps a user takes in the Events list and the event editor. */
class EditorSteps {
    /** Starts the editor the caller asked for, as the system would. */
    static Activity openEditor(Activity caller) {
        // getNextStartedActivityForResult takes the request off the shadow's queue, so each
        // started editor can be opened only once.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(EventEditActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume and visible() attaches the window, so views
        // can be found and clicked.
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().visible().get();
    }

    static void clickPref(Activity edit, String key) {
        // With a null text, find returns the first ListView under edit_fragment, depth-first; the
        // preference list is expected to be that one.
        ListView list = (ListView) find(edit.findViewById(R.id.edit_fragment), ListView.class, null);
        // Walks adapter positions rather than child views, so preferences that are not laid out
        // are still found; items that are not a Preference are skipped.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object o = list.getAdapter().getItem(p);
            if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
                list.performItemClick(null, p, p);
                // Runs the dialog or fragment work the click posted, so the caller finds it
                // already shown.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // fail throws, so an unknown key stops the test instead of silently doing nothing.
        fail("no preference " + key);
    }

    static void setName(Activity edit, String name) {
        clickPref(edit, "eventName");
        // Takes the most recently shown AlertDialog, so it relies on the eventName click being the
        // last thing to open one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(name);
        // The positive button commits the text; idling lets the preference's change handling run
        // before returning.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickZone(Activity edit, String id) {
        clickPref(edit, "timezone");
        ListView zones = (ListView) picker(edit, "TIMEZONE_PICKER");
        for (int p = 0; p < zones.getAdapter().getCount(); p++) {
            // Matches the id as a token padded by two spaces, so a longer id that merely contains
            // the text is not picked by mistake.
            if (zones.getAdapter().getItem(p).toString().contains("  " + id + "  ")) {
                zones.performItemClick(null, p, p);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no zone " + id);
    }

    static void pickDateTime(Activity edit, DateTime t) {
        clickPref(edit, "eventDate");
        View picker = picker(edit, "SUBLIME_PICKER");
        ((DatePicker) find(picker, DatePicker.class, null)).updateDate(t.getYear(), t.getMonthOfYear() - 1, t.getDayOfMonth());
        TimePicker tp = (TimePicker) find(picker, TimePicker.class, null);
        tp.setHour(t.getHourOfDay());
        tp.setMinute(t.getMinuteOfHour());
        // The picked date and time are handed back only when OK is pressed.
        clickOk(picker);
    }

    static void clickOk(View picker) {
        // Takes the first Button whose text is exactly "OK"; if there is none, find returns null
        // and the click throws.
        find(picker, Button.class, "OK").performClick();
        ShadowLooper.idleMainLooper();
    }

    static View picker(Activity edit, String tag) {
        // The fragment must already be shown under this tag, and the activity must be a
        // FragmentActivity, or this throws.
        return ((DialogFragment) ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Preorder search that returns v itself when it is a cls and, if text is given, shows exactly
     * that text; otherwise it returns the first match among its children in order, or null. A
     * non-null text needs cls to be a TextView type.
     */
    static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The shown row of the named event, or null. */
    static CountdownView row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children currently laid out are checked, so an event scrolled out of view reads
            // as null.
            CountdownView v = (CountdownView) list.getChildAt(i).findViewById(R.id.countdownView);
            if (v != null && v.getEvent() != null && name.equals(v.getEvent().getEventName())) {
                return v;
            }
        }
        return null;
    }

    static void clickRowButton(RecyclerView list, String name, int id) {
        ((View) row(list, name).getParent().getParent()).findViewById(id).performClick();
    }

    /** The named event as a fresh read of the database finds it, or null. */
    static Event stored(String name) {
        // A new helper on each call reads the current stored state; the first event with the name
        // wins.
        for (Event e : new CouchbaseHelper(RuntimeEnvironment.getApplication()).queryEvents()) {
            if (name.equals(e.getEventName())) {
                return e;
            }
        }
        return null;
    }
}
