/*
 * Edits one countdown event on a preference screen and hands the result back to the calling
 * activity. onCreate builds a working copy in editedEvent (from saved state, from the intent's
 * event, or as a new event), fills each preference summary from it, and registers this fragment as
 * click and change listener. Inline edits write straight into that copy. Clicks open date, time,
 * recurrence and time-zone pickers or start style, background and crop activities, whose callbacks
 * and onActivityResult write back into the copy; pickerMode records which picker the shared picker
 * callback belongs to. Save posts a SaveEventAction on the EventBus, returns the event as the
 * activity result, deletes queued old backgrounds and finishes.
 */
package hdn.android.countdown.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneInfo;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;
import com.google.common.collect.ImmutableBiMap;
import com.google.ical.values.Frequency;

import de.greenrobot.common.io.IoUtils;
import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.crop.CropActivity;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.SaveSkinAction;
import hdn.android.countdown.pixabay.BackgroundSelectActivity;
import hdn.android.countdown.skin.SkinEditActivity2;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance serves as listener for every preference, the time-zone dialog and the
 * date/time/recurrence picker, so each callback tells its source apart by preference key, request
 * code or pickerMode.
 */
public class EventEditFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        TimeZonePickerDialog.OnTimeZoneSetListener,
        SublimePickerFragment.Callback {

    public static final String TAG = EventEditFragment.class.getName();

    /**
     * Labels are entries 1 to 4 of recurring_frequencies; entry 0 is not used here. The map is
     * built when the class loads, so the application instance must already exist, and a bimap
     * needs all four labels to be distinct or building it throws.
     */
    private static final ImmutableBiMap<Frequency, String> recurrenceLabels =
            new ImmutableBiMap.Builder<Frequency, String>()
                    .put(Frequency.DAILY, CountdownApplication.getInstance().getResources()
                            .getStringArray(R.array.recurring_frequencies)[1])
                    .put(Frequency.WEEKLY, CountdownApplication.getInstance().getResources()
                            .getStringArray(R.array.recurring_frequencies)[2])
                    .put(Frequency.MONTHLY, CountdownApplication.getInstance().getResources()
                            .getStringArray(R.array.recurring_frequencies)[3])
                    .put(Frequency.YEARLY, CountdownApplication.getInstance().getResources()
                            .getStringArray(R.array.recurring_frequencies)[4])
                    .build();

    /**
     * Built in createDialogs at the end of onCreate and shown when save is chosen while the event
     * name is empty.
     */
    AlertDialog emptyNameDialog;

    /**
     * Its overwrite button posts the save and finishes the activity without setting an activity
     * result.
     */
    AlertDialog existsDialog;

    private EditTextPreference eventNamePreference;
    private Preference eventDatePreference;
    private Preference eventTimePreference;
    private Preference timezonePreference;
    private Preference recurringPreference;
    private SwitchPreference countUpPreference;
    private ListPreference reminderPreference;
    private RingtonePreference ringtonePreference;
    private StyleListPreference stylePreference;
    private Preference styleEditPreference;
    private Preference styleNewPreference;

    private ImagePreference backgroundPreference;
    private Preference removeBackgroundPreference;
    private Preference externalBackgroundPreference;
    private Preference cropPreference;

    /**
     * In this class only the remove-background action writes it, setting it to null; the
     * IMAGE_PICK_REQUEST result copies it into the event.
     */
    String backgroundUri;

    /**
     * Event passed in the intent extras; it stays null when a new event is being created.
     */
    private Event originalEvent;

    /**
     * Working copy that every handler changes; it is written to the saved state bundle, so unsaved
     * edits survive a configuration change.
     */
    private Event editedEvent;

    /**
     * URIs of backgrounds replaced by a crop or a URI pick. Their files are deleted only when save
     * succeeds, so cancelling leaves them in place.
     */
    ArrayList<String> staleBackgrounds = new ArrayList<String>();

    public static final String RESULT_EVENT = "event_edit_result";
    public static final int IMAGE_PICK_REQUEST = 29049;
    public static final int REQUEST_CROP_IMAGE = 2375;

    /**
     * 0 means no picker open, 1 the date/time picker, 2 the recurrence picker. It is set before
     * the picker is shown and read and reset in onDateTimeRecurrenceSet.
     */
    private int pickerMode = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel finish without calling setResult, so the caller gets the activity's
        // default result of RESULT_CANCELED.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            case R.id.cancel:
                getActivity().finish();
                result = true;
                break;
            case R.id.save:
                boolean save = false;
                // With an empty name save stays false, so nothing is posted and the activity stays
                // open behind the warning.
                if (TextUtils.isEmpty(editedEvent.getEventName())) {
                    emptyNameDialog.show();
                } else if (originalEvent == null) {
                    // new event
                    editedEvent.setShareId(null);
                    editedEvent.setShortUrl(null);
                    // Each save path clears the share id and short URL and stamps the change time
                    // in epoch milliseconds before posting.
                    editedEvent.setLastUpdated(System.currentTimeMillis());
                    // Storing the event is left to whatever subscribes to SaveEventAction; this
                    // fragment does not wait for it.
                    EventBus.getDefault().post(new SaveEventAction(editedEvent));
                    save = true;
                } else if (editedEvent.getId() == originalEvent.getId()) {
                    // edit existing event
                    editedEvent.setShareId(null);
                    editedEvent.setShortUrl(null);
                    editedEvent.setLastUpdated(System.currentTimeMillis());
                    EventBus.getDefault().post(new SaveEventAction(editedEvent));
                    save = true;
                } else if (editedEvent.getId() != originalEvent.getId()) {
                    // copy event
                    editedEvent.setShareId(null);
                    editedEvent.setShortUrl(null);
                    editedEvent.setLastUpdated(System.currentTimeMillis());
                    EventBus.getDefault().post(new SaveEventAction(editedEvent));
                    save = true;
                }
                // The edited event goes back as a parcelable under RESULT_EVENT. Replaced
                // background files are deleted only here, after the save has been decided.
                if (save) {
                    Intent i = new Intent();
                    i.putExtra(RESULT_EVENT, (Parcelable) editedEvent);
                    getActivity().setResult(Activity.RESULT_OK, i);

                    // clean up
                    for (String oldBg : staleBackgrounds) {
                        deleteFile(oldBg);
                    }
                    staleBackgrounds.clear();

                    getActivity().finish();
                }
                // The save item counts as handled even when the empty-name warning stopped the
                // save.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before the findPreference calls below; each key must
        // match one in prefs.xml or the later calls on that field fail with a null reference.
        addPreferencesFromResource(R.xml.prefs);
        eventNamePreference = (EditTextPreference) findPreference("eventName");
        eventDatePreference = findPreference("eventDate");
        eventTimePreference = findPreference("eventTime");
        timezonePreference = findPreference("timezone");
        recurringPreference = findPreference("recurring");
        countUpPreference = (SwitchPreference) findPreference("countUp");
        reminderPreference = (ListPreference) findPreference("reminder");
        ringtonePreference = (RingtonePreference) findPreference("ringtone");
        stylePreference = (StyleListPreference) findPreference("styleSelect");
        styleEditPreference = findPreference("styleEdit");
        styleNewPreference = findPreference("styleNew");
        backgroundPreference = (ImagePreference) findPreference(getString(R.string.pref_background));
        externalBackgroundPreference = findPreference(getString(R.string.pref_external_background));
        removeBackgroundPreference = findPreference(getString(R.string.pref_remove_background));
        cropPreference = findPreference((getString(R.string.pref_crop)));

        setHasOptionsMenu(true);

        // Must run before any summary is filled, because every call below reads editedEvent.
        loadEvent(savedInstanceState);

        eventNamePreference.setSummary(editedEvent.getEventName());
        eventNamePreference.setText(editedEvent.getEventName());
        refreshSummaries();

        new LinkedHashMap<String, HashMap>();
        // One map per timezone entry, sorted ascending by its current UTC offset in milliseconds.
        List<HashMap> timezoneList = loadTimeZones();
        Collections.sort(timezoneList, new MapValueComparator("offset"));

        countUpPreference.setChecked(editedEvent.isCountUp());
        // The stored reminder offset is turned into an index into the list's values; the summary
        // shows the selected value string.
        reminderPreference.setValueIndex(CountdownUtils.getReminderIndex(editedEvent.getReminder()));
        reminderPreference.setSummary(reminderPreference.getValue());

        ringtonePreference.setSummary(getRingtoneTitle(editedEvent.getAlarmTone()));
        // The summary depends only on the recurrence code.
        recurringPreference.setSummary(recurrenceSummary(editedEvent.getRecurring(), editedEvent.getRrule()));

        stylePreference.setValue(editedEvent.getStyle());

        backgroundPreference.setImageUrl(editedEvent.getBackgroundImage());

        // Click listeners open pickers or activities; the change listeners below handle edits made
        // inline by the preference itself.
        eventDatePreference.setOnPreferenceClickListener(this);
        eventTimePreference.setOnPreferenceClickListener(this);
        timezonePreference.setOnPreferenceClickListener(this);
        recurringPreference.setOnPreferenceClickListener(this);
        styleEditPreference.setOnPreferenceClickListener(this);
        styleNewPreference.setOnPreferenceClickListener(this);
        backgroundPreference.setOnPreferenceClickListener(this);
        removeBackgroundPreference.setOnPreferenceClickListener(this);
        externalBackgroundPreference.setOnPreferenceClickListener(this);
        cropPreference.setOnPreferenceClickListener(this);
        eventNamePreference.setOnPreferenceChangeListener(this);
        eventDatePreference.setOnPreferenceChangeListener(this);
        eventTimePreference.setOnPreferenceChangeListener(this);
        timezonePreference.setOnPreferenceChangeListener(this);
        recurringPreference.setOnPreferenceChangeListener(this);
        countUpPreference.setOnPreferenceChangeListener(this);
        reminderPreference.setOnPreferenceChangeListener(this);
        ringtonePreference.setOnPreferenceChangeListener(this);
        stylePreference.setOnPreferenceChangeListener(this);

        // Comes last because it needs the attached activity and its resources.
        createDialogs();
    }

    /**
     * Lets the event update its recurrence first, then formats the target in the event's own zone
     * rather than the device zone. Example: a target of 17:00 UTC shows as 12:00 for
     * America/New_York in winter (UTC-5).
     */
    private void refreshSummaries() {
        editedEvent.updateRecurringEvent();
        TimeZone tz = TimeZone.getTimeZone(editedEvent.getTimezone());
        timezonePreference.setSummary(CountdownUtils.getTimeZoneName(tz));
        Date targetDate = new Date(editedEvent.getTargetTime());
        // Default date and time styles of the current locale.
        DateFormat targetDf = SimpleDateFormat.getDateInstance();
        DateFormat targetTf = SimpleDateFormat.getTimeInstance();
        targetDf.setTimeZone(tz);
        targetTf.setTimeZone(tz);
        eventDatePreference.setSummary(targetDf.format(targetDate));
        eventTimePreference.setSummary(targetTf.format(targetDate));
    }

    /**
     * load event from saved state or intent extras, or creates new event
     *
     * @param savedInstanceState
     */
    private void loadEvent(Bundle savedInstanceState) {
        // Any extras bundle is expected to carry the event under this key.
        Bundle extras = getActivity().getIntent().getExtras();
        Style style = null;
        if (extras != null) {
            originalEvent = extras.getParcelable("hdn.android.countdown.EVENT_KEY");
            style = originalEvent.getStyle();
        }
        // Saved state takes priority over the extras, so a restored fragment keeps the user's
        // unsaved edits instead of reloading the original.
        if (savedInstanceState != null) {
            editedEvent = savedInstanceState.getParcelable("EDIT_EVENT_KEY");
        }

        if (editedEvent == null) {
            if (originalEvent == null) {
                editedEvent = new Event();
                // Integer division drops everything below the hour in epoch milliseconds, then one
                // hour is added. Example: 10:37:12 becomes 11:00:00. Because it rounds in UTC,
                // zones with half-hour offsets see a :30 target.
                editedEvent.setTargetTime(Calendar.getInstance().getTimeInMillis() / (60 * 60 * 1000) * (60 * 60 * 1000) + (60 * 60 * 1000));
                // A device may have no default alarm sound; then the tone stays unset and the
                // summary shows the silent label.
                Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (defaultRingtone != null) {
                    editedEvent.setAlarmTone(defaultRingtone.toString());
                }
            } else {
                // The style read above is set back on the original before the copy is made, so the
                // copy carries that same style.
                originalEvent.setStyle(style);
                editedEvent = new Event(originalEvent);
            }
        }
    }

    /**
     * Codes are the RecurrenceOption ordinals stored by the recurrence picker callback; any code
     * outside 0 to 5 falls back to the does-not-repeat label.
     */
    private String recurrenceSummary(int recurring, String rrule) {
        String s = null;
        switch (recurring) {
            case 0:
                s = getString(R.string.recurrence_does_not_repeat);
                break;
            case 1:
                s = getString(R.string.recurrence_daily);
                break;
            case 2:
                s = getString(R.string.recurrence_weekly);
                break;
            case 3:
                s = getString(R.string.recurrence_monthly);
                break;
            case 4:
                s = getString(R.string.recurrence_yearly);
                break;
            case 5:
                s = getString(R.string.recurrence_custom);
                break;
            default:
                s = getString(R.string.recurrence_does_not_repeat);
        }
        return s;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if ("eventName".equals(preference.getKey())) {
            String s = (String) value;
            eventNamePreference.setSummary(s);
            editedEvent.setEventName(s);
        } else if ("eventDate".equals(preference.getKey())) {
            long t = (Long) value;
            editedEvent.setTargetTime(t);
            eventDatePreference.setSummary(editedEvent.getTimeString());

            // if target is in past, don't allow recurring
            if (t < System.currentTimeMillis()) {
                editedEvent.setRecurring(0);
                editedEvent.setRrule(null);
                recurringPreference.setSummary(recurrenceSummary(0, null));
            }
        } else if ("countUp".equals(preference.getKey())) {
            editedEvent.setCountUp((Boolean) value);
            // count up and recurring don't work together
            if (editedEvent.isCountUp()) {
                editedEvent.setRecurring(0);
                editedEvent.setRrule(null);
                recurringPreference.setSummary(recurrenceSummary(0, null));
            }
        } else if ("reminder".equals(preference.getKey())) {
            Log.d(TAG, "reminder changed ");
            String s = value.toString();
            reminderPreference.setSummary(s);
            // The value's position in the list is converted to a reminder offset by
            // CountdownUtils.
            editedEvent.setReminder(CountdownUtils.getReminderOffset(reminderPreference.findIndexOfValue(s)));
        } else if ("ringtone".equals(preference.getKey())) {
            // An empty value stands for silent; getRingtoneTitle shows the silent label for it.
            String val = value.toString();
            editedEvent.setAlarmTone(val);
            String s = getRingtoneTitle(val);
            Log.d(TAG, "alarm tone changed " + val + " " + s);
            ringtonePreference.setSummary(s);
        } else if ("styleSelect".equals(preference.getKey())) {
            Style s = (Style) value;
            editedEvent.setStyle(s);
        }
        return true;
    }

    /**
     * Setting the zone after the instant keeps the same moment and recomputes the fields in the
     * event's zone. Calendar months are 0-based, matching what SublimeOptions receives. Both the
     * date and time pickers are activated.
     */
    private SublimeOptions createSublimeOptions() {
        SublimeOptions options = new SublimeOptions();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(editedEvent.getTargetTime());
        cal.setTimeZone(TimeZone.getTimeZone(editedEvent.getTimezone()));
        options.setDateParams(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        options.setTimeParams(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity()));
        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);
        return options;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("eventDate".equals(preference.getKey())) {

            // Initialize

            SublimePickerFragment pickerFrag = new SublimePickerFragment();
            pickerFrag.setCallback(this);

            SublimeOptions options = createSublimeOptions();
            options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);

            DateTime d = new DateTime(editedEvent.getTargetTime(), DateTimeZone.forID(editedEvent.getTimezone()));
            // Joda months run from 1 to 12, so one is subtracted for the 0-based picker. Example:
            // March gives 3 and is passed as 2.
            options.setDateParams(d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth());
            options.setTimeParams(d.getHourOfDay(), d.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(getActivity()));

            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);

            pickerFrag.setArguments(bundle);

            // Marks the coming picker result as a date/time change for onDateTimeRecurrenceSet.
            pickerMode = 1;

            pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            // Show
            pickerFrag.show(getFragmentManager(), "SUBLIME_PICKER");
        } else if ("eventTime".equals(preference.getKey())) {
            // Same setup as the date branch; only the picker shown first differs.
            Log.d(TAG, "eventTime clicked");

            // Initialize

            SublimePickerFragment pickerFrag = new SublimePickerFragment();
            pickerFrag.setCallback(this);

            SublimeOptions options = createSublimeOptions();
            options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
            DateTime d = new DateTime(editedEvent.getTargetTime(), DateTimeZone.forID(editedEvent.getTimezone()));
            options.setDateParams(d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth());
            options.setTimeParams(d.getHourOfDay(), d.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(getActivity()));

            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);

            pickerFrag.setArguments(bundle);

            pickerMode = 1;

            pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            // Show
            pickerFrag.show(getFragmentManager(), "SUBLIME_PICKER");
        } else if ("timezone".equals(preference.getKey())) {
            Log.d(TAG, "timezone clicked");
            FragmentManager fm = getFragmentManager();
            Bundle b = new Bundle();
            // marks the current time zone as the default
            b.putString("bundle_event_time_zone", DateTimeZone.getDefault().getID());

            // A picker still showing under the same tag is dismissed first so two dialogs are
            // never stacked.
            TimeZonePickerDialog tzpd = (TimeZonePickerDialog) fm.findFragmentByTag("TIMEZONE_PICKER");
            if (tzpd != null) {
                tzpd.dismiss();
            }
            tzpd = new TimeZonePickerDialog();
            tzpd.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
            tzpd.setArguments(b);
            // The chosen zone arrives in onTimeZoneSet.
            tzpd.setOnTimeZoneSetListener(this);
            tzpd.show(fm, "TIMEZONE_PICKER");
        } else if ("recurring".equals(preference.getKey())) {
            Log.d(TAG, "recurring clicked");

            // Initialize

            SublimePickerFragment pickerFrag = new SublimePickerFragment();
            pickerFrag.setCallback(this);

            SublimeOptions options = createSublimeOptions();
            options.setPickerToShow(SublimeOptions.Picker.REPEAT_OPTION_PICKER);

            // Replaces the display options from createSublimeOptions so only the recurrence picker
            // is active.
            options.setDisplayOptions(SublimeOptions.ACTIVATE_RECURRENCE_PICKER);

            // The stored recurrence code indexes RecurrenceOption directly, so it must lie within
            // that enum's range.
            options.setRecurrenceOption(SublimeRecurrencePicker.RecurrenceOption.values()[editedEvent.getRecurring()]);
            options.setRecurrenceParams(editedEvent.getRrule());
            Log.d(TAG, "recurrence settings: " + editedEvent.getRecurring() + " " + editedEvent.getRrule());

            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);

            pickerFrag.setArguments(bundle);

            // Marks the coming picker result as a recurrence change.
            pickerMode = 2;

            pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            // Show
            pickerFrag.show(getFragmentManager(), "SUBLIME_PICKER");
        } else if ("styleEdit".equals(preference.getKey())) {
            Intent i = new Intent(getActivity(), SkinEditActivity2.class);
            i.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) editedEvent.getStyle());
            // Request codes tie each launch to its branch in onActivityResult: STYLE_EDIT_REQUEST
            // style, BACKGROUND_REQUEST_CODE background gallery, 9835 crop, 9823 external image,
            // IMAGE_PICK_REQUEST background uri. Codes must stay distinct and fit in 16 bits for
            // support-library fragments.
            startActivityForResult(i, CountdownConstants.STYLE_EDIT_REQUEST);
            return true;
        } else if ("styleNew".equals(preference.getKey())) {
            Intent i = new Intent(getActivity(), SkinEditActivity2.class);
            // A new style starts from the default style; its result comes back on the same request
            // code as an edited style.
            i.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) Style.newDefaultStyle());
            startActivityForResult(i, CountdownConstants.STYLE_EDIT_REQUEST);
            return true;
        } else if (getString(R.string.pref_background).equals(preference.getKey())) {
            Intent i = new Intent(getActivity(), BackgroundSelectActivity.class);
            startActivityForResult(i, CountdownConstants.BACKGROUND_REQUEST_CODE);
            return true;
        } else if (getString(R.string.pref_external_background).equals(preference.getKey())) {
            pickImage();
            return true;
        } else if (getString(R.string.pref_remove_background).equals(preference.getKey())) {
            // Clears the preview, the pending URI and the event's background. The old file is not
            // queued for deletion here.
            backgroundPreference.setImageUrl(null);
            backgroundUri = null;
            editedEvent.setBackgroundImage(null);
            return true;
        } else if (getString(R.string.pref_crop).equals(preference.getKey())) {
            Intent i = new Intent(getActivity(), CropActivity.class);
            i.putExtra("CROP_IMAGE_URL_KEY", editedEvent.getBackgroundImage());
            // The current background URL goes to the crop screen; 9835 selects the crop branch in
            // onActivityResult.
            startActivityForResult(i, 9835);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_OK change anything; each branch is picked by the request code
        // its launch used.
        if (resultCode == Activity.RESULT_OK && requestCode == CountdownConstants.STYLE_EDIT_REQUEST) {
            if (data != null && data.getExtras() != null) {
                Style s = data.getExtras().getParcelable("style_edit_result");
                if (s != null) {
                    // A style whose id is still 0 is given id 1000 before it is posted.
                    if (s.getId() == 0) {
                        s.setId(1000);
                    }
                    // The style is posted for storage, then used for the event and the preview.
                    EventBus.getDefault().post(new SaveSkinAction(s));
                    editedEvent.setStyle(s);
                    stylePreference.getCountdownView().setStyle(s);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == CountdownConstants.BACKGROUND_REQUEST_CODE) {
            // The chosen background URL comes back under selected_background.
            String url = data.getStringExtra("selected_background");
            editedEvent.setBackgroundImage(url);
            backgroundPreference.setImageUrl(url);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 9835) {
            // The old background is captured before it is overwritten. If no cropped URI comes
            // back the background is unchanged and nothing is queued.
            String oldImg = editedEvent.getBackgroundImage();
            Uri uri = data.getParcelableExtra("CROP_IMAGE_RESULT");
            Log.d(TAG, "onActivityResult REQUEST_CODE_CROP_IMAGE " + uri);
            if (uri != null) {
                editedEvent.setBackgroundImage(uri.toString());
                backgroundPreference.setImageUrl(uri.toString());
            }
            // remember the replaced background so it is deleted on save
            if (!TextUtils.isEmpty(oldImg) && !TextUtils.equals(oldImg, editedEvent.getBackgroundImage())) {
                staleBackgrounds.add(oldImg);
            }
        } else if (requestCode == 9823 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "PICK_IMAGE RESULT_OK");
            if (data == null) {
                showMessage("Image not found");
            } else {
                try {
                    Uri targetUri = data.getData();
                    // Throws FileNotFoundException when the picked content cannot be opened; that
                    // is reported below and the event stays unchanged.
                    InputStream in = getContext().getContentResolver().openInputStream(targetUri);
                    CountdownApplication countdownApplication = CountdownApplication.getInstance();
                    // The image is copied into a folder under the app's files directory, named
                    // background_dir.
                    File bgDir = new File(countdownApplication.getFilesDir(), countdownApplication.getString(R.string.background_dir));
                    if (!bgDir.exists()) {
                        // mkdir creates only the last level, which is enough because the app's
                        // files directory already exists.
                        bgDir.mkdir();
                    }
                    String sourcePath = targetUri.toString();
                    String hash = CountdownUtils.createUniqueHash(sourcePath);
                    String extension = CountdownUtils.getExtension(sourcePath);
                    // The file name is the hash of the source URI string plus its extension.
                    File f = new File(bgDir, hash + extension);
                    // createNewFile does nothing if the file exists; the stream below then
                    // truncates it.
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    // Both streams are closed even if the copy fails partway.
                    try {
                        IoUtils.copyAllBytes(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                    Uri uri = Uri.fromFile(f);
                    // Records which local file was made from this source URI.
                    countdownApplication.getDatastore().getBackgroundMap().setProperty(sourcePath, uri.toString());
                    // Unlike the crop branch, the replaced background is not queued for deletion
                    // here.
                    editedEvent.setBackgroundImage(uri.toString());
                    backgroundPreference.setImageUrl(uri.toString());
                } catch (FileNotFoundException e) {
                    showMessage(e.getLocalizedMessage());
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    showMessage(e.getLocalizedMessage());
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } else if (requestCode == IMAGE_PICK_REQUEST && resultCode == Activity.RESULT_OK) {
            // Uses the background URI held in the field when the result arrives; the replaced one
            // is queued for deletion unless it is the same.
            String oldImg = editedEvent.getBackgroundImage();
            editedEvent.setBackgroundImage(backgroundUri);
            Uri uri = Uri.parse(backgroundUri);
            if (uri != null) {
                backgroundPreference.setImageUrl(uri.toString());
            }
            // remember the replaced background so it is deleted on save
            if (!TextUtils.isEmpty(oldImg) && !TextUtils.equals(oldImg, backgroundUri)) {
                staleBackgrounds.add(oldImg);
            }
        }
    }

    private void deleteFile(String uriStr) {
        if (!TextUtils.isEmpty(uriStr)) {
            Uri uri = Uri.parse(uriStr);
            if (uri != null) {
                File f = new File(uri.getPath());
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // loadEvent reads this key back when the fragment is recreated.
        savedInstanceState.putParcelable("EDIT_EVENT_KEY", editedEvent);
    }

    @Override
    public void onDestroy() {
        // The style list's adapter stays on the EventBus until its preference hears of the end.
        stylePreference.onActivityDestroy();
        super.onDestroy();
    }

    /**
     * Starts with the silent label; an empty tone keeps it, and any failure in looking up the
     * ringtone, including no ringtone found for the URI, falls back to it too.
     */
    private String getRingtoneTitle(String alarmTone) {
        String s = getResources().getString(R.string.silent);
        try {
            if (alarmTone != null && !"".equals(alarmTone)) {
                Uri uri = Uri.parse(alarmTone);
                s = RingtoneManager.getRingtone(getActivity(), uri).getTitle(getActivity());
            }
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Plain message dialog with one OK button that just closes it.
     */
    void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok_label), null)
                .show();
    }

    /**
     * The chooser offers any image content provider as its main option plus the media store
     * gallery as an extra choice; the result returns under 9823.
     */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(i, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        startActivityForResult(chooserIntent, 9823);
    }

    /**
     * Skips to the root element, then walks its children until the root's end tag. Each timezone
     * element's first attribute is taken as the id and its text as the display name; other
     * elements are skipped to their end tag. On a parse or read error the entries read so far are
     * returned.
     */
    private List<HashMap> loadTimeZones() {
        List<HashMap> data = new ArrayList<HashMap>();
        // Offsets are computed for the current moment, so they reflect daylight saving time in
        // effect now.
        long date = Calendar.getInstance().getTimeInMillis();
        try {
            XmlResourceParser xrp = getResources().getXml(R.xml.timezones);
            while (xrp.next() != XmlResourceParser.START_TAG)
                continue;
            xrp.next();
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return data;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("timezone")) {
                    String id = xrp.getAttributeValue(0);
                    // nextText leaves the parser on the element's end tag, so the loop below stops
                    // at once.
                    String displayName = xrp.nextText();
                    addItem(data, id, displayName, date);
                }
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                // Steps past the end tag to the next sibling or to the root's end tag.
                xrp.next();
            }
            xrp.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (java.io.IOException e) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }
        return data;
    }

    /**
     * Adds a map with id, name, a GMT label and the offset in milliseconds. Example: offset
     * -12600000 gives p 12600000, hours 12600000/3600000 = 3, minutes 210 % 60 = 30, label
     * GMT-3:30. Hours are not padded, minutes are padded to two digits, and a zero offset reads
     * GMT+0:00.
     */
    protected void addItem(List<HashMap> data, String id, String name, long date) {
        HashMap tz = new HashMap();
        tz.put("id", id);
        tz.put("name", name);
        TimeZone timezone = TimeZone.getTimeZone(id);
        final int offset = timezone.getOffset(date);
        final int p = Math.abs(offset);
        StringBuilder gmtLabel = new StringBuilder();

        gmtLabel.append("GMT");

        if (offset < 0) {
            gmtLabel.append('-');
        } else {
            gmtLabel.append('+');
        }

        gmtLabel.append(p / (60 * 60000));
        gmtLabel.append(':');

        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            gmtLabel.append('0');
        }
        gmtLabel.append(min);
        tz.put("gmt", gmtLabel.toString());
        tz.put("offset", offset);

        data.add(tz);
    }

    /**
     * Orders maps by the value under one key. Entries whose value is missing or not Comparable
     * sort after those that have one and tie with each other; present values must be of mutually
     * comparable types, as the Integer offsets are, or compareTo throws.
     */
    static class MapValueComparator implements Comparator {
        private String key;

        @Override
        public int compare(Object a, Object b) {
            return compareByKey((HashMap) a, (HashMap) b);
        }

        public MapValueComparator(String key) {
            this.key = key;
        }

        public int compareByKey(HashMap a, HashMap b) {
            Object valA = a.get(key);
            Object valB = b.get(key);

            if (!isComparableValue(valA)) {
                if (isComparableValue(valB))
                    return 1;
                else
                    return 0;
            }

            if (!isComparableValue(valB))
                return -1;

            return ((Comparable) valA).compareTo(valB);
        }

        private boolean isComparableValue(Object value) {
            return value != null && value instanceof Comparable;
        }
    }


    @Override
    public void onTimeZoneSet(TimeZoneInfo info) {
        editedEvent.setTimezone(info.mTzId);
        refreshSummaries();
    }

    /**
     * Leaves pickerMode as it is; every picker click sets it again before showing a picker.
     */
    @Override
    public void onCancelled() {
    }

    /**
     * One callback serves both pickers; pickerMode decides whether the date and time or the
     * recurrence is taken.
     */
    @Override
    public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth,
                                        int hourOfDay, int minute,
                                        SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                        String recurrenceRule) {
        Log.d(TAG, "onDateTimeRecurrenceSet " + recurrenceOption + " " + recurrenceRule);
        if (pickerMode == 1) { // date time picker
            DateTime newTarget = null;
            try {
                // Starts from now in the event's zone and replaces each field, zeroing seconds and
                // milliseconds; the picker's 0-based month gets one added for Joda.
                newTarget = new org.joda.time.DateTime(DateTimeZone.forID(editedEvent.getTimezone()))
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withHourOfDay(hourOfDay)
                        .withMinuteOfHour(minute)
                        .withSecondOfMinute(0).withMillisOfSecond(0);

            } catch (IllegalArgumentException ex) {
                // DST cause problem here
                int dstAdjust = 1;
                // Joda rejects a local time that falls in a daylight saving gap. The retry moves
                // the hour by one, forward for months up to June (0-based 5) and back after.
                // Example: 02:30 on a March spring-forward day becomes 03:30.
                if (monthOfYear > 5) { // moving from daylight savings time to std time
                    dstAdjust = -1;
                }
                newTarget = new org.joda.time.DateTime(DateTimeZone.forID(editedEvent.getTimezone()))
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withHourOfDay(hourOfDay + dstAdjust)
                        .withMinuteOfHour(minute)
                        .withSecondOfMinute(0).withMillisOfSecond(0);
            }
            // The start time is set to the same instant as the target.
            editedEvent.setTargetTime(newTarget.getMillis());
            editedEvent.setStartTime(newTarget.getMillis());
            refreshSummaries();
        } else if (pickerMode == 2) { // recurrence picker
            Log.d(TAG, "saving rrule: " + recurrenceRule);
            editedEvent.setRrule(recurrenceRule);
            // The recurrence code is stored as the option's ordinal, the same code
            // recurrenceSummary reads.
            editedEvent.setRecurring(recurrenceOption.ordinal());
            recurringPreference.setSummary(recurrenceSummary(recurrenceOption.ordinal(), recurrenceRule));
            // Any repeating option switches count-up off in both the event and the switch.
            if (editedEvent.getRecurring() > 0) {
                countUpPreference.setChecked(false);
                editedEvent.setCountUp(false);
            }
            refreshSummaries();
        }
        // Reset after either mode so a later callback is not mistaken for this picker.
        pickerMode = 0;
    }

    /**
     * Dialogs are built once here and reused each time they are needed.
     */
    private void createDialogs() {
        Resources resources = getResources();
        emptyNameDialog = new AlertDialog.Builder(getActivity())
                .setMessage(resources.getString(R.string.event_name_empty_warn))
                .setPositiveButton(resources.getString(R.string.ok_label), null)
                .create();
        existsDialog = new AlertDialog.Builder(getActivity())
                .setMessage(resources.getString(R.string.event_exists_warn))
                .setPositiveButton(resources.getString(R.string.overwrite_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new SaveEventAction(editedEvent));
                        getActivity().finish();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel_label), null)
                .create();
    }
}
