/*
 * Screen that shows UpgradesFragment with an upgrade title and an up button that closes the
 * activity. Activity results go first to the in-app billing helper held by the application
 * singleton, so purchase flows started from the fragment complete here.
 */
package hdn.android.countdown.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.UpgradesFragment;

public class UpgradePurchaseActivity extends ActionBarActivity {

    final static String logTag = UpgradePurchaseActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty FrameLayout fills the window's content container, to which the fragment is
        // then added.
        setContentView(new FrameLayout(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // On recreation the fragment manager restores the fragment, so adding it again would put
        // two copies on screen.
        if (null == savedInstanceState) {
            UpgradesFragment frag = new UpgradesFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag)
                    .commit();
        }

        setTitle(getString(R.string.upgrade));

        ActionBar ab = getSupportActionBar();
        // The up arrow is handled in onOptionsItemSelected by finishing, which returns to whatever
        // screen lies below rather than a declared parent.
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Returning false leaves every other menu item to other handlers.
        return false;
    }

    // the in-app billing helper gets the result first; unhandled results go to the default handling
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!CountdownApplication.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
