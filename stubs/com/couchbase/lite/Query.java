// Stand-in for Couchbase Lite 1.x com.couchbase.lite.Query: runs the view's map over live documents, rows in CouchDB collation order.
package com.couchbase.lite;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Query {
    public enum AllDocsMode { INCLUDE_DELETED }

    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);
    private final View view;
    private List<Object> keys;
    private boolean prefetch;

    Query(View view) {
        this.view = view;
    }

    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    // only all-docs queries read this mode; a view query never indexes deleted documents
    public void setAllDocsMode(AllDocsMode mode) {
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        final Database db = view.database;
        final List<QueryRow> rows = new ArrayList<>();
        synchronized (db) {
            // Each run maps every live document again; Couchbase Lite instead keeps a view index
            // it updates incrementally.
            for (final String docId : db.docs.keySet()) {
                final Document doc = db.getDocument(docId);
                final Map<String, Object> props = doc.getProperties();
                if (props == null) continue;
                view.getMap().map(Collections.unmodifiableMap(props), new Emitter() {
                    @Override
                    public void emit(Object key, Object value) {
                        rows.add(new QueryRow(db, docId, key, prefetch ? props : null));
                    }
                });
            }
        }
        Collections.sort(rows, (a, b) -> {
            int c = collate(a.key, b.key);
            return c != 0 ? c : a.docId.compareTo(b.docId);
        });
        if (keys == null) return new QueryEnumerator(rows);
        List<QueryRow> selected = new ArrayList<>();
        for (Object key : keys) {
            for (QueryRow row : rows) {
                if (collate(row.key, key) == 0) selected.add(row);
            }
        }
        return new QueryEnumerator(selected);
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return (Boolean) o ? 2 : 1;
        if (o instanceof Number) return 3;
        return o instanceof String ? 4 : 5;
    }

    static int collate(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Arrays and maps all compare equal here, while CouchDB collation compares arrays element
        // by element and objects by their members.
        if (ra != 4) return 0;
        int c = COLLATOR.compare(a, b);
        return c != 0 ? c : ((String) a).compareTo((String) b);
    }
}
