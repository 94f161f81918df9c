/*
 * Lays out three child views by hand: a title, a number in the lower-left four fifths that sizes
 * its own font, and a unit label on the right. setDuration picks the largest positive unit of an
 * FncdPeriod and writes its value and letter into the number and the label. setNum and setFormat
 * write a raw number through the same format string. setSkin copies a Style's colours and font
 * onto the children and the border paint, and onDraw outlines the view only once a skin is set.
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.widget.FncdPeriod;

import java.util.Locale;

public class CountdownRotateView2 extends FrameLayout {

	
	static final String TAG = CountdownRotateView2.class.getName();

	

	private Typeface typeface;
	
	private FontFitTextView numView;
	/**
	 * Applied to every number written; the default pads to two digits, so 7 shows as "07".
	 */
	private String format = "%02d";
	private int num;
	private FncdPeriod duration;

	private TextView titleView;

	private TextView labelView;

	private Style style;

	private Paint borderPaint;

	Context context;
	private String title ="Event";

	public CountdownRotateView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public CountdownRotateView2(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The duration must be non-null, since updateNumberText calls its getters right away.
	 */
	public void setDuration(FncdPeriod duration) {
		this.duration = duration;

		updateNumberText();
	}

	public void setTitle(String title) {
		this.title = title;
		titleView.setText(title);
	}
	
	public void setSkin(Style style) {
		this.style = style;
		// A null style is stored but leaves the children's colours unchanged; onDraw then stops
		// drawing the border.
		if (style != null) {
			numView.setTextColor(style.getColor());
			titleView.setTextColor(style.getTitleColor());
			labelView.setTextColor(style.getLabelColor());
			numView.setTypeface(CountdownApplication.getTypeface(context, style.getFont()));
            borderPaint.setColor(style.getBorderColor());
            setBackgroundColor(style.getBgColor());


        }
	}

	private void updateNumberText() {
		// Checks units from the largest down and falls back to seconds when days, hours and
		// minutes are all zero or less; 0 days and 3 hours give "03" and "h".
		if (duration.getDays() > 0) {
			numView.setText(String.format(Locale.ENGLISH, format.toString(), duration.getDays()));
			labelView.setText("d");
		} else if (duration.getHours() > 0) {
			numView.setText(String.format(Locale.ENGLISH, format.toString(), duration.getHours()));
			labelView.setText("h");
		} else if (duration.getMinutes() > 0) {
			numView.setText(String.format(Locale.ENGLISH, format.toString(), duration.getMinutes()));
			labelView.setText("m");
		} else {
			numView.setText(String.format(Locale.ENGLISH, format.toString(), duration.getSeconds()));
			labelView.setText("s");
		}
	}

    public CountdownRotateView2(Context context) {
		this(context, null);
		init(context);
	}

	public static final int SHADOW_ALPHA = 25;

	private void init(Context context) {
		this.context = context;
		// The typeface is loaded before numView is built, because the builder is handed it below.
		this.typeface = CountdownApplication.getTypeface(context,  "fonts/ds_digit.ttf");
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		titleView.setTextColor(Color.WHITE);
		titleView.setLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView);

		labelView = new TextView(context);
		// Shows the seconds header until setDuration or setLabel replaces it.
		labelView.setText(R.string.second_header);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		labelView.setTextColor(Color.WHITE);
		labelView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(labelView);

		
		numView = FontFitTextView.newBuilder(context)
				.withHeight((int) (getWidth() * 0.85F))
				.withWidth(getWidth())
				.withTypeface(typeface)
				.build();
		addView(numView);

		// num is still 0 here, so the number starts as "00" through the default format.
		setNum(num);

	}

	public void setNum(int num) {
		this.num = num;
		numView.setText(String.format(Locale.ENGLISH, format.toString(), num));
	}

	public void setFormat(String format) {
		this.format = format;
		numView.setText(String.format(Locale.ENGLISH, format.toString(), num));
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		numView.setTypeface(typeface);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
		// Accepts the offered width and height as the view's size whatever the spec mode.
		setMeasuredDimension(w, h);
	}

	public void setLabel(int label) {
		labelView.setText(label);
	}
	public void setLabel(String label) {
		labelView.setText(label);
	}


    @Override
    protected void onDraw(Canvas canvas) {
        if (style != null) {
            // Drawn before super.onDraw, so the 1 px outline lies under anything painted after it.
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), borderPaint);
        }
        super.onDraw(canvas);
    }

    @Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.d(TAG, String.format("onLayout() %d %d %d %d", left, top, right,
				bottom));

        // The title spans the whole view. The number takes the left 4/5 of the width, with a
        // height of 0.8 of that, aligned to the bottom. The label takes the right 1/5 from a third
        // of the height down. For example, 100x100 gives numberWidth 80, the number from y 36, and
        // text size 100 / 5 = 20 px.
        final int width = right - left;
		final int height = bottom - top;
		titleView.layout(0, 0, width, height);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 5);

		final int numberWidth = width - width/5;
		numView.layout(0, height - (int)(numberWidth * 0.8F), numberWidth,
				height);

		labelView.layout(numberWidth, height / 3, width, height);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 5);
	}

}
