/*
 * Hands out an ARGB_8888 bitmap with a Canvas drawing into it, one per width and height. The
 * Builder looks in a static cache keyed by size and creates a holder only on the first request for
 * that size. Every caller asking for the same dimensions therefore shares one bitmap and canvas
 * and draws over earlier content.
 */
package hdn.android.countdown.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.HashMap;

public class CanvasHolder {
    public final Bitmap bitmap;
    public final Canvas canvas;
    public final int width, height;

    private static final HashMap<String, CanvasHolder> cache = new HashMap<>();

    private static String key(final int width, final int height) {
        // Builds the cache key; a width of 100 and a height of 50 give "CanvasHolder100|50".
        return "CanvasHolder"+width+"|"+height;
    }

    private CanvasHolder(final Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        // Width and height default to 0 when the builder setters are skipped, and
        // Bitmap.createBitmap throws IllegalArgumentException for a size that is not positive.
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
    }

    /** Builder that reuses one cached holder per size. */
    public static final class Builder {
        private int width;
        private int height;
        private Builder() {
        }
        public Builder withWidth(final int value) {
            width = value;
            return this;
        }
        public Builder withHeight(final int value) {
            height = value;
            return this;
        }
        public CanvasHolder build() {
            String key = CanvasHolder.key(width, height);
            CanvasHolder holder = cache.get(key);
            if (holder == null) {
                holder = new CanvasHolder(this);
                // Holders are only ever added to the map here, so each size stays cached for as
                // long as the class is loaded.
                cache.put(key, holder);
            }
            return holder;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
