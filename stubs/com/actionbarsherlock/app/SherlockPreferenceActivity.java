// Stand-in for ActionBarSherlock's SherlockPreferenceActivity (its resources clash with appcompat's): a PreferenceActivity
// whose Sherlock menu, menu items and action bar are the framework ones.
package com.actionbarsherlock.app;

import android.preference.PreferenceActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class SherlockPreferenceActivity extends PreferenceActivity {

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new Menu(menu));
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItem(item));
    }
}
