/*
 * Checks that the replies from screens the editor starts, the system ringtone picker and the
 * background gallery, are applied to the edited event and kept on save. Robolectric records the
 * started intents, and receiveResult delivers a reply as if that screen had returned it, so
 * neither real screen runs.
 */
package hdn.android.countdown.preference;

import static hdn.android.countdown.preference.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.pixabay.BackgroundSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the alarm tone picker and the background gallery hand back to the editor is kept on save. */
@RunWith(RobolectricTestRunner.class)
public class EventEditResultsTest {
    @Test
    public void pickedAlarmToneAndBackgroundAreSaved() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clickMenuItem(R.id.createEvent);
        Activity edit = openEditor(main);
        setName(edit, "Concert");

        clickPref(edit, "ringtone");
        // peek reads the request without removing it; receiveResult then replies to this intent,
        // so the editor gets the result under the request code it used.
        Intent tonePicker = shadowOf(edit).peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, tonePicker.getAction());
        // Any content URI will do; the test only checks that its string form is stored.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(edit).receiveResult(tonePicker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // The background preference's key comes from a string resource, unlike the literal keys
        // used elsewhere.
        clickPref(edit, getString(edit, R.string.pref_background));
        Intent gallery = shadowOf(edit).peekNextStartedActivityForResult().intent;
        assertEquals(BackgroundSelectActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery's reply carries the chosen image under "selected_background", and the editor
        // must store that string unchanged.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("selected_background", "http://bg.example:8080/img/sea.jpg"));

        shadowOf(edit).clickMenuItem(R.id.save);
        // Waits because the event is stored after the save click returns.
        TestUtil.waitFor("stored", () -> stored("Concert") != null);
        Event saved = stored("Concert");
        assertEquals(tone.toString(), saved.getAlarmTone());
        assertEquals("http://bg.example:8080/img/sea.jpg", saved.getBackgroundImage());
    }

    /**
     * Plain wrapper over Activity.getString.
     */
    static String getString(Activity a, int id) {
        return a.getString(id);
    }
}
