/*
 * Lets the user choose upcoming device calendar events and import them as countdown events.
 * onCreate wires the buttons and an empty ImportListAdapter, then asks for calendar-read
 * permission through the permission base activity. When that flow reaches onIntroFinished, the
 * calendar is queried and the adapter is filled. Declining or permanently denying the permission
 * cancels the activity. Pressing import shows a progress dialog and runs ImportEventsTask, which
 * posts one save action per selected event on the default EventBus and then closes the activity
 * with a result.
 */
package hdn.android.countdown;

import android.Manifest;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fastaccess.permission.base.activity.BasePermissionActivity;
import com.fastaccess.permission.base.model.PermissionModel;
import com.fastaccess.permission.base.model.PermissionModelBuilder;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.util.CountdownUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportCalendarActivity extends BasePermissionActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String CALENDAR_IMPORT_ACTION = "hdn.android.countdown.action.CALENDAR_IMPORT";
    public static final String FACEBOOK_IMPORT_ACTION = "hdn.android.countdown.action.FACEBOOK_IMPORT";
    public static final int IMPORT_REQUEST = 2909;
    static final String LOG_TAG = ImportCalendarActivity.class.getName();
    ImportListAdapter adapter;
    Button cancelButton;
    Button importButton;
    ListView listView;
    ProgressDialog progressDialog;

    @Override
    protected int theme() {
        return R.style.AppTheme;
    }

    /**
     * Called by the permission base activity when its flow ends; this is the only place the
     * calendar is read.
     */
    @Override
    protected void onIntroFinished() {
        Log.d(LOG_TAG, "onIntroFinished()");

        // A denial callback may already have called finish(), and in that case the calendar query
        // is skipped.
        if (!isFinishing()) {
            adapter.setList(loadCalendarEvents());
        }
    }

    @Nullable
    @Override
    protected ViewPager.PageTransformer pagerTransformer() {
        return null;
    }

    @Override
    protected boolean backPressIsEnabled() {
        return true;
    }

    /**
     * Both denial paths return RESULT_CANCELED, so the caller sees the same outcome as pressing
     * cancel.
     */
    @Override
    protected void permissionIsPermanentlyDenied(@NonNull String namePermission) {
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    protected void onUserDeclinePermission(@NonNull String namePermission) {
        setResult(RESULT_CANCELED);
        finish();

    }

    @NonNull
    @Override
    protected List<PermissionModel> permissions() {
        List<PermissionModel> list = new ArrayList<>();
        list.add(PermissionModelBuilder
                .withContext(this)
                .withTitle("READ_CALENDAR")
                .withCanSkip(false)
                .withPermissionName(Manifest.permission.READ_CALENDAR)
                .withExplanationMessage("We need this permission to read events from your calendar.")
                .withImageResourceId(R.drawable.calendar_check_24dp)
                .build());

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_calendar_activity);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        importButton = (Button) findViewById(R.id.importBtn);
        listView = (ListView) findViewById(android.R.id.list);

        cancelButton.setOnClickListener(this);
        importButton.setOnClickListener(this);

        adapter = new ImportListAdapter(this, new ArrayList<Event>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // request permission
        permissionHelper.setForceAccepting(false)
                .request(Manifest.permission.READ_CALENDAR);
    }

    /**
     * Queries the Events table for rows that start after now and within about 100 years, sorted by
     * start ascending. A row is kept only if it has a non-empty title, a parsable start time after
     * now, and a title/start pair not already seen. Each kept row becomes an Event with the
     * default alarm tone, a reminder offset from CountdownUtils.getReminderOffset(2L), its RRULE
     * and a matching recurring flag. Returns an empty list when the cursor is null.
     */
    private List<Event> loadCalendarEvents() {
        long now = System.currentTimeMillis();
        Log.d(LOG_TAG, "Querying calendar events");
        // The column indices read below follow this order: 1 title, 2 description, 3 timezone, 4
        // start, 5 end, 6 RRULE.
        String[] projection = {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.RDATE,
                CalendarContract.Events.EVENT_LOCATION,
        };
        // 100 years from now
        String rangeClause = "dtstart > " + now + " and dtstart < " + (now + (100L * 365 * 24 * 3600 * 1000));
        // The range clause keeps dtstart strictly between now and now + 3,153,600,000,000 ms,
        // which is 100 × 365 days. Starting the product with 100L keeps it in long arithmetic,
        // because the int product would overflow.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                projection, rangeClause, null, CalendarContract.Events.DTSTART + " ASC");
        ArrayList<Event> events = new ArrayList<>();
        HashSet<String> eventIds = new HashSet<>();
        if (cursor != null) {
            Uri defaultAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // When the device has no default alarm URI, imported events get a null alarm tone.
            String defaultAlarmTone = defaultAlarmUri != null ? defaultAlarmUri.toString() : null;
            Gson gson = CountdownApplication.getInstance().getGson();
            while (cursor.moveToNext()) {
                String eventName = cursor.getString(1);
                if (!TextUtils.isEmpty(eventName)) {
                    // Long.MIN_VALUE marks an unparsed value. If the start is null or non-numeric,
                    // the exception leaves targetTime at MIN_VALUE, the end is never parsed, and
                    // the targetTime > now check drops the row. If only the end fails, the event
                    // is still imported with endTime MIN_VALUE.
                    long targetTime = Long.MIN_VALUE;
                    long endTime = Long.MIN_VALUE;
                    try {
                        targetTime = Long.parseLong(cursor.getString(4).trim());
                        endTime = Long.parseLong(cursor.getString(5).trim());
                    } catch (Exception e) {
                        // ignore
                    }

                    String description = cursor.getString(2);
                    // This is the duplicate key. For example, two rows titled "Standup" that both
                    // start at 1700000000000 give "Standup|1700000000000", so only the first row
                    // in cursor order is imported.
                    String uniqueStr = eventName + "|" + targetTime;
                    if (targetTime > now && !eventIds.contains(uniqueStr)) {
                        Event event = Event.newBuilder()
                                .withEventName(eventName)
                                .withTargetTime(targetTime)
                                .withTimezone(cursor.getString(3))
                                .withAlarmTone(defaultAlarmTone)
                                .withReminder(CountdownUtils.getReminderOffset(2L))
                                .withDescription(description)
                                .withRrule(cursor.getString(6)) // RRULE
                                .withRecurring(TextUtils.isEmpty(cursor.getString(6)) ? Event.RECURRING_NONE : Event.RECURRING_CUSTOM)
                                .withEndTime(endTime)
                                .build();
                        Log.d(LOG_TAG, "import event:  " + gson.toJson(event));
                        events.add(event);
                        eventIds.add(uniqueStr);
                    }
                }
            }
            cursor.close();
        }
        return events;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter toggles the selection for the tapped row.
        adapter.onItemClick(adapterView, view, position, id);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.importBtn:
                // The dialog is kept in a field so the task's finishImport can dismiss it.
                progressDialog = CountdownUtils.createProgressDialog(this);
                // Events are passed in the adapter's selection-set iteration order, which need not
                // match list order.
                new ImportEventsTask().execute(adapter.getSelectedEvents().toArray(new Event[0]));
                break;
            case R.id.cancelBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Posts the save actions off the UI thread, then dismisses the dialog and finishes on the UI
     * thread. AsyncTask makes the importedCount written in the background visible in
     * onPostExecute.
     */
    class ImportEventsTask extends AsyncTask<Event, Void, Void> {
        int importedCount = 0;

        @Override
        protected Void doInBackground(Event... events) {
            return saveEvents(events);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishImport(aVoid);
        }

        protected void finishImport(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Importing with nothing selected, or with only unnamed events, reports
            // RESULT_CANCELED.
            setResult(importedCount > 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
        }

        /**
         * Skips events with an empty name and posts one SaveEventAction for each of the rest.
         * importedCount counts posts, not confirmed saves.
         */
        protected Void saveEvents(Event... events) {
            CountdownApplication app = (CountdownApplication) getApplication();
            for (Event event : events) {
                if (!TextUtils.isEmpty(event.getEventName())) {
                    EventBus.getDefault().post(new SaveEventAction(event));
                    importedCount += 1;
                }
            }
            return null;
        }
    }


}
