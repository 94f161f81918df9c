/*
 * Hosts an event editing fragment loaded from the layout and adds Save and Cancel action-bar
 * items. Tapping either item hands the fragment its own save or cancel item, which is looked up in
 * the same menu.
 */
package hdn.android.countdown;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Activity for editing event
 */
public class EventEditActivity extends FragmentActivity {
	public static final String TAG = EventEditActivity.class.getName();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so onOptionsItemSelected can find the items with ids R.id.save and
		// R.id.cancel in it.
		this.menu = menu;
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		menu.add(0, MENU_SAVE, 0, this.getResources().getString(R.string.save)).setIcon(R.drawable.ic_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_CANCEL, 0, this.getResources().getString(R.string.cancel)).setIcon(R.drawable.ic_action_cancel2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_event);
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
	 * These ids tell this activity's two added items apart from any other item in the menu.
	 */
	static final int MENU_SAVE = 1;
	static final int MENU_CANCEL = 2;

	private Menu menu;

	/**
	 * Its own items act through the hosted editor's Save and Cancel; the editor's items go on to the
	 * editor.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			// The fragment with id edit_fragment must exist in activity_edit_event, and its
			// handling result is returned as this activity's result.
			return getSupportFragmentManager().findFragmentById(R.id.edit_fragment).onOptionsItemSelected(menu.findItem(R.id.save));
		} else if (item.getItemId() == MENU_CANCEL) {
			return getSupportFragmentManager().findFragmentById(R.id.edit_fragment).onOptionsItemSelected(menu.findItem(R.id.cancel));
		}
		// Any other item, including the home button, is reported as not handled here.
		return false;
	}
}
