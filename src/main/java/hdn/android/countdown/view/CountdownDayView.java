/*
 * Draws the day count of a countdown as large digits centred in a box whose height is 0.8 of its
 * width, with a faint copy of the font profile's shadow characters behind them. setStyle loads the
 * typeface from assets and sets up the text paint, the 25-alpha shadow paint and the font's width
 * and height ratios. onSizeChanged computes the one-pixel-inset content rectangle that onDraw
 * fills, outlines and sizes the digits against. setTimeLeft stores the remaining milliseconds and
 * may request a redraw, and widgetDraw runs the same drawing on a caller-supplied canvas after
 * clearing it. In the layout editor only the box is drawn.
 */
package hdn.android.countdown.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.drawable.AlphaPatternDrawable;
import hdn.android.countdown.util.CountdownUtils;

import java.util.Locale;

public class CountdownDayView extends View {
    static final String TAG = CountdownDayView.class.getName();

    public CountdownDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Shared by every instance and overwritten with the display density each time one is
     * constructed; updateBounds scales the alpha pattern by it.
     */
    private static float density = 1.0f;
    private Event event;
    private Style style;
    private long timeLeft;
    public static final String SHADOW_2_DIGITS = "88";
    public static final int SHADOW_ALPHA = 25;
    private AlphaPatternDrawable alphaPattern;
    private boolean showCountUp;
    private boolean showAlphaPattern;
    float widthRatio;
    float heightRatio;
    float digitSize;
    float digitWidth;
    float digitHeight;

    /**
     * In edit mode the typeface and paint setup is skipped, so the paints keep their defaults and
     * widthRatio and heightRatio stay 0; onDraw does not size digits in that mode.
     */
    public void setStyle(Style style) {
        this.style = style;
        if(!isInEditMode()) {
            Typeface f = Typeface.createFromAsset(getContext().getAssets(), style.getFont());
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(f);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setTypeface(f);
            int c = getStyle().getColor();
            // The shadow uses the digit colour at alpha 25 of 255, so a 0xFFFF0000 digit colour
            // gives a 0x19FF0000 shadow.
            shadowPaint.setColor(shadowColor(c));
            textPaint.setColor(c);
            // onDraw draws as many of these characters as the day count has digits.
            shadowDigits = getStyle().fontProfile().shadow;
            loadFontRatios();
        }
        invalidate();
    }
    String shadowDigits;

    private void loadFontRatios() {
        widthRatio = getStyle().fontProfile().widthRatio;
        heightRatio = getStyle().fontProfile().heightRatio;
    }

    private int shadowColor(int c) {
        return Color.argb(SHADOW_ALPHA, Color.red(c), Color.green(c), Color.blue(c));
    }

    public boolean isShowCountUp() {
        return showCountUp;
    }

    public void setShowCountUp(boolean showCountUp) {
        this.showCountUp = showCountUp;
    }

    public boolean isShowAlphaPattern() {
        return showAlphaPattern;
    }

    public void setShowAlphaPattern(boolean showAlphaPattern) {
        this.showAlphaPattern = showAlphaPattern;
    }

    public AlphaPatternDrawable getAlphaPattern() {
        return alphaPattern;
    }

    public void setAlphaPattern(AlphaPatternDrawable alphaPattern) {
        this.alphaPattern = alphaPattern;
    }

    /**
     * The fallback style is not passed through setStyle, so the paints and font ratios are not
     * derived from it.
     */
    public Style getStyle() {
        if(style == null) {
            style = Style.newDefaultStyle();
        }
        return style;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    /**
     * The day count ignores the sign, so -2 days and +2 days give the same value; a redraw is
     * requested only when it differs from lastDays.
     */
    public void setTimeLeft(long timeLeftInMillis) {
        timeLeft = timeLeftInMillis;
        long days = Math.abs(timeLeftInMillis) / DateUtils.DAY_IN_MILLIS;
        if(lastDays != days) {
            invalidate();
        }
    }

    public int getBgColor() {
        return getStyle().getBgColor();
    }

    public void setBgColor(int c) {
        getStyle().setBgColor(c);
        invalidate();
    }

    public CountdownDayView(Context context) {
        this(context, null);
    }

    public CountdownDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Paint borderPaint;
    private Paint textPaint;
    private Paint bgPaint;
    private Paint shadowPaint;
    private RectF viewRect;
    /**
     * Starts at Long.MAX_VALUE, which no real day count reaches, so the first setTimeLeft always
     * requests a redraw.
     */
    private long lastDays = Long.MAX_VALUE;
    private RectF contentRect;
    private boolean expired = false;

    private void initPaints(Context context) {
        borderPaint = new Paint();
        textPaint = new Paint();
        shadowPaint = new Paint();
        bgPaint = new Paint();
        lastDays = Long.MAX_VALUE;
        density = getContext().getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @SuppressLint("WrongCall")
    public void widgetDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // contentRect is only set by updateBounds, so drawing relies on onSizeChanged having run
        // first.
        final RectF bounds = contentRect;
        bgPaint.setColor(getStyle().getBgColor());
        canvas.drawRect(bounds, bgPaint);
        borderPaint.setColor(getStyle().getBorderColor());
        borderPaint.setStrokeWidth(1);
        canvas.drawRect(bounds, borderPaint);

        if( ! isInEditMode()) {

            // With count-up off, a passed event (negative time) shows 0 days instead of the
            // elapsed days; with count-up on, the absolute value is shown.
            long countup = Math.abs(timeLeft);
            expired = false;
            if(showCountUp) {

            } else {
                if(timeLeft < 0) {
                    expired = true;
                    countup = 0;
                }

            }

            long days = countup / DateUtils.DAY_IN_MILLIS;
            int digits = CountdownUtils.numDigits(days);
            String shadow = "";
            if( ! TextUtils.isEmpty(shadowDigits)) {
                shadow = TextUtils.substring(shadowDigits, 0, digits);
            }
            float w = 0;
            // One digit is sized from the height: digitWidth = bottom * widthRatio makes the text
            // size equal bounds.bottom. Two or more digits share 80% of the width, e.g. right =
            // 400 and 3 digits give digitWidth ≈ 106.7 and, with a widthRatio of 0.5, a text size
            // of about 213.
            if(digits < 2) {
                digitWidth = bounds.bottom * widthRatio;
            } else {
                digitWidth = (float) ((bounds.right * 0.8 / digits));
            }
            digitSize = digitWidth / widthRatio;
            digitHeight = (digitSize * heightRatio);
            textPaint.setTextSize(digitSize);
            shadowPaint.setTextSize(digitSize);
            String strDays = String.format(Locale.ENGLISH, "%d", days);
            w = textPaint.measureText(strDays);
            // y is half the vertical slack, so the baseline at bottom - y centres a digit of
            // digitHeight; x centres the measured string, and the shadow starts at the same x so
            // its characters sit under the digits.
            float y = (bounds.bottom - bounds.top - digitHeight) / 2;
            float x = (bounds.right - bounds.left - w)/2;
            canvas.drawText(shadow, x, bounds.bottom-y, shadowPaint);
            canvas.drawText(strDays, x, bounds.bottom-y, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height spec is ignored: 300 px of width always gives 240 px of height.
        int height = (int)(widthSize * 0.8f);
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, String.format("onSizeChanged() %d %d %d %d", w, h, oldw, oldh));
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect = new RectF();
        viewRect.left = getPaddingLeft();
        viewRect.right = w - getPaddingRight();
        viewRect.top = getPaddingTop();
        viewRect.bottom = h - getPaddingBottom();
        updateBounds();
    }

    private void updateBounds() {
        final RectF bounds = viewRect;
        // Insets the drawable area by one pixel per side so the 1-pixel border stroke drawn in
        // onDraw stays inside the view.
        final float borderWidth = 1;
        final float contentLeft = bounds.left + borderWidth;
        final float contentTop = bounds.top + borderWidth;
        final float contentBottom = bounds.bottom - borderWidth;
        final float contentRight = bounds.right - borderWidth;
        contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);
        if( ! isInEditMode() ) {
        }
        // Rebuilt on every size change with 5 dp converted to pixels, and given the same rectangle
        // as the content area.
        alphaPattern = new AlphaPatternDrawable((int) ((5 * density)));
        alphaPattern.setBounds(
                Math.round(contentRect.left),
                Math.round(contentRect.top),
                Math.round(contentRect.right),
                Math.round(contentRect.bottom)
        );
    }

    public void setColor(int c) {
        getStyle().setColor(c);
        style.setLabelColor(c);
        invalidate();
    }

    public int getColor() {
        return getStyle().getColor();
    }

    public void setBorderColor(int c) {
        getStyle().setBorderColor(c);
        invalidate();
    }

    public int getBorderColor() {
        return getStyle().getBorderColor();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate(Rect rect) {
        super.invalidate(rect);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
    }
}
