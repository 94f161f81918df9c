// Stand-in for SimpleCropView CropImageView: an ImageView with a movable, resizable crop frame; getCroppedBitmap cuts the framed part.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum ShowMode { SHOW_ON_TOUCH }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_270D(270);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final RectF frame = new RectF(0, 0, 1, 1);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private float minFrameDp = 50;
    /**
     * Left null, so in this stub guides are drawn only after setGuideShowMode(SHOW_ON_TOUCH) and
     * then only while a handle is held; the library's view shows guides always by default and also
     * has modes to always show or never show them.
     */
    private ShowMode guideShowMode;
    private int handle = -1;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setMinFrameSizeInDp(int dp) {
        minFrameDp = dp;
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    public Bitmap getImageBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap b = getImageBitmap();
        if (b != null) {
            // Moves the pixels: (x, y) goes to (h-1-y, x) for 90 degrees clockwise, to (y, w-1-x) for 270.
            int w = b.getWidth(), h = b.getHeight();
            int[] src = new int[w * h], dst = new int[w * h];
            b.getPixels(src, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    dst[degrees.degrees == 90 ? x * h + h - 1 - y : (w - 1 - x) * h + y] = src[y * w + x];
                }
            }
            setImageBitmap(Bitmap.createBitmap(dst, h, w, Bitmap.Config.ARGB_8888));
            frame.set(0, 0, 1, 1);
        }
    }

    public Bitmap getCroppedBitmap() {
        Bitmap b = getImageBitmap();
        if (b == null) {
            return null;
        }
        int left = Math.round(frame.left * b.getWidth()), top = Math.round(frame.top * b.getHeight());
        int width = Math.max(1, Math.min(b.getWidth() - left, Math.round(frame.width() * b.getWidth())));
        int height = Math.max(1, Math.min(b.getHeight() - top, Math.round(frame.height() * b.getHeight())));
        return Bitmap.createBitmap(b, left, top, width, height);
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private RectF frameRect(RectF img) {
        return new RectF(img.left + frame.left * img.width(), img.top + frame.top * img.height(),
                img.left + frame.right * img.width(), img.top + frame.bottom * img.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        RectF img = imageRect(), f = frameRect(img);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(img.left, img.top, img.right, f.top, paint);
        canvas.drawRect(img.left, f.bottom, img.right, img.bottom, paint);
        canvas.drawRect(img.left, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, img.right, f.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(f, paint);
        if (guideShowMode == ShowMode.SHOW_ON_TOUCH && handle >= 0) {
            paint.setStrokeWidth(density);
            for (int i = 1; i < 3; i++) {
                float x = f.left + f.width() * i / 3, y = f.top + f.height() * i / 3;
                canvas.drawLine(x, f.top, x, f.bottom, paint);
                canvas.drawLine(f.left, y, f.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        RectF img = imageRect();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // handle: 0..3 corners (left-top, right-top, left-bottom, right-bottom), 4 moves the frame.
                RectF f = frameRect(img);
                float slop = 24 * density;
                handle = -1;
                for (int i = 0; i < 4 && handle < 0; i++) {
                    if (Math.abs(x - (i % 2 == 0 ? f.left : f.right)) < slop && Math.abs(y - (i < 2 ? f.top : f.bottom)) < slop) {
                        handle = i;
                    }
                }
                if (handle < 0 && f.contains(x, y)) {
                    handle = 4;
                }
                lastX = x;
                lastY = y;
                invalidate();
                return handle >= 0;
            case MotionEvent.ACTION_MOVE:
                if (handle < 0) {
                    return false;
                }
                float dx = (x - lastX) / img.width(), dy = (y - lastY) / img.height();
                float minW = Math.min(1f, minFrameDp * density / img.width()), minH = Math.min(1f, minFrameDp * density / img.height());
                lastX = x;
                lastY = y;
                if (handle == 4) {
                    dx = Math.max(-frame.left, Math.min(1 - frame.right, dx));
                    dy = Math.max(-frame.top, Math.min(1 - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else {
                    if (handle % 2 == 0) {
                        frame.left = Math.max(0, Math.min(frame.right - minW, frame.left + dx));
                    } else {
                        frame.right = Math.min(1, Math.max(frame.left + minW, frame.right + dx));
                    }
                    if (handle < 2) {
                        frame.top = Math.max(0, Math.min(frame.bottom - minH, frame.top + dy));
                    } else {
                        frame.bottom = Math.min(1, Math.max(frame.top + minH, frame.bottom + dy));
                    }
                }
                invalidate();
                return true;
            default:
                handle = -1;
                invalidate();
                return true;
        }
    }
}
