/*
 * Stores countdown events, their skins (styles), widget preferences, the user, the authorization
 * and badges as documents in one local Couchbase Lite database, converting between domain objects
 * and property maps with Jackson or Gson. Each document carries a "type" property, and map/reduce
 * views select events and skins by it. Saving an event first resolves its style, posting new skins
 * (deduplicated by checksum) and storing only the skin id on the event. Reading an event
 * reattaches its style by that id and may write the event back when its recurrence moves on.
 * Key-value settings are kept in documents through Properties subclasses that read and write the
 * document directly.
 */
package hdn.android.countdown.db.couchbase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Badge;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.util.CountdownUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One instance owns one Manager and Database handle; every method goes through these and through
 * the cached default style and properties objects held in the fields below.
 */
public class CouchbaseHelper {

    /**
     * Changing this name opens a different database file, so previously stored documents would no
     * longer be seen.
     */
    public static final String DATABASE_NAME = "final-countdown-cb";
    public static final String DOCUMENT_TYPE_SKIN = "skin";
    public static final String DOCUMENT_TYPE_EVENT = "event";
    public static final String TAG = CouchbaseHelper.class.getName();

    public static final String DEFAULT_SKIN_ID = "DEFAULT_SKIN";
    /**
     * Serves both as the document id prefix for widget preferences and as their "type" value, so
     * the widget view matches on the prefix itself.
     */
    private static String widgetPrefPrefix = "widget:";
    private static String defaultUserDocId = "DEFAULT_USER";
    private static String authDocId = "AUTH_KEY";
    private static String appPropertiesDocId = "APP_PROPERTIES";
    private static String backgroundMapDocId = "BACKGROUND_MAP";
    /**
     * Jackson handles events, styles and widget preferences; Gson handles user, authorization and
     * badge documents.
     */
    private final ObjectMapper objectMapper;
    private Database database;
    private Manager manager;

    private Gson gson;

    /**
     * Cached after the first getDefaultStyle call; later changes to the stored default skin
     * document are not reread.
     */
    private Style defaultStyle;

    /**
     * Created lazily and then reused, so all callers share one Properties object per document.
     */
    private AppProperties appProperties;
    private AppProperties backgroundMap;

    public CouchbaseHelper(Context ctx) {

        try {

            // Any database failure surfaces as IllegalArgumentException, so a constructed helper
            // always has an open database.
            manager = new Manager(new AndroidContext(ctx), Manager.DEFAULT_OPTIONS);
            database = manager.getDatabase(DATABASE_NAME);
            objectMapper = CountdownApplication.getInstance().getObjectMapper();
            gson = CountdownApplication.getInstance().getGson();

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e); // chain the exception;
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e); // chain the exception;
        }
    }

    /**
     * Events that already carry a docId are skipped; saveEvent sets the new id on each event it
     * saves.
     */
    public void migrateEvents(List<Event> events) {
        for (Event event : events) {
            if (TextUtils.isEmpty(event.getDocId())) {
                saveEvent(event);
            }
        }
    }

    /**
     * Each style goes through postStyle, so a style without an id whose checksum matches a stored
     * skin reuses that skin instead of creating a copy.
     */
    public void migrateStyles(List<Style> styles) {
        for (Style style : styles) {
            postStyle(style);
        }

    }

    /**
     * Creates or overwrites the event document and returns its id; the event's style is stored
     * separately and only its skin id is written into the event.
     */
    public String saveEvent(Event event) {
        String eventId = event.getDocId();
        Document document = null;
        // An empty docId means a new event: createDocument assigns a generated id, while
        // getDocument returns or creates the document under the given id.
        if (TextUtils.isEmpty(eventId)) {

            document = database.createDocument();
            eventId = document.getId();
        } else {

            document = database.getDocument(eventId);
        }

        Log.d(TAG, "saving event " + eventId);

        Style style = event.getStyle();
        // if event has no style defined, assume we're referencing an existing one
        if (style == null && !TextUtils.isEmpty(event.getSkinId())) {
            event.setStyle(queryStyleById(event.getSkinId()));
        } else {

              // A non-default style is posted, which either reuses a stored skin with the same
              // checksum or writes a new one, and the event then points at that skin id.
              if (!Style.isDefaultSkin(style)) {
                  Log.d(TAG, "saving new skin ");
                  Style newStyle = postStyle(style);
                  event.setSkinId(newStyle.getDocId());
              } else {
                  // Called for its side effect: it creates the shared default skin document if it
                  // is missing or deleted.
                  getDefaultStyle();
                  event.setSkinId(DEFAULT_SKIN_ID);
              }
          }

        Map<String, Object> eventMap = objectMapper.convertValue(event, Map.class);

        eventMap.put("type", DOCUMENT_TYPE_EVENT);
        eventMap.put("docId", document.getId());
        // Putting the current revision id makes this write a successor of the latest revision; for
        // a new document it is null.
        eventMap.put("_rev", document.getCurrentRevisionId());
        // created dates before this cutoff are treated as unset
        if (event.getCreatedDate() < 1293922731000L) {
            // A createdDate of 0 falls below the cutoff and is stamped with the save time in the
            // stored map only; the Event object keeps its old value.
            eventMap.put("createdDate", System.currentTimeMillis());
        }

        try {
            document.putProperties(eventMap);
            // The id is set only after a successful write, so when a new event fails to save the
            // returned id is still empty.
            event.setDocId(document.getId());
        }
        catch (CouchbaseLiteException e) {

            Log.w(TAG, "event marked _deleted" + e.getMessage());
        }
        return event.getDocId();
    }

    /**
     * Writes a style under the id it already carries, without any checksum lookup.
     */
    public Style putStyle(Style style) {
        if (TextUtils.isEmpty(style.getDocId()))
            throw new IllegalArgumentException("empty doc id");

        if (style == null) {
            throw new IllegalArgumentException("null input parameter");
        }
        // The shared default skin is never written here; the style is returned unchanged.
        if (!DEFAULT_SKIN_ID.equals(style.getDocId())) {

            String styleId = style.getDocId();

            Document document = database.getDocument(styleId);

            Log.d(TAG, "putting style " + styleId);

            Map<String, Object> skinMap = objectMapper.convertValue(style, Map.class);

            skinMap.put("type", DOCUMENT_TYPE_SKIN);
            skinMap.put("docId", document.getId());
            skinMap.put("_rev", document.getCurrentRevisionId());
            if (style.getCreatedDate() < 1293922731000L) {
                skinMap.put("createdDate", System.currentTimeMillis());
            }
            // Writing to a deleted document revives it by clearing the tombstone flag in the new
            // revision.
            if (document.isDeleted()) skinMap.put("_deleted", false);
            try {
                document.putProperties(skinMap);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, document.getCurrentRevisionId(), e);
            }

        }
        return style;
    }

    /**
     * Saves a style and returns the stored instance, which is either the argument (now with its
     * docId set) or an existing skin with the same checksum.
     */
    public Style postStyle(Style style) {
        if (style == null)
            return null;

        if (Style.isDefaultSkin(style)) {
            style.setDocId(DEFAULT_SKIN_ID);
        }
        Document document = null;
        String styleDocId = style.getDocId();
        // The lookup runs for a style without an id, or for an edited copy of the default that
        // still carries DEFAULT_SKIN_ID, e.g. a default skin with a changed colour gets a new
        // document instead of overwriting the shared one.
        if (TextUtils.isEmpty(styleDocId) || (!Style.isDefaultSkin(style) && DEFAULT_SKIN_ID.equals(styleDocId))) {
            // check if a style with the same checksum already exists
            Style existing = queryStyleByChecksum(style.checksum());
            // When a stored style has the same checksum, the argument takes its docId and that
            // instance comes back instead of the argument.
            if (existing != null) {
                style.setDocId(existing.getDocId());
                return existing;
            }
            document = database.createDocument();
            styleDocId = document.getId();
        } else {
            // use the existing document id
            document = database.getDocument(styleDocId);
        }

        Log.d(TAG, "posting style " + styleDocId);

        Map<String, Object> skinMap = objectMapper.convertValue(style, Map.class);

        skinMap.put("type", DOCUMENT_TYPE_SKIN);
        skinMap.put("docId", document.getId());
        skinMap.put("_rev", document.getCurrentRevisionId());
        if (style.getCreatedDate() < 1293922731000L) {
            skinMap.put("createdDate", System.currentTimeMillis());
        }
        if (document.isDeleted()) skinMap.put("_deleted", false);
        try {
            document.putProperties(skinMap);
            // On a failed write the id is not updated, so a new style keeps its empty id.
            style.setDocId(document.getId());
        } catch (CouchbaseLiteException e) {
            Log.d(TAG, document.getCurrentRevisionId(), e);
        }
        return style;
    }


    /**
     * Keys event documents by eventName; unlike the events view it does not exclude events flagged
     * as removed.
     */
    private View getEventsByNameView() {
        View view = database.getView("eventsByName");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (DOCUMENT_TYPE_EVENT.equals(document.get("type"))) {
                        emitter.emit(document.get("eventName"), null);
                    }
                }
            };
            // setMap runs only while this View object has no map; changing the mapper logic needs
            // a new version string for the index to be rebuilt.
            view.setMap(map, "1.0");
        }
        return view;
    }

    /**
     * Keys active events by targetTime; events soft-deleted by removeEvent (removed = true) are
     * left out.
     */
    private View getEventsView() {
        View view = database.getView("events");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    Boolean removed = (Boolean) document.get("removed");
                    // Documents written before the removed flag existed count as not removed.
                    if (removed == null) removed = false;
                    if (DOCUMENT_TYPE_EVENT.equals(type) && !removed) {
                        emitter.emit(document.get("targetTime"), null);
                    }
                }
            };
            view.setMap(map, "1.1");
        }
        return view;
    }

    /**
     * Same key as the events view but keeps events flagged as removed, for callers that need
     * soft-deleted events too.
     */
    private View getEventsIncludeDeletedView() {
        View view = database.getView("events-include-deleted");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (DOCUMENT_TYPE_EVENT.equals(document.get("type"))) {
                        emitter.emit(document.get("targetTime"), null);
                    }
                }
            };
            view.setMap(map, "1.0");
        }
        return view;
    }

    public Event queryEventByName(String eventName) {
        View view = getEventsByNameView();

        Query query = view.createQuery();
        // Matches the event name exactly as the whole key.
        query.setKeys(Collections.singletonList(eventName));
        QueryEnumerator result = null;
        try {
            result = query.run();
            // Only the first matching row is examined; if that document is deleted the method
            // returns null even when other rows share the name.
            if (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                // filter out events marked for deletion
                if (document.isDeleted()) return null;
                Event event = eventFromDocument(document);
                Style style = queryStyleById(event.getSkinId());
                event.setStyle(style);
                return event;
            }
        } catch (CouchbaseLiteException e) {

        }
        // Also reached when the query throws, since that exception is dropped.
        return null;
    }

    public Event queryEventByNameNTime(String eventName, long epochTime) {
        View view = getEventsView();

        Query query = view.createQuery();
        // Rows are selected by target time first, then narrowed to the name in the loop, e.g. two
        // events at the same time but with different names yield only the named one.
        query.setKeys(Collections.singletonList(epochTime));
        QueryEnumerator result = null;
        try {
            result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                // filter out events marked for deletion
                if (document.isDeleted()) continue;
                String name = (String) document.getProperty("eventName");
                if (!TextUtils.equals(eventName, name)) continue;
                Event event = eventFromDocument(document);
                Style style = queryStyleById(event.getSkinId());
                event.setStyle(style);
                return event;
            }
        } catch (CouchbaseLiteException e) {

        }
        return null;
    }

    /**
     * Filters the full active event list in memory, so removed events are never returned.
     */
    public List<Event> queryEventsBySkinId(String styleDocId) {
        List<Event> allEvents = queryEvents();

        List<Event> styleEvents = new ArrayList<>();

        for (Event event : allEvents) {
            // TextUtils.equals treats two nulls as equal, so a null argument returns events that
            // have no skin id.
            if (TextUtils.equals(styleDocId, event.getSkinId())) {
                styleEvents.add(event);
            }
        }
        return styleEvents;
    }

    /**
     * Returns active events in targetTime order, each with its style attached; reading an event
     * can save it again through eventFromDocument.
     */
    public List<Event> queryEvents() {
        View view = getEventsView();

        Query query = view.createQuery();
        Log.d(TAG, "querying all events");

        List<Event> events = new ArrayList<>();

        try {
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                Event event = eventFromDocument(document);
                event.setStyle(queryStyleById(event.getSkinId()));
                events.add(event);

            }
        } catch (Exception e) {
            // Any failure stops the loop, and the events collected so far are still returned.
            Log.e(TAG, "error querying events", e);
        }
        return events;
    }

    /**
     * Uses the view that keeps removed events, so the result also holds soft-deleted events.
     */
    public List<Event> querySyncEvents() {
        View view = getEventsIncludeDeletedView();

        Query query = view.createQuery();
        Log.d(TAG, "querying sync events");
        query.setAllDocsMode(Query.AllDocsMode.INCLUDE_DELETED);

        List<Event> events = new ArrayList<>();

        try {
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();

                Event event = eventFromDocument(document);
                event.setStyle(queryStyleById(event.getSkinId()));
                events.add(event);

            }
        } catch (Exception e) {
            Log.e(TAG, "error querying styles", e);
        }
        return events;

    }

    /**
     * Reads every skin document; the view is keyed by the "id" property, and the rows are
     * converted to Style objects.
     */
    public List<Style> queryStyles() {
        View view = database.getView("skins");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (DOCUMENT_TYPE_SKIN.equals(document.get("type"))) {
                        emitter.emit(document.get("id"), null);
                    }
                }
            };
            view.setMap(map, "1.0");
        }

        Query query = view.createQuery();
        // Prefetch loads each row's document properties with the query, so getDocumentProperties
        // needs no separate document read.
        query.setPrefetch(true);


        List<Style> styles = new ArrayList<>();

        try {
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow row = result.next();
                Map<String, Object> documentProperties = row.getDocumentProperties();
                Style style = objectMapper.convertValue(documentProperties, Style.class);
                Log.d(TAG, "querying style " + style.getDocId());
                styles.add(style);
            }
        } catch (Exception e) {
            Log.e(TAG, "error querying styles", e);
        }
        return styles;

    }

    /**
     * Resolves a skin id to a Style: empty ids yield null, DEFAULT_SKIN_ID yields the cached
     * default, and any other id must name an existing skin document.
     */
    public Style queryStyleById(String styleDocId) {
        if (TextUtils.isEmpty(styleDocId)) return null;

        if (DEFAULT_SKIN_ID.equals(styleDocId)) {
            return getDefaultStyle();
        }
        Document styleDoc = database.getExistingDocument(styleDocId);
        if (styleDoc == null) return null;
        Object type = styleDoc.getProperty("type");
        // Guards against ids of non-skin documents, e.g. an event id passed by mistake returns
        // null.
        if (!DOCUMENT_TYPE_SKIN.equals(type)) return null;

        return objectMapper.convertValue(styleDoc.getUserProperties(), Style.class);
    }

    /**
     * Finds a stored style whose content checksum equals the argument; postStyle uses it to avoid
     * duplicate skins.
     */
    public Style queryStyleByChecksum(String checksum) {
        if (TextUtils.isEmpty(checksum)) return null;
        // the shared default style is returned directly
        if (checksum.equals(Style.DEFAULT.checksum())) return Style.DEFAULT;
        // Every skin is loaded and converted on each call, then compared one by one.
        for (Style s : queryStyles()) {
            if (checksum.equals(s.checksum())) return s;
        }

        return null;
    }

    /**
     * Returns null when the id names no document or a document that is not an event.
     */
    public Event queryEventById(String eventDocId) {
        Document eventDoc = database.getExistingDocument(eventDocId);
        if (eventDoc == null) return null;
        Object type = eventDoc.getProperty("type");
        if (!DOCUMENT_TYPE_EVENT.equals(type)) return null;

        Event event = eventFromDocument(eventDoc);
        Style style = queryStyleById(event.getSkinId());
        event.setStyle(style);

        return event;
    }

    /**
     * Builds the sharedEvents view (keyed by shareId, only for events that have one) on first use,
     * then looks up the event with the given share id.
     */
    public Event queryEventByShareId(String shareId) {
        Log.d(TAG, "queryEventByShareId() " + shareId);
        if (TextUtils.isEmpty(shareId)) return null;
        View eventByShareIdView = database.getView("sharedEvents");
        if (eventByShareIdView.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    String shareId = (String) document.get("shareId");
                    if (DOCUMENT_TYPE_EVENT.equals(type) && !TextUtils.isEmpty(shareId)) {
                        emitter.emit(shareId, null);
                    }
                }
            };
            eventByShareIdView.setMap(map, "1.0");
        }

        // The query has no key filter, so each shared event row is read and its shareId compared
        // in Java.
        Query query = eventByShareIdView.createQuery();
        QueryEnumerator result = null;

        try {
            result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                Log.d(TAG, "queryEventByShareId() shared event " + gson.toJson(document.getProperties()));
                // Deleted documents are skipped so a stale copy cannot be returned.
                if (document.isDeleted()) continue;
                Object sid = document.getProperty("shareId");
                if (shareId.equals(sid)) {
                    Event event = eventFromDocument(document);
                    Style style = queryStyleById(event.getSkinId());
                    event.setStyle(style);
                    Log.d(TAG, "queryEventByShareId() result " + gson.toJson(event));
                    return event;
                }

            }
        } catch (Exception e) {
            // return null
            Log.w(TAG, "queryEventByShareId() exception " + e.getMessage());
        }

        Log.d(TAG, "queryEventByShareId() result null");
        return null;
    }

    /**
     * The default skin is never deleted through this overload.
     */
    public void removeStyle(Style style) {
        if (Style.isDefaultSkin(style)) return;

        deleteDocument(style.getDocId());
    }

    /**
     * Unlike the Style overload, this deletes whatever document the id names, including
     * DEFAULT_SKIN_ID.
     */
    public void removeStyle(String styleDocId) {
        deleteDocument(styleDocId);
    }

    public void removeEvent(String eventDocId) {
        removeEvent(eventDocId, false);
    }

    /**
     * A soft delete keeps the document live but flagged removed, which hides it from the events
     * view while querySyncEvents still sees it; a hard delete also writes a tombstone.
     */
    public void removeEvent(String eventDocId, boolean hardDelete) {
        if (TextUtils.isEmpty(eventDocId)) return;

        Document eventDocument = database.getExistingDocument(eventDocId);
        if (eventDocument != null) {
            try {
                eventDocument.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> props = newRevision.getUserProperties();
                        // Each removal stamps lastUpdated so the change carries its own time.
                        props.put("lastUpdated", System.currentTimeMillis());
                        if (hardDelete) {
                            props.put("removed", true);
                            props.put("_deleted", true);
                        } else {
                            props.put("_deleted", false);
                            props.put("removed", true);
                        }
                        Log.d(TAG, "deleting event " + gson.toJson(props));

                        newRevision.setUserProperties(props);
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }

        // remove associated properties
        deleteDocument(createEventPropertiesId(eventDocId));
    }

    public void removeEvent(Event event) {
        removeEvent(event.getDocId());
    }

    /**
     * Writes a deletion revision instead of purging, so the document stays as a tombstone; empty
     * ids and missing documents are ignored.
     */
    private void deleteDocument(String docId) {
        if (TextUtils.isEmpty(docId)) return;

        Document eventDoc = database.getExistingDocument(docId);
        if (eventDoc != null) {
            try {
                eventDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> props = newRevision.getUserProperties();
                        props.put("lastUpdated", System.currentTimeMillis());
                        props.put("_deleted", true);
                        Log.d(TAG, "deleting document " + gson.toJson(props));
                        newRevision.setUserProperties(props);
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the stored user properties to an Event; when updateRecurringEvent reports a change,
     * the updated event is saved at once, so a read can also write.
     */
    private Event eventFromDocument(Document document) {
        Event event = objectMapper.convertValue(document.getUserProperties(), Event.class);

        // save only if the recurring event was updated
        if (event.updateRecurringEvent()) {
            saveEvent(event);
        }

        return event;
    }

    /**
     * Returns the shared default style, creating and storing it when its document is missing or
     * deleted; postStyle revives a deleted default document.
     */
    private Style getDefaultStyle() {
        if (defaultStyle == null) {
            Document defaultSkinDoc = database.getExistingDocument(DEFAULT_SKIN_ID);
            if (defaultSkinDoc == null || defaultSkinDoc.isDeleted()) {
                defaultStyle = Style.newDefaultStyle();
                defaultStyle.setDocId(DEFAULT_SKIN_ID);
                postStyle(defaultStyle);
            } else {
                defaultStyle = objectMapper.convertValue(defaultSkinDoc.getUserProperties(), Style.class);
            }
        }
        return defaultStyle;
    }

    /**
     * Loads all widget preferences and attaches each one's event, which is null when the event
     * document is gone.
     */
    public List<WidgetPref> queryWidgetPrefs() {
        View view = database.getView("widgetPrefs");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Widget documents store the prefix string itself as their type.
                    if (widgetPrefPrefix.equals(type)) {
                        emitter.emit(document.get("widgetId"), null);
                    }
                }
            };
            view.setMap(map, "1.0");
        }

        List<WidgetPref> widgetPrefs = new ArrayList<>();

        Query query = view.createQuery();
        query.setPrefetch(true);
        try {
            QueryEnumerator enumerator = query.run();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                WidgetPref widgetPref = objectMapper.convertValue(row.getDocumentProperties(), WidgetPref.class);
                Event event = queryEventById(widgetPref.getEventId());
                widgetPref.setEvent(event);
                widgetPrefs.add(widgetPref);
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "error querying widgetPrefs", e);
        }

        return widgetPrefs;
    }

    public WidgetPref queryWidgetPrefById(int widgetId) {
        // e.g. widget id 7 maps to document id "widget:7".
        String widgetDocId = widgetPrefPrefix + widgetId;
        Document widgetPrefDoc = database.getExistingDocument(widgetDocId);

        if (widgetPrefDoc == null || widgetPrefDoc.isDeleted()) return null;

        WidgetPref widgetPref = objectMapper.convertValue(widgetPrefDoc.getUserProperties(), WidgetPref.class);
        widgetPref.setEvent(queryEventById(widgetPref.getEventId()));

        return widgetPref;
    }

    /**
     * Purges the document instead of writing a deletion revision, so no tombstone is left behind.
     */
    public void removeWidgetPref(int widgetId) {
        String widgetDocId = widgetPrefPrefix + widgetId;
        Document widgetPrefDoc = database.getExistingDocument(widgetDocId);
        if (widgetPrefDoc != null) {
            try {
                widgetPrefDoc.purge();
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "error deleting widgetPref", e);
            }
        }
    }

    /**
     * Overwrites or creates the widget document under its prefixed id; a previously deleted
     * document is revived.
     */
    public void saveWidgetPref(WidgetPref widgetPref) {
        if (widgetPref == null) return;
        String widgetDocId = widgetPrefPrefix + widgetPref.getWidgetId();

        Document widgetPrefDoc = database.getDocument(widgetDocId);

        Map<String, Object> props = objectMapper.convertValue(widgetPref, Map.class);
        props.put("_rev", widgetPrefDoc.getCurrentRevisionId());
        props.put("type", widgetPrefPrefix);
        if (widgetPrefDoc.isDeleted()) props.put("_deleted", false);

        try {
            if (widgetPref.getEvent() != null)
                Log.d(TAG, "saving widgetpref " + widgetDocId + " event doc id " + widgetPref.getEvent().getDocId());
            else
                Log.d(TAG, "saving widgetpref " + widgetDocId + " event doc id " + widgetPref.getEvent());
            widgetPrefDoc.putProperties(props);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "error saving widgetPref", e);
        }
    }

    /**
     * Returns the stored user, or User.ANONYMOUS when the document is missing, deleted or has an
     * empty user id.
     */
    public User getUser() {
        User user = null;

        Document userDoc = database.getExistingDocument(defaultUserDocId);

        if (userDoc != null && !userDoc.isDeleted()) {

            // Gson converts the property map into a JSON tree and then into User.
            user = gson.fromJson(gson.toJsonTree(userDoc.getUserProperties()), User.class);
        }

        if (user == null || TextUtils.isEmpty(user.getUserId()))
            return User.ANONYMOUS;

        return user;
    }

    /**
     * Writes the user to the single fixed user document, replacing its previous properties.
     */
    public void saveUser(User user) {

        Log.e(TAG, "saving user" + user.getUserId());
        Document userDoc = database.getDocument(defaultUserDocId);

        Map<String, Object> props = gson.fromJson(gson.toJsonTree(user), Map.class);
        props.put("type", "User");
        if (userDoc != null) {
            props.put("_rev", userDoc.getCurrentRevisionId());

            try {
                userDoc.putProperties(props);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "error saving user", e);
            }
        }
    }

    /**
     * Returns Authorization.ANONYMOUS only when the auth document is missing or deleted; its
     * contents are not checked.
     */
    public Authorization getAuth() {
        Authorization auth = null;

        Document userDoc = database.getExistingDocument(authDocId);

        if (userDoc != null && !userDoc.isDeleted()) {

            auth = gson.fromJson(gson.toJsonTree(userDoc.getUserProperties()), Authorization.class);
        }

        if (auth == null)
            return Authorization.ANONYMOUS;

        return auth;
    }

    /**
     * Replaces the single authorization document with the given object's fields.
     */
    public void saveAuth(Authorization auth) {
        try {
            Document authDoc = database.getDocument(authDocId);

            Map<String, Object> props = gson.fromJson(gson.toJsonTree(auth), Map.class);
            props.put("type", "Authorization");
            props.put("_rev", authDoc.getCurrentRevisionId());

            authDoc.putProperties(props);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "error saving authorization", e);
        }
    }

    /**
     * Returns null for a missing or deleted badge document.
     */
    public Badge getBadge(String documentId) {

        Document badgeDoc = database.getExistingDocument(documentId);

        if (badgeDoc != null && !badgeDoc.isDeleted()) {

            return gson.fromJson(gson.toJsonTree(badgeDoc.getUserProperties()), Badge.class);
        }

        return null;
    }

    /**
     * A null badge writes a deletion revision for the document; unlike the other save methods,
     * write failures reach the caller.
     */
    public void putBadge(String documentId, Badge badge) throws CouchbaseLiteException {
        Document badgeDoc = database.getDocument(documentId);
        Map<String, Object> props;
        if (badge != null) {
            props = gson.fromJson(gson.toJsonTree(badge), Map.class);
        } else {

            props = new HashMap<String, Object>();

        }
        props.put("type", "Badge");
        props.put("_rev", badgeDoc.getCurrentRevisionId());
        props.put("_deleted", badge == null);
        badgeDoc.putProperties(props);
    }

    // standard factory for AppProperties and EventProperties documents
    private static synchronized Document getOrCreateDocument(Database db, String docId, String type) {
        // static synchronized, so two callers cannot both find the document missing and both write
        // its first revision; an existing document is returned untouched.
        Document doc = db.getExistingDocument(docId);
        if (doc == null) {
            doc = db.getDocument(docId);

            Map<String, Object> props = new HashMap<String, Object>();
            props.put("_rev", doc.getCurrentRevisionId());
            props.put("type", type);

            try {
                doc.putProperties(props);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "error saving user", e);
            }
        }
        return doc;
    }

    /**
     * Derives a stable properties document id from the event id, so the same event always maps to
     * the same document.
     */
    private static String createEventPropertiesId(String eventDocId) {
        String hash = CountdownUtils.createUniqueHash("Event Properties" + eventDocId);
        // Document ids starting with an underscore are reserved in Couchbase Lite, so a leading
        // underscore is replaced with a colon.
        hash = hash.replaceFirst("^_", ":");
        return hash;
    }

    /**
     * A new object is created on every call, but each one reads and writes the same document.
     */
    public Properties getEventProperties(String eventDocId) {
        return new EventProperties(database, createEventPropertiesId(eventDocId));
    }

    /**
     * synchronized so concurrent first calls share one instance.
     */
    public synchronized Properties getAppProperties() {
        if (appProperties == null) {
            appProperties = new AppProperties(database, appPropertiesDocId);
        }
        return appProperties;
    }

    public synchronized Properties getBackgroundMap() {
        if (backgroundMap == null) {
            backgroundMap = new AppProperties(database, backgroundMapDocId);
        }
        return backgroundMap;
    }

    /**
     * Behaves exactly like AppProperties; only the type name differs.
     */
    public static class EventProperties extends AppProperties {
        public EventProperties(Database database, String docId) {
            super(database, docId);
        }


    }

    /**
     * A Properties view over one database document: putAll, setProperty and getProperty go to the
     * document, while inherited Hashtable methods such as get or keySet see only the in-memory
     * table, which these overrides never fill.
     */
    public static class AppProperties extends Properties {
        private String docId;
        private Database db;
        private Document doc;

        public AppProperties(Database db, String docId) {
            this.db = db;
            this.docId = docId;
            // The document is created with only a type if it does not exist yet, so later reads
            // find a current revision.
            doc = getOrCreateDocument(db, docId, "Properties");
        }

        /**
         * Merges the given entries into the document's properties and always writes a new
         * revision, even when no value changed.
         */
        @Override
        public synchronized void putAll(Map<?, ?> map) {

            // Starts from all properties, including _id and _rev, so existing keys survive the
            // merge.
            Map<String, Object> props = new HashMap<String, Object>(doc.getProperties());

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys must be Strings; any other key type fails with ClassCastException.
                String key = (String) entry.getKey();
                Object value = entry.getValue();

                props.put(key, value);
            }

            if (doc != null) {
                props.put("_rev", doc.getCurrentRevisionId());
                try {
                    doc.putProperties(props);
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "error saving user", e);
                }
            }
        }

        /**
         * Returns the previous value, of whatever type was stored, and writes a new revision only
         * when the value changes.
         */
        @Override
        public synchronized Object setProperty(String key, String value) {
            Map<String, Object> props = new HashMap<String, Object>(doc.getUserProperties());

            Object ret = props.get(key);

            props.put(key, value);

            // A stored non-string value counts as null here, e.g. stored number 5 and new "5"
            // differ and are written, while "a" replacing "a" writes nothing.
            if (!TextUtils.equals(value, ret instanceof String ? (String) ret : null)) {

                if (doc != null) {
                    props.put("_rev", doc.getCurrentRevisionId());
                    try {
                        doc.putProperties(props);
                    } catch (CouchbaseLiteException e) {
                        Log.e(TAG, "error saving user", e);
                    }
                }
                Log.d(TAG, String.format("put property %s %s", key, value));
            }
            return ret;
        }

        @Override
        public synchronized String getProperty(String key) {
            return getProperty(key, null);
        }

        /**
         * Stored values must be strings; the cast fails for any other stored type.
         */
        @Override
        public synchronized String getProperty(String key, String defaultValue) {
            String ret = defaultValue;

            // A document without a current revision yields the default value.
            if (doc.getCurrentRevision() != null) {
                Map<String, Object> map = doc.getUserProperties();
                if (map != null) {
                    Object value = map.get(key);
                    if (value != null) {
                        ret = (String) value;
                    }
                }
            }

            Log.d(TAG, String.format("get property %s %s", key, ret));
            return ret;
        }
    }
}
