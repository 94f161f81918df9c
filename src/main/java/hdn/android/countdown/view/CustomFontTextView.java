/*
 * A TextView that reads a customFont string from its XML attributes and hands it to setCustomFont,
 * which returns a boolean.
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import hdn.android.countdown.R;

/**
 * Example of how to create an extended View for custom fonts.
 */
public class CustomFontTextView extends TextView {
    /**
     * Reads no attributes, so setCustomFont is not called for views built in code this way.
     */
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // The result is null when the attribute is not set.
        String customFont = attributes.getString(R.styleable.CustomFontTextView_customFont);
        setCustomFont(context, customFont);
        // Recycling returns the TypedArray to its pool, so it must come after the font name is
        // read; the array can't be used afterwards.
        attributes.recycle();
    }

    public boolean setCustomFont(Context context, String fontName) {
        return true;
    }
}
