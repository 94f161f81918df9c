/*
 * Shows the same gallery fragment as the background picker, but with the action bar laid over the
 * content on a translucent backdrop and a banner ad below it. Whether to show the ad is decided
 * once in onCreate from the application's remove-ad flag. adActive records whether the banner was
 * loaded, so onDestroy only tears down a banner that was actually started.
 */
package hdn.android.countdown.pixabay;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.mopub.mobileads.MoPubView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;

public class GalleryActivity extends AppCompatActivity {

    final static String TAG = GalleryActivity.class.getName();
    public final static String SELECTED_BACKGROUND_KEY = "selected_background";

    private MoPubView mAdView;
    private boolean adActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so this call comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_select_activity);
        // The colour is ARGB with alpha 0x55 over black, so the overlaid bar stays partly
        // see-through and the content shows beneath it.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x55000000));
        if (savedInstanceState == null) {
            PixabayGalleryFragment galleryFragment = new PixabayGalleryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, galleryFragment).commit();
        }
        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void initAds() {
        CountdownApplication.getInstance();
        mAdView = (MoPubView) findViewById(R.id.adview);
        // When ads are removed, the banner is set to GONE so it takes no layout space, and
        // adActive stays false.
        if (!CountdownApplication.hasRemoveAd()) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdUnitId(getResources().getString(R.string.mopub_ad_unit_id));
            mAdView.loadAd();
            adActive = true;
        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        if (adActive && mAdView != null) {
            // Any exception from destroy is swallowed so that super.onDestroy still runs.
            try {
                mAdView.destroy();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
