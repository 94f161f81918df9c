/*
 * Edits one countdown Event on a preference screen and, on save, hands it back to the app.
 * onCreate builds the working copy, editedEvent, from saved instance state, from an event passed
 * in the launching Intent, or as a new default event, then fills every summary and registers this
 * fragment as listener. Clicks open date, time, recurrence and time zone pickers, a skin editor, a
 * background gallery or an image chooser followed by a crop screen, and each result comes back
 * through onDateTimeRecurrenceSet, onTimeZoneSet, onActivityResult or onImageChosen to change
 * editedEvent and the matching summary. The fields pickerMode, imagePath, chosenImagePath and
 * obsoleteImagePaths carry state between a click and its later callback. The save menu item posts
 * a SaveEventAction on the EventBus, returns the event as the activity result and deletes the
 * replaced image files.
 */
package hdn.android.countdown.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneInfo;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;
import com.google.common.collect.ImmutableBiMap;
import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.values.Frequency;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import de.greenrobot.event.EventBus;

import eu.janmuller.android.simplecropimage.CropImage;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.SkinEditor;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.SkinDataChangedEvent;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.pixabay.BackgroundSelectActivity;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as its own listener for preference changes and clicks, for the time zone picker, for the
 * image chooser and for the date/time/recurrence picker callback, so each result lands on the
 * shared editedEvent field.
 */
public class MyPreferenceFragment
        extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        TimeZonePickerDialog.OnTimeZoneSetListener, ImageChooserListener, SublimePickerFragment.Callback {

    public static final String TAG = MyPreferenceFragment.class.getName();
    /**
     * Extra key under which the saved Event is returned to the calling activity in the result
     * Intent.
     */
    public static final String RESULT_EVENT = "event_edit_result";
    public static final int REQUEST_CROP_IMAGE = 2375;
    /**
     * Request code matched in onActivityResult, whose branch takes the imagePath field as the new
     * background.
     */
    public static final int IMAGE_PICK_REQUEST = 29049;

    // recurrence frequencies mapped to their display labels
    private static final ImmutableBiMap<Frequency, String> FREQUENCY_LABELS = new ImmutableBiMap.Builder<Frequency, String>()
            .put(Frequency.DAILY, CountdownApplication.getInstance().getResources().getStringArray(R.array.recurring_frequencies)[1])
            .put(Frequency.WEEKLY, CountdownApplication.getInstance().getResources().getStringArray(R.array.recurring_frequencies)[2])
            .put(Frequency.MONTHLY, CountdownApplication.getInstance().getResources().getStringArray(R.array.recurring_frequencies)[3])
            .put(Frequency.YEARLY, CountdownApplication.getInstance().getResources().getStringArray(R.array.recurring_frequencies)[4])
            .build();
    /* ********************************************************************************************
     *  Instance Variables
     * ********************************************************************************************/
    DateFormat dateTimeFormat;

    /**
     * Background images replaced during this edit; the files are deleted only when the save menu
     * item succeeds, so leaving without saving keeps them on disk.
     */
    ArrayList<String> obsoleteImagePaths;
    // state (do not persist)
    private String chosenImagePath;
    /**
     * Set to 291 before the chooser starts; onActivityResult hands results with code 291 or 294 to
     * the chooser manager.
     */
    private int chooserRequestCode;
    /**
     * Taken from the application in onCreate and used to store styles returned by the skin editor.
     */
    private CountdownStore datastore;
    /**
     * Created only when the choose-image preference is clicked; onActivityResult rebuilds it when
     * it is null at result time.
     */
    private ImageChooserManager imageChooserManager;

    /**
     * Each preference below is looked up by key in onCreate after the XML is loaded; the same keys
     * select the branches in onPreferenceChange and onPreferenceClick.
     */
    private Preference eventDatePreference;
    private Preference eventTimePreference;
    private Preference timezonePreference;
    private EditTextPreference eventNamePreference;
    private Preference recurringPreference;
    private SwitchPreference countUpPreference;
    private ListPreference reminderPreference;
    private RingtonePreference ringtonePreference;

    private Preference styleEditPreference;
    private Preference styleNewPreference;
    private StyleListPreference stylePreference;
    private ImagePreference backgroundPreference;
    private Preference chooseImagePreference;
    private Preference removeImagePreference;

    /**
     * The event passed in through the Intent, or null when a new event is being created; the save
     * branches compare its id with editedEvent's.
     */
    private Event originalEvent;
    /**
     * Working copy that every edit changes; kept package-private so the nested listener classes
     * can read it, and saved in onSaveInstanceState so edits survive recreation.
     */
    Event editedEvent;


    // /////////////////////////////////////////////////////
    //  Menu Methods
    // /////////////////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Item id 1 is Save and id 2 is Cancel; onOptionsItemSelected switches on these same ids.
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.menu_item_edit_save))
                .setIcon(R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.menu_item_cancel))
                .setIcon(R.drawable.ic_menu_close_clear_cancel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Save runs only when the name is not empty; otherwise the instruction dialog shows and the
     * screen stays open. Cancel and Up both finish without saving, leaving obsoleteImagePaths
     * undeleted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case 1:
                // save changes
                boolean doSave = false;
                // With an empty name doSave stays false, so no result is set, no file is deleted
                // and the activity is not finished.
                if (TextUtils.isEmpty(editedEvent.getEventName())) {
                    emptyNameDialog.show();
                } else {
                    // All three branches clear the share id and post the same SaveEventAction;
                    // only the two for an existing original call updateRecurringEvent first, which
                    // a brand new event skips.
                    if (originalEvent == null) {
                        // save a new event
                        editedEvent.setShareId("");
                        EventBus.getDefault().post(new SaveEventAction(editedEvent));
                        doSave = true;
                    } else if (editedEvent.getId() == originalEvent.getId()) {
                        // save an updated event
                        editedEvent.setShareId("");
                        editedEvent.updateRecurringEvent();
                        EventBus.getDefault().post(new SaveEventAction(editedEvent));
                        doSave = true;
                    } else if (editedEvent.getId() != originalEvent.getId()) {
                        // save an event based on an existing event
                        editedEvent.setShareId("");
                        editedEvent.updateRecurringEvent();
                        EventBus.getDefault().post(new SaveEventAction(editedEvent));
                        doSave = true;
                    }
                }

                // After the save is posted, the edited event goes back as the activity result and
                // the images it no longer uses are removed.
                if (doSave) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESULT_EVENT, (Parcelable) editedEvent);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    // clear out old files
                    for (String path : obsoleteImagePaths) {
                        if (!TextUtils.isEmpty(path)) {
                            Uri imageUri = Uri.parse(path);
                            if (imageUri != null) {
                                // delete this file
                                File file = new File(imageUri.getPath());
                                file.delete();
                            }
                        }
                    }
                    // Emptied before finishing so a later save in the same fragment cannot delete
                    // the same files twice.
                    obsoleteImagePaths.clear();
                    getActivity().finish();

                }
                // The save item is reported as handled even when the empty-name dialog was shown
                // instead of saving.
                result = true;
                break;
            case 2:
                // cancel and return to previous activity
                getActivity().finish();
                result = true;
                break;
            case android.R.id.home:
                // cancel and return to previous activity
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * One builder creates both dialogs in onCreate; the empty-name dialog is created before the
     * builder gets its second message and buttons.
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog emptyNameDialog;
    AlertDialog saveConfirmDialog;

    /**
     * Order matters: the preference XML must load before any findPreference call, and editedEvent
     * must exist before any summary or picker reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because later image results add to it and the save path iterates it.
        obsoleteImagePaths = new ArrayList<String>();
        dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
        addPreferencesFromResource(R.xml.event_prefs);

        /**
         * event preferences
         */
        eventNamePreference = (EditTextPreference) findPreference("eventName");
        eventDatePreference = findPreference("eventDate");
        eventTimePreference = findPreference("eventTime");
        timezonePreference = findPreference("timezone");
        recurringPreference = findPreference("recurring");
        countUpPreference = (SwitchPreference) findPreference("countUp");
        reminderPreference = (ListPreference) findPreference("reminder");
        ringtonePreference = (RingtonePreference) findPreference("ringtone");

        /**
         * styles preferences
         */
        stylePreference = (StyleListPreference) findPreference("styleSelect");
        styleEditPreference = findPreference("styleEdit");
        styleNewPreference = findPreference("styleNew");

        /**
         * background/image preferences
         */
        backgroundPreference = (ImagePreference) findPreference(getString(R.string.prefs_background_image));
        chooseImagePreference = findPreference(getString(R.string.prefs_choose_image));
        removeImagePreference = findPreference(getString(R.string.prefs_remove_image));


        datastore = CountdownApplication.getInstance().getDatastore();

        setHasOptionsMenu(true);

        Style style = null;
        // An Intent extra means an existing event is being edited; its style is read here and set
        // back on originalEvent before copying.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            originalEvent = (Event) bundle.getParcelable("hdn.android.countdown.EVENT_KEY");
            style = originalEvent.getStyle();
        }
        // A restored editedEvent wins over both the Intent event and a new default, so edits in
        // progress survive a configuration change.
        if (savedInstanceState != null) {
            editedEvent = savedInstanceState.getParcelable("EDIT_EVENT_KEY");
        }
        if (editedEvent == null) {
            if (originalEvent == null) {
                // creating a brand new event
                editedEvent = new Event();
                Calendar addTo = Calendar.getInstance(); // now current time
                // Epoch millis are floored to the hour and one hour added: 10:37:12 becomes
                // 11:00:00. The rounding is on UTC hours, which matches the local full hour in
                // zones with whole-hour offsets.
                long targetTime = ((addTo.getTimeInMillis() / DateUtils.HOUR_IN_MILLIS) * DateUtils.HOUR_IN_MILLIS) + DateUtils.HOUR_IN_MILLIS; // next full hour
                editedEvent.setTargetTime(targetTime);
                // The device's default alarm tone becomes the event's tone; when none is returned
                // the tone stays unset and the summary shows the default label.
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (ringtone != null) {
                    editedEvent.setAlarmTone(ringtone.toString());
                }
            } else {
                originalEvent.setStyle(style);
                // editedEvent is a new Event built from originalEvent, so the original stays
                // available for the id comparison at save time.
                editedEvent = new Event(originalEvent);
            }
        }

        eventNamePreference.setSummary(editedEvent.getEventName());
        eventNamePreference.setText(editedEvent.getEventName());

        // Both branches differ only in which zone feeds the time zone summary and dateTimeFormat;
        // the date and time summaries use fresh default-zone formatters.
        if (!TextUtils.isEmpty(editedEvent.getTimezone())) {
            TimeZone timeZone = TimeZone.getTimeZone(editedEvent.getTimezone());
            dateTimeFormat.setTimeZone(timeZone);

            timezonePreference.setSummary(CountdownUtils.getTimeZoneName(timeZone));
            Date targetDate = new Date(editedEvent.getTargetTime());
            eventDatePreference.setSummary(SimpleDateFormat.getDateInstance().format(targetDate));
            eventTimePreference.setSummary(SimpleDateFormat.getTimeInstance().format(targetDate));
        } else {
            timezonePreference.setSummary(CountdownUtils.getTimeZoneName(TimeZone.getDefault()));
            dateTimeFormat.setTimeZone(TimeZone.getDefault());
            Date targetDate = new Date(editedEvent.getTargetTime());
            eventDatePreference.setSummary(SimpleDateFormat.getDateInstance().format(targetDate));
            eventTimePreference.setSummary(SimpleDateFormat.getTimeInstance().format(targetDate));
        }

        // sort the list by offset
        Map<String, Object> emptyMap = new LinkedHashMap<String, Object>();
        // Each entry carries id, name, gmt and offset keys; the comparator sorts on the integer
        // offset.
        List<HashMap> times = loadTimeZones();
        Collections.sort(times, new EventEditFragment.MapValueComparator("offset"));

        countUpPreference.setChecked(editedEvent.isCountUp());
        // The stored reminder offset is mapped to a list index, and the summary shows the value at
        // that index.
        reminderPreference.setValueIndex(CountdownUtils.getReminderIndex(editedEvent.getReminder()));
        reminderPreference.setSummary(reminderPreference.getValue());
        ringtonePreference.setSummary(getRingtoneTitle(editedEvent.getAlarmTone()));
        int recurring = editedEvent.getRecurring();
        editedEvent.getRrule();
        // The stored recurrence number, 0 to 5, is turned into its label by getRecurrenceLabel.
        recurringPreference.setSummary(getRecurrenceLabel(recurring));

        stylePreference.setValue(editedEvent.getStyle());
        backgroundPreference.setImageUrl(editedEvent.getBackgroundImage());

        // Click listeners go on entries that open a picker or run an action; change listeners go
        // on entries edited in place, and some entries get both.
        eventDatePreference.setOnPreferenceClickListener(this);
        eventTimePreference.setOnPreferenceClickListener(this);
        timezonePreference.setOnPreferenceClickListener(this);
        recurringPreference.setOnPreferenceClickListener(this);
        styleEditPreference.setOnPreferenceClickListener(this);
        styleNewPreference.setOnPreferenceClickListener(this);
        backgroundPreference.setOnPreferenceClickListener(this);
        removeImagePreference.setOnPreferenceClickListener(this);
        chooseImagePreference.setOnPreferenceClickListener(this);

        eventNamePreference.setOnPreferenceChangeListener(this);
        eventDatePreference.setOnPreferenceChangeListener(this);
        eventTimePreference.setOnPreferenceChangeListener(this);
        timezonePreference.setOnPreferenceChangeListener(this);
        recurringPreference.setOnPreferenceChangeListener(this);
        countUpPreference.setOnPreferenceChangeListener(this);
        reminderPreference.setOnPreferenceChangeListener(this);
        ringtonePreference.setOnPreferenceChangeListener(this);
        stylePreference.setOnPreferenceChangeListener(this);


        Resources resources = getResources();
        // The empty-name dialog gets only an OK button; the save-confirm dialog adds Save and
        // Cancel through the listener classes at the end of this class.
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(resources.getString(R.string.title_instruction_dialog_text))
                .setPositiveButton(resources.getString(R.string.edit_ok_button_label),
                        new EmptyNameOkListener(this));
        emptyNameDialog = dialogBuilder.create();

        dialogBuilder.setMessage(resources.getString(R.string.title_save_changes_dialog_text))
                .setPositiveButton(resources.getString(R.string.edit_save_button_label),
                        new SaveConfirmListener(this))
                .setNegativeButton(resources.getString(R.string.menu_item_cancel),
                        new SaveCancelListener(this));
        saveConfirmDialog = dialogBuilder.create();

    }

    /**
     * Values are RecurrenceOption ordinals as stored by onDateTimeRecurrenceSet; any number
     * outside 0 to 5 falls back to the never label.
     */
    private String getRecurrenceLabel(int recurrence) {
        String label = getString(R.string.recurring_never);
        switch (recurrence) {
            case 0:
                label = getString(R.string.recurring_never);
                break;
            case 1:
                label = getString(R.string.recurring_daily);
                break;
            case 2:
                label = getString(R.string.recurring_weekly);
                break;
            case 3:
                label = getString(R.string.recurring_monthly);
                break;
            case 4:
                label = getString(R.string.recurring_yearly);
                break;
            case 5:
                label = getString(R.string.recurring_custom);
                break;
        }
        return label;
    }

    /**
     * Returns true in every case, so each preference keeps the new value. Setting a date in the
     * past or turning on count-up clears recurrence, keeping the two modes apart.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if ("eventName".equals(preference.getKey())) {
            String name = (String) newValue;
            eventNamePreference.setSummary(name);
            editedEvent.setEventName(name);
        } else if ("eventDate".equals(preference.getKey())) {
            long targetTime = (Long) newValue;
            editedEvent.setTargetTime(targetTime);
            eventDatePreference.setSummary(editedEvent.getTimeString());
            // A target earlier than now, for example one hour ago, cannot recur forward from here,
            // so recurrence is reset to 0 with no rule and the summary shows never.
            if (targetTime < System.currentTimeMillis()) {
                editedEvent.setRecurring(0);
                editedEvent.setRrule(null);
                recurringPreference.setSummary(getRecurrenceLabel(0));
            }
        } else if ("recurring".equals(preference.getKey())) {
            // nothing to do
        } else if ("countUp".equals(preference.getKey())) {
            editedEvent.setCountUp((Boolean) newValue);
            if (editedEvent.isCountUp()) {
                editedEvent.setRecurring(0);
                editedEvent.setRrule(null);
                recurringPreference.setSummary(getRecurrenceLabel(0));
            }
        } else if ("reminder".equals(preference.getKey())) {
            String reminder = newValue.toString();
            reminderPreference.setSummary(reminder);
            // The new value string is looked up in the entry list, and its index is mapped back to
            // the stored offset, reversing what onCreate did with getReminderIndex.
            editedEvent.setReminder(CountdownUtils.getReminderOffset(reminderPreference.findIndexOfValue(reminder)));
        } else if ("ringtone".equals(preference.getKey())) {
            String uri = newValue.toString();
            editedEvent.setAlarmTone(uri);
            String title = getRingtoneTitle(uri);
            Log.d(TAG, "alarm tone changed " + uri + " " + title);
            ringtonePreference.setSummary(title);
        } else if ("styleSelect".equals(preference.getKey())) {
            Style style = (Style) newValue;
            editedEvent.setStyle(style);
            // The style list's preview view is restyled at once so the choice is visible before
            // saving.
            stylePreference.getCountdownView().setStyle(style);
        } else if ("timezone".equals(preference.getKey())) {
            // ignore. changes handled in timezone picker
        }
        return true;
    }

    /**
     * The Calendar is moved into the event's zone after the instant is set, so the fields it
     * returns show the target time as seen in that zone. The month stays 0-based and comes back
     * unchanged in onDateTimeRecurrenceSet.
     */
    private SublimeOptions createPickerOptions() {
        SublimeOptions options = new SublimeOptions();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(editedEvent.getTargetTime());
        calendar.setTimeZone(TimeZone.getTimeZone(editedEvent.getTimezone()));
        options.setDateParams(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        options.setTimeParams(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity()));
        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);
        return options;
    }

    /**
     * Tells the shared picker callback what was asked: 1 for date or time, 2 for recurrence, 0
     * when idle; reset at the end of onDateTimeRecurrenceSet.
     */
    private int pickerMode = 0;

    /**
     * Branches that open a dialog return false, actions handled here return true, and unknown keys
     * return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("eventDate".equals(preference.getKey())) {
            SublimePickerFragment sublimePickerFragment = new SublimePickerFragment();
            sublimePickerFragment.setCallback(this);
            // Options
            SublimeOptions options = createPickerOptions();
            // The date and time branches differ only in which picker shows first; both use mode 1,
            // so the callback rebuilds the full date and time either way.
            options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);
            sublimePickerFragment.setArguments(bundle);
            pickerMode = 1;
            sublimePickerFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            sublimePickerFragment.show(getFragmentManager(), "SUBLIME_PICKER");
            return false;
        } else if ("eventTime".equals(preference.getKey())) {
            SublimePickerFragment sublimePickerFragment = new SublimePickerFragment();
            sublimePickerFragment.setCallback(this);
            // Options
            SublimeOptions options = createPickerOptions();
            options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);
            sublimePickerFragment.setArguments(bundle);
            pickerMode = 1;
            sublimePickerFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            sublimePickerFragment.show(getFragmentManager(), "SUBLIME_PICKER");
            return false;
        } else if ("timezone".equals(preference.getKey())) {
            FragmentManager fm = getFragmentManager();
            Bundle b = new Bundle();
            // The picker is seeded with the device's default zone id; any dialog still shown under
            // the same tag is dismissed first so only one is open.
            b.putString("bundle_event_time_zone", DateTimeZone.getDefault().getID());
            TimeZonePickerDialog tzd = (TimeZonePickerDialog) fm.findFragmentByTag("TIMEZONE_PICKER");
            if (tzd != null) tzd.dismiss();
            tzd = new TimeZonePickerDialog();
            tzd.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
            tzd.setArguments(b);
            tzd.setOnTimeZoneSetListener(this);
            tzd.show(fm, "TIMEZONE_PICKER");
            return false;
        } else if ("recurring".equals(preference.getKey())) {
            SublimePickerFragment sublimePickerFragment = new SublimePickerFragment();
            sublimePickerFragment.setCallback(this);
            // Options
            SublimeOptions options = createPickerOptions();
            options.setPickerToShow(SublimeOptions.Picker.REPEAT_OPTION_PICKER);
            options.setDisplayOptions(SublimeOptions.ACTIVATE_RECURRENCE_PICKER);
            // getRecurring holds a RecurrenceOption ordinal, so it indexes values() directly to
            // preselect the current option together with the stored rule.
            options.setRecurrenceOption(SublimeRecurrencePicker.RecurrenceOption.values()[editedEvent.getRecurring()]);
            options.setRecurrenceParams(editedEvent.getRrule());
            Log.d(TAG, "recurrence settings: " + editedEvent.getRecurring() + " " + editedEvent.getRrule());
            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", options);
            sublimePickerFragment.setArguments(bundle);
            pickerMode = 2;
            sublimePickerFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            sublimePickerFragment.show(getFragmentManager(), "SUBLIME_PICKER");
            return false;
        } else if ("styleEdit".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SkinEditor.class);
            intent.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) editedEvent.getStyle());
            // STYLE_EDIT_REQUEST must match the style branch in onActivityResult.
            startActivityForResult(intent, CountdownConstants.STYLE_EDIT_REQUEST);
        } else if ("styleNew".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SkinEditor.class);
            Style style = Style.newDefaultStyle();
            intent.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) style);
            // A fresh default style goes to the same editor; it comes back with id 0 and is stored
            // as a new skin in onActivityResult.
            startActivityForResult(intent, CountdownConstants.STYLE_EDIT_REQUEST);
        } else if (getString(R.string.prefs_background_image).equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), BackgroundSelectActivity.class);
            startActivityForResult(intent, CountdownConstants.BACKGROUND_REQUEST_CODE);
        } else if (getString(R.string.prefs_choose_image).equals(preference.getKey())) {
            // Code 291 matches the chooser branch in onActivityResult; the path returned by choose
            // is kept so a rebuilt manager can be reinitialized with it.
            chooserRequestCode = 291;
            File path = new File(getActivity().getFilesDir(), getString(R.string.prefs_camera_dir_path));
            imageChooserManager = new ImageChooserManager(this, chooserRequestCode, path.getAbsolutePath(), false);
            imageChooserManager.setImageChooserListener(this);
            try {
                chosenImagePath = imageChooserManager.choose();
            } catch (Exception e) {
                // On failure the trace is printed and no chooser opens; editedEvent stays
                // unchanged.
                e.printStackTrace();
            }
        } else if (getString(R.string.prefs_remove_image).equals(preference.getKey())) {
            // Clears the preview, the pending crop path and the event's background; the old file
            // is not queued in obsoleteImagePaths.
            backgroundPreference.setImageUrl(null);
            imagePath = null;
            editedEvent.setBackgroundImage(null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Branches only on RESULT_OK results, by request code: skin editor, image chooser, background
     * gallery, crop screen and image pick; anything else goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == CountdownConstants.STYLE_EDIT_REQUEST) {
            if (data != null && data.getExtras() != null) {
                Style extra = (Style) data.getExtras().getParcelable("style_edit_result");
                if (extra != null) {
                    // A non-zero id is an existing skin saved in place; id 0 is a new one given id
                    // 1000 before it is saved.
                    if (extra.getId() != 0) {
                        // its an existing skin, update it
                        datastore.saveStyle(extra);
                    } else {
                        // it's a new skin
                        extra.setId(1000);
                        datastore.saveStyle(extra);
                    }
                    editedEvent.setStyle(extra);
                    // Subscribers are told of the changed skin before the style list shows it as
                    // selected.
                    EventBus.getDefault().post(new SkinDataChangedEvent(datastore, extra));
                    stylePreference.setValue(extra);

                }
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            // The manager exists only after a click on choose-image, so if it is missing it is
            // rebuilt with the same request code and reinitialized from chosenImagePath before the
            // result is submitted.
            if (imageChooserManager == null) {
                chooserRequestCode = 291;
                imageChooserManager = new ImageChooserManager(this, chooserRequestCode, getResources().getString(R.string.prefs_sdcard_path), false);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.reinitialize(chosenImagePath);
            }
            // submit leads to onImageChosen or onError, which both move their work onto the UI
            // thread.
            imageChooserManager.submit(requestCode, data);
        } else if (resultCode == Activity.RESULT_OK && requestCode == CountdownConstants.BACKGROUND_REQUEST_CODE) {
            // The gallery returns a ready image URL under this extra, stored and shown as is.
            String imagePath = data.getStringExtra("selected_background");
            editedEvent.setBackgroundImage(imagePath);
            backgroundPreference.setImageUrl(imagePath);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 9835) {
            String path = data.getStringExtra("image-path");
            if (path != null) {
                String oldImage = editedEvent.getBackgroundImage();
                // set the backgroundUrl to the path
                Uri fileUri = Uri.fromFile(new File(path));
                if (fileUri != null) {
                    editedEvent.setBackgroundImage(fileUri.toString());
                    backgroundPreference.setImageUrl(fileUri.toString());
                }
                // The previous image is queued for deletion only if it existed and differs from
                // the new one, so re-cropping to the same path keeps the file.
                if (!TextUtils.isEmpty(oldImage) && !TextUtils.equals(oldImage, editedEvent.getBackgroundImage())) {
                    obsoleteImagePaths.add(oldImage);
                }
            }
        } else if (requestCode == IMAGE_PICK_REQUEST && resultCode == Activity.RESULT_OK) {
            // Uses the imagePath field, set earlier by CropChosenImage, as the new background, and
            // queues the old one the same way as the crop branch.
            String oldImage = editedEvent.getBackgroundImage();
            // handle chosen photo
            editedEvent.setBackgroundImage(imagePath);

            // populate background preference
            Uri imageUri = Uri.parse(imagePath);
            if (imageUri != null) {
                backgroundPreference.setImageUrl(imageUri.toString());
            }
            if (!TextUtils.isEmpty(oldImage) && !TextUtils.equals(oldImage, imagePath)) {
                obsoleteImagePaths.add(oldImage);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Paired with the read of this key in onCreate, which prefers it over the Intent event.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EDIT_EVENT_KEY", editedEvent);
    }

    /**
     * Existing comment covers the reason; the list preference is told before super tears the
     * fragment down.
     */
    @Override
    public void onDestroy() {
        // The style list's adapter stays on the EventBus until its preference hears of the end.
        stylePreference.onActivityDestroy();
        super.onDestroy();
    }


    /**
     * A null or empty URI keeps the default label, so does a ringtone the manager cannot find, and
     * any exception during lookup also falls back to it.
     */
    private String getRingtoneTitle(String uriString) {
        String title = getResources().getString(R.string.ringtone_default);

        try {
            if (uriString == null || "".equals(uriString)) {
                // use the default alarm tone
            } else {
                Uri uri = Uri.parse(uriString);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                if (ringtone != null) {
                    title = ringtone.getTitle(getActivity());
                }
            }
        } catch (Exception e) {
            // fail silently, keep the default title
        }
        return title;
    }

    //////////////////////////////       Image Chooser Manager        //////////////////////////////
    String imagePath;

    /**
     * Chooser callbacks are posted to the UI thread because the handlers start activities and show
     * dialogs.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {
        getActivity().runOnUiThread(new CropChosenImage(this, image));
    }

    @Override
    public void onError(final String reason) {
        getActivity().runOnUiThread(new ShowChooserError(this, reason));
    }

    /**
     * Walks timezones.xml: skips to the root start tag, then for each child reads a timezone's
     * first attribute as id and its text as name. Offsets use the current instant, so daylight
     * time in force now is counted. Parse errors are logged and the entries read so far are
     * returned.
     */
    private List<HashMap> loadTimeZones() {
        ArrayList<HashMap> timeZones = new ArrayList<HashMap>();
        String id, name;
        long date = Calendar.getInstance().getTimeInMillis();

        try {
            XmlResourceParser xrp = getResources().getXml(R.xml.timezones);
            while (xrp.next() != XmlResourceParser.START_TAG) ; // first skip the <timezones> tag
            // Steps past the root start tag; the outer loop then ends on the root's end tag.
            xrp.next();
            // go through all the <timezone> tags
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                // Skips text and whitespace to the next start tag; hitting the end of the document
                // returns the list at once.
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return timeZones;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("timezone")) {
                    // get id and name
                    id = xrp.getAttributeValue(0);
                    name = xrp.nextText();
                    addItem(timeZones, id, name, date);
                }
                // nextText leaves the parser on the timezone's end tag; the following next moves
                // past it to the next sibling.
                while (xrp.getEventType() != XmlResourceParser.END_TAG)
                    xrp.next();
                xrp.next();
            }
            xrp.close();
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (java.io.IOException ioe) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }
        return timeZones;
    }

    /**
     * Builds one map per zone with id, name, a GMT label and the raw offset as an Integer for
     * sorting.
     */
    protected void addItem(List<HashMap> timeZones, String id, String name, long date) {
        final String KEY_ID = "id", KEY_NAME = "name", KEY_OFFSET = "offset", KEY_GMT = "gmt";

        HashMap map = new HashMap();

        // generate the gmt string
        TimeZone tz = TimeZone.getTimeZone(id);
        int offset = tz.getOffset(date);
        int p = Math.abs(offset);
        StringBuilder gmtLabel = new StringBuilder();
        gmtLabel.append("GMT");
        if (offset < 0) {
            gmtLabel.append('-');
        } else {
            gmtLabel.append('+');
        }
        // Hours are not zero-padded; minutes are. For an offset of -19800000 ms, p / 3600000 is 5
        // and 19800000 / 60000 % 60 is 30, giving "GMT-5:30"; an offset of one hour gives
        // "GMT+1:00".
        gmtLabel.append(p / ((int) DateUtils.HOUR_IN_MILLIS));
        gmtLabel.append(':');
        int min = p / 60000;
        min = min % 60;
        if (min < 10) {
            gmtLabel.append('0');
        }
        gmtLabel.append(min);
        map.put(KEY_ID, id);
        map.put(KEY_NAME, name);
        map.put(KEY_GMT, gmtLabel.toString());
        map.put(KEY_OFFSET, offset);
        timeZones.add(map);
    }

    /**
     * Only the zone id and its summary change; targetTime keeps the same instant and the date and
     * time summaries are not redrawn.
     */
    @Override
    public void onTimeZoneSet(TimeZoneInfo newInfo) {
        editedEvent.setTimezone(newInfo.mTzId);
        TimeZone timeZone = TimeZone.getTimeZone(editedEvent.getTimezone());
        timezonePreference.setSummary(CountdownUtils.getTimeZoneName(timeZone));
    }

    /**
     * pickerMode is left as it was; each click that opens a picker sets it again before showing.
     */
    @Override
    public void onCancelled() {

    }

    /**
     * Mode 1 rebuilds the target from the picked fields; mode 2 stores the rule and option. Either
     * way, a recurring event whose target has passed is then moved to its next occurrence.
     */
    @Override
    public void onDateTimeRecurrenceSet(int year, int month, int dayOfMonth, int hourOfDay, int minute,
                                        SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
        Log.d(TAG, "ronDateTimeRecurrenceSet " + recurrenceOption + " " + recurrenceRule);

        if (pickerMode == 1) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(editedEvent.getTimezone()));
            // Built in the event's zone, as createPickerOptions showed it. Seconds become 0, but
            // MILLISECOND keeps its value from getInstance().
            cal.set(year, month, dayOfMonth, hourOfDay, minute, 0);
            // The start time moves with the target so the recurrence iterator below counts from
            // the picked moment.
            editedEvent.setTargetTime(cal.getTimeInMillis());
            editedEvent.setStartTime(cal.getTimeInMillis());

            eventDatePreference.setSummary(SimpleDateFormat.getDateInstance().format(cal.getTime()));
            eventTimePreference.setSummary(SimpleDateFormat.getTimeInstance().format(cal.getTime()));
        } else if (pickerMode == 2) {
            editedEvent.setRrule(recurrenceRule);
            // The option's ordinal is stored and later indexes values() in onPreferenceClick; any
            // recurrence other than 0 turns count-up off, the reverse of the count-up branch in
            // onPreferenceChange.
            editedEvent.setRecurring(recurrenceOption.ordinal());
            recurringPreference.setSummary(getRecurrenceLabel(recurrenceOption.ordinal()));
            if (editedEvent.getRecurring() > 0) {
                countUpPreference.setChecked(false);
                editedEvent.setCountUp(false);
            }
        }

        // if the target time has passed, move it to the next recurrence
        String rrule = editedEvent.getRrule();
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone(editedEvent.getTimezone()));
        // Only events with a rule and a target before now are moved; a future target or no rule
        // keeps the target as set.
        if (!TextUtils.isEmpty(rrule) && editedEvent.getTargetTime()<now.getTimeInMillis()) {
            // target time is in the past, calculate next target time based on rrule
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(editedEvent.getStartTime());
            try {
                // The rule is prefixed because the iterator factory reads a full RRULE line, while
                // the picker may return only the rule body.
                if (!rrule.startsWith("RRULE:")) {
                    rrule = "RRULE:" + rrule;
                }
                // Create an iterator with no limits from the rrulestr and start using UTC
                DateIterator it = DateIteratorFactory.createDateIterable(rrule, startTime.getTime(), TimeZone.getTimeZone("UTC"), true).iterator();
                // Occurrences before now are skipped in one step, so the next one returned is the
                // first at or after the current time.
                if (now.getTimeInMillis()>editedEvent.getStartTime()) {
                    Log.d(TAG,"advancing recurrence iterator to "+SimpleDateFormat.getDateTimeInstance().format(now.getTime()));
                    it.advanceTo(now.getTime());
                }
                // That occurrence becomes the new target and both summaries are redrawn; when no
                // occurrence remains, or any error is thrown, the target stays as it was.
                if (it.hasNext()) {
                    Date nextDate = it.next();
                    // update the targetTime to the date during the recurrence
                    editedEvent.setTargetTime(nextDate.getTime());
                    eventDatePreference.setSummary(SimpleDateFormat.getDateInstance().format(editedEvent.getTargetTime()));
                    eventTimePreference.setSummary(SimpleDateFormat.getTimeInstance().format(editedEvent.getTargetTime()));

                }
            } catch (Exception e) {

            }
        }
        // Back to idle so a later callback without a fresh click does nothing in either mode
        // branch.
        pickerMode = 0;
    }

    /**
     * Runs on the UI thread after the chooser picks a file: keeps the original path in the
     * fragment's imagePath and opens the crop screen with the display's width and height as aspect
     * ratio, under code 9835.
     */
    static final class CropChosenImage
            implements Runnable {
        CropChosenImage(MyPreferenceFragment fragment, ChosenImage chosenImage) {
            this.fragment = fragment;
            this.chosenImage = chosenImage;
        }

        final MyPreferenceFragment fragment;
        final ChosenImage chosenImage;

        public final void run() {
            // A null image starts nothing and leaves imagePath unchanged.
            if (this.chosenImage != null) {
                this.fragment.imagePath = this.chosenImage.getFilePathOriginal();
                Intent intent = new Intent(this.fragment.getActivity(), CropImage.class);
                intent.putExtra("image-path", this.fragment.imagePath);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", false);
                Display display = this.fragment.getActivity().getWindowManager().getDefaultDisplay();
                intent.putExtra("aspectX", display.getWidth());
                intent.putExtra("aspectY", display.getHeight());
                this.fragment.startActivityForResult(intent, 9835);
            }
        }
    }

    /**
     * Shows the chooser's failure reason in a dialog with a single OK button that only closes it.
     */
    static final class ShowChooserError
            implements Runnable {
        ShowChooserError(MyPreferenceFragment fragment, String reason) {
            this.fragment = fragment;
            this.reason = reason;
        }

        final MyPreferenceFragment fragment;
        final String reason;

        public final void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(reason);
            builder.setNeutralButton(
                    fragment.getResources().getString(R.string.edit_ok_button_label),
                    null
                       );
            builder.create().show();
        }
    }

    /**
     * Click handler for OK on the empty-name dialog; it does nothing, so the dialog simply closes
     * and editing goes on.
     */
    static final class EmptyNameOkListener
            implements DialogInterface.OnClickListener {
        EmptyNameOkListener(MyPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        final MyPreferenceFragment fragment;

        public final void onClick(DialogInterface dialog, int id) {
        }
    }

    /**
     * Click handler for Cancel on the save-confirm dialog; it does nothing beyond closing it.
     */
    static final class SaveCancelListener
            implements DialogInterface.OnClickListener {
        SaveCancelListener(MyPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        final MyPreferenceFragment fragment;

        public final void onClick(DialogInterface dialog, int id) {
        }
    }

    /**
     * Save handler for the save-confirm dialog: posts the edited event and finishes, without
     * setting an activity result or deleting the queued image files as the menu save does.
     */
    static final class SaveConfirmListener
            implements DialogInterface.OnClickListener {
        SaveConfirmListener(MyPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        final MyPreferenceFragment fragment;

        public final void onClick(DialogInterface dialog, int id) {
            EventBus.getDefault().post(new SaveEventAction(this.fragment.editedEvent));
            this.fragment.getActivity().finish();
        }
    }
}
