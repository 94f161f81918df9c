// Stand-in for Couchbase Lite 1.x com.couchbase.lite.Manager: opens file-backed databases in the app's files dir.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();
    private static final Map<String, Database> OPEN = new HashMap<>();
    private final File dir;

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        // The options argument is ignored; Couchbase Lite reads settings such as read-only mode
        // from it.
        dir = context.getFilesDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
    }

    public Database getDatabase(String name) throws CouchbaseLiteException {
        File file = new File(dir, name + ".cblite.json");
        synchronized (OPEN) {
            Database db = OPEN.get(file.getAbsolutePath());
            if (db == null) {
                db = new Database(file);
                OPEN.put(file.getAbsolutePath(), db);
            }
            return db;
        }
    }
}
