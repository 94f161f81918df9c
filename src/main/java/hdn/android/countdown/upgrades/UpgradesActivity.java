/*
 * Hosts the upgrades list as a fragment under a titled action bar with an up button, and routes
 * purchase results back to the application's in-app billing helper.
 */
package hdn.android.countdown.upgrades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;

public class UpgradesActivity extends ActionBarActivity {
    static final String logTag = UpgradesActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout main = new FrameLayout(this);
        setContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // After a recreation the fragment manager restores the fragment itself, so adding it only
        // on a fresh start keeps a single copy on screen.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            UpgradesFragment fragment = new UpgradesFragment();

            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
        setTitle(getString(R.string.update_label));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any item other than home is left unhandled.
        return false;
    }

    // We're being returned from the purchase activity, so we simply pass
    // the result along to our IAB Util.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Purchase flows are launched with this activity, so their results arrive here; the
        // billing helper gets the first chance, and only results it does not claim go to the
        // default handling.
        CountdownApplication app = CountdownApplication.getInstance();
        if (app.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            Log.d(logTag, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
