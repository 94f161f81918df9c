/*
 * Lets the user set up a home-screen countdown widget while a live preview updates: they pick an
 * event, a 4x1 or 1x1 layout, background, details and vertical alignment. onCreate binds the
 * views, fills the event spinner from the datastore, reads the widget id from the launching intent
 * and registers for EventBus posts. Choosing an event goes through showEvent, which sets
 * currentEvent and starts a Handler-driven runnable that refreshes the preview every second until
 * onPause. Switch and spinner callbacks only change preview visibility and gravity. saveWidget
 * reads their states back, stores a WidgetPref, returns RESULT_OK with the widget id and
 * broadcasts an update to WidgetProviderPremium.
 */
package hdn.android.countdown.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.mopub.mobileads.AdUtils;
import com.mopub.mobileads.MoPubView;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.preference.EventEditActivity;
import hdn.android.countdown.view.CountdownMainView;
import hdn.android.countdown.view.CountdownRotateView2;

import java.util.List;

/**
 * Serves as the listener for its own buttons, both spinners and all three switches, so each
 * callback switches on the view id to tell the sources apart.
 */
public class WidgetEditActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    private static final String logTag = WidgetEditActivity.class.getName();
    protected LoopRecyclerViewPager mRecyclerView;
    /**
     * Id of the widget being configured, filled in onNewIntent and sent back in the cancel result,
     * the OK result, the pref and the update broadcast; it stays 0 if the launching intent has no
     * extras.
     */
    private int appWidgetId;
    /**
     * Event shown in the preview and saved by saveWidget; null until showEvent first runs, which
     * is why the switch handler, onResume and saveWidget check it.
     */
    private Event currentEvent;
    /**
     * Created on the main thread in onCreate, so the runnable posted on it updates views on the UI
     * thread.
     */
    private Handler handler;
    private ViewGroup previewFrame;
    private ImageView backgroundImage;
    private Spinner eventSpinner;
    private Spinner alignSpinner;
    private Button createButton;
    private Button cancelButton;
    private ImageButton addEventButton;
    private ImageButton editEventButton;
    private Switch backgroundSwitch;
    private Switch mode1x1Switch;
    private Switch showDetailsSwitch;
    private MoPubView adView;

    // preview views
    private CountdownMainView preview4x1View;
    private CountdownRotateView2 preview1x1View;
    private LinearLayout preview4x1Container;
    private LinearLayout detailsLayout;
    private TextView dateText;
    private TextView yearsText;
    private TextView monthsText;
    private TextView weeksText;
    private TextView daysText;
    private TextView weekdaysText;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    private TextView millisecondsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_editor);
        previewFrame = (ViewGroup) findViewById(R.id.previewFrame);
        backgroundImage = (ImageView) findViewById(R.id.countdownBackground);

        adView = (MoPubView) findViewById(R.id.adview);
        preview4x1Container = (LinearLayout) findViewById(R.id.preview4x1container);
        preview4x1View = (CountdownMainView) findViewById(R.id.preview4x1);
        preview1x1View = (CountdownRotateView2) findViewById(R.id.preview1x1);
        eventSpinner = (Spinner) findViewById(R.id.event_select);
        backgroundSwitch = (Switch) findViewById(R.id.background_switch);
        mode1x1Switch = (Switch) findViewById(R.id.mode1x1);
        addEventButton = (ImageButton) findViewById(R.id.addEvent);
        editEventButton = (ImageButton) findViewById(R.id.editEvent);
        createButton = (Button) findViewById(R.id.create);
        cancelButton = (Button) findViewById(R.id.cancel);

        showDetailsSwitch = (Switch) findViewById(R.id.showDetails);
        alignSpinner = (Spinner) findViewById(R.id.alignSpinner);
        detailsLayout = (LinearLayout) findViewById(R.id.countdownDetails);
        dateText = (TextView) findViewById(R.id.date);
        yearsText = (TextView)findViewById(R.id.years);
        monthsText = (TextView)findViewById(R.id.months);
        weeksText = (TextView)findViewById(R.id.weeks);
        hoursText = (TextView)findViewById(R.id.hours);
        daysText= (TextView)findViewById(R.id.days);
        weekdaysText= (TextView)findViewById(R.id.weekdays);
        minutesText= (TextView)findViewById(R.id.minutes);
        secondsText= (TextView)findViewById(R.id.seconds);
        millisecondsText= (TextView)findViewById(R.id.milliseconds);
        // Used here only to pick the initial event; the adapter gets its list from a second
        // datastore call.
        List<Event> list = CountdownApplication.getInstance().getDatastore().getEventList();
        EventsSpinnerAdapter spinnerAdapter = new EventsSpinnerAdapter(this, CountdownApplication.getInstance().getDatastore().getEventList());
        eventSpinner.setAdapter(spinnerAdapter);
        addEventButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        editEventButton.setOnClickListener(this);
        backgroundSwitch.setOnCheckedChangeListener(this);
        mode1x1Switch.setOnCheckedChangeListener(this);
        showDetailsSwitch.setOnCheckedChangeListener(this);

        eventSpinner.setOnItemSelectedListener(this);
        alignSpinner.setOnItemSelectedListener(this);
        // The selection index doubles as the stored vertical alignment, so the spinner's entries
        // must follow the order of the WidgetProfile align constants; saveWidget saves this
        // position as is.
        alignSpinner.setSelection(WidgetProfile.WIDGET_VERT_ALIGN_BOTTOM);
        // This fires onCheckedChanged, but currentEvent is still null, so that handler returns at
        // once; showEvent later sets the background visibility from this checked state.
        backgroundSwitch.setChecked(true);

        // Must exist before showEvent runs, since showEvent posts the tick on it.
        handler = new Handler();
        // With an empty list nothing is shown, currentEvent stays null and Create does nothing
        // until an event becomes selected.
        if (!list.isEmpty()){
            showEvent(list.get(0));
        }

        // init intent
        Intent intent = this.getIntent();
        // Called directly so the widget id is read once at startup from the intent that launched
        // the activity.
        this.onNewIntent(intent);
        // Registered after setup; the matching unregister is in onDestroy, so posts still arrive
        // while the activity is paused.
        EventBus.getDefault().register(this);
        AdUtils.initAds(adView, CountdownApplication.getInstance().getDatastore().getUser());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editEvent:
                Intent eIntent = new Intent(WidgetEditActivity.this, EventEditActivity.class);
                // The cast requires Event to be Parcelable; the editor receives the event
                // currently in the preview.
                eIntent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) currentEvent);
                startActivityForResult(eIntent, CountdownConstants.EVENT_EDIT_REQUEST);
                break;
            case R.id.addEvent:
                // Opens the editor with no event extra; the spinner only picks up a new event when
                // an EventListChanged post replaces its adapter.
                startActivity(new Intent(WidgetEditActivity.this, EventEditActivity.class));
                break;
            case R.id.cancel:

                // If they cancelled, we cancelled the whole operation.
                // So we bail before doing anything else, making
                // sure to set the result code indicating
                // cancel and also finish().
                Intent resultValue = new Intent();
                // The widget host gets the widget id back even on cancel, together with
                // RESULT_CANCELED.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_CANCELED, resultValue);

                finish();
                break;
            case R.id.create:
                saveWidget();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles made before any event is shown leave the preview untouched, but saveWidget still
        // reads the switch states.
        if (currentEvent == null) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.background_switch:
                if (buttonView.isChecked()) {
                    Log.d(logTag, "background on");
                    backgroundImage.setVisibility(View.VISIBLE);
                } else {
                    Log.d(logTag, "background off");
                    backgroundImage.setVisibility(View.GONE);
                }
                break;
            case R.id.mode1x1:
                if (buttonView.isChecked()) {
                    preview4x1View.setVisibility(View.GONE);
                    preview1x1View.setVisibility(View.VISIBLE);
                } else {
                    preview4x1View.setVisibility(View.VISIBLE);
                    preview1x1View.setVisibility(View.GONE);
                }
                break;
            case R.id.showDetails:
                if (buttonView.isChecked()) {
                    detailsLayout.setVisibility(View.VISIBLE);
                } else {
                    detailsLayout.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
        // Runs after every case and overrides the showDetails branch: details appear only with
        // showDetails on and 1x1 mode off, so turning on 1x1 while details are on hides them.
        if (showDetailsSwitch.isChecked() && !mode1x1Switch.isChecked() ) {
            detailsLayout.setVisibility(View.VISIBLE);
        } else {
            detailsLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-per-second tick. onResume posts it again once an event is shown.
        handler.removeCallbacks(runnable);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentEvent != null) {
            // Removing first keeps a single tick chain; without it, resuming after showEvent had
            // already posted would start a second chain and refresh twice per second.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 30);
        }
    }

    /**
     * Recomputes the remaining time from now to the target and reposts itself every 1000 ms. It
     * reads currentEvent on each tick, so it must only be posted once an event is set. showEvent
     * and onResume start it.
     */
    public final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Duration and period use the same event fields but separate clock reads; the duration
            // drives the 4x1 view and the detail texts, the period drives the 1x1 view.
            FncdDuration duration = FncdDuration.newBuilder().withCountUp(currentEvent.isCountUp())
                    .withStart(System.currentTimeMillis()).withEnd(currentEvent.getTargetTime()).build();
            FncdPeriod period = FncdPeriod.newBuilder().withCountUp(currentEvent.isCountUp())
                    .withStart(System.currentTimeMillis()).withEnd(currentEvent.getTargetTime()).build();

            preview4x1View.setTimeLeft(duration.millis);
            preview1x1View.setDuration(period);
            dateText.setText(currentEvent.getTimeString());
            // Years through weekdays get one decimal; hours and minutes are printed as whole
            // numbers with %d.
            yearsText.setText(String.format("%.1f", duration.getYears()));
            monthsText.setText(String.format("%.1f", duration.getMonths()));
            weeksText.setText(String.format("%.1f", duration.getWeeks()));
            daysText.setText(String.format("%.1f", duration.getDays()));
            weekdaysText.setText(String.format("%.1f", duration.getWeekdays()));
            hoursText.setText(String.format("%d", duration.getHours()));
            minutesText.setText(String.format("%d", duration.getMinutes()));

            // Reposting from inside run keeps the chain alive until removeCallbacks in onPause,
            // onResume or showEvent.
            handler.postDelayed(runnable, 1000);
        }
    };

    /**
     * Sets currentEvent before configuring the previews; every later tick and the save read the
     * event from there.
     */
    private void showEvent(Event ev) {
        this.currentEvent = ev;
        preview4x1View.setEvent(currentEvent);
        preview4x1View.setStyle(currentEvent.getStyle());

        preview4x1View.setShowCountUp(currentEvent.isCountUp());
        preview4x1View.setShowAlarm(currentEvent.hasAlarm());
        preview4x1View.setShowRecurring(currentEvent.recurringEnabled());
        preview4x1View.setShowAlphaPattern(false);

        preview1x1View.setTitle(currentEvent.getEventName());
        preview1x1View.setSkin(currentEvent.getStyle());
        if (!TextUtils.isEmpty(currentEvent.getBackgroundImage())) {
            // background image
            CountdownApplication.getInstance().getPicasso().load(currentEvent.getBackgroundImage()).transform(new Transformation() {

                // Images wider than maxSize are scaled to that width at the same aspect ratio,
                // e.g. 4096x3072 gives ratio 0.75 and a 2048x1536 bitmap; narrower images pass
                // through unchanged.
                int maxSize = 2048;
                int scaledHeight = 2048 ;
                @Override
                public Bitmap transform(Bitmap source) {
                    int targetWidth = maxSize;
                    if (source.getWidth() > targetWidth) {
                        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                        scaledHeight = (int) (targetWidth * aspectRatio);
                        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, scaledHeight, false);
                        // Picasso's Transformation contract requires recycling the source whenever
                        // a different bitmap is returned.
                        if (result != source) {
                            // Same bitmap is returned if sizes are the same
                            source.recycle();
                        }
                        return result;
                    } else {
                        return  source;
                    }

                }

                @Override
                public String key() {
                    // Picasso uses this key in its cache key; it joins maxSize with scaledHeight,
                    // which stays 2048 until a wide image has been scaled.
                    return "transformation" + maxSize+"x" + scaledHeight;
                }
            }).into(backgroundImage);
            // Visibility follows the background switch, so a newly chosen event keeps the user's
            // current setting.
            backgroundImage.setVisibility(backgroundSwitch.isChecked()?View.VISIBLE:View.GONE);
        } else {
            // Without an image path the view is hidden whatever the switch says.
            backgroundImage.setVisibility(View.GONE);
        }

        // countdown
        handler.removeCallbacks(runnable);
        // Restarts the tick for the new event after 30 ms; the removeCallbacks above drops any
        // pending post so only one chain runs.
        handler.postDelayed(runnable, 30);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // The extras come from the activity's own intent; the argument is only checked for null.
        Bundle extras = this.getIntent().getExtras();
        // Without extras, appWidgetId keeps its previous value.
        if (extras == null) {
            return;
        }

        // Get the widget's ID from the Intent that launched the configuration Activity
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extras lack the id.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    private void saveWidget() {
        // Does nothing until an event is selected. The widget is saved for whatever currentEvent
        // holds at this moment.
        final Event eventToSave = currentEvent;
        if (eventToSave == null) {
            return;
        }

        // Return the configuration result
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The event id, name and target time go both into this result and into the update
        // broadcast below.
        resultValue.putExtra("EventId", eventToSave.getDocId());
        resultValue.putExtra("EventName", eventToSave.getEventName());
        resultValue.putExtra("EventTime", eventToSave.getTargetTime());
        setResult(RESULT_OK, resultValue);
        // save pref
        WidgetPref widgetPref = WidgetPref.newBuilder().withWidgetId(appWidgetId).withEvent(eventToSave).withVersion(224)
                .withMode1x1(mode1x1Switch.isChecked()).withShowBackground(backgroundSwitch.isChecked()).withVertAlign(alignSpinner.getSelectedItemPosition())
                .withShowDetails(showDetailsSwitch.isChecked())
                .build();
        // The pref records the layout mode, background flag, alignment position and details flag
        // as the switches stand at save time, keyed by appWidgetId.
        CountdownApplication.getInstance().getDatastore().saveWidgetPref(widgetPref);

        // inform launcher to refresh it.
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetProviderPremium.class);
        // The broadcast is explicit to WidgetProviderPremium and carries the single id under
        // EXTRA_APPWIDGET_ID along with the same event fields.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra("EventId", eventToSave.getDocId());
        updateIntent.putExtra("EventName", eventToSave.getEventName());
        updateIntent.putExtra("EventTime", eventToSave.getTargetTime());
        sendBroadcast(updateIntent);

          // Finishing after setResult delivers RESULT_OK and the extras to the widget host.
          finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Log.d(logTag, "onItemSelected " + pos);
        switch (parent.getId()) {
            case R.id.event_select:
                // Reads the item from the spinner rather than from pos; showEvent then replaces
                // currentEvent and restarts the tick.
                Event event = (Event) eventSpinner.getSelectedItem();
                showEvent(event);
                Log.d(logTag, " selected event " + currentEvent.getEventName());
                break;
            case R.id.alignSpinner:
                Log.d(logTag, " vertical align " + pos);
                switch (pos) {
                    // Only the 4x1 preview container is re-aligned; the 1x1 preview keeps its
                    // place.
                    case WidgetProfile.WIDGET_VERT_ALIGN_TOP:
                        preview4x1Container.setGravity(Gravity.TOP);
                        break;
                    case WidgetProfile.WIDGET_VERT_ALIGN_MIDDLE:
                        preview4x1Container.setGravity(Gravity.CENTER_VERTICAL);
                        break;
                    case WidgetProfile.WIDGET_VERT_ALIGN_BOTTOM:
                        preview4x1Container.setGravity(Gravity.BOTTOM);
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(logTag, "onNothingSelected");
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread, so the spinner is
     * touched directly; a new adapter replaces the whole list.
     */
    public void onEventMainThread(EventListChanged event) {
        EventsSpinnerAdapter spinnerAdapter = new EventsSpinnerAdapter(this, event.eventList);
        eventSpinner.setAdapter(spinnerAdapter);
    }

    public void onEventMainThread(EventDataChanged event) {
        EventsSpinnerAdapter adapter = (EventsSpinnerAdapter) eventSpinner.getAdapter();
        // A position of -1 means the changed event is not in the current spinner list, and the
        // post is ignored.
        int position = adapter.getEventPosition(event.event);
        if (position != -1) {
            // Set before setSelection so the tick reads the new data even when the selection index
            // stays the same.
            currentEvent = event.event;
            eventSpinner.setSelection(position);
        }
    }

    public void onEventMainThread(AppFeatureChanged event) {
        // Only this feature name triggers a reload, which re-initialises the ad view with the
        // datastore's current user.
        if (!"remove_ads.test".equals(event.feature)) {
            return;
        }
        AdUtils.initAds(adView, CountdownApplication.getInstance().getDatastore().getUser());
    }
}
