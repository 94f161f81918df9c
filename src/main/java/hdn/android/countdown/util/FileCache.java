/*
 * Chooses a cache directory at construction and maps URLs to files inside it. It uses "LazyList"
 * on external storage when that is mounted, otherwise the app's cache dir. getFile only builds the
 * path without creating a file, and clear deletes the top-level files.
 */
package hdn.android.countdown.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;

    public FileCache(Context context) {
        // Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(),
                                "LazyList");
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {
        // Files are identified by the url's hash code
        String filename = String.valueOf(url.hashCode());

        File f = new File(cacheDir, filename);

        return f;
    }

    public void clear() {
        File[] files = cacheDir.listFiles();

        if (files == null) {
            return;
        }

        for (File f : files) {
            f.delete();
        }
    }
}
