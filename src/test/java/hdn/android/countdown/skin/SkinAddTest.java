/*
 * Adds a skin through the editor: font row 2, a text colour on tab 1 and a background colour on
 * tab 2, then saves. It checks that the editor's result Style, the one listed skin and the one
 * stored skin agree on font and colours and share a doc id. It then posts an event whose style
 * copies the new skin but has no doc id, and checks that the stored event points to the existing
 * skin.
 */
package hdn.android.countdown.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveEventAction;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Skins, menu Add, pick a free font, a text and a background colour, Save: the skin is listed and stored. */
@RunWith(RobolectricTestRunner.class)
public class SkinAddTest {
    @Test
    public void newSkinWithChosenFontAndColoursIsListed() throws Exception {
        MainActivity a = SkinUi.openSkins();
        shadowOf(a).clickMenuItem(R.id.add);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        SkinEditActivity2 editor = SkinUi.startEditor(started);

        ListView fonts = (ListView) ((android.view.ViewGroup) SkinUi.selectTab(editor, 0)).getChildAt(0);
        // Row 2 is clicked, and the asserts below expect font id 2, so the row position and the
        // font id match here.
        fonts.performItemClick(fonts.getChildAt(2), 2, 2);
        // Keeps the colour that pickColor reports, to compare later with what is listed and
        // stored.
        int text = SkinUi.pickColor(editor, 1, 0.2f, 0.3f);
        int background = SkinUi.pickColor(editor, 2, 0.6f, 0.5f);
        SkinUi.save(editor, a, started);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor hands the new skin back in its result under RESULT_STYLE.
        Style returned = shadowOf(editor).getResultIntent().getParcelableExtra(SkinEditActivity2.RESULT_STYLE);
        assertEquals(text, returned.getColor());
        TestUtil.waitFor("the new skin listed", () -> SkinUi.rows(a).size() == 1);
        Style shown = SkinUi.rows(a).get(0);
        assertEquals(2, shown.getFontId());
        assertEquals(text, shown.getColor());
        assertEquals(background, shown.getBgColor());
        // Read from the datastore to show the skin was stored, not only listed.
        List<Style> stored = CountdownApplication.getInstance().getDatastore().getStyleList();
        assertEquals(1, stored.size());
        assertEquals(shown.getDocId(), stored.get(0).getDocId());
        assertTrue(stored.get(0).getBgColor() == background && stored.get(0).getFontId() == 2);

        // an event saved with a new, unstored skin that looks like this one (the event editor's New skin) keeps this skin
        Style lookAlike = new Style(returned);
        // With no doc id, the copy looks like a new skin that has never been stored.
        lookAlike.setDocId(null);
        Event fair = new Event("Book fair", System.currentTimeMillis() + 86400000L);
        fair.setStyle(lookAlike);
        EventBus.getDefault().post(new SaveEventAction(fair));
        TestUtil.waitFor("Book fair stored", () -> CountdownApplication.getInstance().getDatastore().queryEventByName("Book fair") != null);
        // The event's skin id must be the listed skin's id: a style equal to an existing skin is
        // linked to that skin instead of being stored again.
        assertEquals(shown.getDocId(), CountdownApplication.getInstance().getDatastore().queryEventByName("Book fair").getSkinId());
    }
}
