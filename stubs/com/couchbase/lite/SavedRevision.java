// Stand-in for Couchbase Lite 1.x com.couchbase.lite.SavedRevision: a stored revision's id.
package com.couchbase.lite;

public class SavedRevision {
    private final String id;

    SavedRevision(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
