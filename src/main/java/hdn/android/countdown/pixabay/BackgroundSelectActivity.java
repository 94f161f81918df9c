/*
 * Hosts the photo gallery fragment in the content frame and makes the action bar's home button act
 * as back navigation. The fragment is added only on a fresh start, because after a recreate the
 * fragment manager restores the existing one and adding again would stack a second copy.
 */
package hdn.android.countdown.pixabay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import hdn.android.countdown.R;

public class BackgroundSelectActivity extends AppCompatActivity {

    final static String TAG = BackgroundSelectActivity.class.getName();
    public final static String SELECTED_BACKGROUND_KEY = "selected_background";

    private boolean adActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_select_activity);

        if (savedInstanceState == null) {
            PixabayGalleryFragment galleryFragment = new PixabayGalleryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, galleryFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the method only turns on the up arrow, and returning true
        // still lets the options menu be shown.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key, so this screen returns to whatever
                // opened it rather than to a fixed parent.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
