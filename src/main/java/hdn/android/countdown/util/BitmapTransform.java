package hdn.android.countdown.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales an image while keeping its aspect ratio. Landscape images are
 * fitted to the given width; portrait and square images are fitted to the given height.
 */
public class BitmapTransform implements Transformation {
    int width, height;

    public BitmapTransform(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public Bitmap transform(Bitmap bmp) {
        int targetWidth;
        int targetHeight;

        if (bmp.getWidth() > bmp.getHeight()) {
            targetWidth = width;
            // For an 800x400 bitmap with width 200, the target is 200x100. Square images take the
            // else branch.
            targetHeight = (int) ((double) bmp.getHeight() / bmp.getWidth() * targetWidth);
        } else {
            targetHeight = height;
            targetWidth = (int) ((double) bmp.getWidth() / bmp.getHeight() * targetHeight);
        }

        Bitmap result = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, false);

        // Only frees the source bitmap when scaling produced a new one, because the source is no
        // longer needed.
        if (result != bmp) {
            bmp.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Transformations with different sizes get distinct keys, such as "200x300".
        return width + "x" + height;
    }
}
