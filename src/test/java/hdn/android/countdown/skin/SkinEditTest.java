/*
 * Drives the skin list end to end under Robolectric. An event carrying its own style is saved
 * through the event bus, the skin list is opened, and its row is tapped. The editor that the tap
 * starts is then given a new colour and saved. The editor's result is handed back to the list
 * through SkinUi.save, and the test polls until both the skin row and the event's row show the
 * picked colour. The unchanged docId and the single stored style show that the existing style was
 * edited rather than a second one added.
 */
package hdn.android.countdown.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.view.CountdownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Tapping a skin row opens the editor on it; a new text colour saved there shows in the skin row and in the row of the event using it. */
@RunWith(RobolectricTestRunner.class)
public class SkinEditTest {
    @Test
    public void editedColourReachesTheSkinRowAndItsEvents() throws Exception {
        Style green = Style.newDefaultStyle();
        green.setDocId(null);
        green.setColor(0xFF00FF00);
        Event event = new Event("Holiday", System.currentTimeMillis() + 86400000L);
        event.setStyle(green);
        EventBus.getDefault().post(new SaveEventAction(event));
        // Waits until the store holds the event before the skin list is built, so the list has
        // that event's style to show as its one row.
        TestUtil.waitFor("event stored", () -> CountdownApplication.getInstance().getDatastore().getEventList().size() == 1);

        MainActivity a = SkinUi.openSkins();
        TestUtil.waitFor("skin listed", () -> SkinUi.rows(a).size() == 1);
        // The id is read from the row the list shows, not from the style set up above, and it is
        // used both to find the row and to check it later.
        String docId = SkinUi.rows(a).get(0).getDocId();
        SkinUi.row(a, docId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        SkinEditActivity2 editor = SkinUi.startEditor(started);
        // Drags on the picker of editor page 1 at 70% of its width and 20% of its height. The
        // assertion after it ensures the pick changed the colour, so the later wait cannot pass on
        // the old value.
        int text = SkinUi.pickColor(editor, 1, 0.7f, 0.2f);
        assertNotEquals(0xFF00FF00, text);
        // Clicks save and hands the editor's result back to the main activity, as the framework
        // would once the editor finishes.
        SkinUi.save(editor, a, started);

        TestUtil.waitFor("row recoloured", () -> SkinUi.rows(a).get(0).getColor() == text);
        // The same docId and still one style in the store mean the colour was written into the
        // existing style instead of creating another skin.
        assertEquals(docId, SkinUi.rows(a).get(0).getDocId());
        assertEquals(1, CountdownApplication.getInstance().getDatastore().getStyleList().size());
        SkinUi.openDrawerItem(a, R.string.events_label);
        // Switches to the events list and polls its attached rows for a CountdownView that has an
        // event and shows the picked colour. This shows that the style edit reaches events that
        // use it.
        TestUtil.waitFor("event row recoloured", () -> {
            for (int i = 0; i < SkinUi.list(a).getChildCount(); i++) {
                CountdownView v = (CountdownView) SkinUi.list(a).getChildAt(i).findViewById(R.id.countdownView);
                if (v != null && v.getEvent() != null && v.getStyle().getColor() == text) {
                    return true;
                }
            }
            return false;
        });
    }
}
