/*
 * Handles the app-widget broadcasts. On update, it builds a WidgetProfile for each widget, sized
 * in pixels from the widget's option bundle or from its provider's minimum size. It then starts
 * WidgetUpdateService and sets a repeating alarm, starting at the next full minute, that starts
 * the service again. An update broadcast that carries a non-empty "EventId" extra also builds that
 * widget's profile with the stored event, before the base class dispatches the broadcast. A size
 * change re-runs the same sizing path, and deletion passes each id to WidgetUpdateHandler.
 */
package hdn.android.countdown.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.job.CountdownStore;

import org.joda.time.DateTime;

/**
 * Base provider with all the behaviour; WidgetProviderBasic and WidgetProviderPremium inherit it
 * unchanged.
 */
public class WidgetProvider extends AppWidgetProvider {
    private static final String logTag = WidgetProvider.class.getSimpleName();
    /**
     * Action set on every intent this provider sends to WidgetUpdateService, both the direct start
     * and the alarm's PendingIntent.
     */
    public static final String START_WIDGET_UPDATE = "START_WIDGET_UPDATE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(logTag, "onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for ( int appWidgetId : appWidgetIds ) {
            // Id 0 is skipped here, as it is in WidgetUpdateHandler.setWidgetEvent.
            if (appWidgetId != 0) {
                Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidgetOptions(context, appWidgetManager, appWidgetId, bundle);
            }
        }
        // scheduleMinuteUpdate starts the service again with the same action.
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction(START_WIDGET_UPDATE);
        context.startService(intent);
        scheduleMinuteUpdate(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent; the provider-info lookup
        // below then decides whether anything is built.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d(logTag, "onReceive()"+intent.getAction()+" "+appWidgetId);
        // Only update broadcasts are inspected, and only those with a non-empty "EventId" extra
        // lead to work here; every broadcast still reaches super.onReceive below.
        if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            String eventId = intent.getStringExtra("EventId");
            if (!TextUtils.isEmpty(eventId)) {
                CountdownStore datastore = CountdownApplication.getInstance().getDatastore();
                Event event = datastore.getEventById(eventId);
                AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
                // A null info means the id is not a bound widget, so no profile is built even
                // though the event was looked up.
                if (appWidgetInfo != null) {
                    WidgetProfile.newBuilder(appWidgetId)
                            .withContext(context)
                            .withEvent(event)
                            .withWidth((int)WidgetProfile.convertDpToPixel(appWidgetInfo.minWidth))
                            .withHeight((int)WidgetProfile.convertDpToPixel(appWidgetInfo.minHeight))
                            .withInitialLayout(appWidgetInfo.initialLayout).build();
                }
            }
        }

        // Called last so the event-bearing profile exists before AppWidgetProvider dispatches this
        // same broadcast to onUpdate, onDeleted and the others.
        super.onReceive(context, intent);
    }

    /**
     * Prefers the maximum size from the options bundle and falls back to the provider minimum,
     * then converts dp to pixels; if the width is still 0, no profile is built.
     */
    private void updateWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        int width = 0;
        int height = 0;
        if (null != bundle) {
            width = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        // Only the width is tested: a bundle with width 0 and height 200 has both values replaced
        // by the minimums, while width 300 and height 0 keeps height 0.
        if (width == 0 && appWidgetInfo != null) {
            width = appWidgetInfo.minWidth;
            height = appWidgetInfo.minHeight;
        }

        Log.d(logTag, String.format("updateWidgetOptions() width: %d %d", width , height));
        if (width != 0) {
            WidgetProfile.newBuilder(appWidgetId)
                    .withContext(context)
                    .withInitialLayout(AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId).initialLayout)
                    .withWidth((int) WidgetProfile.convertDpToPixel(width))
                    .withHeight((int) WidgetProfile.convertDpToPixel(height))
                    .build();
        }
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(logTag, "onDeleted()");
        for ( int appWidgetId : appWidgetIds ) {
            // Removes the widget's stored profile before the base class finishes the deletion.
            WidgetUpdateHandler.getInstance(context).deleteWidget(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Runs after super, so the profile is rebuilt with the new bundle's size.
        updateWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Starts the service at once, then sets an inexact alarm every minute. The alarm uses an RTC
     * wall-clock time, so it does not wake the device. Request code 0 with FLAG_UPDATE_CURRENT
     * yields the same PendingIntent on each call, so a later call replaces the earlier alarm
     * instead of adding one.
     */
    private void scheduleMinuteUpdate(Context context) {
        AlarmManager alarmManager = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction(START_WIDGET_UPDATE);
        context.startService(intent);

        // start of the next minute
        DateTime now = DateTime.now();
        // Rounds to the next minute boundary: 10:42:37.512 becomes 10:42:00.000, then 10:43:00.000
        // after plusMinutes.
        now = now.withMillisOfSecond(0);
        now = now.withSecondOfMinute(0);
        now = now.plusMinutes(1);
        long nextMinuteMillis =  now.getMillis();
        Log.v(logTag, "scheduleMinuteUpdate() "+nextMinuteMillis);
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextMinuteMillis, DateUtils.MINUTE_IN_MILLIS, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

}
