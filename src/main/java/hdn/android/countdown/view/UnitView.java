/*
 * A FrameLayout that shows a small white caption and, on top of it, a zero-padded number in a
 * digital typeface with an outline. init builds both children and renders the current count.
 * onMeasure makes the view square. onLayout stretches the label over the whole view, sizes its
 * text from the width, and puts the number in a band along the bottom. setNum, setFormat and
 * setTypeface restyle the number view at once.
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;

import java.util.Locale;

public class UnitView extends FrameLayout {
    static final String TAG = UnitView.class.getName();
    public static final int SHADOW_ALPHA = 25;
    Context context;
    LayoutInflater inflater;

    private FontFitTextView numberView;
    private TextView label;
    /**
     * The default pattern pads to two digits, so 7 shows as "07" and 123 as "123"; setFormat
     * replaces it.
     */
    private String format = "%02d";
    private int num;
    private Typeface typeface;

    public UnitView(final Context context) {
        this(context, null);
        this.init(context);
    }

    public UnitView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        this.init(context);
    }

    public UnitView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The digital font is loaded by asset path through CountdownApplication and kept so that
        // setTypeface can replace it later.
        typeface = CountdownApplication.getTypeface(context, "fonts/ds_digit.ttf");

        this.label = new TextView(context);
        // The caption starts as the seconds header; callers change it through either setLabel
        // overload.
        this.label.setText(R.string.second_header);
        this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        this.label.setTextColor(Color.WHITE);
        this.label.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(this.label);

        // The number view is built with a height of 85% of the current width, the same proportion
        // onLayout uses for its band, and it draws outlined glyphs.
        this.numberView = FontFitTextView.newBuilder(context)
            .withHeight((int) (getWidth() * 0.85f))
            .withWidth(getWidth())
            .withTypeface(typeface)
            .withOutline(true)
            .build();

        this.addView(this.numberView);

        // Renders the initial count, 0, as "00" with the default format, so the number view is not
        // empty before the first setNum.
        this.setNum(this.num);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Height is forced to equal the width and the height spec is ignored, so a 140 px wide
        // slot measures 140 by 140.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int extendedWidth = width / 7 + width;
        int height = width;
        this.setMeasuredDimension(width, height);
    }

    public void setLabel(final int label) {
        this.label.setText(label);
    }

    public void setLabel(final String label) {
        this.label.setText(label);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        Log.d(TAG, String.format("onLayout() %d %d %d %d", left, top, right, bottom));
        // The label spans the whole view; the number view was added after it, so it draws over the
        // label where they overlap.
        this.label.layout(0, 0, right - left, bottom - top);
        // Label text size follows the width in pixels with integer division: a 120 px wide view
        // gives 20 px text.
        this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 6);
        int width = right - left;
        int height = bottom - top;

        // In a square 140 px view the number band runs from 140 - 119 = 21 to 140, which leaves
        // the top strip for the label.
        this.numberView.layout(0, height - (int) (width * 0.85f), width, height);
    }

    public void setNum(final int num) {
        this.num = num;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, which the digital font
        // needs.
        this.numberView.setText(String.format(Locale.ENGLISH, this.format, this.num));
    }

    public void setFormat(final String format) {
        this.format = format;
        // Re-renders at once with the stored number; the pattern must take exactly one integer
        // argument, or String.format throws.
        this.numberView.setText(String.format(Locale.ENGLISH, format, this.num));
    }

    public void setTypeface(final Typeface typeface) {
        this.typeface = typeface;
        // Only the number view gets the new typeface; the label keeps its own font.
        this.numberView.setTypeface(typeface);
    }
}
