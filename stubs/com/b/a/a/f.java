// Stand-in for the obfuscated image-chooser manager (image-chooser-library's ImageChooserManager, started from an
// Activity): opens the system image picker and copies the picked image into a folder.
package com.b.a.a;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class f {
    private final Activity activity;
    private final int requestCode;
    private final String folder;
    private e listener;
    private String filePath;

    public f(Activity activity, int requestCode, String folder) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.folder = folder;
    }

    public void a(e listener) {
        this.listener = listener;
    }

    /** Reinitializes with the path handed out by b() before the activity was recreated. */
    public void a(String path) {
        filePath = path;
    }

    /** Starts the picker; answers the path the picked image will be copied to. */
    public String b() {
        filePath = newPath();
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
        return filePath;
    }

    /** Hands on the picker's result. */
    public void a(int requestCode, Intent data) {
        if (requestCode != this.requestCode || data == null || data.getData() == null) {
            listener.a("No image was chosen");
            return;
        }
        File file = new File(filePath != null ? filePath : newPath());
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException ex) {
            listener.a(ex.getMessage());
            return;
        }
        listener.a(new b(file.getAbsolutePath()));
    }

    private String newPath() {
        return new File(folder, "image_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
