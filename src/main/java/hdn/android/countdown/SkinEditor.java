/*
 * Lets the user edit a Style's font and text, background and border colors across four tabs, with
 * a live preview. The style comes from the intent extra, a saved instance state overrides it, and
 * the default style is used when neither supplies one. Save returns the edited style to the caller
 * through setResult under RESULT_STYLE, and Cancel returns RESULT_CANCELED. A banner ad is loaded
 * unless removal of ads was bought. Picking a font the user doesn't have opens the purchase
 * screen.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.fendedor.fncd.model.User;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.mopub.mobileads.AdUtils;
import com.mopub.mobileads.MoPubView;
import com.viewpagerindicator.TabPageIndicator;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.purchase.UpgradePurchaseActivity;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.view.CountdownMainView;

import java.util.HashMap;
import java.util.Map;

public class SkinEditor extends FragmentActivity implements AdapterView.OnItemClickListener, ColorPickerView.OnColorChangedListener {
	/**
	 * These values equal the tab positions set in onCreate: font at 0, text color at 1, background
	 * at 2, border at 3. onColorChanged switches on the current page index, so reordering tabs
	 * misroutes colors.
	 */
	public static final int TEXT_COLOR_MODE = 1;
	public static final int BACKGROUND_COLOR_MODE = 2;
	public static final int BORDER_COLOR_MODE = 3;
	public static final String TAG = SkinEditor.class.getName();
	public static final String RESULT_STYLE = "style_edit_result";

	public SkinEditor() {
	}

	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	ColorEditFragment textColorFragment;
	ColorEditFragment bgColorFragment;
	ColorEditFragment borderColorFragment;
	FontSelectFragment fontFragment;

	private CountdownApplication app;
	private MoPubView adView;
	private User user;
	private Style style;
	private CountdownMainView mainView;
	/**
	 * Set only after loadAd, so onDestroy destroys the banner only when one was actually loaded.
	 */
	boolean hasAdLoaded = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		menu.add(0, MENU_SAVE, 0, this.getResources().getString(R.string.save)).setIcon(R.drawable.ic_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_CANCEL, 0, this.getResources().getString(R.string.cancel)).setIcon(R.drawable.ic_action_cancel2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CountdownApplication) getApplication();
		int layoutId;
		// With ads removed, the ad layout and adView lookup are skipped and adView stays null.
		if (CountdownApplication.hasRemoveAd()) {
			layoutId = R.layout.activity_style_edit;
		} else {
			layoutId = R.layout.activity_style_edit_with_ad;
		}
		setContentView(layoutId);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getActionBar().setTitle(getResources().getString(R.string.custom_style));
		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null) {
			style = intentBundle.getParcelable("hdn.android.countdown.STYLE_KEY");
		}
		// A recreated editor goes on with its unsaved edits.
		if (savedInstanceState != null) {
			// A saved state replaces the intent's style, so a recreated editor keeps its unsaved
			// edits.
			style = savedInstanceState.getParcelable("style");
		}
		if (style == null) {
			// From here on, style is non-null for the rest of the activity.
			style = Style.newDefaultStyle();
		}
		user = app.getDatastore().getUser();

		if (!CountdownApplication.hasRemoveAd()) {
			adView = (MoPubView) findViewById(R.id.adview);
			adView.setAdUnitId(getResources().getString(R.string.mopub_banner_ad_unit));
			// Keywords and extras are set only when a user exists and has non-empty keywords; the
			// ad still loads without them.
			if (user != null && !TextUtils.isEmpty(AdUtils.getMopubKeywords(user))) {
				adView.setKeywords(AdUtils.getMopubKeywords(user));
				Map<String, Object> localExtras = new HashMap<String, Object>();
				localExtras.put("user", user);
				localExtras.put("user_gender", user.getGender());
				localExtras.put("user_age", AdUtils.getUserAge(user));
				if (adView.getLocalExtras() != null) {
					// putAll runs after the new entries, so any key the view already held wins
					// over the value put here.
					localExtras.putAll(adView.getLocalExtras());
				}
				adView.setLocalExtras(localExtras);
			}
			adView.loadAd();
			hasAdLoaded = true;
		}

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		textColorFragment = new ColorEditFragment();
		bgColorFragment = new ColorEditFragment();
		borderColorFragment = new ColorEditFragment();
		// All three color tabs report to the same onColorChanged, which decides the target
		// property from the current page, not from the fragment that sent the color.
		textColorFragment.setColorChangeListener(this);
		bgColorFragment.setColorChangeListener(this);
		borderColorFragment.setColorChangeListener(this);

		fontFragment = new FontSelectFragment();
		fontFragment.setItemClickListener(this);
		// The font list starts with the style's current font selected, using the font id as the
		// list position.
		fontFragment.selectItem(style.getFontId());
		// The order of these addTab calls fixes the page indices that the mode constants rely on.
		pagerAdapter.addTab(getResources().getString(R.string.font), fontFragment);
		pagerAdapter.addTab(getResources().getString(R.string.text_color), textColorFragment);
		pagerAdapter.addTab(getResources().getString(R.string.bg_color), bgColorFragment);
		pagerAdapter.addTab(getResources().getString(R.string.border_color), borderColorFragment);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		titleIndicator.setViewPager(viewPager);

		if (savedInstanceState != null) {
			// Restores the tab only after the adapter is set, since the pager has no pages before
			// that.
			viewPager.setCurrentItem(savedInstanceState.getInt("tab_index"));
		}
		mainView = (CountdownMainView) findViewById(R.id.previewPanel);
		mainView.setShowAlphaPattern(true);
		mainView.setStyle(style);

		// Each color tab starts from the style's current value.
		textColorFragment.setColor(style.getColor());
		bgColorFragment.setColor(style.getBgColor());
		borderColorFragment.setColor(style.getBorderColor());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab_index", viewPager.getCurrentItem());
		// Saves the edited style so onCreate can restore it in place of the intent's copy.
		outState.putParcelable("style", style);
	}

	@Override
	protected void onDestroy() {
		if (hasAdLoaded && adView != null) {
			// Any exception from destroying the banner is swallowed so super.onDestroy still runs.
			try {
				adView.destroy();
			} catch (Exception ignored) {
			}
		}
		super.onDestroy();
	}

	static final int MENU_SAVE = 1;
	static final int MENU_CANCEL = 2;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			Intent result = new Intent();
			// Falls back to the default style so the result never carries a null extra.
			if (style == null) {
				style = Style.newDefaultStyle();
			}
			// The cast selects the Parcelable overload of putExtra.
			result.putExtra(RESULT_STYLE, (Parcelable) style);
			setResult(RESULT_OK, result);
			finish();
		} else if (item.getItemId() == MENU_CANCEL) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			switch (item.getItemId()) {
			case android.R.id.home: {
				// Finishing without setResult leaves Android's default RESULT_CANCELED for the
				// caller.
				finish();
				break;
			}
			default:
				break;
			}
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public void onColorChanged(int color) {
		// The font tab (0) matches no case, so nothing changes there. On page 2, for example, the
		// color goes to the background.
		switch (viewPager.getCurrentItem()) {
		case TEXT_COLOR_MODE:
			mainView.setColor(color);
			style.setColor(color);
			break;
		case BACKGROUND_COLOR_MODE:
			mainView.setBgColor(color);
			style.setBgColor(color);
			break;
		case BORDER_COLOR_MODE:
			mainView.setBorderColor(color);
			style.setBorderColor(color);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position doubles as the font id. When the font is unavailable, the style stays
		// unchanged and the purchase screen opens instead.
		if (CountdownUtils.hasFont(CountdownApplication.getInstance(), position)) {
			style.setFontId(position);
			mainView.setStyle(style);
		} else {
			Intent purchaseIntent = new Intent(this, UpgradePurchaseActivity.class);
			startActivity(purchaseIntent);
		}
	}
}
