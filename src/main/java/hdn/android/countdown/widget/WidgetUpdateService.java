/*
 * Keeps a one-second loop on a Handler that calls WidgetUpdateHandler.updateAll while the screen
 * is on and no activity reports itself running. Screen on/off broadcasts, registered in onCreate,
 * start and stop the loop and are reposted on EventBus as ScreenStatusChanged. Activity status
 * arrives through onEvent from EventBus. onDestroy undoes both registrations and cancels pending
 * ticks.
 */
package hdn.android.countdown.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.eventbus.ActivityStatusEvent;
import hdn.android.countdown.eventbus.ScreenStatusChanged;

public class WidgetUpdateService extends Service {
    private static final String logTag = WidgetUpdateService.class.getSimpleName();
    /**
     * Passed with every post and removal, so removeCallbacks cancels only this loop's ticks.
     */
    private static String timerToken = "TIMER_HANDLER_TOKEN";

    private BroadcastReceiver screenStatusReceiver;
    /**
     * Assumed on at creation so the first tick posted by onCreate runs and reposts itself.
     */
    private boolean screenOn = true;
    private boolean activityActive;
    /**
     * Bound to the looper of the thread that builds the service, so updateTask runs on that
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts do no work here; the loop begins in onCreate, so the repeated starts from the
        // alarm and the provider only keep the service alive.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts reach only receivers registered at run time, so they cannot
        // come from the manifest.
        getApplicationContext().registerReceiver(screenStatusReceiver, screenStateFilter);

        // Clears any pending tick before posting the first one a second from now, so only one loop
        // runs.
        handler.removeCallbacks(updateTask, timerToken);
        handler.postAtTime(updateTask, timerToken, SystemClock.uptimeMillis() + DateUtils.SECOND_IN_MILLIS);

        // Registration routes ActivityStatusEvent posts to onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy() " + screenOn);
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(updateTask, timerToken);
        getApplicationContext().unregisterReceiver(screenStatusReceiver);
        super.onDestroy();
    }
    
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // Taken before the work so the next tick is one second after this one began: a tick at
            // uptime 5000 that takes 300 ms reposts for 6000, not 6300.
            long start = SystemClock.uptimeMillis();

            // While an activity is running, the loop keeps ticking but skips the refresh.
            if (!activityActive && screenOn) {
                updateWidgets();
            }

            // With the screen off, the loop is not reposted; the screen-on branch of the receiver
            // restarts it.
            if (screenOn) {
                handler.postAtTime(this, timerToken, start + DateUtils.SECOND_IN_MILLIS );
            }
        }
    };

    private void updateWidgets() {
        Log.d(logTag, "updateWidgets() " + screenOn);
        WidgetUpdateHandler.getInstance(getApplicationContext()).updateAll();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onEvent(ActivityStatusEvent event) {
        // STATUS_RUNNING means active, and any other value clears the flag. Updates pause while it
        // is set.
        activityActive = event.status == ActivityStatusEvent.STATUS_RUNNING;
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "screenStatusReceiver " + screenOn);
            // Posted for every screen broadcast, before the local state changes.
            EventBus.getDefault().post(new ScreenStatusChanged(intent.getAction()));
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;

                Log.d(logTag, "screenStatusReceiver updateWidget " + screenOn);
                // Removed before posting so a screen-on that arrives while ticks are pending does
                // not start a second loop.
                handler.removeCallbacks(updateTask, timerToken);
                handler.postAtTime(updateTask, timerToken,
                        SystemClock.uptimeMillis() + DateUtils.SECOND_IN_MILLIS);

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
                screenOn = false;
                Log.d(logTag, "screenStatusReceiver updateWidget " + screenOn);
                handler.removeCallbacks(updateTask, timerToken);
            }
        }
    }

}
