package hdn.android.countdown.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import hdn.android.countdown.R;

/**
 * Hosts EventEditFragment for the event in extra hdn.android.countdown.EVENT_KEY, or a new event
 * without it. The fragment sets the result and finishes when the event is saved.
 */
public class EventEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Preferences such as the ringtone one start their pickers from the activity, so their results
     * are handed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.edit_fragment).onActivityResult(requestCode, resultCode, data);
    }
}
