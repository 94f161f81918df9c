// Stand-in for Couchbase Lite 1.x com.couchbase.lite.android.AndroidContext: wraps an Android Context.
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {
    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }
}
