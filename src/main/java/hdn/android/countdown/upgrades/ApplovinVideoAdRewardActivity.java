/*
 * Shows a dialog that offers a rewarded video ad or the upgrades screen, and unlocks one
 * home-screen widget once the ad pays out. The widget id comes from the launching intent or from
 * saved state, and the reward callbacks read it later. The ad is preloaded when the activity is
 * created, so it can be shown from the dialog button. Unlocking copies the stored widget
 * preference with the unlocked flag set, saves it, and posts a WidgetUnlocked event. Dismissing or
 * cancelling the dialog finishes the activity.
 */
package hdn.android.countdown.upgrades;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.WidgetUnlocked;
import hdn.android.countdown.job.CountdownStore;

import java.util.Map;

/**
 * Acts as its own listener for ad loading, display, reward and video playback, so every ad
 * callback arrives here.
 */
public class ApplovinVideoAdRewardActivity extends AppCompatActivity implements AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

	static final String logTag = ApplovinVideoAdRewardActivity.class.getName();

	private AlertDialog dialog;

	/**
	 * Holds 0 when no id was supplied; 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so the
	 * unlock callbacks then do nothing.
	 */
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_empty);

		// Preloading here gives the ad time to load before the user taps play.
		final AppLovinIncentivizedInterstitial interstitial = AppLovinIncentivizedInterstitial.create(this);
		interstitial.preload(this);

		// A recreated activity restores the id from the bundle written in onSaveInstanceState; a
		// fresh start reads it from the launching intent instead.
		if(savedInstanceState != null) {
			Log.d(logTag, "Loading widget id from saved state");
			widgetId = savedInstanceState.getInt(getString(R.string.widget_id), 0);
		} else {
			onNewIntent(getIntent());
		}

		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.watch_ad_to_unlock))
				.setPositiveButton(getString(R.string.play_ad), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(logTag, "play ad");
						// Prefers the incentivized ad and falls back to a plain interstitial. If
						// neither is ready, it only shows a toast and nothing is unlocked.
						if(interstitial.isAdReadyToDisplay()) {
							// Passes this activity as one of the listeners, so its callbacks can
							// run the unlock.
							interstitial.show(ApplovinVideoAdRewardActivity.this, null, ApplovinVideoAdRewardActivity.this, null);
						} else if(AppLovinInterstitialAd.isAdReadyToDisplay(ApplovinVideoAdRewardActivity.this)) {
							AppLovinInterstitialAd.show(ApplovinVideoAdRewardActivity.this);
							// Registers this activity for display and playback callbacks on a
							// newly created interstitial dialog.
							AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(ApplovinVideoAdRewardActivity.this), ApplovinVideoAdRewardActivity.this);
							interstitialAdDialog.setAdDisplayListener(ApplovinVideoAdRewardActivity.this);
							interstitialAdDialog.setAdVideoPlaybackListener(ApplovinVideoAdRewardActivity.this);
						} else {
							Log.d(logTag, "No ad is current available");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ApplovinVideoAdRewardActivity.this, getString(R.string.no_ad_to_play), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				})
				.setNeutralButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent upgrade = new Intent(ApplovinVideoAdRewardActivity.this, UpgradesActivity.class);
						startActivity(upgrade);
					}
				})
				.setCancelable(true)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create();

		dialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Uses the same resource string as the key that onSaveInstanceState writes, so both paths
		// read a single extra. A missing extra falls back to 0.
		widgetId = intent.getIntExtra(getString(R.string.widget_id), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Keeps the id across recreation. Without this, a rebuilt activity would read 0 and could
        // not unlock.
        outState.putInt(getString(R.string.widget_id), widgetId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only turns on the up arrow in the action bar; no menu items are added.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		// Treats the up arrow like back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			selected = true;
		} else {
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	@Override
	protected void onPause() {
		// Dismissing here runs the dismiss listener, which finishes the activity, so pausing ends
		// this screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void adReceived(AppLovinAd appLovinAd) {
		Log.d(logTag, "adReceived()");
	}

	@Override
	public void failedToReceiveAd(int i) {
		Log.d(logTag, "failedToReceiveAd " + i);
	}

	@Override
	public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
		Log.d(logTag, "userRewardVerified()");
		//unlock the widget
		if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Looks up the stored preference for the widget. If there is none, nothing is saved or
			// posted.
			CountdownStore store = CountdownApplication.getInstance().getDatastore();
			WidgetPref pref = store.getWidgetPref(widgetId);
			if(pref != null) {
				// Builds a copy of the preference with the unlocked flag set to true and saves it,
				// leaving the other settings as they were.
				store.saveWidgetPref(WidgetPref.newBuilder(pref).withUnlocked(true).build());
				Log.d(logTag, "widget unlocked " + widgetId);
				// Posts the event so subscribers can react to the unlock.
				EventBus.getDefault().post(new WidgetUnlocked(widgetId));
			}
		}
	}

	@Override
	public void userOverQuota(AppLovinAd appLovinAd, Map map) {
		Log.d(logTag, "userOverQuota()");
	}

	@Override
	public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
		Log.d(logTag, "userRewardRejected()");
	}

	@Override
	public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
		Log.d(logTag, "validationRequestFailed()");
	}

	@Override
	public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
		Log.d(logTag, "userDeclinedToViewAd()");
	}

	@Override
	public void adDisplayed(AppLovinAd appLovinAd) {
		Log.d(logTag, "adDisplayed()");
	}

	@Override
	public void adHidden(AppLovinAd appLovinAd) {
		Log.d(logTag, "adHidden");
	}

	@Override
	public void videoPlaybackBegan(AppLovinAd appLovinAd) {
		Log.d(logTag, "videoPlaybackBegan");
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
		Log.d(logTag, "videoPlaybackEnded");
		//unlock the widget
		if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Runs the same unlock as userRewardVerified when a video finishes. If both callbacks
			// fire, the preference is saved again and a second event is posted.
			CountdownStore store = CountdownApplication.getInstance().getDatastore();
			WidgetPref pref = store.getWidgetPref(widgetId);
			if(pref != null) {
				store.saveWidgetPref(WidgetPref.newBuilder(pref).withUnlocked(true).build());
				Log.d(logTag, "widget unlocked " + widgetId);
				EventBus.getDefault().post(new WidgetUnlocked(widgetId));
			}
		}
	}
}
