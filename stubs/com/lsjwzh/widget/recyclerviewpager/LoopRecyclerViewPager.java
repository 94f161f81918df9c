// Stand-in for RecyclerViewPager's LoopRecyclerViewPager (only its type is used by the project).
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;

public class LoopRecyclerViewPager extends RecyclerViewPager {
    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
