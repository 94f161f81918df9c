/*
 * Shows the calendar-import screen with an empty ImportListAdapter, forwarding list item clicks to
 * the adapter. The Cancel button closes the screen with RESULT_CANCELED; the Import button calls
 * importSelected.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import hdn.android.countdown.domain.Event;

import java.util.ArrayList;

public class FirebaseTestActivity extends ListActivity implements View.OnClickListener {

    public static final int IMPORT_REQUEST = 2909;

    static final String TAG = FirebaseTestActivity.class.getName();

    Button cancelButton;
    Button importButton;
    ImportListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.import_calendar_activity);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        importButton = (Button) findViewById(R.id.importBtn);

        cancelButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        // Starts with an empty list, so until the adapter is filled no rows are shown.
        adapter = new ImportListAdapter(this, new ArrayList<Event>());
        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Selection state lives in the adapter, which handles the click itself.
        adapter.onItemClick(l, v, position, id);
    }

    private void importSelected() {
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.importBtn:
                importSelected();
                break;
            case R.id.cancelBtn:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }

    }

}
