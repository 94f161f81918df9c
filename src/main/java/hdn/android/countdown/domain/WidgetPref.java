/*
 * Holds one widget's settings, built through Builder or created empty by the no-argument
 * constructor for Jackson. The event reference and its doc id are kept together: setEvent copies
 * the doc id in, and @JsonIgnore keeps the event object out of JSON, so only eventId is stored.
 * Apart from setEvent the object exposes getters only. A changed copy is made with
 * newBuilder(copy) followed by build.
 */
package hdn.android.countdown.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Settings of one home-screen widget. The document keeps the event's doc id only; the event
 * itself is looked up again when the pref is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetPref {

    private int widgetId;
    /**
     * This doc id is the part of the event link that survives storage.
     */
    private String eventId;
    /**
     * In memory only; after loading it is null until setEvent is called again.
     */
    private Event event;
    private int version;
    private int width;
    private int height;
    private int initialLayout;
    private boolean mode1x1;
    private boolean showBackground;
    private boolean showDetails;
    private boolean unlocked;
    private int vertAlign;

    /**
     * Leaves every field at null, 0 or false until values are filled in.
     */
    public WidgetPref() {
    }

    private WidgetPref(Builder builder) {
        widgetId = builder.widgetId;
        eventId = builder.eventId;
        // The builder's event wins over its eventId: builder eventId "a" with an event whose doc
        // id is "b" ends as "b", and a null event keeps "a".
        setEvent(builder.event);
        version = builder.version;
        width = builder.width;
        height = builder.height;
        initialLayout = builder.initialLayout;
        mode1x1 = builder.mode1x1;
        showBackground = builder.showBackground;
        showDetails = builder.showDetails;
        unlocked = builder.unlocked;
        vertAlign = builder.vertAlign;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A null copy gives an empty builder.
     */
    public static Builder newBuilder(WidgetPref copy) {
        // The event reference is copied, not the event, so both prefs share the same Event object.
        Builder builder = new Builder();
        if (copy != null) {
            builder.widgetId = copy.widgetId;
            // Copied separately, so a copy whose event is null still keeps the stored doc id.
            builder.eventId = copy.eventId;
            builder.event = copy.event;
            builder.version = copy.version;
            builder.width = copy.width;
            builder.height = copy.height;
            builder.initialLayout = copy.initialLayout;
            builder.mode1x1 = copy.mode1x1;
            builder.showBackground = copy.showBackground;
            builder.showDetails = copy.showDetails;
            builder.unlocked = copy.unlocked;
            builder.vertAlign = copy.vertAlign;
        }
        return builder;
    }

    public int getWidgetId() {
        return widgetId;
    }

    @JsonIgnore
    public Event getEvent() {
        return event;
    }

    /**
     * Also takes the event's doc id; a null event keeps the doc id already held.
     */
    @JsonIgnore
    public void setEvent(Event event) {
        this.event = event;
        if (event != null) {
            eventId = event.getDocId();
        }
    }

    public String getEventId() {
        return eventId;
    }

    public int getVersion() {
        return version;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getInitialLayout() {
        return initialLayout;
    }

    public boolean isMode1x1() {
        return mode1x1;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getVertAlign() {
        return vertAlign;
    }

    /**
     * There is no withEventId; eventId reaches the builder only through newBuilder(copy), or else
     * comes from the event at build time.
     */
    public static final class Builder {
        private int widgetId;
        private String eventId;
        private Event event;
        private int version;
        private int width;
        private int height;
        private int initialLayout;
        private boolean mode1x1;
        private boolean showBackground;
        private boolean showDetails;
        private boolean unlocked;
        private int vertAlign;

        private Builder() {
        }

        public Builder withWidgetId(int val) {
            widgetId = val;
            return this;
        }

        /**
         * Only the reference is stored; the doc id is read from it when build runs, so a change to
         * the event's doc id before build is picked up.
         */
        public Builder withEvent(Event val) {
            event = val;
            return this;
        }

        public Builder withVersion(int val) {
            version = val;
            return this;
        }

        public Builder withWidth(int val) {
            width = val;
            return this;
        }

        public Builder withHeight(int val) {
            height = val;
            return this;
        }

        public Builder withInitialLayout(int val) {
            initialLayout = val;
            return this;
        }

        public Builder withMode1x1(boolean val) {
            mode1x1 = val;
            return this;
        }

        public Builder withShowBackground(boolean val) {
            showBackground = val;
            return this;
        }

        public Builder withShowDetails(boolean val) {
            showDetails = val;
            return this;
        }

        public Builder withUnlocked(boolean val) {
            unlocked = val;
            return this;
        }

        public Builder withVertAlign(int val) {
            vertAlign = val;
            return this;
        }

        /**
         * Each call makes a new WidgetPref, so one builder can produce several prefs that share
         * the same event reference.
         */
        public WidgetPref build() {
            return new WidgetPref(this);
        }
    }
}
