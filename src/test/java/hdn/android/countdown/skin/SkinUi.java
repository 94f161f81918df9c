/*
 * Holds helper actions for the skin tests, which operate the real views of MainActivity and
 * SkinEditActivity2 the way a user would. Drawer items and list rows are found by walking the view
 * tree, and the RecyclerView under content_frame is the list every reader uses. startEditor,
 * pickColor and save work on the IntentForResult captured when a row is clicked, and must be
 * called in that order. save routes the editor's result back through that same request.
 */
package hdn.android.countdown.skin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.view.CountdownView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What a user does on the skin screens: drawer items, list rows, editor tabs and colour pickers. */
class SkinUi {
    static MainActivity openSkins() throws Exception {
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // laid out and can be found and clicked.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        openDrawerItem(a, R.string.skins_label);
        return a;
    }

    static void openDrawerItem(MainActivity a, int label) throws Exception {
        clickRowWithText(a.getWindow().getDecorView(), a.getString(label));
        // The condition is already true, so this wait returns at its first check; any effect comes
        // from whatever waitFor does before checking.
        TestUtil.waitFor("screen switch", () -> true);
    }

    static RecyclerView list(MainActivity a) {
        // Scoping the search to content_frame keeps it from matching the drawer's own
        // RecyclerView.
        return (RecyclerView) a.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
    }

    /** The styles the list rows show, top to bottom. */
    static List<Style> rows(MainActivity a) {
        RecyclerView list = list(a);
        List<Style> styles = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of the list are missing from the
        // result, and children without a CountdownView are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            CountdownView v = (CountdownView) list.getChildAt(i).findViewById(R.id.countdownView);
            if (v != null) {
                styles.add(v.getStyle());
            }
        }
        return styles;
    }

    static View row(MainActivity a, String docId) {
        RecyclerView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CountdownView v = (CountdownView) row.findViewById(R.id.countdownView);
            // Matches on the style's docId rather than on position, and returns the row's front
            // view, which is the one that takes the click.
            if (v != null && docId.equals(v.getStyle().getDocId())) {
                return row.findViewById(R.id.front);
            }
        }
        // A missing row fails the test at once instead of returning null to the caller.
        throw new AssertionError("no row for " + docId);
    }

    /** Starts the editor the list asked for, with its extras passed through a Parcel as between real activities. */
    static SkinEditActivity2 startEditor(ShadowActivity.IntentForResult started) {
        // Writing the intent into a Parcel and reading it back sends its extras through the same
        // marshalling a real activity start uses. An extra that cannot be parcelled therefore
        // fails here. The parcel is recycled once the copy exists.
        Parcel p = Parcel.obtain();
        started.intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return Robolectric.buildActivity(SkinEditActivity2.class, intent).setup().visible().get();
    }

    static View selectTab(SkinEditActivity2 editor, int position) throws Exception {
        ((TabLayout) editor.findViewById(R.id.tabs)).getTabAt(position).select();
        // The tabs drive a RecyclerView with id viewpager. The wait holds until scrolling has
        // stopped and the page's item view lies fully inside the pager's width, so touches land on
        // the page that was asked for.
        RecyclerView pager = (RecyclerView) editor.findViewById(R.id.viewpager);
        TestUtil.waitFor("page " + position, () -> pager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && pager.findViewHolderForAdapterPosition(position) != null
                && pager.findViewHolderForAdapterPosition(position).itemView.getLeft() >= 0
                && pager.findViewHolderForAdapterPosition(position).itemView.getRight() <= pager.getWidth());
        return pager.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags across the colour picker of the given page; returns the picked colour. */
    static int pickColor(SkinEditActivity2 editor, int page, float fx, float fy) throws Exception {
        // The colour picker is taken as the first child of the page's root view.
        ColorPickerView picker = (ColorPickerView) ((ViewGroup) selectTab(editor, page)).getChildAt(0);
        // The fractions scale to the picker's size; for example, on a 300x200 picker, fx 0.7 and
        // fy 0.2 give a touch at (210, 40).
        float x = picker.getWidth() * fx, y = picker.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        // A down, a 2-pixel move and an up, 10 ms apart, make one complete gesture. The colour
        // returned is whatever the picker holds after it.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 2, y + 2, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 2, y + 2, 0));
        return picker.getColor();
    }

    static void save(SkinEditActivity2 editor, MainActivity caller, ShadowActivity.IntentForResult started) {
        shadowOf(editor).clickMenuItem(R.id.save);
        // Delivers the editor's result code and intent to the caller under the original request
        // intent, doing by hand the result routing the framework performs when a started activity
        // finishes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static boolean clickRowWithText(View v, String text) {
        // contentEquals compares the shown text as a CharSequence, so a label whose getText is not
        // a plain String still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View row = v;
            // Climbs from the matching label to the ancestor whose parent is a RecyclerView, which
            // is the whole drawer row, and clicks that row rather than the text.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row.performClick();
        }
        // The search is depth-first, and the first matching label found ends the walk.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickRowWithText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
