/*
 * Offers to unlock a widget by watching a rewarded video ad or by buying the upgrade. On creation
 * it configures AdColony, registers this activity for availability and reward callbacks, reads the
 * widget id from saved state or the launching intent, and shows a dialog whose dismissal or
 * cancellation finishes the activity. A successful reward marks the widget's stored preference
 * unlocked and posts WidgetUnlocked on the event bus.
 */
package hdn.android.countdown.upgrades;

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

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.WidgetUnlocked;
import hdn.android.countdown.job.CountdownStore;

public class VideoAdRewardActivity extends AppCompatActivity implements AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
    private static final String logTag = VideoAdRewardActivity.class.getName();

    private AlertDialog dialog;
    /**
     * Set when the user asks to play while the ad is not ready, so onAdColonyAdAvailabilityChange
     * can start it once the zone becomes available; cleared whenever the ad is shown so it plays
     * once.
     */
    private boolean adPlayRequested;
    private AdColonyV4VCAd rewardAd;
    /**
     * Widget to unlock; 0 when neither saved state nor the intent carries one.
     */
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ad_reward);
        /**
         * initialize ads
         */
        AdColony.configure(this, getString(R.string.appcolony_client_options), getString(R.string.appcolony_app_id), getString(R.string.appcolony_zone_id));
        AdColony.addAdAvailabilityListener(this);
        AdColony.addV4VCListener(this);

        rewardAd = new AdColonyV4VCAd(getString(R.string.appcolony_zone_id)).withListener(this);

        // Saved state wins over the intent so a recreated activity keeps the id it had;
        // onSaveInstanceState writes it under the same key.
        if (savedInstanceState != null) {
            Log.d(logTag, "Loading widget id from saved state");
            widgetId = savedInstanceState.getInt(getString(R.string.widget_intent_key), 0);
        } else {
            onNewIntent(getIntent());
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.unlock_widget_label))
                .setPositiveButton(getString(R.string.play_ad_video), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(logTag, "play ad");
                        adPlayRequested = true;
                        // Clearing the flag before show() stops the availability callback from
                        // showing the ad a second time.
                        if (rewardAd.isReady()) {
                            adPlayRequested = false;
                            rewardAd.show();
                        }
                    }
                })
                .setNeutralButton(getString(R.string.purchase_widget_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(VideoAdRewardActivity.this, UpgradesActivity.class);
                        startActivity(intent);
                    }
                })
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Called directly from onCreate as well as by the system for a new intent; a missing extra
        // gives 0.
        widgetId = intent.getIntExtra(getString(R.string.widget_intent_key), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(getString(R.string.widget_intent_key), widgetId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only enables the up button; no menu items are added.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back.
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    @Override
    protected void onPause() {
        if (dialog != null) {
            // Dismissing the dialog here also fires its dismiss listener, which finishes the
            // activity.
            dialog.dismiss();
        }
        // AdColony is told of pause and resume so it follows this activity's lifecycle.
        AdColony.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdColony.resume(this);
    }

    @Override
    protected void onDestroy() {
        AdColony.removeAdAvailabilityListener(this);
        AdColony.removeV4VCListener(this);
        super.onDestroy();
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        Log.d(logTag, "onAdColonyAdAttemptFinished");
        // The toast is posted through runOnUiThread so it is shown on the main thread whatever
        // thread the callback uses; the activity finishes whether or not an ad was shown.
        if (!ad.shown()) {
            Log.d(logTag, "No ad is current available");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoAdRewardActivity.this, getString(R.string.ad_not_available), Toast.LENGTH_LONG).show();
                }
            });
        }
        finish();
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        Log.d(logTag, "onAdColonyAdStarted");
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean avail, String zoneId) {
        Log.d(logTag, "onAdColonyAdAvailabilityChange " + avail + " " + zoneId);

        if (adPlayRequested && avail) {
            adPlayRequested = false;
            rewardAd.show();
        }
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        Log.d(logTag, "onAdColonyV4VCReward "+reward.success());

        if (reward.success()) {
            if (widgetId == 0) {
                finish();
            }

            // The unlock is stored on a copy of the widget's preference built with unlocked true;
            // with no preference for this id nothing is saved or posted.
            CountdownStore datastore = CountdownApplication.getInstance().getDatastore();
            WidgetPref widgetPref = datastore.getWidgetPref(widgetId);
            if (widgetPref == null) {
                return;
            }
            datastore.saveWidgetPref(WidgetPref.newBuilder(widgetPref)
                    .withUnlocked(true)
                    .build());
            Log.d(logTag, "widget unlocked "+widgetId);

            // Posting WidgetUnlocked lets subscribers elsewhere react to the stored change.
            EventBus.getDefault().post(new WidgetUnlocked(widgetId));
        }
        finish();
    }
}
