// Stand-in for image-chooser-library api.ImageChooserManager (started from a Fragment or an Activity): opens the system
// image picker and copies the picked image into a folder.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    private final Fragment fragment;
    private final Activity activity;
    private final int type;
    private final String folder;
    private ImageChooserListener listener;
    private String filePath;

    /**
     * shouldCreateThumbnails is ignored and no thumbnail is ever made, unlike the library, which
     * creates thumbnails when it is true.
     */
    public ImageChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        this.fragment = fragment;
        this.activity = null;
        this.type = type;
        this.folder = folderName;
    }

    public ImageChooserManager(Activity activity, int type, String folderName) {
        this.fragment = null;
        this.activity = activity;
        this.type = type;
        this.folder = folderName;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public String choose() {
        filePath = new File(folder, "image_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (fragment != null) {
            fragment.startActivityForResult(intent, type);
        } else {
            activity.startActivityForResult(intent, type);
        }
        return filePath;
    }

    public void reinitialize(String path) {
        filePath = path;
    }

    /**
     * Copies the image on the calling thread and calls the listener before returning; the library
     * does this work on a background thread.
     */
    public void submit(int requestCode, Intent data) {
        if (requestCode != type || data == null || data.getData() == null) {
            listener.onError("No image was chosen");
            return;
        }
        if (filePath == null) {
            filePath = new File(folder, "image_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        }
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try (InputStream in = (fragment != null ? fragment.getActivity() : activity).getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            listener.onError(e.getMessage());
            return;
        }
        listener.onImageChosen(new ChosenImage(filePath));
    }
}
