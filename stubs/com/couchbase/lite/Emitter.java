// Stand-in for Couchbase Lite 1.x com.couchbase.lite.Emitter: receives a map function's rows.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
