/*
 * An immutable pairing of a Style and an Event, made through a Builder. newBuilder(copy) seeds a
 * fresh builder from an existing control, so a caller can change one field and build a new
 * instance. The builder also accepts a View, which build does not pass on.
 */
package hdn.android.countdown.widget;

import android.view.View;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;

public class CountdownViewControl {
    private Style skin;
    private Event event;

    private CountdownViewControl(final Builder builder) {
        this.skin = builder.skin;
        this.event = builder.event;
    }

    public void renderTime(final long millis) {
        // Takes the seconds within the current minute: 125000 ms gives 125000 % 60000 = 5000,
        // which becomes 5.
        long seconds = (millis % 60000L) / 1000L;
    }

    public static final class Builder {
        private Style skin;
        private Event event;
        private View view;

        private Builder() {
        }

        public Builder withSkin(final Style value) {
            skin = value;
            return this;
        }

        public Builder withEvent(final Event value) {
            event = value;
            return this;
        }
	public Builder withView(final View view) {
	    this.view = view;
	    return this;
	}

        public CountdownViewControl build() {
            return new CountdownViewControl(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only skin and event are copied, since the control keeps nothing else.
     */
    public static Builder newBuilder(final CountdownViewControl copy) {
        Builder builder = new Builder();
        builder.skin = copy.skin;
        builder.event = copy.event;
        return builder;
    }
}
