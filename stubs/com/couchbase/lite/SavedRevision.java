// Stand-in for Couchbase Lite 1.x com.couchbase.lite.SavedRevision: a stored revision.
package com.couchbase.lite;

public class SavedRevision {
}
