/*
 * Draws a countdown row: days zero-padded to at least three digits, two-digit hours, minutes and
 * seconds, optional smaller hundredths, a header over each group, an optional title and three
 * status icons at the top right. setStyle derives every paint, colour filter and shadow string
 * from a Style, and the colour setters go through it. onSizeChanged and updateBounds fix gaps,
 * margins and icon bitmaps from the view size, while onDraw recomputes column widths and text
 * sizes when the day digit count changes. setTimeLeft feeds invalidateTime, which repaints the
 * whole view or only the seconds rectangle recorded by the last draw.
 */
package hdn.android.countdown.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.drawable.AlphaPatternDrawable;
import hdn.android.countdown.util.CountdownUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CountdownMainView extends CountdownView {
    public static final String TAG = CountdownMainView.class.getName();

    public CountdownMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }
    private static float density = 1f;
    public static final int SHADOW_ALPHA = 25;
    /**
     * Header texts are read from the application instance when the class loads, so
     * CountdownApplication.getInstance() must already return an instance by then.
     */
    private static final String dayHeader = CountdownApplication.getInstance().getString(R.string.day_header);
    private static final String hourHeader = CountdownApplication.getInstance().getString(R.string.hour_header);
    private static final String minuteHeader = CountdownApplication.getInstance().getString(R.string.minute_header);
    private static final String secondHeader = CountdownApplication.getInstance().getString(R.string.second_header);

    /**
     * Each unit is its own bit so units combine with OR; DEFAULT_UNITS is 31, milliseconds through
     * days without weeks, months or years.
     */
    public static final int UNIT_MILLISECONDS      = 1;
    public static final int UNIT_SECONDS      = 2;
    public static final int UNIT_MINUTES      = 4;
    public static final int UNIT_HOURS             = 8;
    public static final int UNIT_DAYS            = 16;
    public static final int UNIT_WEEKS       = 32;
    public static final int UNIT_MONTHS      = 64;
    public static final int UNIT_YEARS       = 128;
    public static final int DEFAULT_UNITS       = (UNIT_MILLISECONDS | UNIT_HOURS | UNIT_MINUTES | UNIT_SECONDS | UNIT_DAYS);

    /**
     * Set to 200 dp in pixels when an instance is built; until then it is 0, so getMeasuredHeight
     * treats any positive width as large.
     */
    private static float sizeThreshold;

    private Event event;
    private Style style;
    private long timeLeft;
    private boolean showCountUp;
    private boolean showRecurring;
    private boolean showAlarm;
    private boolean showMillis;
    private boolean showAlphaPattern;
    private AlphaPatternDrawable alphaPattern;
    private ColorFilter labelColorFilter;
    private ColorFilter shadowColorFilter;
    /**
     * Static but refreshed from resources by every constructor; drawn as the title when no event
     * is set.
     */
    private static String eventLabel;
    private int digitCount;
    private int digitSlots;
    private String dayShadowDigits;
    private float digitColumnOffset;
    private float bottomGap;
    private float labelY;
    private float titleY;
    private int iconSize;
    private Bitmap collapseIcon;
    private Bitmap repeatIcon;
    private Bitmap alarmIcon;

    @Override
    public Event getEvent() {
        return event;
    }

    @Override
    public void setEvent(Event event) {
        this.event = event;
    }


    public static final int DISPLAY_MODE_1 = 1;
    public static final int DISPLAY_MODE_2 = 2;
    public static final int DISPLAY_MODE_3 = 3;
    /**
     * Two shadow characters drawn behind hours, minutes, seconds and hundredths; setStyle replaces
     * them with the first two characters of the font profile's shadow, or an empty string when
     * there are none.
     */
    String timeShadow = "88";
    String shadowDigits = "";

    /**
     * Builds MULTIPLY filters for the icons: one tints with the label colour, the other with that
     * colour at alpha 25. Ends with the overridden invalidate, which clears lastDigitCount so the
     * next draw resizes text for the new font ratios.
     */
    @Override
    public void setStyle(Style style) {
        this.style = style;
        labelColorFilter = new PorterDuffColorFilter(style.getLabelColor(), PorterDuff.Mode.MULTIPLY);
        shadowColorFilter = new PorterDuffColorFilter(shadowColor(style.getLabelColor()), PorterDuff.Mode.MULTIPLY);
        shadowDigits = style.fontProfile().shadow;
        if(!TextUtils.isEmpty(shadowDigits)) {
            timeShadow = TextUtils.substring(shadowDigits, 0, 2);
        } else {
            timeShadow = "";
        }
        Typeface f = CountdownApplication.getTypeface(getContext(), style.getFont(), "fonts/ds_digit.ttf");
        digitPaint.setAntiAlias(true);
        digitPaint.setTypeface(f);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setTypeface(f);
        hundredthsPaint.setAntiAlias(true);
        hundredthsPaint.setTypeface(f);
        hundredthsShadowPaint.setAntiAlias(true);
        hundredthsShadowPaint.setTypeface(f);
        digitPaint.setColor(style.getColor());
        shadowPaint.setColor(shadowColor(style.getColor()));
        hundredthsPaint.setColor(style.getColor());
        hundredthsShadowPaint.setColor(shadowColor(style.getColor()));
        titlePaint.setColor(style.getTitleColor());
        headerPaint.setColor(style.getLabelColor());
        loadFontRatios();
        if(!isInEditMode()) {
        }
        invalidate();
    }

    private int shadowColor(int c) {
        return Color.argb(SHADOW_ALPHA, Color.red(c), Color.green(c), Color.blue(c));
    }

    @Override
    public boolean isShowTitle() {
        return showTitle;
    }

    @Override
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public boolean isShowCountUp() {
        return showCountUp;
    }

    @Override
    public void setShowCountUp(boolean showCountUp) {
        this.showCountUp = showCountUp;
    }

    @Override
    public boolean isShowRecurring() {
        return showRecurring;
    }

    @Override
    public void setShowRecurring(boolean val) {
        this.showRecurring = val;
    }

    @Override
    public boolean isShowAlphaPattern() {
        return showAlphaPattern;
    }

    @Override
    public void setShowAlphaPattern(boolean showAlphaPattern) {
        this.showAlphaPattern = showAlphaPattern;
    }

    @Override
    public AlphaPatternDrawable getAlphaPattern() {
        return alphaPattern;
    }

    @Override
    public void setAlphaPattern(AlphaPatternDrawable alphaPattern) {
        this.alphaPattern = alphaPattern;
    }

    @Override
    public boolean isShowMillis() {
        return showMillis;
    }

    @Override
    public void setShowMillis(boolean showMillis) {
        this.showMillis = showMillis;
    }

    @Override
    public boolean isShowAlarm() {
        return showAlarm;
    }

    @Override
    public void setShowAlarm(boolean val) {
        showAlarm = val;
    }

    @Override
    public Style getStyle() {
        if(style == null) {
            style = Style.newDefaultStyle();
        }
        return style;
    }

    @Override
    public long getTimeLeft() {
        return timeLeft;
    }

    @Override
    public void setTimeLeft(long timeLeftInMillis) {
        timeLeft = timeLeftInMillis;
        invalidateTime();
    }

    public int getBgColor() {
        return getStyle().getBgColor();
    }

    /**
     * Goes through setStyle rather than only writing the style, so paints and filters pick up the
     * change and a full repaint with a new layout pass follows.
     */
    public void setBgColor(int c) {
        Style style = getStyle();
        style.setBgColor(c);
        setStyle(style);
    }

    public CountdownMainView(Context context) {
        this(context, null);
    }

    public CountdownMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Paint borderPaint;
    private Paint digitPaint;
    private Paint bgPaint;
    private Paint shadowPaint;
    private Paint iconPaint;
    private Paint hundredthsPaint;
    private Paint hundredthsShadowPaint;
    private Paint headerPaint;
    private Paint titlePaint;
    private RectF viewRect;
    /**
     * Minute count seen by the previous invalidateTime; Long.MAX_VALUE makes the next call treat
     * the minute as changed.
     */
    private long lastMinutes = Long.MAX_VALUE;
    private RectF contentRect;
    private boolean expired = false;

    /**
     * All paints must exist before the closing setStyle call, which configures them; density and
     * sizeThreshold are static and so reflect the most recently constructed view.
     */
    private void initPaints(Context context) {
        borderPaint = new Paint();
        digitPaint = new Paint();
        shadowPaint = new Paint();
        hundredthsPaint = new Paint();
        hundredthsShadowPaint = new Paint();
        bgPaint = new Paint();
        headerPaint = new Paint();
        titlePaint = new Paint();
        iconPaint = new Paint();
        lastMinutes = Long.MAX_VALUE;
        eventLabel = getResources().getString(R.string.event_label);
        density = getContext().getResources().getDisplayMetrics().density;
        sizeThreshold = 200f * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        headerPaint.setAntiAlias(true);
        titlePaint.setAntiAlias(true);
        setStyle(Style.newDefaultStyle());
    }
    /**
     * Decodes the raw resource stream and then closes it; a failed close is ignored because the
     * bitmap is already decoded.
     */
    private Bitmap loadBitmap(int resId) {
        InputStream is = getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    @Override
    @SuppressLint("WrongCall")
    public void widgetDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // contentRect comes from updateBounds, so onDraw needs a prior onSizeChanged.
        final RectF bounds = contentRect;


        // Drawn before the background fill on the same rectangle, so it only shows where the
        // background colour is translucent; updateBounds builds it only if showAlphaPattern was
        // true at that time, hence the null check.
        if(alphaPattern != null && showAlphaPattern) {
            alphaPattern.draw(canvas);
        }
        bgPaint.setColor(getStyle().getBgColor());
        canvas.drawRect(bounds, bgPaint);
        borderPaint.setColor(getStyle().getBorderColor());
        borderPaint.setStrokeWidth(1);
        canvas.drawRect(bounds, borderPaint);

        if( ! isInEditMode()) {

            long countup = Math.abs(timeLeft);
            // totalSeconds is taken before expiry clamps countup to zero, so it keeps advancing
            // and drives the blink below.
            long totalSeconds = countup / 1000;
            expired = false;
            if(showCountUp) {

            } else {
                if(timeLeft < 0) {
                    expired = true;
                    countup = 0;
                }
            }
            boolean hidden = false;
            // When expired, the digits are hidden on even seconds: -4200 ms gives 4 and hides
            // them, -3500 ms gives 3 and shows them; shadows and headers are drawn either way.
            if(expired) {
                if(totalSeconds % 2 == 0) {
                    hidden = true;
                }
            }

            // Splits the milliseconds into units, e.g. 90061010 ms gives 1 day, 1 hour, 1 minute
            // and 1 second; the 1010 ms left over divided by 10 is 101, and modulo 100 keeps 1
            // hundredth.
            long days = countup / DateUtils.DAY_IN_MILLIS;
            countup = countup % DateUtils.DAY_IN_MILLIS;
            long hours = countup / DateUtils.HOUR_IN_MILLIS;
            countup = countup % DateUtils.HOUR_IN_MILLIS;
            long minutes = countup / DateUtils.MINUTE_IN_MILLIS;
            countup = countup % DateUtils.MINUTE_IN_MILLIS;
            long seconds = countup / 1000;
            countup = countup / 10;
            long hundredths = countup % 100;


            digitCount = CountdownUtils.numDigits(days, 3);
            // Layout depends on the day digit count and the bounds, so it is recomputed only when
            // the count differs from lastDigitCount, which invalidate and onSizeChanged reset to
            // 0.
            if(lastDigitCount != digitCount) {
                digitSlots = 6 + digitCount; // day digits plus two digits each for hours, minutes and seconds
                if(!TextUtils.isEmpty(shadowDigits)) {
                    dayShadowDigits = TextUtils.substring(shadowDigits, 0, digitCount);
                } else {
                    dayShadowDigits = "";
                }
                if(showMillis) {
                    // Hundredths take 1.2 extra columns. With contentRight 400, gap 32 and margin
                    // 10, three day digits give 9 slots and a column of (400 - 96 - 20) / 9 ≈
                    // 31.6, or / 10.2 ≈ 27.8 with hundredths.
                    columnWidth = (bounds.right - (horizontalGap * separatorCount) - (margin * 2)) / (digitSlots  + 1.2f);
                } else {
                    columnWidth = (bounds.right - (horizontalGap * separatorCount)  - (margin * 2)) / digitSlots;
                }

                // The text size makes one glyph columnWidth wide according to the font profile's
                // width ratio; digitHeight is the matching glyph height.
                digitSize = columnWidth / widthRatio;
                digitHeight = (digitSize * heightRatio);
                headerTextSize = bounds.right * 0.035f;
                titleTextSize = bounds.right * 0.055f;
                digitColumnOffset = columnWidth * 0.7f;
                bottomGap = bounds.bottom * 0.05f;
                // Digits have their baseline one bottomGap above the bottom edge, and the header
                // baseline sits one more bottomGap above the top of the digits.
                labelY = bounds.bottom - bottomGap - digitHeight - bottomGap;
                titleY = titleTextSize + bottomGap;
                iconSize = (int) (bounds.right * 0.08f);
                lastDigitCount = digitCount;

                titlePaint.setTextSize(titleTextSize);
                headerPaint.setTextSize(headerTextSize);

                digitPaint.setTextSize(digitSize);
                shadowPaint.setTextSize(digitSize);
                hundredthsPaint.setTextSize(digitSize * 0.6f);
                hundredthsShadowPaint.setTextSize(digitSize * 0.6f);

            }


            // Uses the event name when an event is set, otherwise the generic label.
            if(showTitle && event != null) {
                canvas.drawText(event.getEventName(), margin, titleY, titlePaint);
            } else if(showTitle) {
                canvas.drawText(eventLabel, margin, titleY, titlePaint);
            }


            float digitX = margin;
            if( ! hidden) {
                canvas.drawText(String.format(Locale.ENGLISH, "%03d", days), digitX, bounds.bottom - bottomGap, digitPaint);
            }
            canvas.drawText(dayHeader, digitX + digitColumnOffset, labelY, headerPaint); // Days header
                    // Shadow characters go down before the digits so the digits paint over them.
                    canvas.drawText(dayShadowDigits, digitX, bounds.bottom - bottomGap, shadowPaint);
            if( ! hidden) {
                canvas.drawText(String.format(Locale.ENGLISH, "%03d", days), digitX, bounds.bottom - bottomGap, digitPaint);
            }

//      hours
            digitX = digitX + (columnWidth * digitCount + horizontalGap);
            // digitX has moved past the day columns plus one gap; in the example above, 10 + 3 ×
            // 31.6 + 32 ≈ 136.7.
            canvas.drawText(hourHeader, digitX + digitColumnOffset, labelY, headerPaint); // hours header
                    canvas.drawText(timeShadow, digitX, bounds.bottom - bottomGap, shadowPaint);
            if( ! hidden) {
                canvas.drawText(String.format(Locale.ENGLISH, "%02d", hours), digitX, bounds.bottom - bottomGap, digitPaint);
            }

//        minutes
            digitX = digitX + (columnWidth * 2 + horizontalGap);
            canvas.drawText(minuteHeader, digitX + digitColumnOffset, labelY, headerPaint); // minutes header
                    canvas.drawText(timeShadow, digitX, bounds.bottom - bottomGap, shadowPaint);
            if( ! hidden) {
                canvas.drawText(String.format(Locale.ENGLISH, "%02d", minutes), digitX, bounds.bottom - bottomGap, digitPaint);
            }

//        seconds
            digitX = digitX + (columnWidth * 2 + horizontalGap);
            canvas.drawText(secondHeader, digitX + digitColumnOffset, labelY, headerPaint); // seconds header
                    canvas.drawText(timeShadow, digitX, bounds.bottom - bottomGap, shadowPaint);
            if( ! hidden) {
                canvas.drawText(String.format(Locale.ENGLISH, "%02d", seconds), digitX, bounds.bottom - bottomGap, digitPaint);
            }

//        padded hundredths seconds
            secondsRect.left = (int)digitX;
            // secondsRect runs from the seconds column to the right edge and from the digit top to
            // the bottom, and invalidateTime repaints only this area between full repaints; it is
            // filled in during a draw, so it is empty before the first one.
            secondsRect.top = (int)(bounds.bottom - bottomGap - digitHeight);
            secondsRect.bottom = (int)(bounds.bottom - 2);
            secondsRect.right = (int)(bounds.right - 2);
            if(showMillis) {
                // Hundredths follow straight after the two seconds columns, with no gap, at 0.6 of
                // the digit size.
                digitX = digitX + (columnWidth * 2);
                canvas.drawText(timeShadow, digitX, bounds.bottom - bottomGap, hundredthsShadowPaint);
                if( ! hidden) {
                    canvas.drawText(String.format(Locale.ENGLISH, "%02d", hundredths), digitX, bounds.bottom - bottomGap, hundredthsPaint);
                }
            }

//          icons
            if(showRecurring) {
                // Icons sit on the top edge: collapse at right minus 1.3 icon sizes, repeat one
                // size further left, and alarm at right minus 3.3 sizes. A recurring event lights
                // repeat and dims collapse.
                iconPaint.setColorFilter(labelColorFilter);
                canvas.drawBitmap(repeatIcon, bounds.right - iconSize - iconSize - iconSize * 0.3f, 0, iconPaint);
                iconPaint.setColorFilter(shadowColorFilter);
                canvas.drawBitmap(collapseIcon, bounds.right - iconSize - iconSize * 0.3f, 0, iconPaint);
            } else {
                // Counting up past the event lights collapse instead; otherwise both are dimmed.
                if(showCountUp && timeLeft < 0) {
                    iconPaint.setColorFilter(labelColorFilter);
                    canvas.drawBitmap(collapseIcon, bounds.right - iconSize - iconSize * 0.3f, 0, iconPaint);
                    iconPaint.setColorFilter(shadowColorFilter);
                    canvas.drawBitmap(repeatIcon, bounds.right - iconSize - iconSize - iconSize * 0.3f, 0, iconPaint);
                } else {
                    iconPaint.setColorFilter(shadowColorFilter);
                    canvas.drawBitmap(repeatIcon, bounds.right - iconSize - iconSize - iconSize * 0.3f, 0, iconPaint);
                    canvas.drawBitmap(collapseIcon, bounds.right - iconSize - iconSize * 0.3f, 0, iconPaint);
                }
            }
            // The alarm icon is lit by the label filter when showAlarm is set and dimmed
            // otherwise.
            if(showAlarm) {
                iconPaint.setColorFilter(labelColorFilter);
                canvas.drawBitmap(alarmIcon, bounds.right - (iconSize * 3) - (iconSize * 0.3f), 0, iconPaint);
            } else {
                iconPaint.setColorFilter(shadowColorFilter);
                canvas.drawBitmap(alarmIcon, bounds.right - (iconSize * 3) - (iconSize * 0.3f), 0, iconPaint);
            }
        }
    }

    /**
     * Estimates a height from a width: w = 400 gives digitWidth 64 and digitHeight 42.24, and
     * above the threshold margins of 10.88 and 19.2 plus four line gaps of 6.336, about 97.7 in
     * all. At or below sizeThreshold the margins and gaps are larger.
     */
    public static float getMeasuredHeight(float w) {
        float result = 0f;
        float digitWidth = w * 0.16f;
        float digitHeight = digitWidth * 0.66f;
        float topMargin = digitWidth * 0.2f;
        float bottomMargin = digitWidth * 0.4f;
        float lineGap = digitHeight * 0.2f;
        if(w > sizeThreshold) {
            topMargin = digitWidth * 0.17f;
            bottomMargin = digitWidth * 0.3f;
            lineGap = digitHeight * 0.15f;
        }
        result = topMargin + digitHeight + bottomMargin + (lineGap * 4f);

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Height is a quarter of the width whatever the height spec says, e.g. 400 px wide gives
        // 100 px.
        int height = (int)(widthSize * 0.25f);
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect = new RectF();
        viewRect.left = getPaddingLeft();
        viewRect.right = w - getPaddingRight();
        viewRect.top = getPaddingTop();
        viewRect.bottom = h - getPaddingBottom();
        // Forces onDraw to recompute column widths and text sizes for the new bounds.
        lastDigitCount = 0;
        updateBounds();
    }
    private void loadFontRatios() {
        widthRatio = getStyle().fontProfile().widthRatio;
        heightRatio = getStyle().fontProfile().heightRatio;
        Log.d(TAG, String.format("font: %d", getStyle().fontProfile().id));
        Log.d(TAG, String.format("width ratio: %f", widthRatio));
        Log.d(TAG, String.format("height ratio: %f", heightRatio));
    }

    private void updateBounds() {
        final RectF bounds = viewRect;
        final float borderWidth = 1;
        final float contentLeft = bounds.left + borderWidth;
        final float contentTop = bounds.top + borderWidth;
        final float contentBottom = bounds.bottom - borderWidth;
        final float contentRight = bounds.right - borderWidth;
        contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);
        // Matches the iconSize that onDraw computes from bounds.right, so the scaled bitmaps fit
        // the positions they are drawn at.
        int iconSize = (int) (contentRight * 0.08f);
        loadFontRatios();
        // The gap between digit groups is 8% and the side margin 2.5% of the content width;
        // onDraw's column width subtracts three gaps and two margins.
        horizontalGap = contentRight * 0.08f;
        margin = contentRight * 0.025f;

        Log.d(TAG, String.format("view width: %f", contentRight));
        Log.d(TAG, String.format("hgap: %f", horizontalGap));
        Log.d(TAG, String.format("margin: %f", margin));

        // Icon bitmaps are loaded only outside edit mode; onDraw's icon code is also skipped
        // there.
        if( ! isInEditMode() ) {
            collapseIcon = Bitmap.createScaledBitmap(loadBitmap(R.drawable.navigation_collapse), iconSize, iconSize, true);
            repeatIcon =  Bitmap.createScaledBitmap(loadBitmap(R.drawable.av_repeat), iconSize, iconSize, true);
            alarmIcon = Bitmap.createScaledBitmap(loadBitmap(R.drawable.device_access_alarms), iconSize, iconSize, true);
        }

        // Created only when the pattern is enabled at layout time; enabling it later leaves it
        // absent until the next size change or setAlphaPattern.
        if(showAlphaPattern) {
            alphaPattern = new AlphaPatternDrawable((int) ((5 * density)));
            alphaPattern.setBounds(
                    Math.round(contentRect.left),
                    Math.round(contentRect.top),
                    Math.round(contentRect.right),
                    Math.round(contentRect.bottom)
            );
        }
    }

    public void setColor(int c) {
        Style style = getStyle();
        style.setColor(c);
        style.setLabelColor(c);
        setStyle(style);
    }

    public int getColor() {
        return getStyle().getColor();
    }

    public void setBorderColor(int c) {
        Style style = getStyle();
        style.setBorderColor(c);
        setStyle(style);
    }

    public int getBorderColor() {
        return getStyle().getBorderColor();
    }

    /**
     * Records whether the latest invalidateTime asked for the whole view or only secondsRect.
     */
    private boolean invalidateAll = true;
    @Override
    public boolean isInvalidateAll() {
        return invalidateAll;
    }
    /**
     * seconds counts whole 2000 ms periods, so it is 0 only when less than 2 s remain or have
     * passed, and the whole view is then repainted, as it is when the minute changes or the event
     * has expired. Otherwise only secondsRect is repainted: 124000 ms after 125000 stays in minute
     * 2, while 119000 drops to minute 1 and repaints everything.
     */
    @Override
    public void invalidateTime() {
        long countup = Math.abs(timeLeft);
        long seconds = countup / 2000;

        expired = false;
        if(showCountUp) {

        } else {
            if(timeLeft < 0) {
                expired = true;
                countup = 0;
            }
        }

        long minutes = countup / DateUtils.MINUTE_IN_MILLIS;
        boolean minChanged = minutes != lastMinutes;
        lastMinutes = minutes;
        if(seconds == 0) {
            invalidateAll = true;
            // super.invalidate is used because this class's override would reset lastMinutes and
            // lastDigitCount, turning every later tick into a full repaint and a layout pass.
            super.invalidate();
        } else {
            if(minChanged || expired) {
                invalidateAll = true;
                super.invalidate();
            } else {
                invalidateAll = false;
                super.invalidate(secondsRect);
            }
        }
    }

    /**
     * Resets the cached minute and digit count, so the next draw recomputes layout and the next
     * invalidateTime repaints in full.
     */
    @Override
    public void invalidate() {
        lastMinutes = Long.MAX_VALUE;
        lastDigitCount = 0;
        super.invalidate();
    }
    private boolean showTitle = true;

    private Rect secondsRect = new Rect();

    @Override
    public Rect getSecondsRect() {
        return secondsRect;
    }
    private int lastDigitCount = 0;

    float horizontalGap;
    float margin;
    /**
     * Three gaps separate the four digit groups.
     */
    private int separatorCount = 3;
    float columnWidth;
    float headerTextSize;
    float titleTextSize;
    float digitSize = 0f;
    float digitHeight;
    float widthRatio;
    float heightRatio;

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
