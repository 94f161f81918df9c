// Stand-in for danielnilsson9 ColorPickerView: a saturation/value square, a hue bar and an alpha bar; touching them picks a colour.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xFF;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
    private RectF touched;

    private boolean alphaSliderVisible;

    /**
     * Only the plain code constructor exists in this stub, while the library's view also has the
     * constructors taking an AttributeSet, so this stub cannot be inflated from a layout file.
     */
    public ColorPickerView(Context context) {
        super(context);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float bar = 30 * getResources().getDisplayMetrics().density, gap = bar / 3;
        float alphaSpace = alphaSliderVisible ? bar + gap : 0;
        svRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight() - bar - gap, h - getPaddingBottom() - alphaSpace);
        hueRect.set(svRect.right + gap, svRect.top, w - getPaddingRight(), svRect.bottom);
        if (alphaSliderVisible) {
            alphaRect.set(svRect.left, svRect.bottom + gap, svRect.right, h - getPaddingBottom());
        } else {
            alphaRect.setEmpty();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new ComposeShader(
                new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP),
                new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
                PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        int opaque = Color.HSVToColor(hsv);
        paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(alphaRect, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1 - hsv[2]) * svRect.height(), 10, paint);
        float hy = hueRect.top + (1 - hsv[0] / 360f) * hueRect.height();
        canvas.drawLine(hueRect.left, hy, hueRect.right, hy, paint);
        float ax = alphaRect.left + alpha / 255f * alphaRect.width();
        canvas.drawLine(ax, alphaRect.top, ax, alphaRect.bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = svRect.contains(x, y) ? svRect : hueRect.contains(x, y) ? hueRect : alphaRect.contains(x, y) ? alphaRect : null;
        }
        if (touched == null || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touched = null;
            return event.getAction() != MotionEvent.ACTION_DOWN;
        }
        float fx = clamp((x - touched.left) / touched.width()), fy = clamp((y - touched.top) / touched.height());
        if (touched == svRect) {
            hsv[1] = fx;
            hsv[2] = 1 - fy;
        } else if (touched == hueRect) {
            hsv[0] = Math.min(359.9f, (1 - fy) * 360f);
        } else {
            alpha = Math.round(fx * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
