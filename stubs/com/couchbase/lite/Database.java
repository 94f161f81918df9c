// Stand-in for Couchbase Lite 1.x com.couchbase.lite.Database: documents kept as JSON, saved to one file per database on each change.
package com.couchbase.lite;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Database {
    static final ObjectMapper JSON = new ObjectMapper();
    private final File file;
    // docId -> JSON body holding "_rev" and, for tombstones, "_deleted"
    final TreeMap<String, String> docs = new TreeMap<>();
    private final Map<String, Document> documents = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();

    Database(File file) throws CouchbaseLiteException {
        this.file = file;
        try {
            if (file.exists()) {
                Map<String, Object> all = JSON.readValue(file, Map.class);
                for (Map.Entry<String, Object> e : all.entrySet()) {
                    docs.put(e.getKey(), JSON.writeValueAsString(e.getValue()));
                }
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    public synchronized Document createDocument() {
        return getDocument(UUID.randomUUID().toString().replace("-", ""));
    }

    public synchronized Document getDocument(String docId) {
        Document doc = documents.get(docId);
        if (doc == null) {
            doc = new Document(this, docId);
            documents.put(docId, doc);
        }
        return doc;
    }

    public synchronized Document getExistingDocument(String docId) {
        Map<String, Object> stored = stored(docId);
        return stored == null || Boolean.TRUE.equals(stored.get("_deleted")) ? null : getDocument(docId);
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this);
            views.put(name, view);
        }
        return view;
    }

    synchronized Map<String, Object> stored(String docId) {
        String json = docs.get(docId);
        try {
            return json == null ? null : JSON.readValue(json, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void write(String docId, Map<String, Object> body) throws CouchbaseLiteException {
        try {
            // Only the newest body of each document is kept and the whole file is rewritten on
            // every change, whereas Couchbase Lite keeps each document's revision tree in its own
            // storage.
            if (body == null) docs.remove(docId);
            else docs.put(docId, JSON.writeValueAsString(body));
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> e : docs.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(JSON.writeValueAsString(e.getKey())).append(':').append(e.getValue());
            }
            File tmp = new File(file.getPath() + ".tmp");
            java.nio.file.Files.write(tmp.toPath(), sb.append('}').toString().getBytes("UTF-8"));
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }
}
