/*
 * A TextView that sets its own text size so the text fills about 14/15 of its width, recomputing
 * whenever the text, size or measure pass changes, and that always measures itself 0.85 times as
 * tall as wide. fitTextSize binary-searches a size against a run of "3" characters as long as the
 * text, measured with a copy of the view's paint, so the result depends on text length rather than
 * the actual glyphs. The nested Builder produces a single-line, centred, white instance showing
 * "00".
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdn.android.countdown.R;

/**
 * Text View which performs proper font scaling
 */
public class FontFitTextView extends TextView {

	/**
	 * A separate paint holds the trial sizes, so the search never changes the paint the view draws
	 * with.
	 */
	private Paint measurePaint;
	
	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public FontFitTextView(Context context) {
		super(context);
		initPaint();
	}

	private void initPaint() {
		measurePaint = new Paint();
		measurePaint.set(getPaint());
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        fitTextSize(getText().toString(), w);
		// The height spec is ignored: 200 wide gives 170 tall.
		setMeasuredDimension(w, (int)(w * 0.85));
	}

    private void fitTextSize(String text, int w) {
        // A zero width or empty text leaves the current text size unchanged.
        if (w <= 0 || TextUtils.isEmpty(text)) {
            return;
        }
        // Integer math divides before multiplying: 200 px with no padding gives 13 * 14 = 182.
        final int width = (w - getPaddingLeft() - getPaddingRight()) / 15 *
                14;
        float threshold = 0.5f;
        float minSize = 2;
        // The upper bound comes from the current width, so while getWidth() is 0 the loop never
        // runs and the size falls to 2 px; otherwise the search stops within half a pixel and
        // applies minSize, the largest size found to fit.
        float maxSize = getWidth() * 1.5f;
        final Paint paint = measurePaint;
        paint.set(getPaint());
        // measure a sample of the same length made of one wide digit
        String sample = "33333333333333333333333333".substring(0, text.length());
        while ((maxSize - minSize) > threshold) {
			float size = (maxSize + minSize) / 2;
			paint.setTextSize(size);
            if (paint.measureText(sample) >= width) {
                maxSize = size;
			} else {
				minSize = size;
			}
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Uses the current width, so text set before layout leaves the size alone until
        // onSizeChanged.
        fitTextSize(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            fitTextSize(getText().toString(), w);
        }
    }

    public static final class Builder {
        private int height;
        private int width;
        private Typeface typeface;
        private Context context;
        private boolean outline;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder withOutline(boolean outline) {
            this.outline = outline;
            return this;
        }
        public Builder withTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public FontFitTextView build() {
            FontFitTextView valueView = new FontFitTextView(context);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            // Gives the view an initial layout at the requested size before it is attached;
            // outline adds a background drawable.
            valueView.layout(0, 0, width, height);
            if (outline) {
                valueView.setBackgroundResource(R.drawable.outline_box);

        }
            valueView.setMaxLines(1);
            valueView.setPadding(0, 0, 0, 0);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTypeface(typeface);
            valueView.setIncludeFontPadding(false);
            valueView.setTextColor(Color.WHITE);
            valueView.setText("00");
            return valueView;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }
}
