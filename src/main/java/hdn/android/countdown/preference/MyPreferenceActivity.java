/*
 * Shows MyPreferenceFragment beneath a toolbar that is inflated at runtime and used as the action
 * bar, and passes activity results on to that fragment. The fragment is placed in R.id.content,
 * and the toolbar goes at index 0 of R.id.placeholder.
 */
package hdn.android.countdown.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import hdn.android.countdown.R;

import java.util.List;

public class MyPreferenceActivity extends ActionBarActivity {

	public static final String RESULT_EVENT = "event_edit_result";
	private static String logTag = MyPreferenceActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_preference);
		
	    ViewGroup root = (ViewGroup) findViewById(R.id.placeholder);
	     
	    // Inflating against root without attaching lets the toolbar take layout params for root,
	    // before it is inserted at a chosen index.
	    Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
	    root.addView(toolbar, 0); // insert at top
	    
		setSupportActionBar(toolbar);
		
		FragmentManager fm = getSupportFragmentManager();
		// Only on a first start: a recreated activity gets its restored fragment back, with its edits.
		if (savedInstanceState == null) {
			fm.beginTransaction().replace(R.id.content, new MyPreferenceFragment()).commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment manager does not pass results to these fragments here, so they are handed
		// over by hand below.
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		// getFragments can return null when no fragment has been added yet.
		if (null != fragments) {
			for (Fragment f: fragments) {
				if (f instanceof MyPreferenceFragment) {
					f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
}
