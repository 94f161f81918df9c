/*
 * Reads and writes countdown events, styles, widget preferences, the user and property sets,
 * mostly by delegating to a Couchbase helper taken from a holder. A separate path reads SQLite
 * tables named "event" and "style", mapping each row by column position. The constructor registers
 * the instance on the default EventBus, so the onEvent methods receive save, remove, load, expire
 * and skin-saved actions. Each handler answers by posting EventListChanged with the full event
 * list, EventDataChanged for a single event, or both. The synchronized methods serialize widget
 * preference, style and removal calls made on the same instance.
 */
package hdn.android.countdown;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.db.DB4OHelper;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.User;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.CountdownExpireAction;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.eventbus.LoadEventAction;
import hdn.android.countdown.eventbus.LoadSharedEventAction;
import hdn.android.countdown.eventbus.RemoveEventAction;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.SaveSkinAction;
import hdn.android.countdown.job.DownloadSharedEventJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.CouchbaseHelperHolder;
import unnamed.DB4OHelperHolder;
import unnamed.SqliteHelper;
import unnamed.SqliteDatabaseHolder;
import unnamed.SqliteHelperHolder;

public class CountdownStore {
	public static final String TAG = CountdownStore.class.getName();
	public static final String EVENT_NAME_COLUMN = "name";
	public static final String STYLE_ID_COLUMN = "id";
	public static final String STYLE_NAME_COLUMN = "name";
	public static final String STYLE_COLOR_COLUMN = "color";
	public static final String STYLE_FONT_COLUMN = "font";
	public static final String STYLE_ICON_COLUMN = "icon";
	public static final String STYLE_BORDER_COLUMN = "border";
	public static final String STYLE_BORDER_COLOR_COLUMN = "border_color";
	public static final String STYLE_TITLE_COLOR_COLUMN = "title_color";
	public static final String STYLE_BG_OPACITY_COLUMN = "bg_opacity";
	public static final String STYLE_BG_COLOR_COLUMN = "bg_color";
	public static final String STYLE_GRADIENT_COLUMN = "gradient";
	public static final String STYLE_BACKGROUND_COLUMN = "background";
	public static final String STYLE_ORIENTATION_COLUMN = "orientation";
	public static final String STYLE_WIDTH_COLUMN = "width";
	public static final String STYLE_HEIGHT_COLUMN = "height";
	public static final String TARGET_TIME_COLUMN = "target_time";
	public static final String WIDGET_STYLE_COLUMN = "widget_style";
	public static final String ALARM_TONE_COLUMN = "alarm_tone";
	public static final String REMINDER_TIME_COLUMN = "reminder_time";
	public static final String REMINDER_TONE_COLUMN = "reminder_tone";
	public static final String TIMEZONE_COLUMN = "timezone";
	public static final String EVENT_NOTIFIED_COLUMN = "event_notified";
	public static final String RECURRING_COLUMN = "recurring";
	public static final String REMINDER_COLUMN = "reminder";
	public static final String TIMEZONE_OFFSET_COLUMN = "timezone_offset";
	public static final String COUNT_UP_COLUMN = "count_up";
	public static final String STYLE_COLUMN = "style";
	public static final String IMAGE_COLUMN = "image";
	public static final String NOTE_COLUMN = "note";
	public static final String CREATED_TIME_COLUMN = "created_time";
	public static final String BACKGROUND_IMAGE_COLUMN = "bg_image";

	long lastUpdateTime = 0;
	/**
	 * The position of each name here is the index getSqliteEventList passes to the cursor getters,
	 * so reordering shifts every read; for example index 11 is STYLE_COLUMN, read as the style id.
	 * The last entry exposes rowid under the alias _id.
	 */
	private static final String[] eventColumns = {
			EVENT_NAME_COLUMN,
			TARGET_TIME_COLUMN,
			WIDGET_STYLE_COLUMN,
			ALARM_TONE_COLUMN,
			REMINDER_TIME_COLUMN,
			REMINDER_TONE_COLUMN,
			TIMEZONE_OFFSET_COLUMN,
			EVENT_NOTIFIED_COLUMN,
			COUNT_UP_COLUMN,
			RECURRING_COLUMN,
			REMINDER_COLUMN,
			STYLE_COLUMN,
			IMAGE_COLUMN,
			NOTE_COLUMN,
			CREATED_TIME_COLUMN,
			BACKGROUND_IMAGE_COLUMN,
			TIMEZONE_COLUMN,
			"rowid as _id"
	};
	/**
	 * createStyleFromCursor reads by position against this order: 0 id, 1 name, 2 color, 3 font, 8
	 * bg_color, 9 title_color, 10 border_color. Inserting a name before index 10 silently changes
	 * which column each setter gets.
	 */
	private static final String[] styleColumns =
			{
					STYLE_ID_COLUMN,
					STYLE_NAME_COLUMN,
					STYLE_COLOR_COLUMN,
					STYLE_FONT_COLUMN,
					STYLE_ICON_COLUMN,
					STYLE_BORDER_COLUMN,
					STYLE_BG_OPACITY_COLUMN,
					STYLE_GRADIENT_COLUMN,
					STYLE_BG_COLOR_COLUMN,
					STYLE_TITLE_COLOR_COLUMN,
					STYLE_BORDER_COLOR_COLUMN,
					STYLE_BACKGROUND_COLUMN,
					STYLE_ORIENTATION_COLUMN,
					STYLE_WIDTH_COLUMN,
					STYLE_HEIGHT_COLUMN,
					"rowid as _id"
			};

	public SqliteHelper getSqliteHelper() {
		return SqliteHelperHolder.getInstance();
	}

	/**
	 * Each call fetches the database from the holder instead of keeping it in a field.
	 */
	public SQLiteDatabase getSqliteDb() {
		return SqliteDatabaseHolder.getInstance();
	}

	/**
	 * Captured once in the constructor and used by most queries here, while getCouchbaseHelper
	 * asks the holder again on each call.
	 */
	CouchbaseHelper couchbaseHelper;

	public CountdownStore(Context context) {
		couchbaseHelper = CouchbaseHelperHolder.getInstance();
		// After registration, every matching post on the default bus reaches the onEvent methods
		// below, on whatever thread the bus delivers to.
		EventBus.getDefault().register(this);
	}

	public DB4OHelper getDb4oHelper() {
		return DB4OHelperHolder.getInstance();
	}

	public CouchbaseHelper getCouchbaseHelper() {
		return CouchbaseHelperHolder.getInstance();
	}

	/**
	 * @return all widget preferences stored in database.
	 */
	public List<WidgetPref> getAllWidgetPrefs() {
		return couchbaseHelper.queryWidgetPrefs();
	}

	public Event getEventById(String eventId) {
		return couchbaseHelper.queryEventById(eventId);
	}

	public Event getEventByShareId(String shareId) {
		return couchbaseHelper.queryEventByShareId(shareId);
	}

	public Event getEventByNameNTime(String eventName, long targetTime) {
		return couchbaseHelper.queryEventByNameNTime(eventName, targetTime);

	}

	/**
	 * Get first event with specific name
	 */
	public Event getEvent(String eventName) {
		return couchbaseHelper.queryEventByName(eventName);
	}

	public List<Event> getEventsBySkinId(String skinId) {
		return couchbaseHelper.queryEventsBySkinId(skinId);
	}

	public List<Event> getEventList() {
		return couchbaseHelper.queryEvents();
	}

	/**
	 * Rows come back ordered by target_time ascending, and each one is mapped by its index in
	 * eventColumns.
	 */
	public List<Event> getSqliteEventList() {
		List<Event> result = new ArrayList<Event>();
		Cursor c = getSqliteDb().query("event", eventColumns, null, null, null, null, TARGET_TIME_COLUMN);
		while (c.moveToNext()) {
			Event event = new Event();
			event.setEventName(c.getString(0));
			event.setTargetTime(c.getLong(1));
			event.setAlarmTone(c.getString(3));
			event.setReminderTime(c.getString(4));
			event.setReminderTone(c.getString(5));
			// Flags are stored as integers, and only exactly 1 counts as true; 0 or any other
			// number gives false.
			event.setEventNotified(c.getInt(7) == 1);
			event.setCountUp(c.getInt(8) == 1);
			event.setRecurring(c.getInt(9));
			event.setReminder(c.getInt(10));
			event.setStyleId(c.getInt(11));
			event.setBackgroundImage(c.getString(15));
			event.setTimezone(c.getString(16));
			// Runs one extra style query per event row, so 20 events cost 21 queries; the style is
			// null when no style row has that id.
			event.setStyle(getSqliteStyle(event.getStyleId()));

			result.add(event);
		}
		c.close();
		return result;
	}

	public Style getSqliteStyle(int styleId) {
		Style style = null;
		String[] selectionArgs = {String.valueOf(styleId)};
		String selection = STYLE_ID_COLUMN + " = ?";
		// The id is passed as a bound argument to the "id = ?" selection, not concatenated into
		// the SQL.
		Cursor c = getSqliteDb().query("style", styleColumns, selection, selectionArgs, null, null, STYLE_ID_COLUMN);
		while (c.moveToNext()) {
			style = createStyleFromCursor(c);
			// Only the first matching row is used; with no match the loop never runs and the
			// method returns null.
			break;
		}
		c.close();
		return style;
	}

	public List<Style> getStyleList() {
		return couchbaseHelper.queryStyles();
	}

	public List<Style> getSqliteStyleList() {
		List<Style> result = new ArrayList<Style>();
		// The default style is placed at index 0, ahead of the table rows, so the list is never
		// empty; a table with 3 rows yields 4 entries.
		result.add(Style.newDefaultStyle());
		Cursor c = getSqliteDb().query("style", styleColumns, null, null, null, null, STYLE_ID_COLUMN);
		while (c.moveToNext()) {
			Style style = createStyleFromCursor(c);
			result.add(style);
		}
		c.close();
		return result;
	}

	public boolean isEnableAutoIncrement() {
		// This flag goes through the DB4O helper, unlike the Couchbase-backed accessors around it.
		return getDb4oHelper().isEnableAutoIncrement();
	}

	public void setEnableAutoIncrement(boolean enableAutoIncrement) {
		getDb4oHelper().setEnableAutoIncrement(enableAutoIncrement);
	}

	public synchronized WidgetPref getWidgetPref(int appWidgetId) {
		return couchbaseHelper.queryWidgetPrefById(appWidgetId);
	}

	public synchronized void saveWidgetPref(WidgetPref widgetPref) {
		couchbaseHelper.saveWidgetPref(widgetPref);
	}

	public synchronized void removeWidgetPref(int appWidgetId) {
		couchbaseHelper.removeWidgetPref(appWidgetId);
	}

	/**
	 * Save a copy of the event to database and return that copy.
	 */
	public Event saveEvent(Event event) {
		// Further steps work on the built copy, and the copy is what gets saved and returned.
		Event eventCopy = Event.newBuilder(event).build();
		Event oldEvent = null;
		// A lookup happens only when the copy carries a document id. With no id, or no stored
		// match, the copy keeps the id it has and is saved as is.
		if (eventCopy.getDocId() != null) {
			oldEvent = couchbaseHelper.queryEventById(eventCopy.getDocId());
		}
		if (oldEvent != null) {
			eventCopy.setDocId(oldEvent.getDocId());
		}
		// Runs on the copy before saving, so whatever it changes is what gets persisted and handed
		// back.
		eventCopy.updateRecurringEvent();
		couchbaseHelper.saveEvent(eventCopy);
		return eventCopy;
	}

	/**
	 * The cursor must come from a query over styleColumns, because each value is read by position.
	 * Only id, name, color, font and the background, title and border colors are set.
	 */
	private static Style createStyleFromCursor(Cursor c) {
		Style style = new Style();
		style.setId(c.getInt(0));
		style.setName(c.getString(1));
		style.setColor(c.getInt(2));
		style.setFontId(c.getInt(3));
		style.setBgColor(c.getInt(8));
		style.setTitleColor(c.getInt(9));
		style.setBorderColor(c.getInt(10));
		return style;
	}

	/**
	 * Get style from database by id, or the default style when id is null or not found.
	 */
	public Style getStyle(String id) {
		// A null id returns the default style without querying the store.
		if (id == null) {
			return Style.newDefaultStyle();
		}
		Style style = couchbaseHelper.queryStyleById(id);
		// An unknown id also falls back to the default, so callers of getStyle never receive null.
		if (style == null) {
			style = Style.newDefaultStyle();
		}
		return style;
	}

	public synchronized void removeStyle(String id) {
		couchbaseHelper.removeStyle(id);
	}

	public synchronized void removeStyle(Style style) {
		couchbaseHelper.removeStyle(style);
	}

	public synchronized void saveStyle(Style style) {
		couchbaseHelper.saveStyle(style);
	}

	public synchronized void updateStyle(Style style) {
		couchbaseHelper.queryStyleById(style.getDocId());
		couchbaseHelper.saveStyle(style);
	}

	public boolean containsEvent(String eventName) {
		// True when getEvent finds at least one event with that exact name.
		return getEvent(eventName) != null;
	}

	public User getUser() {
		return couchbaseHelper.getUser();
	}

	public void saveUser(User user) {
		couchbaseHelper.saveUser(user);
	}

	public Properties getAppProperties() {
		return couchbaseHelper.getAppProperties();
	}

	public Properties getBackgroundMap() {
		return couchbaseHelper.getBackgroundMap();
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public synchronized void removeEvent(String docId) {
		// Looks the event up by document id, then removes it through the Event overload. The
		// nested call re-enters this instance's lock, which Java allows for synchronized methods.
		removeEvent(couchbaseHelper.queryEventById(docId));
	}

	public synchronized void removeEvent(Event event) {
		couchbaseHelper.removeEvent(event);
	}

	public Properties getEventProperties(String eventId) {
		return couchbaseHelper.getEventProperties(eventId);
	}

	public void onEvent(SaveSkinAction action) {
		Style skin = action.skin;
		// A null skin posts nothing. Otherwise one list change is posted when any event uses the
		// skin, then one data change per such event; three events give one list post plus three
		// data posts.
		if (skin != null) {
			List<Event> events = getEventsBySkinId(skin.getDocId());
			if (!events.isEmpty()) {
				EventBus.getDefault().post(new EventListChanged(getEventList()));
			}
			for (Event event : events) {
				EventBus.getDefault().post(new EventDataChanged(event));
			}
		}
	}

	public void onEvent(SaveEventAction action) {
		Event event = action.event;
		// The saved copy replaces the action's event, so listeners get the stored document id and
		// the recurrence changes. The list post goes out before the single-event post.
		event = saveEvent(event);
		EventBus.getDefault().post(new EventListChanged(getEventList()));
		EventBus.getDefault().post(new EventDataChanged(event));
	}

	public void onEvent(RemoveEventByIdAction action) {
		// The full list is re-queried after removal, so listeners see the list without the removed
		// event.
		removeEvent(action.eventId);
		EventBus.getDefault().post(new EventListChanged(getEventList()));
	}

	public void onEvent(RemoveEventAction action) {
		removeEvent(action.event);
		EventBus.getDefault().post(new EventListChanged(getEventList()));
	}

	public void onEvent(CountdownExpireAction action) {
		Event event = action.event;
		// Only recurring events whose updateRecurringEvent returns true are saved and announced.
		// That call changes the action's own event, and saveEvent then runs updateRecurringEvent
		// again on its copy.
		if (event.recurringEnabled()) {
			if (event.updateRecurringEvent()) {
				saveEvent(event);
				EventBus.getDefault().post(new EventListChanged(getEventList()));
				// Posts the action's event rather than the copy saveEvent returns.
				EventBus.getDefault().post(new EventDataChanged(event));
			}
		}
	}

	public void onEvent(LoadSharedEventAction action) {
		new StringBuilder("downloading event ").append(action.shareId);
		// The download job is queued before the manager is started. This handler posts nothing
		// itself; any result comes from the job.
		CountdownApplication.getInstance().getJobManager().addJob(new DownloadSharedEventJob(action.shareId));
		CountdownApplication.getInstance().getJobManager().start();
	}

	public void onEvent(LoadEventAction action) {
		Event event = getEventById(action.eventId);
		// An unknown id posts nothing, so listeners get no signal for a missing event.
		if (event != null) {
			EventBus.getDefault().post(new EventDataChanged(event));
		}
	}
}
