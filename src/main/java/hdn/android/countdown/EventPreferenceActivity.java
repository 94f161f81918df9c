/*
 * Edits one countdown event in a preference screen. onCreate builds a working event from saved
 * instance state, from the event passed in the intent, or as a new event one hour ahead. It then
 * fills each preference from that event and registers this activity as the change and click
 * listener. Each change updates the preference summary and the working event, but nothing is
 * stored until Save, which writes the event, posts the new event list, returns the event and style
 * as the result and deletes replaced background files. Background images pass from the image
 * chooser through the crop screen back to onActivityResult, and styles from the skin editor are
 * stored as soon as they return.
 */
package hdn.android.countdown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import eu.janmuller.android.simplecropimage.CropImage;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.eventbus.SkinListChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.preference.DatePreference;
import hdn.android.countdown.preference.ImagePreference;
import hdn.android.countdown.preference.StyleListPreference;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

import de.greenrobot.event.EventBus;

public class EventPreferenceActivity
		extends SherlockPreferenceActivity
		implements Preference.OnPreferenceChangeListener
		, Preference.OnPreferenceClickListener
		, ImageChooserListener {

	public static final String TAG = EventPreferenceActivity.class.getName();

	private EditTextPreference eventNamePref;
	private DatePreference datePref;
	private ListPreference timezonePref;
	private ListPreference recurringPref;
	private CheckBoxPreference countUpPref;
	private ListPreference reminderPref;
	private RingtonePreference ringtonePref;
	private StyleListPreference stylePref;
	private Preference styleEditPref;
	private Preference styleNewPref;
	private ImagePreference imagePref;
	private Preference backgroundRemovePref;

	/**
	 * Its time zone is set to the event's zone in onCreate.
	 */
	DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

	/**
	 * The event handed in by the caller; null when a new event is being created.
	 */
	private Event initialEvent;
	/**
	 * The working event that every preference change writes into and that Save stores.
	 */
	Event event;
	private CountdownApplication app;
	CountdownStore store;

	/**
	 * Created when the image preference is clicked, or rebuilt in onActivityResult when the
	 * activity was recreated while the chooser was open.
	 */
	private ImageChooserManager imageChooser;
	/**
	 * Request code and output path of the open chooser, kept in saved state so the chooser can be
	 * rebuilt after recreation.
	 */
	private int pendingRequestCode;
	private String pendingImagePath;
	/**
	 * Path of the picked image that goes to the crop screen and then becomes the background.
	 */
	String backgroundPath;

	AlertDialog.Builder dialogBuilder;

	AlertDialog emptyNameDialog;
	AlertDialog existsDialog;

	/**
	 * Background files replaced during this edit; they are deleted only when Save closes the
	 * screen, so Cancel leaves them on disk.
	 */
	ArrayList<String> filesToDelete = new ArrayList<String>();

	/**
	 * Reads each timezone element of the timezones XML into a map holding its id (first
	 * attribute), display name (element text), a GMT label for the current offset, and that offset
	 * in milliseconds. A parse or read error is logged and the zones read so far are returned.
	 */
	private List<HashMap> loadTimeZones() {
		List<HashMap> tzList = new ArrayList<HashMap>();
		long now = Calendar.getInstance().getTimeInMillis();
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.timezones);
			// Skips to the root start tag; the next() after the loop steps into the root's
			// children.
			while (parser.next() != XmlResourceParser.START_TAG) {
		;// move to the root element
			}

			parser.next();
				// Each pass finds the next child start tag, reads it if it is a timezone, then
				// steps past its end tag; the loop ends at the root's end tag, or returns early at
				// the end of the document.
				while (parser.getEventType() != XmlResourceParser.END_TAG) {
					while (parser.getEventType() != XmlResourceParser.START_TAG) {
						if (parser.getEventType() == XmlResourceParser.END_DOCUMENT) {
							return tzList;
						}
						parser.next();
					}
					if (parser.getName().equals("timezone")) {
						String id = parser.getAttributeValue(0);
					    // nextText leaves the parser on this element's end tag, so the skip loop
					    // below does not move for timezone elements.
					    String displayName = parser.nextText();
						HashMap item = new HashMap();
					    item.put("id", id);
					    item.put("name", displayName);
						TimeZone tz = TimeZone.getTimeZone(id);
						// The offset at the current instant, so daylight saving in effect now is
						// included.
						int offset = tz.getOffset(now);
						int absOffset = Math.abs(offset);
						StringBuilder name = new StringBuilder();
						name.append("GMT");

						if (offset < 0) {
							name.append('-');
						} else {
							name.append('+');
						}

						// Whole hours, then the remaining minutes zero-padded: an offset of
						// -12600000 ms gives 3 hours and 210 % 60 = 30 minutes, so "GMT-3:30"; an
						// offset of zero gives "GMT+0:00".
						name.append(absOffset / (60 * 60 * 1000));
						name.append(':');

						int min = absOffset / 60000;
						min %= 60;

						if (min < 10) {
							name.append('0');
						}
						name.append(min);
					    item.put("gmt", name.toString());
					    // Boxed as an Integer, which KeyComparator casts back when sorting.
					    item.put("offset", offset);
					    tzList.add(item);
					}

					while (parser.getEventType() != XmlResourceParser.END_TAG) {
						parser.next();
					}

					parser.next();
				}
			parser.close();
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Ill-formatted timezones.xml file");
		} catch (IOException e) {
			Log.e(TAG, "Unable to read timezones.xml file");
		}
		return tzList;
	}

	/**
	 * Falls back to the "silent" label for a null or empty URI, and also when the lookup throws,
	 * including when getRingtone returns null.
	 */
	private String getRingtoneTitle(String ringtoneUri) {
		String alarmTone = getResources().getString(R.string.silent);
		if (ringtoneUri != null && !"".equals(ringtoneUri)) {
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
				alarmTone = ringtone.getTitle(this);
			} catch (Exception e) {
			}
		}
		return alarmTone;
	}

	// Opens the crop screen for the background image, using the display's aspect ratio.
	void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", backgroundPath);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", false);
		Display display = getWindowManager().getDefaultDisplay();
		// Passing the display size as the aspect ratio, such as 720 by 1280, gives the crop frame
		// the screen's shape; the result comes back under request code 9835.
		intent.putExtra("aspectX", display.getWidth());
		intent.putExtra("aspectY", display.getHeight());
		startActivityForResult(intent, 9835);
	}

	@Override
	public final void onImageChosen(ChosenImage image) {
		// Both chooser callbacks hand their work to runOnUiThread, where it either starts the crop
		// screen or shows a dialog.
		runOnUiThread(new PickedImageRunnable(this, image));
	}

	@Override
	public final void onError(final String reason) {
		runOnUiThread(new ErrorMessageRunnable(this, reason));
	}

	/**
	 * The single OK button only dismisses the dialog.
	 */
	final void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(getResources().getString(R.string.ok_label), null);
		builder.create().show();
	}

	/**
	 * Routes results from the skin editor, the image chooser (291 or 294), the crop screen (9835)
	 * and request 29049; every branch needs RESULT_OK, so other results and codes fall through to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == CountdownConstants.STYLE_EDIT_REQUEST) {
			if (data != null && data.getExtras() != null) {
				Style style = data.getExtras().getParcelable("style_edit_result");

				if (style != null) {
					// The style is stored right away, whether or not the event is saved later.
					store.saveStyle(style);
					// Listeners get the new style list, and the working event and the selector
					// then take the edited style.
					EventBus.getDefault().post(new SkinListChanged(store.getStyleList()));

					event.setStyle(style);
					stylePref.setValue(style);
				}
			}
		} else if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
			// A null chooser means the activity was recreated while the picker was open, so it is
			// rebuilt from the request code and path restored in onCreate before the result is
			// submitted, which leads to onImageChosen.
			if (imageChooser == null) {
				imageChooser = new ImageChooserManager(this, pendingRequestCode, getResources().getString(R.string.background_path));
				imageChooser.setImageChooserListener(this);
				imageChooser.reinitialize(pendingImagePath);
			}
			imageChooser.submit(requestCode, data);
		} else if (resultCode == RESULT_OK && requestCode == 9835) {
			// The event takes a file URI built from backgroundPath; a different earlier background
			// is queued for deletion on save rather than removed now.
			if (data.getStringExtra("image-path") != null) {
				String oldImagePath = event.getBackgroundImage();
				Uri imageUri=Uri.fromFile(new File(backgroundPath));
				if (imageUri != null) {
					event.setBackgroundImage(imageUri.toString());
					imagePref.setImageUrl(imageUri.toString());
				}
				if (!TextUtils.isEmpty(oldImagePath)
						&& !TextUtils.equals(oldImagePath, event.getBackgroundImage())) {
					filesToDelete.add(oldImagePath);
				}
			}
		} else if (requestCode == 29049 && resultCode == RESULT_OK) {
			// Here backgroundPath is stored as it stands, not converted to a file URI, and a
			// different earlier background is likewise queued.
			String oldImagePath = event.getBackgroundImage();
			event.setBackgroundImage(backgroundPath);
			Uri imageUri = Uri.parse(backgroundPath);

			if (imageUri != null) {
				imagePref.setImageUrl(imageUri.toString());
			}

			if (!TextUtils.isEmpty(oldImagePath)
					&& !TextUtils.equals(oldImagePath, backgroundPath)) {
				filesToDelete.add(oldImagePath);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		getSupportActionBar().setTitle(getResources().getString(R.string.edit_event));
		Style selectedStyle = null;
		if (extras != null) {
			// Any extras bundle is expected to carry the event under this key, since its style is
			// read right away.
			initialEvent = extras.getParcelable("hdn.android.countdown.EVENT_KEY");
			selectedStyle = initialEvent.getStyle();
		}

		// A saved working copy takes precedence over the event passed in the intent. A picker or
		// crop screen open across the recreation returns to the restored paths.
		if (savedInstanceState != null) {
			event = savedInstanceState.getParcelable("EDIT_EVENT_KEY");
			pendingRequestCode = savedInstanceState.getInt("PENDING_REQUEST_CODE");
			pendingImagePath = savedInstanceState.getString("PENDING_IMAGE_PATH");
			backgroundPath = savedInstanceState.getString("BACKGROUND_PATH");
			filesToDelete = savedInstanceState.getStringArrayList("FILES_TO_DELETE");
		}

		if (event == null) {
			if (initialEvent == null) {
				event = new Event();
				// The current time rounded down to the whole hour plus one hour, so 10:37 gives
				// 11:00.
				event.setTargetTime((Calendar.getInstance().getTimeInMillis() / (60 * 60 * 1000)) * (60 * 60 * 1000) + (60 * 60 * 1000));
				// A new event takes the system's default alarm tone when one exists.
				Uri alarmToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alarmToneUri != null) {
					event.setAlarmTone(alarmToneUri.toString());
				}
			} else {
				initialEvent.setStyle(selectedStyle);
				event = new Event(initialEvent);
			}
		}

		// The RingtonePreference keyed "ringtone" reads its current tone from the default shared
		// preferences, so the event's tone is written there for the picker to open on it.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		editor.putString("ringtone", event.getAlarmTone());
		editor.commit();

		app = (CountdownApplication) getApplication();
		store = app.getDatastore();

		addPreferencesFromResource(R.xml.event_preference);

		eventNamePref = (EditTextPreference) findPreference("eventName");
		datePref = (DatePreference) findPreference("eventDate");
		timezonePref = (ListPreference) findPreference("timezone");
		recurringPref = (ListPreference) findPreference("recurring");
		countUpPref = (CheckBoxPreference) findPreference("countUp");
		reminderPref = (ListPreference) findPreference("reminder");
		ringtonePref = (RingtonePreference) findPreference("ringtone");
		stylePref = (StyleListPreference) findPreference("styleSelect");
		styleEditPref = findPreference("styleEdit");
		styleNewPref = findPreference("styleNew");
		imagePref = (ImagePreference) findPreference("image");
		backgroundRemovePref = findPreference("backgroundRemove");

		eventNamePref.setSummary(event.getEventName());
		eventNamePref.setText(event.getEventName());

		// With a stored zone, the date preference and its summary use that zone; otherwise they
		// use the device's default zone.
		if (!TextUtils.isEmpty(event.getTimezone())) {
			TimeZone tz = TimeZone.getTimeZone(event.getTimezone());
			datePref.setTime(event.getTargetTime(), tz);

			dateFormat.setTimeZone(tz);
			datePref.setSummary(event.getTimeString());

			timezonePref.setSummary(StreamUtils.getGmtLabel(tz));
		} else {
			datePref.setTime(event.getTargetTime());
			timezonePref.setSummary(StreamUtils.getGmtLabel(TimeZone.getDefault()));
			dateFormat.setTimeZone(TimeZone.getDefault());
			datePref.setSummary(event.getTimeString());
		}

		LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();

		List<HashMap> tzList = loadTimeZones();
		// Sorted by current offset in ascending order; the LinkedHashMap keeps that order, so
		// entries run from the most negative GMT offset up.
		Collections.sort(tzList, new KeyComparator("offset"));
		int valueIndex = 0;
		int i = 0;
		for (HashMap item : tzList) {
			String id = item.get("id").toString();
			String name = StreamUtils.getGmtLabel(TimeZone.getTimeZone(id));
			linkedHashMap.put(item.get("id").toString(), name);
			// valueIndex stays 0, the first zone in sort order, when the event's zone is unset or
			// not in the list.
			if (TextUtils.equals(id, event.getTimezone())) {
				valueIndex = i;
			}
			i++;
		}

		// Labels become the entries and zone ids become the stored values, at matching positions.
		timezonePref.setEntries(linkedHashMap.values().toArray(new String[]{}));
		timezonePref.setEntryValues(linkedHashMap.keySet().toArray(new String[]{}));
		timezonePref.setValueIndex(valueIndex);

		// Recurring and reminder are stored on the event as list indexes; each summary shows the
		// chosen entry value.
		recurringPref.setValueIndex(event.getRecurring());
		recurringPref.setSummary(recurringPref.getValue());

		countUpPref.setChecked(event.isCountUp());

		reminderPref.setValueIndex(CountdownUtils.getReminderIndex(event.getReminder()));
		reminderPref.setSummary(reminderPref.getValue());

		ringtonePref.setSummary(getRingtoneTitle(event.getAlarmTone()));

		stylePref.setValue(event.getStyle());

		imagePref.setImageUrl(event.getBackgroundImage());

		eventNamePref.setOnPreferenceChangeListener(this);
		datePref.setOnPreferenceChangeListener(this);
		timezonePref.setOnPreferenceChangeListener(this);
		recurringPref.setOnPreferenceChangeListener(this);
		countUpPref.setOnPreferenceChangeListener(this);
		reminderPref.setOnPreferenceChangeListener(this);
		ringtonePref.setOnPreferenceChangeListener(this);
		stylePref.setOnPreferenceChangeListener(this);

		styleEditPref.setOnPreferenceClickListener(this);
		styleNewPref.setOnPreferenceClickListener(this);
		imagePref.setOnPreferenceClickListener(this);
		backgroundRemovePref.setOnPreferenceClickListener(this);

		Resources res = getResources();
		// One builder makes both dialogs; emptyNameDialog is created before the message and
		// buttons are replaced, so it keeps its own.
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(res.getString(R.string.event_name_empty_warn));
		dialogBuilder.setPositiveButton(res.getString(R.string.ok_label), new EmptyNameClickListener(this));
		emptyNameDialog = dialogBuilder.create();

		dialogBuilder.setMessage(res.getString(R.string.event_exists_warn))
				.setPositiveButton(res.getString(R.string.overwrite_label), new OverwriteClickListener(this))
				.setNegativeButton(res.getString(R.string.cancel_label), new CancelClickListener(this));
		existsDialog = dialogBuilder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items have no ids, so onOptionsItemSelected tells them apart by title.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		menu.add(getResources().getString(R.string.save_label))
				.setIcon(R.drawable.content_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(getResources().getString(R.string.cancel_label))
				.setIcon(R.drawable.content_undo)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Save is matched by its title text.
		if (getResources().getString(R.string.save_label).equals(item.getTitle())) {
			boolean shouldClose = false;

			// An empty name shows the warning and keeps the screen open; every other case saves,
			// whether the event is new or its id matches initialEvent or not.
			if (TextUtils.isEmpty(event.getEventName())) {
				emptyNameDialog.show();
			} else if (initialEvent == null) {
				store.saveEvent(event);
				shouldClose = true;
			} else if (event.getId() == initialEvent.getId()) {
				store.saveEvent(event);
				shouldClose = true;
			} else if (event.getId() != initialEvent.getId()) {
				store.saveEvent(event);
				shouldClose = true;
			}

			if (shouldClose) {
				// Listeners get the new event list, and the caller receives the event and its
				// style as the result.
				EventBus.getDefault().post(new EventListChanged(store.getEventList()));
				Intent intent = new Intent();
				intent.putExtra("event_edit_result", (Parcelable) event);
				intent.putExtra("style_edit_result", (Parcelable) event.getStyle());
				setResult(RESULT_OK, intent);

				// Paths are stored as URI strings, so each is parsed back to a file path before
				// deletion; the list is then cleared.
				for (String path : filesToDelete) {
					Uri uri = Uri.parse(path);
					if (uri != null) {
						new File(uri.getPath()).delete();
					}
				}
				filesToDelete.clear();

				finish();
			}
		} else if (getResources().getString(R.string.cancel_label).equals(item.getTitle())) {
			// Cancel and Up close without saving, so queued files stay on disk, while styles
			// already stored from the skin editor remain stored.
			finish();
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					break;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Copies each new value into the working event and the preference summary; returning true lets
	 * the preference keep the value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("eventName".equals(preference.getKey())) {
			String value = (String) newValue;
			eventNamePref.setSummary(value);
			event.setEventName(value);
		} else if ("eventDate".equals(preference.getKey())) {
			long value = (Long) newValue;
			event.setTargetTime(value);
			datePref.setSummary(event.getTimeString());
		} else if ("recurring".equals(preference.getKey())) {
			// The index of the chosen value is stored; any choice other than index 0 turns
			// count-up off, keeping the two options exclusive.
			String value = newValue.toString();
			recurringPref.setSummary(value);
			event.setRecurring(recurringPref.findIndexOfValue(value));
			if (event.getRecurring() != 0) {
				countUpPref.setChecked(false);
				event.setCountUp(false);
			}
		} else if ("countUp".equals(preference.getKey())) {
			event.setCountUp((Boolean) newValue);
			// Turning count-up on resets recurring to its first entry, the other half of that
			// rule.
			if (event.isCountUp()) {
				event.setRecurring(0);
				recurringPref.setValueIndex(0);
				recurringPref.setSummary(recurringPref.getValue());
			}
		} else if ("reminder".equals(preference.getKey())) {
			String value = newValue.toString();
			reminderPref.setSummary(value);
			event.setReminder(reminderPref.findIndexOfValue(value));
		} else if ("ringtone".equals(preference.getKey())) {
			// The tone URI is stored on the event, and the summary shows its title.
			String ringtoneUri = newValue.toString();
			event.setAlarmTone(ringtoneUri);
			String alarmTone = getRingtoneTitle(ringtoneUri);
			ringtonePref.setSummary(alarmTone);
		} else if ("styleSelect".equals(preference.getKey())) {
			Style style = (Style) newValue;
			event.setStyle(style);
			stylePref.setValue(style);
		} else if ("timezone".equals(preference.getKey())) {
			// The target time itself is kept; only the zone it is shown in changes, so the date
			// preference and its summary are redrawn in the new zone.
			String value = newValue.toString();
			timezonePref.setSummary(StreamUtils.getGmtLabel(TimeZone.getTimeZone(value)));
			event.setTimezone(value);
			datePref.setTime(event.getTargetTime(), TimeZone.getTimeZone(value));
			datePref.setSummary(event.getTimeString(true));
		}

		return true;
	}

	/**
	 * Returns true for the four keys handled here and false otherwise.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;
		if ("styleEdit".equals(preference.getKey())) {
			// Both style items open the skin editor, one with the current style and one with a
			// fresh default style; either result returns under STYLE_EDIT_REQUEST.
			Intent intent = new Intent(this, SkinEditor.class);
			intent.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) event.getStyle());
			startActivityForResult(intent, CountdownConstants.STYLE_EDIT_REQUEST);
			result = true;
		} else if ("styleNew".equals(preference.getKey())) {
			Intent intent = new Intent(this, SkinEditor.class);
			intent.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) Style.newDefaultStyle());
			startActivityForResult(intent, CountdownConstants.STYLE_EDIT_REQUEST);
			result = true;
		} else if ("image".equals(preference.getKey())) {
			// The request code and the path returned by choose are kept for rebuilding the chooser
			// after recreation; an IllegalArgumentException from choose is only printed.
			pendingRequestCode = 291;

			File pictureDir = new File(getFilesDir(), getString(R.string.background_dir));
			imageChooser = new ImageChooserManager(this, 291, pictureDir.getAbsolutePath());
			imageChooser.setImageChooserListener(this);

			try {
				pendingImagePath = imageChooser.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			result = true;
		} else if ("backgroundRemove".equals(preference.getKey())) {
			// Clears the preview, the crop path and the event's background image.
			imagePref.getImageView().setImageURI(null);
			backgroundPath = null;
			event.setBackgroundImage(null);
			result = true;
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The working copy and the image paths survive recreation and are restored first in onCreate.
		outState.putParcelable("EDIT_EVENT_KEY", event);
		outState.putInt("PENDING_REQUEST_CODE", pendingRequestCode);
		outState.putString("PENDING_IMAGE_PATH", pendingImagePath);
		outState.putString("BACKGROUND_PATH", backgroundPath);
		outState.putStringArrayList("FILES_TO_DELETE", filesToDelete);
	}

	@Override
	protected void onDestroy() {
		// The style list's adapter stays on the EventBus until its preference hears of the end.
		stylePref.onActivityDestroy();
		super.onDestroy();
	}

	/**
	 * The handler does nothing, so the button only dismisses the dialog.
	 */
	static class EmptyNameClickListener implements DialogInterface.OnClickListener {
		EmptyNameClickListener(EventPreferenceActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Inherits the empty handler, so Cancel only dismisses the dialog.
	 */
	static class CancelClickListener extends EmptyNameClickListener {
		CancelClickListener(EventPreferenceActivity activity) {
			super(activity);
		}
	}

	/**
	 * Overwrite on the "event exists" warning saves the working copy and closes the screen.
	 */
	static class OverwriteClickListener implements DialogInterface.OnClickListener {
		final EventPreferenceActivity activity;

		OverwriteClickListener(EventPreferenceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Unlike Save, this sets no result intent and deletes no queued files.
			activity.store.saveEvent(activity.event);
			EventBus.getDefault().post(new EventListChanged(activity.store.getEventList()));
			activity.finish();
		}
	}

	/**
	 * The picked image becomes the background to crop.
	 */
	static class PickedImageRunnable implements Runnable {
		final EventPreferenceActivity activity;
		final ChosenImage image;

		PickedImageRunnable(EventPreferenceActivity activity, ChosenImage image) {
			this.activity = activity;
			this.image = image;
		}

		@Override
		public void run() {
			// A null image is ignored; otherwise its original file path goes to the crop screen.
			if (image != null) {
				activity.backgroundPath = image.getFilePathOriginal();
				activity.startCropImage();
			}
		}
	}

	/**
	 * Shows the image chooser's error message.
	 */
	static class ErrorMessageRunnable implements Runnable {
		final EventPreferenceActivity activity;
		final String message;

		ErrorMessageRunnable(EventPreferenceActivity activity, String message) {
			this.activity = activity;
			this.message = message;
		}

		@Override
		public void run() {
			activity.showMessageDialog(message);
		}
	}

	/**
	 * Orders the time zone maps by the Integer under key.
	 */
	static class KeyComparator implements Comparator<HashMap> {
		final String key;

		KeyComparator(String key) {
			this.key = key;
		}

		@Override
		public int compare(HashMap a, HashMap b) {
			// Ascending by value, so an offset of -18000000 sorts before 3600000.
			return ((Integer) a.get(key)).compareTo((Integer) b.get(key));
		}
	}
}
