/*
 * Adds nothing to ViewPager except the constructor that XML inflation calls with attributes.
 */
package hdn.android.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
