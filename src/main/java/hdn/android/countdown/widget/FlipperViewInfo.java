/*
 * Tracks which child a widget's view flipper shows and moves it to a requested child with
 * RemoteViews flip actions. position mirrors the flipper's current child and starts at the
 * builder's value, 0 by default. Each flip queues a showNext or showPrevious and updates position
 * modulo numViews, so the two stay in step only while every flip goes through this object. The
 * class also builds the intent that binds the flipper to WidgetViewsService, carrying the event
 * style's color and font.
 */
package hdn.android.countdown.widget;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import hdn.android.countdown.domain.Event;

public class FlipperViewInfo {
    private static final String TAG = FlipperViewInfo.class.getName();

    private Context context;
    private int widgetId;
    private int viewId;
    private int numViews;
    private int position;
    private Event event;

    public Event getEvent() {
        return event;
    }

    public int getNumViews() {
        return numViews;
    }

    public int getPosition() {
        return position;
    }

    public int getViewId() {
        return viewId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    private FlipperViewInfo(final Builder builder) {
        this.context = builder.context;
        this.widgetId = builder.widgetId;
        this.viewId = builder.viewId;
        this.numViews = builder.numViews;
        this.position = builder.position;
        this.event = builder.event;
    }

    public Intent getRemoteAdapterIntent() {
        // Needs a non-null event with a style; the intent also carries the widget id, the flipper
        // view id and the child count.
        return ViewFlipperAdapterIntentBuilder.newInstance(this.context, WidgetViewsService.class).withWidgetId(this.widgetId).withResource(this.viewId).withNumViews(this.numViews).withColor(this.event.getStyle().getColor()).withFont(this.event.getStyle().getFont()).build();
    }

    private void flipNext(final RemoteViews views) {
        Log.d(TAG, String.format("calculateNext()", this.viewId));
        views.showNext(this.viewId);
        // Adding numViews before the modulo keeps the result in range: with 5 views, position 4
        // wraps to 0.
        this.position = (this.position + 1 + this.numViews) % this.numViews;
    }
    private void flipPrevious(final RemoteViews views) {
        Log.d(TAG, String.format("calculatePrevious()", this.viewId));
        views.showPrevious(this.viewId);
        // Adding numViews keeps the dividend non-negative, so with 5 views position 0 wraps to 4
        // instead of -1.
        this.position = (this.position - 1 + this.numViews) % this.numViews;
    }

    public synchronized void skipTo(final RemoteViews views, final int index) {
        // Out-of-range indexes are ignored. The bounds also mean nothing runs when numViews is 0,
        // so the modulo below never divides by zero.
        if (index < this.numViews && index >= 0 ) {
            // This is the forward distance to the target: with 10 views, position 8 and index 2,
            // it is (2 - 8 + 10) % 10 = 4.
            int skip = (index - this.position + this.numViews) % this.numViews;
            Log.d(TAG, String.format("skipTo() %d %d %d", this.position, index, skip));
            if (skip != 0) {
                // It flips forward when the forward distance is under half the views, and backward
                // otherwise. A distance of 4 < 5 flips 8 to 9 to 0 to 1 to 2. Going from 2 to 9
                // gives 7, so it flips back 2 to 1 to 0 to 9 in three steps.
                if (skip < this.numViews / 2) {
                    while (this.position != index) {
                        this.flipNext(views);
                    }
                } else {
                    while (this.position != index) {
                        this.flipPrevious(views);
                    }
                }
            }
        }
    }

    public static final class Builder {
        private int widgetId;
        private int viewId;
        private int numViews;
        private Event event;
        private Context context;
        private int position = 0;

        private Builder() {
        }

        public Builder withContext(final Context value) {
            context = value;
            return this;
        }

        public Builder withWidgetId(final int value) {
            widgetId = value;
            return this;
        }

        public Builder withViewId(final int value) {
            viewId = value;
            return this;
        }
        public Builder withNumViews(final int value) {
            numViews = value;
            return this;
        }

        public Builder withPosition(final int value) {
            position = value;
            return this;
        }

        public Builder withEvent(final Event value) {
            event = value;
            return this;
        }

        public FlipperViewInfo build() {
            return new FlipperViewInfo(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The copy keeps the current position, so a rebuilt info continues from the child now shown.
     */
    public static Builder newBuilder(final FlipperViewInfo copy) {
        Builder builder = new Builder();
        builder.context = copy.context;
        builder.widgetId = copy.widgetId;
        builder.viewId = copy.viewId;
        builder.numViews = copy.numViews;
        builder.position = copy.position;
        builder.event = copy.event;
        return builder;
    }
}
