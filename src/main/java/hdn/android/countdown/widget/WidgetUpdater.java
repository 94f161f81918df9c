/*
 * One-shot updater set up by chained with* calls and then run by update(). update initializes the
 * profile's widget when asked or when the profile is not yet initialized, then passes a positive
 * update time to the profile. A widget profile must be set before update(), which reads it right
 * away.
 */
package hdn.android.countdown.widget;

import android.content.Context;
import android.util.Log;

public class WidgetUpdater {
    private static final String logTag = WidgetUpdater.class.getName();
    private Context context;
    private boolean initialize;
    /**
     * Left at 0 when never set, which makes update skip the time step.
     */
    private long updateTime;
    private WidgetProfile widgetProfile;

    private WidgetUpdater() {

    }

    public static WidgetUpdater newInstance() {
        return new WidgetUpdater();
    }
    
    public WidgetUpdater withContext(Context context) {
        this.context = context;
        return this;
    }

    public WidgetUpdater withWidgetProfile(WidgetProfile widgetProfile) {
        this.widgetProfile = widgetProfile;
        return this;
    }

    public WidgetUpdater withInitialize(boolean initialize) {
        this.initialize = initialize;
        return this;
    }

    public WidgetUpdater withUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public void update() {
        Log.d(logTag, String.format("update() %d %d", widgetProfile.widgetId, widgetProfile.layout));

        // Forces initialization even if the caller passed false, and the flag stays true on this
        // instance afterward.
        if (!widgetProfile.isInitialized()) {
            initialize = true;
        }

        if (initialize) {
            widgetProfile.initWidget();
        }
        
        // A time of 0 or below skips the time update, leaving at most an initialization.
        if (updateTime > 0) {
            widgetProfile.updateTime(updateTime);
        }
    }
}
