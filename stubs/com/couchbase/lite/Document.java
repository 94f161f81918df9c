// Stand-in for Couchbase Lite 1.x com.couchbase.lite.Document: revisioned JSON document with CouchDB-style conflict checks.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Document {
    private final Database db;
    private final String id;

    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    Document(Database db, String id) {
        this.db = db;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isDeleted() {
        Map<String, Object> stored = db.stored(id);
        return stored != null && Boolean.TRUE.equals(stored.get("_deleted"));
    }

    public SavedRevision getCurrentRevision() {
        // Returns an empty SavedRevision with no id or properties, unlike Couchbase Lite, whose
        // revision object carries both.
        return getCurrentRevisionId() == null ? null : new SavedRevision();
    }

    public String getCurrentRevisionId() {
        Map<String, Object> stored = db.stored(id);
        return stored == null || Boolean.TRUE.equals(stored.get("_deleted")) ? null : (String) stored.get("_rev");
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> stored = db.stored(id);
        if (stored == null || Boolean.TRUE.equals(stored.get("_deleted"))) return null;
        stored.put("_id", id);
        return stored;
    }

    public Map<String, Object> getUserProperties() {
        Map<String, Object> props = getProperties();
        return props == null ? null : UnsavedRevision.user(props);
    }

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        synchronized (db) {
            Map<String, Object> stored = db.stored(id);
            String current = getCurrentRevisionId();
            Object rev = properties.get("_rev");
            if (rev == null ? current != null : !rev.equals(current)) throw new CouchbaseLiteException("409 conflict " + id);
            boolean deleted = Boolean.TRUE.equals(properties.get("_deleted"));
            if (deleted && current == null) throw new CouchbaseLiteException("404 not found " + id);
            int generation = stored == null ? 0 : Integer.parseInt(((String) stored.get("_rev")).split("-")[0]);
            // The suffix is random here, while Couchbase Lite derives it from a digest of the
            // revision, so identical edits get different ids.
            String newRev = (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> body = UnsavedRevision.user(properties);
            body.put("_rev", newRev);
            if (deleted) body.put("_deleted", true);
            db.write(id, body);
        }
    }

    public void update(DocumentUpdater updater) throws CouchbaseLiteException {
        synchronized (db) {
            Map<String, Object> props = getProperties();
            UnsavedRevision revision = new UnsavedRevision(props == null ? new HashMap<String, Object>() : props);
            if (updater.update(revision)) putProperties(revision.properties);
        }
    }

    public void purge() throws CouchbaseLiteException {
        synchronized (db) {
            if (db.stored(id) == null) throw new CouchbaseLiteException("404 not found " + id);
            db.write(id, null);
        }
    }
}
