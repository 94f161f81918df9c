/*
 * Imports upcoming device calendar events as countdown events. onCreate queries the calendar
 * provider synchronously for events starting in the future, builds one Event per unique name and
 * start time, and hands the list to ImportListAdapter for the user to select. The Import button
 * shows a progress dialog and runs ImportTask, which posts a SaveEventAction for each selected
 * event with a name. The activity then finishes with RESULT_OK if at least one was posted,
 * otherwise RESULT_CANCELED; Cancel finishes with RESULT_CANCELED.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.util.CountdownUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportActivity extends ListActivity implements View.OnClickListener {

    public static final String CALENDAR_IMPORT_ACTION = "hdn.android.countdown.action.CALENDAR_IMPORT";
    public static final String FACEBOOK_IMPORT_ACTION = "hdn.android.countdown.action.FACEBOOK_IMPORT";

    public static final int IMPORT_REQUEST = 2909;

    static final String TAG = ImportActivity.class.getName();

    Button cancelButton;
    Button importButton;
    ImportListAdapter adapter;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.import_calendar_activity);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        importButton = (Button) findViewById(R.id.importBtn);

        cancelButton.setOnClickListener(this);
        importButton.setOnClickListener(this);

        adapter = new ImportListAdapter(this, queryCalendarEvents());
        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        adapter.onItemClick(l, v, position, id);
    }


    /**
     * Queries the calendar for future events.
     */
    private List<Event> queryCalendarEvents() {
        long now = System.currentTimeMillis();
        Log.d(TAG, "Querying calendar events");
        // Column order matters: the loop reads title, description, timezone, start, end and rrule
        // by indexes 1 to 6.
        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.RDATE,
                CalendarContract.Events.EVENT_LOCATION
        };
        // upper bound: 36500 days ahead
        final long later = 3153600000000L + now;
        // Keeps only events starting strictly after now and before the upper bound, sorted by
        // start time so the list is chronological.
        final String where = CalendarContract.Events.DTSTART + " > " + now + " and " + CalendarContract.Events.DTSTART + " < " + later;
        final String sort = CalendarContract.Events.DTSTART + " ASC";
        final Cursor query = getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                projection, where, null, sort);
        List<Event> events = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (query != null) {
            // The device's default alarm tone, as a string, becomes every imported event's alarm;
            // it stays null if there is none.
            final Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            String alarm = null;
            if (defaultSound != null) {
                alarm = defaultSound.toString();
            }
            Gson gson = CountdownApplication.getInstance().getGson();
            try {
                while (query.moveToNext()) {
                    String name = query.getString(1);
                    if (!TextUtils.isEmpty(name)) {
                        long dtStart = Long.MIN_VALUE;
                        long dtEnd = Long.MIN_VALUE;
                        // If the start time fails to parse it stays Long.MIN_VALUE, so the dtStart
                        // > now test below drops the row; if only the end fails, the event is kept
                        // with end time Long.MIN_VALUE.
                        try {
                            dtStart = Long.parseLong(query.getString(4).trim());
                            dtEnd = Long.parseLong(query.getString(5).trim());
                        } catch (Exception e) {
                        }
                        String desc = query.getString(2);

                        // an event is considered a duplicate when name and start time match
                        String keyPair = name + "|" + dtStart;
                        if (dtStart > now && !seen.contains(keyPair)) {
                            String timezone = query.getString(3);

                            Event event = Event.newBuilder().withEventName(name).withTargetTime(dtStart).withTimezone(timezone).withAlarmTone(alarm).withReminder(CountdownUtils.getReminderOffset(2L)).withDescription(desc).withRrule(query.getString(6)).withEndTime(dtEnd).build();
                            Log.d(TAG, "import event:  " + gson.toJson(event));
                            events.add(event);
                            seen.add(keyPair);
                        }
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if building an event throws.
                query.close();
            }
        }
        return events;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.importBtn:
                // The dialog is created before the task starts and dismissed in finishImport.
                progressDialog = CountdownUtils.createProgressDialog(this);
                new ImportTask().execute(adapter.getSelectedEvents().toArray(new Event[]{}));
                break;
            case R.id.cancelBtn:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }

    }

    class ImportTask extends AsyncTask<Event, Void, Void> {
        int importedCount = 0;

        private ImportTask() {
        }

        @Override
        protected Void doInBackground(Event... params) {
            // Runs off the main thread; the counting happens in importEvents.
            return importEvents(params);
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after doInBackground, and AsyncTask makes
            // importedCount as set in the background visible here.
            finishImport(aVoid);
        }

        protected void finishImport(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            setResult(importedCount > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
        }

        protected Void importEvents(Event... params) {
            CountdownApplication app = (CountdownApplication) getApplication();
            for (Event event : params) {


                final String eventName = event.getEventName();
                // Events without a name are skipped and not counted, so a selection of only
                // unnamed events finishes with RESULT_CANCELED.
                if (!TextUtils.isEmpty(eventName)) {
                    EventBus.getDefault().post(new SaveEventAction(event));
                    importedCount++;
                }
            }
            return null;
        }
    }
}
