/*
 * Lets the user edit a countdown Style through a swipeable pager holding one font page and three
 * color pages. Each page reports changes back to this activity, which updates both the Style and a
 * live preview view. The Style arrives as a Parcelable intent extra or falls back to a default.
 * The pager position recorded by a page-change listener decides which Style color a color callback
 * edits. Saving posts a SaveSkinAction on the EventBus and returns the Style as the activity
 * result, while cancelling returns RESULT_CANCELED.
 */
package hdn.android.countdown.skin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.lsjwzh.widget.recyclerviewpager.FragmentStatePagerAdapter;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.lsjwzh.widget.recyclerviewpager.TabLayoutSupport;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.ColorEditFragment;
import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.FontSelectFragment;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveSkinAction;
import hdn.android.countdown.upgrades.UpgradesActivity;
import hdn.android.countdown.view.CountdownMainView;

import java.util.LinkedHashMap;

public class SkinEditActivity2 extends AppCompatActivity implements AdapterView.OnItemClickListener, ColorPickerView.OnColorChangedListener {
    public final static String TAG = SkinEditActivity2.class.getName();

    /**
     * These values equal the pager positions the color pages are added at in initViewPager (text
     * 1, background 2, border 3), so onColorChanged can switch on currentPosition directly;
     * reordering the pages means changing these too.
     */
    public static final int TEXT_COLOR_MODE = 1;
    public static final int BACKGROUND_COLOR_MODE = 2;
    public static final int BORDER_COLOR_MODE = 3;

    public static final String RESULT_STYLE = "style_edit_result";
    private Style style;
    private ColorEditFragment textColorFragment, backgroundColorFragment, borderColorFragment;
    private FontSelectFragment fontFragment;
    private CountdownMainView previewView;
    private SkinPagerAdapter pagerAdapter;
    /**
     * Pager page last reported by the page-change listener; it starts at 0, the font page, so
     * color callbacks arriving before any swipe match no mode and are dropped.
     */
    private int currentPosition = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up button is enabled here, each time the menu is built, and its clicks arrive as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_skin_edit, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin_editor2);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            style = extras.getParcelable("hdn.android.countdown.STYLE_KEY");
        }

        // Covers both a missing extras bundle and a bundle without the style key, so style is
        // non-null for everything below.
        if (style == null) {
            style = Style.newDefaultStyle();
        }

        // Order matters: initViewPager reads style for the font selection and creates the
        // fragments used below, and setupTabLayout needs the pager and adapter that initViewPager
        // builds.
        initViewPager();
        setupTabLayout();


        previewView = (CountdownMainView) findViewById(R.id.countdownView);
        previewView.setShowAlphaPattern(true);
        previewView.setStyle(style);


        // Seeds each color page with the current Style value so the pickers open on the colors
        // being edited.
        textColorFragment.setColor(style.getColor());
        backgroundColorFragment.setColor(style.getBgColor());
        borderColorFragment.setColor(style.getBorderColor());

        fontFragment.selectItem(style.getFontId());
    }

    private void setupTabLayout() {
        // Ties the TabLayout to the RecyclerViewPager, with tab titles taken from the adapter's
        // getPageTitle.
        TabLayoutSupport.setupWithViewPager(
                (TabLayout) findViewById(R.id.tabs),
                mRecyclerView,
                pagerAdapter);
    }

    protected RecyclerViewPager mRecyclerView;

    protected void initViewPager() {

        mRecyclerView = (RecyclerViewPager) findViewById(R.id.viewpager);

        // Horizontal, non-reversed layout so pages sit side by side and are swiped left and right.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        mRecyclerView.setLayoutManager(linearLayoutManager);


        pagerAdapter = new SkinPagerAdapter(getSupportFragmentManager());


        textColorFragment = new ColorEditFragment();
        backgroundColorFragment = new ColorEditFragment();
        borderColorFragment = new ColorEditFragment();

        // All three color pages report to the same onColorChanged; the pager position, not the
        // fragment, tells them apart.
        textColorFragment.setColorChangeListener(this);
        backgroundColorFragment.setColorChangeListener(this);
        borderColorFragment.setColorChangeListener(this);

        fontFragment = new FontSelectFragment();
        fontFragment.setItemClickListener(this);
        fontFragment.selectItem(style.getFontId());

        // These positions are the map keys the adapter serves and must stay in step with the
        // *_COLOR_MODE constants.
        pagerAdapter.addPage(0, getString(R.string.font_label), fontFragment);
        pagerAdapter.addPage(1, getString(R.string.color_label), textColorFragment);
        pagerAdapter.addPage(2, getString(R.string.background_label), backgroundColorFragment);
        pagerAdapter.addPage(3, getString(R.string.border_label), borderColorFragment);
        mRecyclerView.setAdapter(pagerAdapter);
        mRecyclerView.setHasFixedSize(false);

        mRecyclerView.setLongClickable(false);
        // The item count is read after setAdapter so the decoration knows which page is last; here
        // 50 pixels and four pages.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(50, mRecyclerView.getAdapter().getItemCount()));

        mRecyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                Log.d(TAG, "oldPosition:" + oldPosition + " newPosition:" + newPosition);
                currentPosition = newPosition;
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each handled item returns true; any other id falls through with false so the framework can
     * process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Closes without calling setResult, so the caller gets the default RESULT_CANCELED
                // and no style.
                finish();
                result = true;
                break;

            case R.id.save:
                Intent intent = new Intent();
                if (style == null) {
                    style = Style.newDefaultStyle();
                    setResult(RESULT_CANCELED);
                } else {
                    // The edited Style is both broadcast to EventBus subscribers and handed back
                    // under RESULT_STYLE; the cast selects the Parcelable overload of putExtra.
                    EventBus.getDefault().post(new SaveSkinAction(style));
                    intent.putExtra(RESULT_STYLE, (Parcelable) style);
                    setResult(RESULT_OK, intent);
                }
                finish();

                result = true;
                break;

            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onColorChanged(int color) {
        // Maps the visible page to a Style property: on page 1 a color goes to the text, on 2 to
        // the background, on 3 to the border, and on page 0 (fonts) nothing changes. Each case
        // updates the preview and the Style together so they stay in step.
        switch (currentPosition) {

            case TEXT_COLOR_MODE:
                previewView.setColor(color);
                style.setColor(color);
                break;
            case BACKGROUND_COLOR_MODE:
                previewView.setBgColor(color);
                style.setBgColor(color);
                break;
            case BORDER_COLOR_MODE:
                previewView.setBorderColor(color);
                style.setBorderColor(color);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked list position is used as the font id as is, so the font list order must
        // match the font ids.
        int fontId = position;

        // A font the application doesn't report as available leaves style unchanged and opens
        // UpgradesActivity instead.
        if (CountdownApplication.getInstance().hasFont(fontId)) {
            style.setFontId(fontId);
            previewView.setStyle(style);
        } else {
            startActivity(new Intent(this, UpgradesActivity.class));
        }
    }


    /**
     * Serves the editor pages from fragments registered up front through addPage rather than
     * creating them on demand, and supplies tab titles to TabLayoutSupport.
     */
    class SkinPagerAdapter extends com.lsjwzh.widget.recyclerviewpager.FragmentStatePagerAdapter implements TabLayoutSupport.ViewPagerTabLayoutAdapter {

        /**
         * Both maps are keyed by page position; re-adding a position replaces its entry instead of
         * adding a page.
         */
        LinkedHashMap<Integer, Fragment> fragments = new LinkedHashMap<>();
        LinkedHashMap<Integer, String> titles = new LinkedHashMap<>();


        public SkinPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(int position, String title, Fragment f) {
            titles.put(position, title);
            fragments.put(position, f);
        }


        @Override
        public int getItemCount() {
            // The page count comes from the titles map, so a fragment cached only through
            // getItem's fallback is not counted.
            return titles.size();
        }

        @Override
        public void onDestroyItem(int realPosition, Fragment fragment) {
            // the fragment stays cached in the adapter, so nothing is removed here
        }

        @Override
        public Fragment getItem(int position, Fragment.SavedState savedState) {
            Fragment f;
            // A position with no registered page gets a fresh ColorEditFragment, which is then
            // cached below.
            if (fragments.containsKey(position)) {
                f = fragments.get(position);
            } else {
                f = new ColorEditFragment();
            }
            Log.e(TAG, "getItem:" + position + " from cache" + fragments.containsKey(position));
            // When restoring, saved state goes only into a newly created fragment; cached
            // fragments keep their live instance, and setInitialSavedState is only allowed before
            // a fragment is added to a manager.
            if (savedState != null && f.getArguments() != null) {
                // not the first time call this method
                // use savedstate here
                if (!fragments.containsKey(position)) {
                    f.setInitialSavedState(savedState);
                    Log.e(TAG, "setInitialSavedState:" + position);
                }
            } else {
                // first time call this method
                // use Arguments here
                Bundle args = new Bundle();
                args.putInt("index", position);
                f.setArguments(args);
                Log.e(TAG, "setArguments:" + position);
            }

            // Caching the returned fragment makes later calls for this position return the same
            // instance.
            fragments.put(position, f);

            return f;
        }


        @Override
        public String getPageTitle(int position) {
            // Unknown positions get an empty title rather than null.
            return titles.containsKey(position) ? titles.get(position) : "";
        }
    }
}
