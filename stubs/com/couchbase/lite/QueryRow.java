// Stand-in for Couchbase Lite 1.x com.couchbase.lite.QueryRow: one emitted view row.
package com.couchbase.lite;

import java.util.Map;

public class QueryRow {
    private final Database database;
    final String docId;
    final Object key;
    private final Map<String, Object> documentProperties;

    QueryRow(Database database, String docId, Object key, Map<String, Object> documentProperties) {
        this.database = database;
        this.docId = docId;
        this.key = key;
        this.documentProperties = documentProperties;
    }

    public Document getDocument() {
        return database.getDocument(docId);
    }

    public Map<String, Object> getDocumentProperties() {
        return documentProperties;
    }
}
