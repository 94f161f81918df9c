// Stand-in for AndroidSwipeLayout SwipeLayout: a FrameLayout whose last child (the surface) is dragged sideways to pull out the bottom view.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { PullOut }

    public enum DragEdge { Left }

    private final List<SimpleSwipeListener> listeners = new ArrayList<>();
    private View leftView;
    private boolean leftEnabled = true;
    private float downX, startOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(ShowMode mode) {
        requestLayout();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftEnabled = enabled;
    }

    public void addDrag(DragEdge edge, View child) {
        leftView = child;
        requestLayout();
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    private boolean canSwipe() {
        return leftEnabled && leftView != null && leftView != getSurfaceView();
    }

    private void setOffset(float offset) {
        getSurfaceView().setTranslationX(offset);
        leftView.setTranslationX(offset - leftView.getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (leftView != null && leftView != getSurfaceView()) {
            setOffset(getSurfaceView().getTranslationX());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startOffset = getSurfaceView().getTranslationX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onTouchEvent(ev);
        }
        float width = leftView.getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = getSurfaceView().getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                setOffset(Math.max(0, Math.min(width, startOffset + ev.getX() - downX)));
                break;
            default:
                boolean open = getSurfaceView().getTranslationX() > width / 2;
                // Snaps to the end offset at once, whereas the library slides the surface there
                // with an animation.
                setOffset(open ? width : 0);
                // Only opening is reported; the library also tells listeners when the layout
                // closes, starts to move and updates.
                if (open && startOffset < width) {
                    for (SimpleSwipeListener l : listeners) {
                        l.onOpen(this);
                    }
                }
        }
        return true;
    }
}
