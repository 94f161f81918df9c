// Stand-in for Couchbase Lite 1.x com.couchbase.lite.QueryEnumerator: iterates a query's rows.
package com.couchbase.lite;

import java.util.List;

public class QueryEnumerator {
    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public QueryRow next() {
        return rows.get(next++);
    }
}
