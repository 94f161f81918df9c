/*
 * Keeps the app's countdown events, skins, widget settings, user, authorization, badges and app
 * properties, and answers requests that arrive as EventBus action posts. Most reads and writes go
 * through one shared Couchbase helper; a SQLite database with versioned migrations is kept, and
 * the event list is read from it only by getSqliteEventList. Each onEventBackgroundThread handler
 * does its store work and then posts change events such as EventListChanged or AppPropertyChanged
 * back on the default bus. When the "cloud.backup.enabled" property is "true", saved and removed
 * events are mirrored to Firebase under users/<userId>/events/<docId>, and remote changes come
 * back through FirebaseSyncListeners and SyncEventsAction. The Firebase connection is opened when
 * authorization arrives or an activity is running, and closed on screen off or 15 seconds after an
 * activity stops; firebaseListeners and idleTimer are the state those handlers share.
 */
package hdn.android.countdown.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;
import com.thefinestartist.utils.content.Res;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.db.couchbase.CouchbaseHelper;
import hdn.android.countdown.domain.Badge;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.ActivityStatusEvent;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.AppPropertyChanged;
import hdn.android.countdown.eventbus.AuthorizationChanged;
import hdn.android.countdown.eventbus.BadgeChanged;
import hdn.android.countdown.eventbus.CountdownExpireAction;
import hdn.android.countdown.eventbus.DisableCloudBackupAction;
import hdn.android.countdown.eventbus.EnableCloudBackupAction;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.eventbus.FirebaseSyncComplete;
import hdn.android.countdown.eventbus.LoadEventAction;
import hdn.android.countdown.eventbus.LoadSharedEventAction;
import hdn.android.countdown.eventbus.PutBadgeAction;
import hdn.android.countdown.eventbus.QueryAppFeatureAction;
import hdn.android.countdown.eventbus.QueryAppPropertyAction;
import hdn.android.countdown.eventbus.QueryAuthorizationAction;
import hdn.android.countdown.eventbus.QueryBadgeAction;
import hdn.android.countdown.eventbus.QueryUserAction;
import hdn.android.countdown.eventbus.RemoveEventAction;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.RemoveSkinByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.SaveSkinAction;
import hdn.android.countdown.eventbus.ScreenStatusChanged;
import hdn.android.countdown.eventbus.SkinDataChanged;
import hdn.android.countdown.eventbus.SkinListChanged;
import hdn.android.countdown.eventbus.SyncEventsAction;
import hdn.android.countdown.eventbus.UpdateAuthorizationAction;
import hdn.android.countdown.eventbus.UpdatePropertyAction;
import hdn.android.countdown.eventbus.UpdateUserProfileAction;
import hdn.android.countdown.eventbus.UserProfileChanged;
import hdn.android.countdown.invite.ReferralChangeListener;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.sync.FirebaseEventsListener;
import hdn.android.countdown.util.CountdownUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * One instance does all the bus work: the constructor registers it, and every
 * onEventBackgroundThread method runs on EventBus's background thread, not the caller's.
 */
public class CountdownStore {
    public static final String TAG = CountdownStore.class.getName();

    /**
     * Event column names, used by the CREATE TABLE in onCreate, the ALTER TABLE steps in onUpgrade
     * and the eventColumns projection; renaming one changes the schema of new databases but not of
     * ones already on disk.
     */
    public static final String STYLE_COLUMN = "style";
    public static final String TARGET_TIME_COLUMN = "target_time";
    public static final String EVENT_NOTIFIED_COLUMN = "event_notified";
    public static final String WIDGET_STYLE_COLUMN = "widget_style";
    public static final String EVENT_NAME_COLUMN = "name";
    public static final String REMINDER_TIME_COLUMN = "reminder_time";
    public static final String REMINDER_TONE_COLUMN = "reminder_tone";
    public static final String ALARM_TONE_COLUMN = "alarm_tone";
    public static final String TIMEZONE_OFFSET_COLUMN = "timezone_offset";
    public static final String TIMEZONE_COLUMN = "timezone";
    public static final String COUNT_UP_COLUMN = "count_up";
    public static final String RECURRING_COLUMN = "recurring";
    public static final String REMINDER_COLUMN = "reminder";
    public static final String IMAGE_COLUMN = "image";
    public static final String NOTE_COLUMN = "note";
    public static final String CREATED_TIME_COLUMN = "created_time";
    public static final String BACKGROUND_IMAGE_COLUMN = "bg_image";

    /**
     * Style column names; "name" is also EVENT_NAME_COLUMN, which is fine because the two live in
     * different tables.
     */
    public static final String STYLE_BG_COLOR_COLUMN = "bg_color";
    public static final String STYLE_BG_OPACITY_COLUMN = "bg_opacity";
    public static final String STYLE_BORDER_COLUMN = "border";
    public static final String STYLE_BORDER_COLOR_COLUMN = "border_color";
    public static final String STYLE_COLOR_COLUMN = "color";
    public static final String STYLE_FONT_COLUMN = "font";
    public static final String STYLE_GRADIENT_COLUMN = "gradient";
    public static final String STYLE_HEIGHT_COLUMN = "height";
    public static final String STYLE_ICON_COLUMN = "icon";
    public static final String STYLE_TITLE_COLOR_COLUMN = "title_color";
    public static final String STYLE_WIDTH_COLUMN = "width";
    public static final String STYLE_BACKGROUND_COLUMN = "background";
    public static final String STYLE_ORIENTATION_COLUMN = "orientation";
    public static final String STYLE_NAME_COLUMN = "name";
    public static final String STYLE_ID_COLUMN = "id";


    /**
     * Opens the SQLite file "final_countdown"; onCreate builds the full schema for a new install,
     * while onUpgrade walks an older file forward one version step at a time.
     */
    static class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context) {
            // Schema version 10; a file that is already at 8 or 9 gets no statements from
            // onUpgrade, because its last step is guarded by oldVersion < 8.
            super(context, "final_countdown", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The event table is keyed by name with ON CONFLICT REPLACE, so inserting a second row
            // with the same name replaces the first instead of failing; names are unique in this
            // table.
            db.execSQL(
                    "CREATE TABLE event( "
                            + EVENT_NAME_COLUMN + " TEXT PRIMARY KEY ON CONFLICT REPLACE, "
                            + TARGET_TIME_COLUMN + " INTEGER, "
                            + WIDGET_STYLE_COLUMN + " TEXT, "
                            + ALARM_TONE_COLUMN + " TEXT, "
                            + REMINDER_TIME_COLUMN + " TEXT, "
                            + REMINDER_TONE_COLUMN + " TEXT, "
                            + TIMEZONE_OFFSET_COLUMN + " INTEGER, "
                            + EVENT_NOTIFIED_COLUMN + " BOOLEAN default 0,"
                            + COUNT_UP_COLUMN + " BOOLEAN default 0,"
                            + RECURRING_COLUMN + " INTEGER default 0,"
                            + REMINDER_COLUMN + " INTEGER default 0,"
                            + STYLE_COLUMN + " INTEGER default 0,"
                            + IMAGE_COLUMN + " BLOB,"
                            + NOTE_COLUMN + " TEXT,"
                            + CREATED_TIME_COLUMN + " INTEGER,"
                            + BACKGROUND_IMAGE_COLUMN + " TEXT,"
                            + TIMEZONE_COLUMN + " TEXT"
                            + ");"
            );
            // Must stay the same as the style table built in onUpgrade's version-5 step, so a new
            // install and an upgraded one end up with the same columns.
            db.execSQL("CREATE TABLE style( "
                            + STYLE_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + STYLE_NAME_COLUMN + " TEXT, "
                            + STYLE_COLOR_COLUMN + " INTEGER, "
                            + STYLE_FONT_COLUMN + " INTEGER, "
                            + STYLE_ICON_COLUMN + " INTEGER, "
                            + STYLE_BORDER_COLUMN + " INTEGER, "
                            + STYLE_BG_OPACITY_COLUMN + " INTEGER, "
                            + STYLE_GRADIENT_COLUMN + " INTEGER, "
                            + STYLE_BG_COLOR_COLUMN + " INTEGER, "
                            + STYLE_TITLE_COLOR_COLUMN + " INTEGER, "
                            + STYLE_BORDER_COLOR_COLUMN + " INTEGER, "
                            + STYLE_BACKGROUND_COLUMN + " INTEGER, "
                            + STYLE_ORIENTATION_COLUMN + " INTEGER, "
                            + STYLE_WIDTH_COLUMN + " INTEGER, "
                            + STYLE_HEIGHT_COLUMN + " INTEGER "
                            + ");"
            );
        }

        /**
         * Each block runs when the stored version is below its number, and the blocks run top to
         * bottom, so a file at version 3 runs the 4, 5, 6, 7 and 8 blocks in that order. The order
         * matters: the version-4 and version-5 UPDATEs write into columns their own ALTER TABLE
         * has just added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                // default 0 so rows that existed before this column read as not counting up.
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + COUNT_UP_COLUMN + " BOOLEAN" + " default 0" + ";");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + RECURRING_COLUMN + " INTEGER" + ";");
            }
            if (oldVersion < 4) {
                // Adds the numeric reminder code, then the UPDATEs below turn each old
                // reminder_time label into a code from 0 to 7; for example a row with '1 hour
                // before' gets 4. A label that matches none of them leaves reminder unset.
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + REMINDER_COLUMN + " INTEGER" + ";");
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=0" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='none';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=1" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='5 minutes before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=2" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='15 minutes before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=3" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='30 minutes before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=4" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='1 hour before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=5" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='2 hours before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=6" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='1 day before';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + REMINDER_COLUMN + "=7" + " WHERE "
                                + REMINDER_TIME_COLUMN + "='2 days before';"
                );
            }
            // Adds the numeric style code and fills it from the widget_style name, 0 to 9; for
            // example 'LCD_CYAN' becomes 8. Names not listed leave style unset.
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + STYLE_COLUMN + " INTEGER" + ";");
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=0" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='CLASSIC';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=1" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_WHITE';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=2" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_GREEN';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=3" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_BLUE';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=4" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_CYAN';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=5" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_YELLOW';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=6" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LED_RED';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=7" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LCD';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=8" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LCD_CYAN';"
                );
                db.execSQL("UPDATE " + CountdownStore.TABLE_EVENT + " SET "
                                + STYLE_COLUMN + "=9" + " WHERE "
                                + WIDGET_STYLE_COLUMN + "='LCD_GREEN';"
                );
                // Databases older than version 5 had no style table, so it is created here with
                // the same columns as in onCreate.
                db.execSQL("CREATE TABLE style( "
                                + STYLE_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + STYLE_NAME_COLUMN + " TEXT, "
                                + STYLE_COLOR_COLUMN + " INTEGER, "
                                + STYLE_FONT_COLUMN + " INTEGER, "
                                + STYLE_ICON_COLUMN + " INTEGER, "
                                + STYLE_BORDER_COLUMN + " INTEGER, "
                                + STYLE_BG_OPACITY_COLUMN + " INTEGER, "
                                + STYLE_GRADIENT_COLUMN + " INTEGER, "
                                + STYLE_BG_COLOR_COLUMN + " INTEGER, "
                                + STYLE_TITLE_COLOR_COLUMN + " INTEGER, "
                                + STYLE_BORDER_COLOR_COLUMN + " INTEGER, "
                                + STYLE_BACKGROUND_COLUMN + " INTEGER, "
                                + STYLE_ORIENTATION_COLUMN + " INTEGER, "
                                + STYLE_WIDTH_COLUMN + " INTEGER, "
                                + STYLE_HEIGHT_COLUMN + " INTEGER "
                                + ");"
                );
            }
            // Version 6 adds the image blob, note text and created time; existing rows get no
            // value in any of them.
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + IMAGE_COLUMN + " BLOB" + ";");
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + NOTE_COLUMN + " TEXT" + ";");
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + CREATED_TIME_COLUMN + " INTEGER" + ";");
            }
            // Version 7 adds the background image reference.
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + BACKGROUND_IMAGE_COLUMN + " TEXT" + ";");
            }
            // Version 8 adds the timezone name next to the older numeric timezone_offset.
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE " + CountdownStore.TABLE_EVENT + " ADD COLUMN "
                        + TIMEZONE_COLUMN + " TEXT" + ";");
            }
        }
    }

    /**
     * Holder class: the JVM builds the helper the first time this class is touched, once per
     * process, and class initialization is thread-safe. It needs the application instance to exist
     * by then.
     */
    static class SqliteHelperHolder {
        private static final SqliteHelper sqliteHelper = new SqliteHelper(CountdownApplication.getInstance());
    }

    /**
     * Returns the single per-process helper, shared by every CountdownStore.
     */
    public SqliteHelper getSqliteHelper() {
        return SqliteHelperHolder.sqliteHelper;
    }

    /**
     * onUpgrade uses this constant while onCreate writes "event" literally; the two must stay the
     * same string.
     */
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_STYLE = "style";
    /**
     * The order of this array fixes the cursor indices that cursorToEvent reads: 0 is name, 1
     * target_time, 7 event_notified, 11 style, 15 bg_image, 16 timezone. The last entry exposes
     * the SQLite rowid under the _id alias.
     */
    private static final String[] eventColumns = new String[]{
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
     * The order fixes the indices cursorToStyle reads: 0 id, 1 name, 2 color, 3 font, 8 bg_color,
     * 9 title_color, 10 border_color.
     */
    private static final String[] styleColumns = new String[]{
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

    /**
     * The application's Gson, used to log objects and to turn events into maps for Firebase
     * uploads.
     */
    final Gson gson;

    /**
     * The first getSqliteDb call opens the writable database, and that is the point where onCreate
     * or onUpgrade runs; the handle is then shared by all callers.
     */
    static class WritableDatabaseHolder {
        private static final SQLiteDatabase writableDb = SqliteHelperHolder.sqliteHelper.getWritableDatabase();
    }

    public SQLiteDatabase getSqliteDb() {
        return WritableDatabaseHolder.writableDb;
    }


    /**
     * Registering with the default bus is what starts the handler methods below receiving posts;
     * gson is set first because those handlers use it.
     */
    public CountdownStore(Context context) {
        gson = CountdownApplication.getInstance().getGson();
        EventBus.getDefault().register(this);
    }

    /**
     * Same holder pattern as for SQLite: one Couchbase helper per process, built from the
     * application instance on first use.
     */
    static class CouchbaseHelperHolder {
        private static final CouchbaseHelper helper = new CouchbaseHelper(CountdownApplication.getInstance());
    }

    /**
     * Building a CountdownStore touches the holder, so creating the store is enough to initialise
     * the Couchbase helper.
     */
    CouchbaseHelper couchbaseHelper = CouchbaseHelperHolder.helper;

    public CouchbaseHelper getCouchbaseHelper() {
        return CouchbaseHelperHolder.helper;
    }

    long lastUpdateTime = 0;

    /**
     * Maps one row of the eventColumns projection to an Event by position, not by name. Integer
     * flags count as true only when they equal 1. The style is not attached here;
     * getSqliteEventList does that.
     */
    private static Event cursorToEvent(Cursor cursor) {
        Event event = new Event();
        event.setEventName(cursor.getString(0));
        event.setTargetTime(cursor.getLong(1));
        event.setAlarmTone(cursor.getString(3));
        event.setReminderTime(cursor.getString(4));
        event.setReminderTone(cursor.getString(5));
        event.setEventNotified(cursor.getInt(7) == 1);
        event.setCountUp(cursor.getInt(8) == 1);
        event.setRecurring(cursor.getInt(9));
        event.setReminder(cursor.getInt(10));
        event.setStyleId(cursor.getInt(11));
        event.setBackgroundImage(cursor.getString(15));
        event.setTimezone(cursor.getString(16));
        return event;
    }

    public List<WidgetPref> getAllWidgetPrefs() {
        return couchbaseHelper.queryWidgetPrefs();
    }

    public Event getEventById(String id) {
        return couchbaseHelper.queryEventById(id);
    }

    /**
     * Logs the result as JSON before returning it, so every shared-event lookup shows up in the
     * debug log.
     */
    public Event getEventByShareId(String shareId) {
        Event event = couchbaseHelper.queryEventByShareId(shareId);
        Log.d(TAG, "getEventByShareId " + gson.toJson(event));
        return event;
    }

    public Event getEventByNameNTime(String eventName, long targetTime) {
        return couchbaseHelper.queryEventByNameNTime(eventName, targetTime);
    }

    public Event queryEventByName(String eventName) {
        return couchbaseHelper.queryEventByName(eventName);
    }

    public List<Event> getEventsBySkinId(String skinId) {
        return couchbaseHelper.queryEventsBySkinId(skinId);
    }

    public List<Event> getEventList() {
        return couchbaseHelper.queryEvents();
    }

    /**
     * Reads every row of the SQLite event table ordered by target_time ascending, and runs one
     * extra style query per row to attach its Style; the style is null when no style row has that
     * id.
     */
    public List<Event> getSqliteEventList() {
        List<Event> eventList = new ArrayList<Event>();
        Cursor cursor = queryEventCursor();
        while (cursor.moveToNext()) {
            Event event = cursorToEvent(cursor);
            event.setStyle(getSqliteStyle(event.getStyleId()));
            eventList.add(event);
        }
        // The cursor is closed only after the loop has copied every row into Event objects.
        cursor.close();
        return eventList;
    }

    /**
     * The id is bound as a string argument. Returns the first matching row, or null when there is
     * none.
     */
    public Style getSqliteStyle(int id) {
        String[] selectionArgs = {id + ""};
        Cursor cursor = getSqliteDb().query(TABLE_STYLE, styleColumns, STYLE_ID_COLUMN + " = ?", selectionArgs,
                null, null, STYLE_ID_COLUMN);
        Style style = null;
        if (cursor.moveToNext()) {
            style = cursorToStyle(cursor);
        }
        cursor.close();

        return style;
    }

    public List<Style> getStyleList() {
        return couchbaseHelper.queryStyles();
    }

    /**
     * The widget preference methods are synchronized on this store, so a read, save and remove for
     * widgets never run at the same time through it.
     */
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
     * Builds a fresh Event from the one given and, when it has a docId that already exists in
     * Couchbase, sets that stored docId on it. The recurrence is moved forward before saving. The
     * returned event is the object that was saved, and SaveEventAction builds the Firebase path
     * from its docId.
     */
    public Event saveEvent(Event event) {
        Event newEvent = Event.newBuilder(event).build();
        Event oldEvent = null;
        if (newEvent.getDocId() != null) {
            oldEvent = couchbaseHelper.queryEventById(newEvent.getDocId());
        }
        if (oldEvent != null) {
            newEvent.setDocId(oldEvent.getDocId());
        }
        newEvent.updateRecurringEvent();
        couchbaseHelper.saveEvent(newEvent);
        return newEvent;
    }

    /**
     * Reads only id, name, color, font and the three colors at indices 8, 9 and 10; the other
     * style columns are fetched but not copied.
     */
    private static Style cursorToStyle(Cursor cursor) {
        Style style = new Style();
        style.setId(cursor.getInt(0));
        style.setName(cursor.getString(1));
        style.setColor(cursor.getInt(2));
        style.setFontId(cursor.getInt(3));
        style.setBgColor(cursor.getInt(8));
        style.setTitleColor(cursor.getInt(9));
        style.setBorderColor(cursor.getInt(10));

        return style;
    }

    /**
     * A null id or an id with no stored style both give Style.newDefaultStyle(), so a missing skin
     * falls back to the default look instead of a null.
     */
    public Style getStyle(String skinId) {
        Style skin = null;
        if (skinId == null) {
            skin = Style.newDefaultStyle();
        } else {
            skin = couchbaseHelper.queryStyleById(skinId);
            if (skin == null) {
                skin = Style.newDefaultStyle();
            }
        }
        return skin;
    }

    public synchronized void removeStyle(String docId) {
        couchbaseHelper.removeStyle(docId);
    }

    public synchronized void removeStyle(Style style) {
        couchbaseHelper.removeStyle(style);
    }

    public synchronized void saveStyle(Style style) {
        couchbaseHelper.postStyle(style);
    }

    /**
     * True when an event with exactly this name is found in Couchbase.
     */
    public boolean containsEvent(String evtName) {
        return queryEventByName(evtName) != null;
    }


    public User getUser() {
        return couchbaseHelper.getUser();
    }

    /**
     * A null user is stored as User.ANONYMOUS, so getUser afterwards returns the anonymous user
     * and not the earlier one.
     */
    public void saveUser(User user) {
        if (user == null) {
            user = User.ANONYMOUS;
        }
        couchbaseHelper.saveUser(user);
    }

    public Properties getAppProperties() {
        return couchbaseHelper.getAppProperties();
    }

    /**
     * Reads the property "downloadSyncTime.<ownerId>"; for owner "abc" that is
     * downloadSyncTime.abc. A missing key gives 0, so a new owner downloads from the start; a
     * value that is not a number throws NumberFormatException.
     */
    public long getDownloadSyncTime(String ownerId) {
        String propertyKey = "downloadSyncTime." + ownerId;
        return Long.parseLong(getAppProperties().getProperty(propertyKey, "0"));
    }

    /**
     * Writes into the Properties object that getAppProperties returns, as a decimal string that
     * getDownloadSyncTime can parse back.
     */
    public void setDownloadSyncTime(String ownerId, long downloadSyncTime) {
        String propertyKey = "downloadSyncTime." + ownerId;
        getAppProperties().setProperty(propertyKey, String.valueOf(downloadSyncTime));
    }

    /**
     * Same scheme as the download time with the prefix "uploadSyncTime."; 0 when unset, so
     * registerFirebaseListeners then uploads every sync event with a later lastUpdated.
     */
    public long getUploadSyncTime(String ownerId) {
        String propertyKey = "uploadSyncTime." + ownerId;
        return Long.parseLong(getAppProperties().getProperty(propertyKey, "0"));
    }

    public void setUploadSyncTime(String ownerId, long uploadSyncTime) {
        String propertyKey = "uploadSyncTime." + ownerId;
        getAppProperties().setProperty(propertyKey, String.valueOf(uploadSyncTime));
    }

    public Properties getBackgroundMap() {
        return couchbaseHelper.getBackgroundMap();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Looks up the event by docId and hands it to removeEvent(Event); the lock on this is
     * reentrant, so the nested call does not block.
     */
    public synchronized void removeEvent(String docId) {
        removeEvent(couchbaseHelper.queryEventById(docId));
    }

    public synchronized void removeEvent(Event event) {
        couchbaseHelper.removeEvent(event);
    }

    public Properties getEventProperties(String eventId) {
        return couchbaseHelper.getEventProperties(eventId);
    }

    /**
     * No filter: every row of the SQLite event table, sorted by target_time ascending.
     */
    private Cursor queryEventCursor() {
        return getSqliteDb().query(TABLE_EVENT, eventColumns,
                null, null, null, null, TARGET_TIME_COLUMN);
    }

    public Authorization getAuthorization() {
        return couchbaseHelper.getAuth();
    }

    /**
     * Unlike most methods here, a failed Couchbase write is passed to the caller as
     * CouchbaseLiteException; both handlers that call it catch and log it.
     */
    public void putBadge(String key, Badge badge) throws CouchbaseLiteException {
        couchbaseHelper.putBadge(key, badge);
    }

    public Badge getBadge(String key) {
        return couchbaseHelper.getBadge(key);
    }

    // begin event listeners
    public void onEventBackgroundThread(RemoveSkinByIdAction action) {
        // The default skin's document is never removed. After any other removal, the full skin
        // list is posted so screens can redraw it.
        if (!CouchbaseHelper.DEFAULT_SKIN_ID.equals(action.docId)) {
            removeStyle(action.docId);
            EventBus.getDefault().post(new SkinListChanged(getStyleList()));

        }
    }

    /**
     * A style that Style.isDefaultSkin recognises is pinned to the default docId and id 0, so
     * saving it overwrites the one default document. Any other style that carries the default
     * docId has it cleared, so it is saved as a new style instead of replacing the default. A null
     * skin does nothing.
     */
    public void onEventBackgroundThread(SaveSkinAction action) {
        boolean isDefault = false;
        Style style = action.skin;
        if (style != null) {
            if (Style.isDefaultSkin(style)) {
                style.setDocId(CouchbaseHelper.DEFAULT_SKIN_ID);
                style.setId(0);
                isDefault = true;
            } else if (CouchbaseHelper.DEFAULT_SKIN_ID.equals(style.getDocId())) {
                style.setDocId(null);
            }

            saveStyle(style);

            // Saving the default skin posts nothing. For other skins, the skin list and the skin
            // itself are posted, and when events use that skin the event list and each of those
            // events are posted too.
            if (!isDefault) {
                EventBus.getDefault().post(new SkinListChanged(getStyleList()));
                EventBus.getDefault().post(new SkinDataChanged(style));
                // Looked up by the docId the style holds after saveStyle has run.
                List<Event> eventList = getEventsBySkinId(style.getDocId());
                if (!eventList.isEmpty()) {
                    EventBus.getDefault().post(new EventListChanged(getEventList()));
                    for (Event event : eventList) {
                        EventBus.getDefault().post(new EventDataChanged(event));
                    }
                }
            }
        }
    }

    public void onEventBackgroundThread(SaveEventAction action) {
        Log.d(TAG, "SaveEventAction " + action.event.getDocId());
        Event event = action.event;
        // An event with lastUpdated 0 is stamped with the current time, so the sync checks that
        // compare lastUpdated have a real value to work with.
        if(event.getLastUpdated() == 0) {
            event.setLastUpdated(System.currentTimeMillis());
        }
        // The recurrence is moved forward here and again inside saveEvent before the save.
        event.updateRecurringEvent();
        Event newEvent = saveEvent(event);
        // The event list is posted before the single changed event, and both are posted before any
        // Firebase upload is started.
        EventBus.getDefault().post(new EventListChanged(getEventList()));
        EventBus.getDefault().post(new EventDataChanged(newEvent));

        // prepareSyncEvent may change the event's background image to a remote URL before upload.
        // The remote path is users/<userId>/events/<docId>.
        if (isCloudBackupEnabled()) {
            CountdownStore.prepareSyncEvent(newEvent);
            User user = getUser();
            Firebase ref = new Firebase(Res.getString(R.string.firebase_url)).child("users")
                    .child(user.getUserId()).child("events").child(newEvent.getDocId());
           saveEventToFirebase(user, ref, newEvent);
        }
    }

    /**
     * Uploads one event and, once the write succeeds, moves the upload sync time forward. Removed
     * events are first flagged _deleted, which SyncEventsAction on another device turns back into
     * the removed flag.
     */
    private void saveEventToFirebase(final User user, Firebase eventsRef, final Event event) {
        Log.d(TAG, "saveEventToFirebase " + event.getDocId());
        if(event.isRemoved()) {
            event.set_deleted(true);
        }
        // Gson turns the event into a JSON tree and then an untyped Map, so fields can be dropped
        // by key; in such a map, numeric fields come back as Double.
        Map<String, Object> eventItem = gson.fromJson(gson.toJsonTree(event),   Map.class);
        // styleId, skinId, id, eventNotified and removed are left out of the uploaded map and stay
        // on this device only.
        eventItem.remove("styleId");
        eventItem.remove("skinId");
        eventItem.remove("id");
        eventItem.remove("eventNotified");
        eventItem.remove("removed");
        // The priority is the upload's wall-clock time, not lastUpdated; the download query in
        // FirebaseSyncListeners orders children by this priority.
        eventsRef.setValue(eventItem, System.currentTimeMillis(), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // The upload sync time only moves forward, so a late callback for an older event
                // never lowers it. A failed write leaves it, so the event is sent again later.
                if (firebaseError == null && event.getLastUpdated() > getUploadSyncTime(user.getUserId())) {
                    setUploadSyncTime(user.getUserId(), event.getLastUpdated());
                }
            }
        });
    }

    /**
     * Only the exact string "true" turns backup on; a missing property or any other value means
     * off.
     */
    public boolean isCloudBackupEnabled() {
        return "true".equals(getAppProperties().getProperty("cloud.backup.enabled"));
    }

    /**
     * Removes the event locally and posts the list first, so the screen updates even without a
     * connection. With backup on, the remote node is also removed, and only after that succeeds
     * does couchbaseHelper.removeEvent run again with true as its second argument.
     */
    public void onEventBackgroundThread(final RemoveEventByIdAction action) {
        Log.d(TAG, "RemoveEventByIdAction " + action.docId);
        removeEvent(action.docId);
        EventBus.getDefault().post(new EventListChanged(getEventList()));
        if (isCloudBackupEnabled()) {
            User user = getUser();
            Firebase ref = new Firebase(Res.getString(R.string.firebase_url)).child("users")
                    .child(user.getUserId()).child("events").child(action.docId);
            ref.removeValue(new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    Log.d(TAG, "RemoveEventByIdAction firebase remove complete " + action.docId);
                    if (firebaseError == null) {
                        couchbaseHelper.removeEvent(action.docId, true);
                    }
                }
            });
        }
    }

    /**
     * Calls the by-id handler directly on the same thread, not through the bus.
     */
    public void onEventBackgroundThread(RemoveEventAction action) {
        Log.d(TAG, "RemoveEventAction " + action.event.getDocId());
        onEventBackgroundThread(new RemoveEventByIdAction(action.event.getDocId()));
    }

    /**
     * Only recurring events whose updateRecurringEvent returns true are saved and posted; when the
     * countdown of any other event runs out, nothing is stored here.
     */
    public void onEventBackgroundThread(CountdownExpireAction action) {
        Event event = action.event;
        if (event.recurringEnabled() && event.updateRecurringEvent()) {
            saveEvent(event);
            EventBus.getDefault().post(new EventListChanged(getEventList()));
            EventBus.getDefault().post(new EventDataChanged(event));
        }
    }

    /**
     * The activity is started from the application context, and Android requires
     * FLAG_ACTIVITY_NEW_TASK for that; CLEAR_TOP closes any activities above an existing instance.
     * The event is cast to Parcelable, so an Event that is not Parcelable throws
     * ClassCastException here.
     */
    public void onEventBackgroundThread(LoadSharedEventAction action) {
        Log.d(TAG, "start shared event " + action.shareId);
        Intent intent = new Intent(CountdownApplication.getInstance(), CountdownActivity2.class);
        intent.putExtra(CountdownConstants.EVENT_KEY, (Parcelable) action.event);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CountdownApplication.getInstance().startActivity(intent);
    }

    /**
     * An id with no stored event posts nothing, so listeners get no reply.
     */
    public void onEventBackgroundThread(LoadEventAction action) {
        Event event = getEventById(action.eventId);
        if (event != null) {
            EventBus.getDefault().post(new EventDataChanged(event));
        }
    }

    /**
     * Saves the new authorization, posts it, then reconnects Firebase; registerFirebaseListeners
     * does nothing for an unauthenticated value. When backup is on, EnableCloudBackupAction is
     * posted so the login and upgrade checks run again against the new authorization.
     */
    public void onEventBackgroundThread(UpdateAuthorizationAction action) {
        Log.d(TAG, "onEvent UpdateAuthorizationAction " + CountdownApplication.getInstance().getGson().toJson(action.authorization));
        couchbaseHelper.saveAuth(action.authorization);
        EventBus.getDefault().post(new AuthorizationChanged(action.authorization));
        registerFirebaseListeners(action.authorization);
        if(isCloudBackupEnabled()) {
            EventBus.getDefault().post(new EnableCloudBackupAction(true));
        }
    }

    /**
     * Remote listeners of the current user; only the synchronized methods
     * registerFirebaseListeners, unregisterFirebaseListeners and the FirebaseSyncComplete handler
     * change it, so they never overlap.
     */
    private FirebaseSyncListeners firebaseListeners;

    /**
     * For an authenticated user, brings Firebase online, replaces any listener set with a new one
     * for that user, then uploads local changes made since the last completed upload. A null or
     * unauthenticated authorization leaves everything untouched.
     */
    private synchronized void registerFirebaseListeners(Authorization auth) {
        if (auth != null && auth.authenticated()) {
            Log.d(TAG, "registerFirebaseListeners");
            Firebase.goOnline();
            User user = auth.getUser();
            // The old listeners are stopped before new ones are built, so the same remote nodes
            // never have two listener sets attached at once.
            if (firebaseListeners != null) {
                firebaseListeners.stop();
                firebaseListeners = null;
            }
            if (firebaseListeners == null) {
                firebaseListeners = new FirebaseSyncListeners(user);
            } else if (firebaseListeners != null) {
                    firebaseListeners.stop();
                    firebaseListeners = new FirebaseSyncListeners(user);
            }
            Firebase ref = new Firebase(Res.getString(R.string.firebase_url)).child("users")
                .child(user.getUserId()).child("events");
            // With backup on, uploads every sync event changed after the last completed upload. For
            // example, with uploadSyncTime 1000, an event at 1200 is sent and one at 900 is not.
            long uploadSyncTime = getUploadSyncTime(user.getUserId());
            List<Event> events = new ArrayList<>();
            for (Event event : couchbaseHelper.querySyncEvents()) {
                if (isCloudBackupEnabled() && event.getLastUpdated() > uploadSyncTime) {
                    events.add(event);
                }
            }
            for (Event event : events) {
                // Each pending event may have its background image sent to S3 and its URL
                // rewritten before it is uploaded.
                prepareSyncEvent(event);
                Firebase fireRef = ref.child(event.getDocId());
                saveEventToFirebase(user, fireRef, event);
            }
        }
    }

    /**
     * Detaches all listeners and takes Firebase offline; nothing syncs until
     * registerFirebaseListeners runs goOnline again.
     */
    private synchronized void unregisterFirebaseListeners() {
        Log.d(TAG, "unregisterFirebaseListeners");
        if (firebaseListeners != null) {
            firebaseListeners.stop();
            firebaseListeners = null;
        }
        Firebase.goOffline();
    }

    /**
     * Rebuilds the listeners for the user in the event, so the new events query starts from the
     * download sync time stored at that point. An unauthenticated state leaves the listeners as
     * they are.
     */
    public synchronized void onEventBackgroundThread(FirebaseSyncComplete event) {
        Authorization auth = getAuthorization();
        if(auth.authenticated()) {
            Log.d(TAG, "FirebaseSyncComplete");
            if (firebaseListeners == null) {
                firebaseListeners = new FirebaseSyncListeners(event.user);
            } else if (firebaseListeners != null) {
                firebaseListeners.stop();
                firebaseListeners = new FirebaseSyncListeners(event.user);
            }
        }
    }

    /**
     * One user's set of remote subscriptions. For an anonymous user every field except user is
     * null, so nothing is attached and stop does nothing.
     */
    class FirebaseSyncListeners {
        private final Query eventsQuery;
        private final Firebase referralsRef;
        private final ValueEventListener referralListener;
        private final ChildEventListener eventsListener;
        private final Query priorityQuery;
        public final User user;

        public FirebaseSyncListeners(User user) {
            if (user.isAnonymous()) {
                this.user = user;
                eventsQuery = null;
                referralsRef = null;
                referralListener = null;
                eventsListener = null;
                priorityQuery = null;
            } else {
                referralListener = new ReferralChangeListener(user);
                eventsListener = new FirebaseEventsListener(user);
                this.user = user;
                Firebase ref = new Firebase(Res.getString(R.string.firebase_url));
                // Sends the events listener every child whose priority is at or after the stored
                // download sync time; since uploads set priority to the upload time, these are the
                // events written since then.
                eventsQuery = ref.child("users").child(user.getUserId()).child("events").orderByPriority()
                        .startAt(getDownloadSyncTime(user.getUserId()));
                // A second query on the same node covers the start of the priority order up to 0,
                // so children without a positive upload-time priority reach the same listener too.
                priorityQuery = ref.child("users").child(user.getUserId()).child("events").orderByPriority()
                        .startAt().endAt(0.0);
                referralsRef = ref.child("users").child(user.getUserId()).child("profile").child("referrals");
                // Both queries share one listener object, and stop has to remove that same
                // instance from each query to detach it.
                eventsQuery.addChildEventListener(eventsListener);
                priorityQuery.addChildEventListener(eventsListener);
                referralsRef.addValueEventListener(referralListener);
            }
        }

        /**
         * Removes each listener that was attached and skips the null fields of an anonymous user.
         */
        public void stop() {
            if (eventsQuery != null) {
                eventsQuery.removeEventListener(eventsListener);
            }
            if(priorityQuery!= null) {
                priorityQuery.removeEventListener(eventsListener);
            }
            if (referralsRef != null) {
                referralsRef.removeEventListener(referralListener);
            }
        }
    }

    /**
     * For a non-empty background image that is not already an S3 URL, queues an upload and points
     * the event at the S3 copy. The key hashes the device id plus the image URI, so the same image
     * on the same device always maps to the same key; a URI ending in "png" gives
     * "background/<hash>.png", anything else ".jpg". The event's URL changes as soon as the job is
     * queued, before the upload is done.
     */
    public static void prepareSyncEvent(Event event) {
        if (!TextUtils.isEmpty(event.getBackgroundImage()) &&
                !CountdownUtils.isS3Url(event.getBackgroundImage())) {
            String deviceId = Settings.Secure.getString(CountdownApplication.getInstance()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            String uidSource = deviceId + event.getBackgroundImage();
            String uid = CountdownUtils.createUniqueHash(uidSource);
            String extension = "jpg";
            if (event.getBackgroundImage().endsWith("png")) {
                extension = "png";
            }
            String s3Key = "background/" + uid + "." + extension;
            CountdownApplication.getInstance().getJobManager()
                    .addJob(UploadImageJob.newBuilder().withImageUri(event.getBackgroundImage())
                            .withExtension(extension)
                            .withS3Key(s3Key).withResample(true)
                            .withDeleteFile(false)
                            .build());
            // The background map links the new remote URL to the local URI it replaced, for a URI
            // that does not start with "http", so this device can still find the local file.
            Properties bgMap = CountdownApplication.getInstance().getDatastore().getBackgroundMap();
            String imageUri = event.getBackgroundImage();
            event.setBackgroundImage("https://s3.amazonaws.com/final-countdown/" + s3Key);
            if (!imageUri.startsWith("http")) {
                bgMap.setProperty(event.getBackgroundImage(), imageUri);
            }
        }
        // Removed events get the _deleted flag that the remote copy carries.
        if(event.isRemoved()) {
            event.set_deleted(true);
        }
    }

    /**
     * Backup is switched on only when the user is authenticated and has the "cloud.backup"
     * upgrade; otherwise the property is forced to "false". Either way AppPropertyChanged reports
     * the value that was stored. This handler does not connect or upload anything itself.
     */
    public void onEventBackgroundThread(EnableCloudBackupAction action) {
        Log.d(TAG, "EnableCloudBackupAction");
        Authorization authorization = getAuthorization();
        if (authorization == null || !authorization.authenticated()) {
            getAppProperties().setProperty("cloud.backup.enabled", "false");
            EventBus.getDefault().post(new AppPropertyChanged("cloud.backup.enabled", "false"));
        } else {
            if (!CountdownApplication.getInstance().hasUpgrade("cloud.backup")) {
                getAppProperties().setProperty("cloud.backup.enabled", "false");
                EventBus.getDefault().post(new AppPropertyChanged("cloud.backup.enabled", "false"));
            } else {
                getAppProperties().setProperty("cloud.backup.enabled", "true");
                EventBus.getDefault().post(new AppPropertyChanged("cloud.backup.enabled", "true"));
            }
        }
    }

    /**
     * Turns backup off without disconnecting; listeners stay attached until the screen goes off or
     * an activity stops.
     */
    public void onEventBackgroundThread(DisableCloudBackupAction action) {
        getAppProperties().setProperty("cloud.backup.enabled", "false");
        EventBus.getDefault().post(new AppPropertyChanged("cloud.backup.enabled", "false"));
    }

    /**
     * The old user is read before the save so referral counts can be compared. Every SKU's current
     * state is posted after each profile update. The badge is only given when the user id stays
     * the same and the referral count rises to a value found in SKU_REFERRAL_VALUES: 2 to 3 with 3
     * listed gives a badge, and 2 to 4 with only 3 listed gives none.
     */
    public void onEventBackgroundThread(UpdateUserProfileAction action) {
        Log.d(TAG, "onEvent UpdateUserProfileAction " + CountdownApplication.getInstance().getGson().toJson(action.user));
        User oldUser = getUser();
        saveUser(action.user);
        EventBus.getDefault().post(new UserProfileChanged(action.user));
        // Null on either side is treated as the anonymous user, so the id comparison below is
        // never made on a null user.
        if (oldUser == null) {
            oldUser = User.ANONYMOUS;
        }
        User newUser = action.user;
        if (newUser == null) {
            newUser = User.ANONYMOUS;
        }
        for (String sku : CountdownConstants.IN_APP_SKU_LIST) {
            EventBus.getDefault().post(new AppFeatureChanged(sku, CountdownApplication.getInstance()
                    .hasUpgrade(sku) ? "true" : "false"));
        }
        if (oldUser.getUserId().equals(newUser.getUserId()) && oldUser.getReferrals() < newUser.getReferrals()) {
            if (CountdownConstants.SKU_REFERRAL_VALUES.values().contains(newUser.getReferrals())) {
                Badge badge = Badge.newBuilder().withId("badge:upgrades.2").withAcknowledged(false)
                        .withValue(1).withMessage(CountdownApplication.getInstance().getString(R.string.feature_unlocked))
                        .build();
                try {
                    putBadge("badge:upgrades.2", badge);
                    EventBus.getDefault().post(new BadgeChanged(badge));
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Merges remote events into Couchbase by docId, and the newer lastUpdated wins. A remote event
     * unknown here, or strictly newer, is saved: local 1000 and remote 1200 saves the remote one,
     * while remote 1000 keeps the local one, because a tie keeps the local copy.
     */
    public void onEventBackgroundThread(SyncEventsAction action) {
        Log.d(TAG, "SyncEventsAction");
        List<Event> localEvents = couchbaseHelper.querySyncEvents();
        Map<String, Event> localMap = new HashMap<>();
        for (Event event : localEvents) {
            localMap.put(event.getDocId(), event);
        }
        List<Event> updateEvents = new ArrayList<>();
        int updates = 0;
        for (Event remoteEvent : action.syncEvents) {
            Event localEvent = localMap.get(remoteEvent.getDocId());
            if (localEvent == null || remoteEvent.getLastUpdated() > localEvent.getLastUpdated()) {
                Log.d(TAG, String.format("SyncEventsAction save event %s %s", remoteEvent.getDocId(), remoteEvent.getEventName()));
                // A remote _deleted flag becomes the local removed flag and is cleared, so the
                // event is stored as removed and not sent back already carrying the deletion flag.
                if(remoteEvent.is_deleted()) {
                    remoteEvent.setRemoved(true);
                    remoteEvent.set_deleted(false);
                }
                couchbaseHelper.saveEvent(remoteEvent);
                updateEvents.add(remoteEvent);
                EventBus.getDefault().post(new EventDataChanged(remoteEvent));
                updates++;
            }
        }
        // Only when something changed is the full event list posted, followed by each saved event.
        if (!updateEvents.isEmpty()) {
            EventBus.getDefault().post(new EventListChanged(getEventList()));
            for (Event event : updateEvents) {
                EventBus.getDefault().post(new EventDataChanged(event));
            }
        }
    }

    /**
     * Stores the value and posts the change; a key that is also an in-app SKU also posts
     * AppFeatureChanged so screens watching features update too.
     */
    public void onEventBackgroundThread(UpdatePropertyAction action) {
        Log.d(TAG, String.format("onEvent() UpdatePropertyAction %s | %s", action.key, action.value));
        getAppProperties().setProperty(action.key, action.value);
        EventBus.getDefault().post(new AppPropertyChanged(action.key, action.value));
        if (CountdownConstants.IN_APP_SKU_LIST.contains(action.key)) {
            EventBus.getDefault().post(new AppFeatureChanged(action.key, action.value));
        }
    }

    /**
     * Posts even when no badge is stored for the key; the BadgeChanged handler below ignores a
     * null badge.
     */
    public void onEventBackgroundThread(QueryBadgeAction action) {
        Badge badge = getBadge(action.key);
        EventBus.getDefault().post(new BadgeChanged(badge));
    }

    public void onEventBackgroundThread(PutBadgeAction action) {
        try {
            putBadge(action.key, action.badge);
            EventBus.getDefault().post(new BadgeChanged(action.badge));
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Only keys in Badge.BADGE_KEYS change the launcher icon count. An acknowledged badge sets 0,
     * which clears it, and an unacknowledged one with value 1 shows 1. This store also posts
     * BadgeChanged, so its own badge writes reach this handler.
     */
    public void onEventBackgroundThread(BadgeChanged event) {
        if (event.badge != null && Badge.BADGE_KEYS.contains(event.badge.id)) {
            int badgeCount = event.badge.acknowledged ? 0 : event.badge.value;
            ShortcutBadger.applyCount(CountdownApplication.getInstance(), badgeCount);
        }
    }

    public void onEventBackgroundThread(QueryUserAction action) {
        EventBus.getDefault().post(new UserProfileChanged(getUser()));
    }

    public void onEventBackgroundThread(QueryAuthorizationAction action) {
        EventBus.getDefault().post(new AuthorizationChanged(getAuthorization()));
    }

    /**
     * An empty key is ignored; an unknown key posts its change with a null value.
     */
    public void onEventBackgroundThread(QueryAppPropertyAction action) {
        if (!TextUtils.isEmpty(action.key)) {
            String value = getAppProperties().getProperty(action.key);
            EventBus.getDefault().post(new AppPropertyChanged(action.key, value));
        }
    }

    /**
     * Only keys in the in-app SKU list are answered, with "true" or "false" from hasUpgrade.
     */
    public void onEventBackgroundThread(QueryAppFeatureAction action) {
        if (!TextUtils.isEmpty(action.key) &&
                CountdownConstants.IN_APP_SKU_LIST.contains(action.key)) {
            String purchased = CountdownApplication.getInstance().hasUpgrade(action.key) ? "true" : "false";
            EventBus.getDefault().post(new AppFeatureChanged(action.key, purchased));
        }
    }

    /**
     * Pending delayed disconnect scheduled when an activity stops; null when none is scheduled or
     * after the idle event has come back.
     */
    private ScheduledFuture idleTimer;


    /**
     * One scheduler thread runs the idle timer, away from the bus thread that scheduled it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    /**
     * Screen off disconnects at once and cancels any pending idle timer, since there is nothing
     * left for it to do; reconnecting happens through STATUS_RUNNING, not here.
     */
    public void onEventBackgroundThread(ScreenStatusChanged statusChanged) {
        Log.d(TAG, "ScreenStatusChanged " + statusChanged.screenStatus);
        if (Intent.ACTION_SCREEN_OFF.equals(statusChanged.screenStatus)) {
            unregisterFirebaseListeners();
            if (idleTimer != null) {
                Log.d(TAG, "canceling idle timer");
                idleTimer.cancel(true);
            }
        }
    }

    public void onEventBackgroundThread(ActivityStatusEvent event) {
        Log.d(TAG, "ActivityStatusEvent " + event.status);
        // The cases are ActivityStatusEvent's status constants; any other status falls through the
        // switch and does nothing.
        switch(event.status) {
            // Running reconnects and cancels any pending idle timer.
            case ActivityStatusEvent.STATUS_RUNNING:
                registerFirebaseListeners(getAuthorization());
                if (idleTimer != null) {
                    Log.d(TAG, "canceling idle timer");
                    idleTimer.cancel(true);
                }
                break;
            // Stopped disconnects after 15 seconds unless cancelled first, then posts
            // ActivityStatusEvent.IDLE.
            case ActivityStatusEvent.STATUS_STOPPED:
                Log.d(TAG, "starting idle timer");
                // cancel(true) in the other cases may interrupt the run below if it has started;
                // after 15 seconds with no cancel it disconnects Firebase.
                idleTimer = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        unregisterFirebaseListeners();
                        // This store is itself subscribed to ActivityStatusEvent, so the posted
                        // IDLE event comes back through this same handler on the bus.
                        EventBus.getDefault().post(ActivityStatusEvent.IDLE);
                    }
                }, 15, TimeUnit.SECONDS);
                break;
            // Idle only forgets the timer reference. A timer already scheduled still fires.
            case ActivityStatusEvent.STATUS_IDLE:
                idleTimer = null;
                break;
        }

    }
}
