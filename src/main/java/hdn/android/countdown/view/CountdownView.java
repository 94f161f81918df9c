/*
 * Abstract base fixing the operations a countdown view subclass must provide: event, style and
 * time-left accessors, display flags, and the alpha pattern. widgetDraw draws onto a canvas the
 * caller supplies, apart from the framework's onDraw. isInvalidateAll, invalidateTime and
 * getSecondsRect describe whether a full redraw is needed and which rectangle holds the seconds.
 * The constructors pass straight through to View.
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.drawable.AlphaPatternDrawable;

public abstract class CountdownView extends View {

	public abstract Event getEvent();

	public abstract void setEvent(Event event);

	public abstract void setStyle(Style style);

	public abstract boolean isShowCountUp();

	public abstract void setShowCountUp(boolean showCountUp);

	public abstract boolean isShowAlphaPattern();

	public abstract void setShowAlphaPattern(boolean showAlphaPattern);

	public abstract AlphaPatternDrawable getAlphaPattern();

	public abstract void setAlphaPattern(AlphaPatternDrawable alphaPattern);

	public abstract Style getStyle();

    public abstract Rect getSecondsRect();

    public abstract long getTimeLeft();

    public abstract void setTimeLeft(long timeLeft);

    public abstract boolean isShowTitle();

    public abstract void setShowTitle(boolean value);

    public abstract boolean isShowRecurring();

    public abstract void setShowRecurring(boolean value);

    public abstract boolean isShowMillis();

    public abstract void setShowMillis(boolean value);

    public abstract boolean isShowAlarm();

    public abstract void setShowAlarm(boolean value);

    public abstract boolean isInvalidateAll();

    public abstract void invalidateTime();

    public abstract void widgetDraw(Canvas canvas);

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
