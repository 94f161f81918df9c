/*
 * Tests the older skin editors, SkinEditor and SkinEditActivity, which return the edited Style as
 * "style_edit_result". The first test hosts StyleListFragment. It makes one skin through
 * EventPreferenceActivity and SkinEditor, handing the editor's result back to the preference
 * screen. It makes a second skin through SkinEditActivity, handing that result straight to the
 * list fragment, and the list must grow by one each time. It also checks that clicking font row 3
 * starts UpgradePurchaseActivity. The second test checks that a picked colour is still returned
 * after the editor is recreated before saving.
 */
package hdn.android.countdown.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import hdn.android.countdown.EventPreferenceActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.SkinEditActivity;
import hdn.android.countdown.SkinEditor;
import hdn.android.countdown.StyleListFragment;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.purchase.UpgradePurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The older skin editors save skins that the older skins list (StyleListFragment) shows; a locked font asks for an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class OldSkinEditorsTest {
    @Test
    public void oldSkinEditorsSaveSkinsTheSkinsListShows() throws Exception {
        // the older skins list, a ListFragment with an options menu, in a FragmentActivity
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        StyleListFragment skins = new StyleListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, skins).commitNow();
        // The starting count is kept so the later checks do not depend on how many skins already
        // exist.
        int before = skins.getListAdapter().getCount();

        // EventPreferenceActivity's "new skin" opens SkinEditor; a new text colour is saved and comes back to the editor
        Activity prefs = Robolectric.buildActivity(EventPreferenceActivity.class).setup().visible().get();
        // The "styleNew" preference starts SkinEditor for result, and the test builds the editor
        // from that very intent.
        OldEventEditorsTest.clickPref(prefs, "styleNew");
        Intent toEditor = shadowOf(prefs).getNextStartedActivityForResult().intent;
        SkinEditor editor = Robolectric.buildActivity(SkinEditor.class, toEditor).setup().visible().get();
        // Tab 1's colour is later looked up with listed(..., true), which compares the style's
        // text colour.
        int textColor = pickColor(editor, 1);
        shadowOf(editor).clickMenuItem(1);
        // The editor's result code and intent are delivered to the preference screen as if the
        // editor had finished.
        shadowOf(prefs).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestUtil.waitFor("the new skin listed", () -> skins.getListAdapter().getCount() == before + 1);
        assertTrue(listed(skins, textColor, true));

        // a font not bought opens the purchase screen and leaves the skin as it is
        ListView fonts = (ListView) OldEventEditorsTest.find(page(editor, 0), ListView.class);
        fonts.performItemClick(null, 3, 3);
        // getNextStartedActivity, not the for-result variant, is what this click is expected to
        // start.
        assertEquals(UpgradePurchaseActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // SkinEditActivity started directly: a new background colour; the skins list stores what it returns
        SkinEditActivity edit = Robolectric.buildActivity(SkinEditActivity.class).setup().visible().get();
        int bgColor = pickColor(edit, 2);
        shadowOf(edit).clickMenuItem(1);
        // The second editor's result goes directly to the list fragment's onActivityResult, with
        // 236 as the request code.
        skins.onActivityResult(236, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestUtil.waitFor("the second skin listed", () -> skins.getListAdapter().getCount() == before + 2);
        // false compares background colours, which tab 2 sets.
        assertTrue(listed(skins, bgColor, false));
    }

    @Test
    public void unsavedSkinEditsSurviveRecreation() {
        ActivityController<SkinEditor> editor = Robolectric.buildActivity(SkinEditor.class).setup().visible();
        int textColor = pickColor(editor.get(), 1);
        // Recreating before saving means the saved colour must come from state restored by the new
        // instance.
        editor.recreate();
        shadowOf(editor.get()).clickMenuItem(1);
        // The text colour comes back as the returned Style's getColor.
        assertEquals(textColor, ((Style) shadowOf(editor.get()).getResultIntent().getParcelableExtra("style_edit_result")).getColor());

        ActivityController<SkinEditActivity> edit = Robolectric.buildActivity(SkinEditActivity.class).setup().visible();
        int bgColor = pickColor(edit.get(), 2);
        edit.recreate();
        shadowOf(edit.get()).clickMenuItem(1);
        assertEquals(bgColor, ((Style) shadowOf(edit.get()).getResultIntent().getParcelableExtra("style_edit_result")).getBgColor());
    }

    /** Opens a colour tab and touches the colour square; answers the colour picked. */
    static int pickColor(Activity editor, int tab) {
        ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(tab);
        // Idling lets the pager attach the selected tab's fragment view before page() reads it.
        ShadowLooper.idleMainLooper();
        ColorPickerView picker = (ColorPickerView) page(editor, tab);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN a quarter in from the top-left corner; the returned colour is
        // whatever the picker holds after it.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth() / 4f, picker.getHeight() / 4f, 0));
        return picker.getColor();
    }

    static View page(Activity editor, int tab) {
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        // Returns the view of the fragment that getItem gives for the tab, so it relies on that
        // being the fragment already shown.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /**
     * True if any listed style matches the colour, comparing getColor when text is true and
     * getBgColor otherwise.
     */
    static boolean listed(StyleListFragment skins, int color, boolean text) {
        for (int i = 0; i < skins.getListAdapter().getCount(); i++) {
            Style s = (Style) skins.getListAdapter().getItem(i);
            if ((text ? s.getColor() : s.getBgColor()) == color) {
                return true;
            }
        }
        return false;
    }
}
