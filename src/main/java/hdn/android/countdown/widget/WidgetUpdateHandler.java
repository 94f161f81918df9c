/*
 * Single process-wide object that drives widget refreshes. updateAll gathers the ids of both
 * provider classes and computes one update time for the pass. It then has each widget's stored
 * WidgetProfile run its updater with that time. It also saves the event chosen for a widget into
 * the datastore and removes the profile of a deleted widget.
 */
package hdn.android.countdown.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.job.CountdownStore;

import org.joda.time.DateTime;

public class WidgetUpdateHandler {
    private static WidgetUpdateHandler instance;
    private static final String logTag = WidgetUpdateHandler.class.getName();

    /**
     * Kept from the first getInstance call for the life of the singleton; contexts passed to later
     * calls are ignored.
     */
    private Context context;

    private WidgetUpdateHandler(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads racing on the first call still create only one instance.
     */
    public static synchronized WidgetUpdateHandler getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetUpdateHandler(context);
        }
        return instance;
    }

    /**
     * Ignores id 0 or a null event; otherwise it starts from the widget's stored pref and
     * overwrites its id and event before saving.
     */
    public void setWidgetEvent(int widget_id, Event event) {
        if (widget_id != 0 && event != null) {
            CountdownStore datastore = CountdownApplication.getInstance().getDatastore();
            WidgetPref pref = datastore.getWidgetPref(widget_id);
            pref = WidgetPref.newBuilder(pref)
                    .withWidgetId(widget_id)
                    .withEvent(event)
                    .build();
            datastore.saveWidgetPref(pref);
        }
    }

    /**
     * Builds a profile with only a layout, without a size or an event.
     */
    public WidgetProfile createWidget(int widgetId, int layout) {
        Log.d(logTag, String.format("createWidget() %d %d", widgetId, layout));

        return WidgetProfile.newBuilder(widgetId)
                .withContext(context)
                .withInitialLayout(layout)
                .build();
    }

    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The next whole second: 10:42:37.512 plus one second is 10:42:38.512, and clearing millis
        // gives 10:42:38.000. Every widget in the loop shares this value.
        long updateTime = DateTime.now().plusSeconds(1).withMillisOfSecond(0).getMillis();

        for ( int appWidgetId : appWidgetIds) {
            Log.v(logTag, "onUpdate "+appWidgetId);
            updateWidget(appWidgetId, updateTime);
        }
    }

    public void updateAll() {
        Log.v(logTag, "updateAll() "+DateTime.now().toString());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each provider subclass is queried on its own because getAppWidgetIds matches the exact
        // component class.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderBasic.class));

        long updateTime = DateTime.now().plusSeconds(1).withMillisOfSecond(0).getMillis();
        for ( int appWidgetId : appWidgetIds) {
            updateWidget(appWidgetId, updateTime);
        }

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderPremium.class));
        for ( int appWidgetId : appWidgetIds) {
            updateWidget(appWidgetId, updateTime);
        }
    }

    public void updateWidget(int widgetId, long updateTime) {
        // A widget with no stored profile is only logged, not updated.
        WidgetProfile profile = WidgetProfile.get(context, widgetId);
        if (null != profile) {
            Log.v(logTag, "updateWidget() "+widgetId+" profile: "+profile.getEvent().getEventName());
            // Runs the profile's updater with the shared time, so every widget in one pass shows
            // the same instant.
            profile.newUpdater().withUpdateTime(updateTime).update();
        } else {
            Log.v(logTag, "updateWidget() "+widgetId+" profile: "+profile);
        }
    }

    public void deleteWidget(int appWidgetId) {
        Log.v(logTag, "deleteWidget() " + appWidgetId);
        WidgetProfile.remove(context, appWidgetId, true);
    }




}
