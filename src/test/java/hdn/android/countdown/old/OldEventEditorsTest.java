/*
 * Drives three older event editors that save into the application's datastore, then checks that
 * MainActivity's list shows all three. It also checks that the first event kept its doc id and the
 * picture picked for it. The editors are PreferenceActivity screens, driven through helpers that
 * find the ListView under the decor view, click a preference by key and fill the name dialog. The
 * picture goes from the picker result to the crop screen and back. The last part recreates the
 * editor between those steps and delivers each result by request code. The helpers are static and
 * also used by OldSkinEditorsTest and OldSettingsTest.
 */
package hdn.android.countdown.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.EventEditActivity;
import hdn.android.countdown.EventPreferenceActivity;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.preference.ImagePreference;
import hdn.android.countdown.preference.MyPreferenceActivity;
import hdn.android.countdown.view.CountdownView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older event editors, started directly, save an edited and new events into the current store; the Events list shows them. */
@RunWith(RobolectricTestRunner.class)
public class OldEventEditorsTest {
    @Test
    public void oldEditorsSaveEventsTheEventsListShows() throws Exception {
        // The event is stored first so the editor works on an existing event; its doc id is
        // compared at the end to show the rename updated it rather than adding a new one.
        Event stored = CountdownApplication.getInstance().getDatastore()
                .saveEvent(new Event("Party", System.currentTimeMillis() + 5 * 86400000L));

        // EventPreferenceActivity (ActionBarSherlock menu): rename the stored event and save it
        Activity prefs = Robolectric.buildActivity(EventPreferenceActivity.class,
                new Intent().putExtra("hdn.android.countdown.EVENT_KEY", (android.os.Parcelable) stored)).setup().visible().get();
        setName(prefs, "Birthday party");
        // a picture picked through the app's FileProvider, then cropped, is kept and shown
        File beach = new File(prefs.getFilesDir(), "beach.png");
        // Writing a real 40×30 PNG into the files dir lets the FileProvider URI below resolve to a
        // readable file.
        try (FileOutputStream out = new FileOutputStream(beach)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        clickPref(prefs, "image");
        // Clicking the image preference starts a picker for result; the test answers that same
        // intent with a content URI.
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(prefs, "hdn.android.countdown.fileprovider", beach)));
        // Idling lets the editor handle the picked URI and start the crop screen before the next
        // started activity is read.
        ShadowLooper.idleMainLooper();
        Intent crop = shadowOf(prefs).getNextStartedActivityForResult().intent;
        String picked = crop.getStringExtra("image-path");
        // The crop intent carries the path of a local copy; equal length with the source file
        // shows every byte was copied.
        assertEquals(beach.length(), new File(picked).length());
        // The same path is returned as the crop result, so the preference keeps the file that was
        // checked above.
        shadowOf(prefs).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", picked));
        ImagePreference image = (ImagePreference) ((PreferenceActivity) prefs).findPreference("image");
        ListView rows = (ListView) find(prefs.getWindow().getDecorView(), ListView.class);
        // Selects the row whose adapter item is the image preference, so that row is on screen
        // when the wait below reads its image view.
        for (int p = 0; p < rows.getAdapter().getCount(); p++) {
            if (rows.getAdapter().getItem(p) == image) {
                rows.setSelection(p);
            }
        }
        TestUtil.waitFor("picture shown", () -> image.getImageView() != null && image.getImageView().getDrawable() != null);
        // The options menu is built by hand into a RoboMenu and Save is chosen by title through
        // item(), which fails the test if no item has that title.
        RoboMenu menu = new RoboMenu(prefs);
        prefs.onCreateOptionsMenu(menu);
        prefs.onOptionsItemSelected(item(menu, "Save"));
        assertTrue(prefs.isFinishing());

        // MyPreferenceActivity with MyPreferenceFragment: a new event, saved with menu item 1
        Activity my = Robolectric.buildActivity(MyPreferenceActivity.class).setup().visible().get();
        setName(my, "Exam");
        // Here the save action is the menu item with id 1.
        shadowOf(my).clickMenuItem(1);
        assertTrue(my.isFinishing());

        // the root EventEditActivity hosting the current EventEditFragment: a new event, saved with its own Save item
        Activity edit = Robolectric.buildActivity(EventEditActivity.class).setup().visible().get();
        setName(edit, "Flight");
        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());

        // MainActivity is opened only after all three editors have finished, so its list reads a
        // datastore that already holds the three events.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Rows are bound asynchronously, so the test waits until exactly three named rows are
        // attached.
        TestUtil.waitFor("three rows", () -> shownNames(list).size() == 3);
        assertTrue(shownNames(list).containsAll(java.util.Arrays.asList("Birthday party", "Exam", "Flight")));
        Event party = CountdownApplication.getInstance().getDatastore().queryEventByName("Birthday party");
        assertEquals(stored.getDocId(), party.getDocId());
        // The stored background is the file URI of the cropped path, not the content URI that was
        // picked.
        assertEquals(android.net.Uri.fromFile(new File(picked)).toString(), party.getBackgroundImage());

        // the editor recreated while the picker, then the crop screen, is open still takes their results
        ActivityController<EventPreferenceActivity> again = Robolectric.buildActivity(EventPreferenceActivity.class).setup().visible();
        clickPref(again.get(), "image");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(again.get()).getNextStartedActivityForResult().intent.getAction());
        // recreate replaces the activity instance, so the results below must be handled by the
        // rebuilt one; 291 and 9835 are passed as the request codes of the picker and crop
        // results.
        again.recreate();
        // A plain file URI is given this time, so no FileProvider lookup is involved.
        shadowOf(again.get()).callOnActivityResult(291, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(beach)));
        ShadowLooper.idleMainLooper();
        String cropped = shadowOf(again.get()).getNextStartedActivityForResult().intent.getStringExtra("image-path");
        again.recreate();
        shadowOf(again.get()).callOnActivityResult(9835, Activity.RESULT_OK, new Intent().putExtra("image-path", cropped));
        // The rebuilt instance's image preference must hold the file URI of the cropped path.
        assertEquals(android.net.Uri.fromFile(new File(cropped)).toString(),
                ((ImagePreference) again.get().findPreference("image")).getImageUrl());
    }

    /** Opens the name preference's dialog, types the name and confirms. */
    static void setName(Activity activity, String name) {
        // getLatestAlertDialog is the dialog that the click on the name preference just opened;
        // its text field is looked up by android.R.id.edit.
        clickPref(activity, "eventName");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the positive button before the caller's next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks every row whose adapter item is a Preference with this key; if no row matches,
     * nothing is clicked and only later checks fail. The idle afterwards lets the click's posted
     * work run.
     */
    static void clickPref(Activity activity, String key) {
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object o = list.getAdapter().getItem(p);
            if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
                // No view is passed; the position doubles as the row id.
                list.performItemClick(null, p, p);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear search by title over the menu; an AssertionError names the title that was not found.
     */
    static MenuItem item(RoboMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the class, or
     * null when there is none.
     */
    static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, so rows scrolled off screen are
     * not counted; rows without a countdownView or without an event are skipped.
     */
    static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CountdownView v = (CountdownView) list.getChildAt(i).findViewById(R.id.countdownView);
            if (v != null && v.getEvent() != null) {
                names.add(v.getEvent().getEventName());
            }
        }
        return names;
    }
}
