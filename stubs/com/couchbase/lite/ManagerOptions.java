// Stand-in for Couchbase Lite 1.x com.couchbase.lite.ManagerOptions.
package com.couchbase.lite;

public class ManagerOptions {
}
