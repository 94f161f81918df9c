/*
 * Saving an event makes the skins list show the default skin, DEFAULT_SKIN. A blue skin is then
 * added with SaveSkinAction. In edit mode, ticking the default skin and pressing Delete must leave
 * it in place, while ticking the blue skin and deleting removes it from both the list and the
 * datastore. The delete button's label counts the ticked rows.
 */
package hdn.android.countdown.skin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.SaveSkinAction;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list shows the default skin of a saved event; menu Edit, tick, Delete removes a skin but not the default one. */
@RunWith(RobolectricTestRunner.class)
public class SkinDeleteTest {
    @Test
    public void deleteRemovesTheTickedSkinButNeverTheDefault() throws Exception {
        EventBus.getDefault().post(new SaveEventAction(new Event("Holiday", System.currentTimeMillis() + 86400000L)));
        // Waits until the event is stored before opening skins, so the default skin is there to be
        // listed.
        TestUtil.waitFor("event stored", () -> CountdownApplication.getInstance().getDatastore().getEventList().size() == 1);
        MainActivity a = SkinUi.openSkins();
        TestUtil.waitFor("default skin listed", () -> SkinUi.rows(a).size() == 1);
        assertEquals("DEFAULT_SKIN", SkinUi.rows(a).get(0).getDocId());

        Style blue = Style.newDefaultStyle();
        // A null doc id makes this save create a new skin rather than overwrite the default.
        blue.setDocId(null);
        blue.setColor(0xFF0000FF);
        EventBus.getDefault().post(new SaveSkinAction(blue));
        TestUtil.waitFor("two skins", () -> SkinUi.rows(a).size() == 2);
        // Row order is not fixed, so the blue skin's id is taken from whichever row has the colour
        // 0xFF0000FF.
        String blueId = SkinUi.rows(a).get(0).getColor() == 0xFF0000FF ? SkinUi.rows(a).get(0).getDocId() : SkinUi.rows(a).get(1).getDocId();

        Button delete = (Button) a.findViewById(R.id.deleteBtn);
        shadowOf(a).clickMenuItem(R.id.edit);
        SkinUi.row(a, "DEFAULT_SKIN").performClick();
        // The label counts ticked skins; one ticked skin gives "Delete (1)".
        assertEquals("Delete (1)", delete.getText().toString());
        // With only the default skin ticked, this delete must leave it.
        delete.performClick();
        // Edit mode is entered again for the second pick.
        shadowOf(a).clickMenuItem(R.id.edit);
        SkinUi.row(a, blueId).performClick();
        delete.performClick();

        TestUtil.waitFor("blue skin gone", () -> SkinUi.rows(a).size() == 1);
        assertEquals("DEFAULT_SKIN", SkinUi.rows(a).get(0).getDocId());
        List<Style> stored = CountdownApplication.getInstance().getDatastore().getStyleList();
        assertEquals(1, stored.size());
        // The default skin is the only one left in the datastore as well as in the list.
        assertEquals("DEFAULT_SKIN", stored.get(0).getDocId());
    }
}
