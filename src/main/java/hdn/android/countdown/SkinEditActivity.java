/*
 * Edits a countdown Style with a live preview and returns it to the caller. The style comes from
 * saved state, else the intent extra, else a default; four tabs (font, text color, background
 * color, border color) report changes back here, where they update both the style and the preview.
 * Save returns the style under RESULT_STYLE with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.upgrades.UpgradesActivity;
import hdn.android.countdown.view.CountdownMainView;

public class SkinEditActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ColorPickerView.OnColorChangedListener {

	private CountdownMainView countdownView;
	private ColorEditFragment textColorFragment, backgroundColorFragment, borderColorFragment;
	private FontSelectFragment fontFragment;
	private Style style;
	private TabPagerAdapter pagerAdapter;
	private ViewPager pager;
	boolean changed = false;

	public static final String RESULT_STYLE = "style_edit_result";

	/**
	 * These values equal the tab positions from the addTab order in onCreate (font 0, text 1,
	 * background 2, border 3), which is how onColorChanged picks the color to change.
	 */
	public static final int TEXT_COLOR_MODE = 1, BACKGROUND_COLOR_MODE = 2, BORDER_COLOR_MODE = 3;
	
	public static final String TAG = SkinEditActivity.class.getName();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Action 5 combines SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4); item ids
		// 1 and 2 are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, getResources().getString(R.string.save_label)).setIcon(R.drawable.ic_save_24dp).setShowAsAction(5);
		menu.add(0, 2, 0, getResources().getString(R.string.cancel_label)).setIcon(R.drawable.ic_undo_24dp).setShowAsAction(5);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)  {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.skin_editor);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getActionBar().setTitle(this.getResources().getString(R.string.edit_skin));

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) { style = extras.getParcelable("hdn.android.countdown.STYLE_KEY"); }
		// A recreated editor goes on with its unsaved edits.
		if (null != savedInstanceState) { style = savedInstanceState.getParcelable("style"); }
		// Neither source supplied a style, so editing starts from the default.
		if (style == null) {
			style = Style.newDefaultStyle();
		}

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		textColorFragment = new ColorEditFragment();
		backgroundColorFragment = new ColorEditFragment();
		borderColorFragment = new ColorEditFragment();

		textColorFragment.setColorChangeListener(this);
		backgroundColorFragment.setColorChangeListener(this);
		borderColorFragment.setColorChangeListener(this);

		fontFragment = new FontSelectFragment();
		fontFragment.setItemClickListener(this);
		fontFragment.selectItem(style.getFontId());

		pagerAdapter.addTab(getResources().getString(R.string.font_label), fontFragment);
		pagerAdapter.addTab(getResources().getString(R.string.color_label), textColorFragment);
		pagerAdapter.addTab(getResources().getString(R.string.background_label), backgroundColorFragment);
		pagerAdapter.addTab(getResources().getString(R.string.border_label), borderColorFragment);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		// Restores the tab that was open before recreation.
		if (null != savedInstanceState) {
			pager.setCurrentItem(savedInstanceState.getInt("tab_index"));
		}

		countdownView = (CountdownMainView) findViewById(R.id.countdownView);
		countdownView.setShowAlphaPattern(true);
		countdownView.setStyle(style);

		// The three color tabs start from the style's current colors.
		textColorFragment.setColor(style.getColor());
		backgroundColorFragment.setColor(style.getBgColor());
		borderColorFragment.setColor(style.getBorderColor());

		fontFragment.selectItem(style.getFontId());
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab_index", pager.getCurrentItem());
		// Saving the style keeps unsaved edits across recreation; onCreate reads it back ahead of
		// the intent extra.
		outState.putParcelable("style", style);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 1) {

			Intent intent = new Intent();

			if (style == null) {
				style = Style.newDefaultStyle();
			}

			// The Parcelable cast selects the putExtra overload that stores the style as a parcel.
			intent.putExtra(SkinEditActivity.RESULT_STYLE, (Parcelable) style);
			this.setResult(RESULT_OK, intent);
			finish();

		} else if (item.getItemId() == 2) {

			setResult(RESULT_CANCELED);
			finish();

		} else {

			switch (item.getItemId()) {
				case android.R.id.home:
					// Finishing without setResult leaves the activity's default result,
					// RESULT_CANCELED, so up behaves like cancel.
					finish();
					break;
				default:
					break;
			}

		}

		return true;

	}

	@Override
	public void onColorChanged(int newColor) {

		// The open tab decides which color changes; tab 0 (font) matches no case, so the color is
		// ignored there.
		switch (pager.getCurrentItem()) {
		case TEXT_COLOR_MODE:
			countdownView.setColor(newColor);
			style.setColor(newColor);
			break;
		case BACKGROUND_COLOR_MODE:
			countdownView.setBgColor(newColor);
			style.setBgColor(newColor);
			break;
		case BORDER_COLOR_MODE:
			countdownView.setBorderColor(newColor);
			style.setBorderColor(newColor);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		CountdownApplication app = CountdownApplication.getInstance();
		// The list position is used as the font id; a font the app does not have leaves the style
		// unchanged and opens the upgrades screen instead.
		if (app.hasFont(position)) {
			style.setFontId(position);
			countdownView.setStyle(style);
		} else {
			startActivity(new Intent(this, UpgradesActivity.class));
		}

	}

}
