/*
 * Opens the skins screen, starts the skin editor from the Add menu and checks that the font row at
 * index 3 shows a lock. Clicking that row must start UpgradesActivity and leave the preview's font
 * id at 0. The upgrades screen, built from the started intent, must take the update label as its
 * title. SkinUi handles the navigation.
 */
package hdn.android.countdown.skin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.upgrades.UpgradesActivity;
import hdn.android.countdown.view.CountdownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A font that is not bought shows a lock; picking it opens the upgrades screen and leaves the skin's font as it was. */
@RunWith(RobolectricTestRunner.class)
public class LockedFontTest {
    @Test
    public void lockedFontOpensUpgrades() throws Exception {
        MainActivity a = SkinUi.openSkins();
        shadowOf(a).clickMenuItem(R.id.add);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        SkinEditActivity2 editor = SkinUi.startEditor(started);
        // Tab 0 holds the font list as the first child of the tab's view.
        ListView fonts = (ListView) ((ViewGroup) SkinUi.selectTab(editor, 0)).getChildAt(0);
        // getChildAt only sees laid-out rows, so row 3 must be on screen.
        assertEquals(android.view.View.VISIBLE, fonts.getChildAt(3).findViewById(R.id.lock).getVisibility());

        // Passes the row view itself, so the click handling sees the locked row.
        fonts.performItemClick(fonts.getChildAt(3), 3, 3);

        Intent upgrades = shadowOf(editor).getNextStartedActivity();
        assertEquals(UpgradesActivity.class.getName(), upgrades.getComponent().getClassName());
        // Picking a locked font must not change the preview's font, which stays at id 0.
        assertEquals(0, ((CountdownView) editor.findViewById(R.id.countdownView)).getStyle().getFontId());
        UpgradesActivity screen = Robolectric.buildActivity(UpgradesActivity.class, upgrades).setup().get();
        assertEquals(editor.getString(R.string.update_label), screen.getTitle());
    }
}
