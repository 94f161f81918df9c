/*
 * Draws a compact countdown tile straight onto a canvas. It shows the largest non-zero unit of the
 * remaining time with its unit letter, the event name across the top, and a faint shadow string
 * behind the number. setTimeLeft reduces the time to a unit index and a cached value, and onDraw
 * reads those cached fields rather than recomputing from timeLeft. setStyle loads the typeface,
 * colours and font-profile ratios that onDraw uses to size the digits. onSizeChanged computes the
 * bounds and the alpha pattern that onDraw fills. The title, recurring, millis and alarm flags
 * always read false, and their setters discard the value.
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

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.drawable.AlphaPatternDrawable;
import hdn.android.countdown.util.CountdownUtils;

import java.util.Locale;

public class CountdownRotateView extends CountdownView {


	public static final String SHADOW_2_DIGITS = "88";

	/**
	 * Alpha out of 255 given to the digit colour for the shadow paint, so shadows draw at about
	 * 10% opacity.
	 */
	public static final int SHADOW_ALPHA = 25;

	static final String TAG = CountdownRotateView.class.getName();

	/**
	 * Static, so it is shared by all instances; initPaints sets it from the display metrics and
	 * updateBounds uses it to scale the alpha pattern.
	 */
	private  static float density = 1;
	private Event event;
	private long timeLeft;
	private Style style;
	private boolean showCountUp;
	private boolean showAlphaPattern;
	private AlphaPatternDrawable alphaPattern;

	@Override
	public Event getEvent() {
		return event;
	}

	@Override
	public void setEvent(Event event) {
		this.event = event;
	}

	@Override
	public void setStyle(Style style) {
		this.style = style;
        // In the layout editor only the style reference is stored and the paints keep their
        // defaults; the redraw below is requested in both cases.
        if (!isInEditMode()) {
            Typeface typeface = CountdownApplication.getTypeface(
                    getContext(), style.getFont(), "fonts/ds_digit.ttf");
            digitPaint.setAntiAlias(true);
            labelPaint.setAntiAlias(true);
            // The digit and shadow paints get the same typeface, so the shadow glyphs line up
            // under the digits drawn at the same origin.
            digitPaint.setTypeface(typeface);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setTypeface(typeface);
            int color = getStyle().getColor();
            shadowPaint.setColor(shadowColor(color));
            digitPaint.setColor(color);
            // The shadow string and both ratios come from the style's font profile; onDraw cuts
            // the shadow to the digit count and uses the ratios to convert between digit width,
            // text size and digit height.
            shadow = getStyle().fontProfile().shadow;
            updateRatios();
        }
        invalidate();
	}

    private void updateRatios() {
        widthRatio = getStyle().fontProfile().widthRatio;
        heightRatio = getStyle().fontProfile().heightRatio;
    }

    /**
     * Keeps the colour's RGB and replaces its alpha with SHADOW_ALPHA, so opaque red 0xFFFF0000
     * becomes 0x19FF0000.
     */
    private int shadowColor(int color) {
        return Color.argb(SHADOW_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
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

	/**
	 * Creates a default style on first access and keeps it, so the colour getters and setters work
	 * before setStyle has been called.
	 */
	@Override
	public Style getStyle() {
		if (style == null) {
			style = Style.newDefaultStyle();
		}
		return style;
	}

    @Override
    public long getTimeLeft() {
        return timeLeft;
    }

    /**
     * The one- and two-argument constructors delegate here with null attributes and defStyle 0, so
     * every construction runs initPaints.
     */
    public CountdownRotateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

    /**
     * Picks the largest non-zero unit of |timeLeft|: 1 = days, 2 = hours, 3 = minutes, 4 =
     * seconds. For example, 90,000 ms gives 0 days and 0 hours but 1 minute, so unitIndex is 3 and
     * cachedMinutes is 1. The cached values start at Long.MAX_VALUE, so the first real value
     * always counts as a change, and so does a change of unit. unitIndex is never reset to 0, so
     * after the first call every call invalidates.
     */
    @Override
    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
        // The absolute value lets a passed event count up in the same units, while the sign stays
        // in timeLeft for onDraw's expired check.
        long timeLeftAbs = Math.abs(timeLeft);
        // Integer division truncates: 25 hours is 90,000,000 ms, which gives absDays 1, so the
        // tile shows days.
        long absDays = timeLeftAbs / DateUtils.DAY_IN_MILLIS;
        if (absDays == 0) {
            long absHours = timeLeftAbs / DateUtils.HOUR_IN_MILLIS;
            if (absHours == 0) {
                long absMinutes = timeLeftAbs / DateUtils.MINUTE_IN_MILLIS;
                if (absMinutes == 0) {
                    long absSeconds = timeLeftAbs / DateUtils.SECOND_IN_MILLIS;
                    if (unitIndex != 4 || cachedSeconds != absSeconds) {
                        unitIndex = 4;
                        cachedSeconds = absSeconds;
                    }
                } else {
                    if (unitIndex != 3 || cachedMinutes != absMinutes) {
                        unitIndex = 3;
                        cachedMinutes = absMinutes;
                    }
                }
            } else {
                if (unitIndex != 2 || cachedHours != absHours) {
                    unitIndex = 2;
                    cachedHours = absHours;
                }
            }
        } else {
            if (unitIndex != 1 || cachedDays != absDays) {
                unitIndex = 1;
                cachedDays = absDays;
            }
        }
        if (unitIndex != 0) {
            invalidate();
        }
    }

    public int getBgColor() {
		return getStyle().getBgColor();
	}

	/**
	 * Writes into the Style object itself, so anything else holding the same Style sees the new
	 * colour too.
	 */
	public void setBgColor(int color) {
		getStyle().setBgColor(color);
		invalidate();
	}

	public CountdownRotateView(Context context) {
		this(context, null);
	}

	public CountdownRotateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates all five paints; setStyle and onDraw use them without null checks, which is why each
	 * constructor runs this first.
	 */
	private void initPaints(Context context) {
		borderPaint = new Paint();
		digitPaint = new Paint();
		labelPaint = new Paint();
		shadowPaint = new Paint();
		backgroundPaint = new Paint();
        cachedDays = Long.MAX_VALUE;
		density = getContext().getResources().getDisplayMetrics().density;
		// Stroke only, so drawing the bounds with this paint outlines them instead of covering the
		// background.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

		@SuppressLint("WrongCall")
    @Override
    public void widgetDraw(Canvas canvas) {
    	// CLEAR mode ignores the colour and wipes the pixels to transparent, so the previous frame
    	// on a reused canvas does not show through; onDraw is then called directly on the caller's
    	// canvas.
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    	onDraw(canvas);
    }

	@Override
	protected void onDraw(Canvas canvas) {
        // innerBounds is only set in onSizeChanged, so onDraw needs the view to have been sized
        // first.
        RectF bounds = innerBounds;

        // The pattern is painted beneath the background fill, so it only shows where the
        // background colour has transparency.
        if (alphaPattern != null && showAlphaPattern) {
            alphaPattern.draw(canvas);
        }
		backgroundPaint.setColor(getStyle().getBgColor());
		canvas.drawRect(bounds, backgroundPaint);
		borderPaint.setColor(getStyle().getBorderColor());
		borderPaint.setStrokeWidth(1);
		canvas.drawRect(bounds, borderPaint);

        // In the layout editor only the fill and border are drawn; the text needs the loaded
        // typeface and an event.
        if (isInEditMode()) {
            return;
        }
        absTimeLeft  = Math.abs(timeLeft);
		expired = false;
        value = 0;
        numDigits = 0;

        // Reads the value setTimeLeft cached for the current unit; days pass only the value to
        // numDigits, while the other units also pass 2.
        switch (unitIndex) {
            case 1:
                value = cachedDays;
                numDigits = CountdownUtils.numDigits(value);
                unit = "d";
                break;
            case 2:
                value = cachedHours;
                numDigits = CountdownUtils.numDigits(value, 2);
                unit = "h";
                break;
            case 3:
                value = cachedMinutes;
                numDigits = CountdownUtils.numDigits(value, 2);
                unit = "m";
                break;
            case 4:
                value = cachedSeconds;
                numDigits = CountdownUtils.numDigits(value, 2);
                unit = "s";
                break;
        }

        // With counting up off and the time passed, the cached unit is overridden and the tile
        // shows 00s, which blinks below.
        if (!showCountUp && timeLeft < 0) {
            this.unit = "s";
            numDigits = 2;
            expired = true;
            value = 0;
        }

            // Integer seconds since expiry decide the blink: 4,500 ms past gives 4, which is even,
            // so the digits are hidden; at 5,200 ms it gives 5 and they show. The shadow and the
            // unit still draw.
            blinking = expired && absTimeLeft / 1000 % 2 == 0;

		// The title band is 20% of bounds.bottom, the bottom edge coordinate; a bottom of 100
		// gives titleSize 20.
		titleSize = bounds.bottom * 0.2F;
        // Keeps one shadow glyph per digit, so "88" cut to 1 digit gives "8".
        shadowText = !TextUtils.isEmpty(shadow)? TextUtils.substring(shadow, 0, numDigits) : "";

		// Up to two digits, the width comes from the height left under the title; from three on,
		// 80% of the right edge is split among them. For example, bottom 100, titleSize 20 and
		// widthRatio 0.5 give digitWidth 40 and textSize 80; 4 digits with right 200 also give 40.
		digitWidth = numDigits < 3 ? (bounds.bottom - titleSize) * widthRatio : (float) (bounds.right * 0.8 / numDigits);
		textSize = digitWidth / widthRatio;
        // With heightRatio 0.7 and textSize 80 the digits stand 56 px tall.
        digitHeight =  textSize * heightRatio;
        digitPaint.setTextSize(textSize);
        shadowPaint.setTextSize(textSize);
        // Locale.ENGLISH keeps ASCII digits, so they match the digit font and the shadow glyphs on
        // any device locale.
        String text = String.format(Locale.ENGLISH, numDigits == 2 ? "%02d" : "%d", value);

        textWidth = digitPaint.measureText(text);
		// Centres the digit height plus the title band vertically: top 0, bottom 100, digitHeight
		// 56 and titleSize 20 give 12, so the baseline lies at 88.
		verticalPadding = (bounds.bottom - bounds.top - digitHeight - titleSize) / 2;
        // Centres the number plus a half-title-size allowance for the unit letter across the
        // width.
        horizontalPadding = (bounds.right - bounds.left - (textWidth + titleSize * 0.5F)) / 2;
        digitX = horizontalPadding;
        canvas.drawText(shadowText, digitX, bounds.bottom - verticalPadding, shadowPaint);
        if (!blinking) {
            canvas.drawText(text, digitX, bounds.bottom - verticalPadding, digitPaint);
        }

		labelPaint.setTextSize(titleSize);
		labelPaint.setColor(style.getTitleColor());
		// The event name starts half a title size in from the left, with its baseline one title
		// size below the top.
		canvas.drawText(event.getEventName(), titleSize * 0.5F, bounds.top + titleSize, labelPaint);
		labelPaint.setColor(style.getLabelColor());
		// The unit letter starts right after the measured number, on the same baseline.
		digitX += textWidth;
		canvas.drawText(unit, digitX, bounds.bottom - verticalPadding, labelPaint);

	}

    /**
     * The title, recurring, millis and alarm options are not supported by this view: each getter
     * reports false and each setter ignores its argument.
     */
    @Override
    public boolean isShowTitle() {
        return false;
    }

    @Override
    public void setShowTitle(boolean value) {

    }

    @Override
    public boolean isShowRecurring() {
        return false;
    }

    @Override
    public void setShowRecurring(boolean value) {

    }

    @Override
    public boolean isShowMillis() {
        return false;
    }

    @Override
    public void setShowMillis(boolean value) {

    }

    @Override
    public boolean isShowAlarm() {
        return false;
    }

    @Override
    public void setShowAlarm(boolean value) {

    }

    @Override
    public boolean isInvalidateAll() {
        // True once setTimeLeft has picked any unit, matching the invalidate it issues.
        return unitIndex != 0;
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The height spec is ignored; height is always 0.8 of the offered width, so 300 wide gives
		// 240.
		setMeasuredDimension(desiredWidth, (int) (desiredWidth * 0.8));
	}
	
	/**
	 * The same 0.8 ratio as onMeasure, usable without an instance.
	 */
	public static float getMeasuredHeight(float desiredWidth) { 
        return 0.8F * desiredWidth;
	}

	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change from the current padding.
        viewBounds = new RectF();
        viewBounds.left = getPaddingLeft();
        viewBounds.right = w - getPaddingRight();
        viewBounds.top = getPaddingTop();
        viewBounds.bottom = h - getPaddingBottom();
		updateBounds();
	}


	private void updateBounds() {
        RectF bounds = viewBounds;
        // Insets 1 px per side, so the 1 px border stroked on it stays inside the view's edge.
        innerBounds = new RectF(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1);
        if (!isInEditMode()) {
        }
        // A new pattern is built for each size with an argument of 5 dp in pixels (10 at density
        // 2), and it replaces any pattern given through setAlphaPattern.
        alphaPattern = new AlphaPatternDrawable((int) (5 * density));
        alphaPattern.setBounds(Math.round(innerBounds.left), Math.round(innerBounds.top), Math.round(innerBounds.right), Math.round(innerBounds.bottom));
	}

	/**
	 * Sets both the digit and the label colour on the style, and updates the paints directly, so
	 * the change shows without another setStyle.
	 */
	public void setColor(int color) {
		getStyle().setColor(color);
		style.setLabelColor(color);
		digitPaint.setColor(color);
		shadowPaint.setColor(shadowColor(color));

		invalidate();
	}

	public int getColor() {
		return getStyle().getColor();
	}

	public void setBorderColor(int color) {
		getStyle().setBorderColor(color);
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
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		super.invalidateDrawable(drawable);
	}


    /**
     * This view has no separate seconds region, so callers get null and invalidateTime does
     * nothing; redraws come from setTimeLeft.
     */
    @Override
    public Rect getSecondsRect() {
        return null;
    }

    @Override
    public void invalidateTime() {

    }

    boolean blinking;
	private RectF viewBounds;
	private RectF innerBounds;

	private Paint borderPaint;
	private Paint digitPaint;
	private Paint backgroundPaint;
	private Paint shadowPaint;
	private Paint labelPaint;
    String shadow;
    float digitHeight;
    float digitWidth;
	float heightRatio;
    float widthRatio;
	float textSize;
    float textWidth;

    String shadowText;
    private long cachedDays = Long.MAX_VALUE;
    private long cachedHours = Long.MAX_VALUE;
    private long cachedMinutes = Long.MAX_VALUE;
    private long cachedSeconds = Long.MAX_VALUE;
    /**
     * 0 until setTimeLeft first runs; after that, 1 to 4 as described on setTimeLeft.
     */
    private int unitIndex = 0;
    String unit;

    int numDigits;
    long value;
    long absTimeLeft;


    private boolean expired = false;

    /**
     * horizontalPadding is declared later, so it still holds the default 0 here; onDraw reassigns
     * digitX before using it.
     */
    float digitX = this.horizontalPadding;
    float verticalPadding;
    float titleSize;
    float horizontalPadding;
}
