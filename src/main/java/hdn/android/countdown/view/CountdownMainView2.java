/*
 * Hosts a prepared layout in a frame: each of the three constructors inflates
 * countdown_widget_4x1_v2 and adds it as a child, so everything the view shows comes from that
 * resource.
 */
package hdn.android.countdown.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import hdn.android.countdown.R;

public class CountdownMainView2 extends FrameLayout {


    public static final String TAG =CountdownMainView2.class.getName();

    public CountdownMainView2(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CountdownMainView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public CountdownMainView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Inflates with a null parent, so layout parameters declared on the resource's root are
     * dropped, and addView gives the child the frame's default parameters instead.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.countdown_widget_4x1_v2, null));
    }
}
