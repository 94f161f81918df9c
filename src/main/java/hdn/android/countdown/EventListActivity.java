/*
 * Activity that shows the event list by placing an EventListFragment into the window's content
 * container.
 */
package hdn.android.countdown;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EventListActivity extends FragmentActivity{

	static final String className = EventListActivity.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // After recreation the fragment manager restores the earlier fragment by itself, so adding
        // one only on a first launch avoids stacking a second list on top.
        if(savedInstanceState == null) {
	    	EventListFragment defaultFragment = EventListFragment.newInstance();
	    	getSupportFragmentManager().beginTransaction().add(android.R.id.content, defaultFragment).commit();
	    }
    }
    
}
