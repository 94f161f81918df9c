/*
 * Keeps one live profile per home-screen widget id: it resolves the widget's event and size, saves
 * them as a stored preference, and picks a display mode and layout from the premium flag, unlock
 * state and width. A background producer thread renders countdown frames for upcoming whole
 * seconds into PNG cache files and queues them, and `updateTime` takes the frame whose timestamp
 * equals the tick time and pushes it to the widget. `initWidget` starts that thread and sets click
 * handling; `updateTime` calls it first, so callers need not. A static map keyed by widget id
 * holds the current profile. Building a new profile for an id destroys the old one, and EventBus
 * events for data, unlock or view changes rebuild the profile this way.
 */
package hdn.android.countdown.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.thefinestartist.utils.content.Res;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.CountdownViewChanged;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.ImageDownloadComplete;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.WidgetUnlocked;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.job.DownloadImageJob;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.provider.WidgetImageProvider;
import hdn.android.countdown.upgrades.VideoAdRewardActivity;
import hdn.android.countdown.view.CountdownMainView;
import hdn.android.countdown.view.CountdownRotateView2;
import hdn.android.countdown.view.CountdownView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;

/**
 * Holds the render state for one widget. It is shared between the producer thread, which writes
 * frames, and the caller of `updateTime`, which reads them.
 */
public class WidgetProfile {

    private static final String logTag = WidgetProfile.class.getSimpleName();

    /**
     * Only BASIC_1x1 selects the square rotating view and the minute-step scheduling. Every other
     * mode goes through the bar-shaped main view path.
     */
    public static final int WIDGET_MODE_BASIC_1x1 = 1;
    public static final int WIDGET_MODE_BASIC_BAR = 2;
    public static final int WIDGET_MODE_PREMIUM_LOCKED = 16;
    public static final int WIDGET_MODE_PREMIUM_0 = 17;
    public static final int WIDGET_MODE_PREMIUM_1 = 18;
    public static final int WIDGET_MODE_PREMIUM_2 = 20;

    /**
     * Compared with the stored preference's vertical alignment. TOP and MIDDLE each pick their own
     * layout, and BOTTOM or any other value falls through to the premium_0 layout.
     */
    public static final int WIDGET_VERT_ALIGN_TOP = 0;
    public static final int WIDGET_VERT_ALIGN_MIDDLE = 1;
    public static final int WIDGET_VERT_ALIGN_BOTTOM = 2;

    public final int widgetId;
    public final int width;
    public final int height;
    public final int widgetMode;
    /**
     * Layout inflated for every RemoteViews built later. It can differ from `initialLayout`, which
     * only decides whether the widget is premium.
     */
    public final int layout;
    public final int initialLayout;
    public final boolean premium;

    private final Context context;
    private Event event;
    private final ProducerThread producerThread;
    /**
     * Bounded to three entries, so the producer blocks in `put` once it is three frames ahead of
     * the consumer.
     */
    private final BlockingQueue<BitmapUriHolder> holderQueue;
    private Properties eventProperties;

    private final CanvasHolder canvasHolder;

    private boolean initialized = false;
    private CountdownRotateView2 rotateView;
    private CountdownView countdownView;

    private final long startTime;

    /**
     * Written by the producer thread after each render and read back by `getNextUpdateTime` to
     * schedule the next frame.
     */
    private FncdPeriod lastPeriod;
    private FncdDuration lastDuration = FncdDuration.DEFAULT_DURATION;
    /**
     * Set by `ImageDownloadComplete` and applied once by the next `updateTime`, which then clears
     * it.
     */
    private Uri backgroundUri;
    private WidgetPref widgetPref;

    private boolean unlocked;

    private int tickCounter = 0;
    // cycles through six cache file names per widget
    private int nextFileSuffix(){
        // The counter wraps at 30 and the suffix is the counter mod 6. For example 5→6 gives
        // suffix 0 and 29→0 gives suffix 0. The same counter forces one-second steps in
        // `getNextUpdateTime` while it is below 6.
        tickCounter = (tickCounter + 1) % 30;
        return tickCounter % 6;
    }

    /**
     * Works in a fixed order: resolve the event, save the preference, choose mode and layout,
     * create the queue and thread (not started), register on EventBus, then size the view and
     * canvas.
     */
    private WidgetProfile(Builder builder) {
        this.context = builder.context;
        this.widgetId = builder.widgetId;
        this.initialLayout = builder.initialLayout;
        this.unlocked = builder.unlocked;
        this.premium = initialLayout == R.layout.countdown_widget_premium_0;

        eventProperties = builder.eventProperties;

        // Widths above 350dp are clamped to 350dp in pixels, and height is left alone. At
        // densityDpi 320 (factor 2), 800px is 400dp, so width becomes 700px.
        int widthDp = (int) convertPixelToDp(builder.width);
        if(widthDp > 350) {
            width = (int) convertDpToPixel(350);
            height = builder.height;
        } else {
            width = builder.width;
            height = builder.height;
        }
        Log.d(logTag, "width " + width + " widthDp " + widthDp);
        CountdownStore store = CountdownApplication.getInstance().getDatastore();
        WidgetPref existing = store.getWidgetPref(widgetId);
        this.event = builder.event;

        // A placeholder event is treated as absent, so the event stored in the widget preference
        // can take its place.
        if(event != null && "EVENT_NOT_FOUND".equals(event.getDocId())) {
            event = null;
        }

        if(event == null && existing != null) {
            event = existing.getEvent();
        }

        if(event == null) {
            event = Event.EVENT_NOT_FOUND;
        } else if(eventProperties == null){
            // Properties are loaded from the store only for a real event when the builder supplied
            // none.
            eventProperties = store.getEventProperties(event.getDocId());
        }

        // Merges the current id, event, size and layout into any stored preference and saves it,
        // so `get` can rebuild this profile later.
        this.widgetPref = WidgetPref.newBuilder(existing)
                .withWidgetId(widgetId)
                .withEvent(event)
                .withWidth(width)
                .withHeight(height)
                .withInitialLayout(initialLayout)
                .build();
        Log.d(logTag, "saveWidgetPref " + event.getDocId() + " width " + width + " height " + height);
        store.saveWidgetPref(widgetPref);

        //check upgrades
        if(premium) {
            // Unlock falls back in order: the builder flag, then the "widget.premium" upgrade,
            // then the preference's own unlocked flag.
            if(!unlocked) {
                unlocked = CountdownApplication.getInstance().hasUpgrade("widget.premium");
                if(!unlocked) {
                    unlocked = widgetPref.isUnlocked();
                }
            }
            // The first matching case wins: locked, then the 1x1 preference, then width under
            // 150dp, then show-details, then vertical alignment.
            if(!unlocked) {
                widgetMode = WIDGET_MODE_PREMIUM_LOCKED;
                layout = R.layout.countdown_widget_premium_locked;
            } else if(widgetPref.isMode1x1()) {
                widgetMode = WIDGET_MODE_BASIC_1x1;
                layout = R.layout.countdown_widget_basic;
            }else if(widthDp < 150) {
                widgetMode = WIDGET_MODE_BASIC_1x1;
                layout = R.layout.countdown_widget_basic;
            } else if(widgetPref.isShowDetails()) {
                widgetMode = WIDGET_MODE_PREMIUM_1;
                layout = R.layout.countdown_widget_premium_1;
            } else if(widgetPref.getVertAlign() == WIDGET_VERT_ALIGN_TOP) {
                widgetMode = WIDGET_MODE_PREMIUM_0;
                layout = R.layout.countdown_widget_premium_top;
            } else if(widgetPref.getVertAlign() == WIDGET_VERT_ALIGN_MIDDLE) {
                widgetMode = WIDGET_MODE_PREMIUM_0;
                layout = R.layout.countdown_widget_premium_middle;
            } else {
                widgetMode = WIDGET_MODE_PREMIUM_0;
                layout = R.layout.countdown_widget_premium_0;
            }
        } else {
            // Non-premium widgets count as unlocked and keep the host's layout. Width alone
            // separates square from bar mode.
            unlocked = true;
            if(widthDp < 150) {
                widgetMode = WIDGET_MODE_BASIC_1x1;
                layout = initialLayout;
            } else {
                widgetMode = WIDGET_MODE_BASIC_BAR;
                layout = initialLayout;
            }
        }
        holderQueue = new LinkedBlockingQueue<BitmapUriHolder>(3);
        producerThread  = new ProducerThread();
        startTime = System.currentTimeMillis();


        // Registration lets the bus call the `onEvent` methods below. It lasts until `destroy`
        // unregisters.
        EventBus.getDefault().register(this);

        switch (widgetMode){
            case WIDGET_MODE_BASIC_1x1:
                rotateView = new CountdownRotateView2(this.context);
                rotateView.setTitle(event.getEventName());
                rotateView.setSkin(event.getStyle());
                // The square mode lays out and draws on a width×width canvas.
                rotateView.layout(0, 0, width, width);
                canvasHolder = CanvasHolder.newBuilder()
                        .withWidth(width)
                        .withHeight(width)
                        .build();
                break;
            default:
                countdownView = new CountdownMainView(this.context);
                countdownView.setEvent(event);
                countdownView.setStyle(event.getStyle());
                countdownView.setShowCountUp(event.isCountUp());
                countdownView.setShowRecurring(event.recurringEnabled());
                countdownView.setShowAlarm(event.hasAlarm());
                // The bar canvas is a quarter as tall as it is wide. A width of 400 gives 400×100.
                countdownView.layout(0, 0, width, width / 4);
                canvasHolder = CanvasHolder.newBuilder()
                        .withWidth(width)
                        .withHeight(width / 4)
                        .build();
                break;
        }

        Log.d(logTag, "WidgetProfile initialized " + widgetId +
                " widgetMode: " + widgetMode +
                " layout: " + layout +
                " canvas width: " + canvasHolder.width +
                " canvas height: " + canvasHolder.height +
                " display density dpi: " + Resources.getSystem().getDisplayMetrics().densityDpi);

    }

    public Context getContext() {
        return context;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Event getEvent() {
        return event;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasSize(){
        return width > 0;
    }

    public int getInitialLayout() {
        return initialLayout;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Does its work only once per profile, even across threads. It builds the full RemoteViews
     * with a click target and background visibility, starts the image download and the producer,
     * then replaces the whole widget view.
     */
    public synchronized void initWidget(){
        if(!initialized) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            if(unlocked) {
                // Unlocked widgets open the event screen. Locked ones open the reward activity
                // that can unlock them.
                views.setOnClickPendingIntent(R.id.countdownWidget, getWidgetClickIntent(context, widgetId, event, startTime));
            } else {
                views.setOnClickPendingIntent(R.id.countdownWidget, getUnlockClickIntent(context, widgetId));
            }
            if (premium) {
                if(TextUtils.isEmpty(event.getBackgroundImage())) {
                    views.setViewVisibility(R.id.background, View.GONE);
                } else {
                    // The background stays hidden when the event has no image or the preference
                    // turns it off. Otherwise a download job is queued, and its completion later
                    // sets `backgroundUri`.
                    if (widgetPref != null && !widgetPref.isShowBackground()) {
                        views.setViewVisibility(R.id.background, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.background, View.VISIBLE);
                        CountdownApplication.getInstance().getJobManager().addJob(new DownloadImageJob(event.getBackgroundImage()));
                    }
                }
            }
            // A Java thread can be started only once, so starting it again would throw
            // IllegalThreadStateException.
            if (producerThread.getState() == Thread.State.NEW) {
                producerThread.start();
            }

            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
            initialized = true;
        }
    }

    /**
     * Every PendingIntent here uses request code 0. The data URI carries docId, widgetId and start
     * time, so intents for different widgets or profiles do not match each other.
     * FLAG_CANCEL_CURRENT replaces a matching earlier one.
     */
    public static PendingIntent getWidgetClickIntent(Context context, int widgetId, Event event, long startTime){
        Intent intent = new Intent(context, CountdownActivity2.class);
        intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(
                String.format("fncd://widget?docId=%s&widgetId=%d&ts=%d", event.getDocId(), widgetId, startTime)
        ));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The URI embeds the current time, so each call produces a distinct intent for the same
     * widget.
     */
    public static PendingIntent getUnlockClickIntent(Context context, int widgetId){
        Intent intent = new Intent(context, VideoAdRewardActivity.class);
        // The widget id travels as an extra so the reward activity can report which widget to
        // unlock.
        intent.putExtra(Res.getString(R.string.widget_intent_key), widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(
                String.format("fncdwidget://widget/unlock/widgetId=%d&ts=%d", widgetId, System.currentTimeMillis())
        ));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the canvas holder's single shared bitmap. Its content is valid only until the next
     * render, which is why `renderPeriod` saves it under a lock.
     */
    private Bitmap renderMainBitmap(){
        countdownView.widgetDraw(canvasHolder.canvas);
        return canvasHolder.bitmap;
    }

    private Bitmap renderRotateBitmap(){
        // Clears to transparent before drawing, so the previous frame does not show through.
        canvasHolder.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        rotateView.draw(canvasHolder.canvas);
        return canvasHolder.bitmap;
    }

    /**
     * Chooses the timestamp of the next frame. With no previous frame, it is the next whole
     * second. If the last frame's second is already past, it is now + 2 s. Otherwise it is last +
     * 1 s while the period is expired or the counter is below 6.
     */
    private long getNextUpdateTime(FncdPeriod lastPeriod){
        long nextUpdate;
        if(lastPeriod == null) {
            nextUpdate = new DateTime(DateTime.now()).withMillisOfSecond(0).plusSeconds(1).getMillis();
        } else {
            DateTime now = new DateTime(DateTime.now()).withMillisOfSecond(0);
            DateTime lastTime = new DateTime(lastPeriod.getTimestamp()).withMillisOfSecond(0);
            if(lastTime.isBefore(now)) {
                nextUpdate = now.plusSeconds(2).getMillis();
            } else {
                DateTime nextTime = lastTime.plusSeconds(1);
                Log.d(logTag, "getNextUpdateTime " + tickCounter);
                if (lastPeriod.expired || tickCounter < 6) {
                    nextUpdate = nextTime.getMillis();
                } else {
                    switch (widgetMode){
                        case WIDGET_MODE_BASIC_1x1:
                            // In square mode, when at least two whole minutes remain, the next
                            // frame jumps by the sub-minute remainder, truncated to seconds. For
                            // absMillis 185,500 that is 5,500 ms, so the jump is +5 s. An exact
                            // minute gives +1 minute. Under two minutes it steps 1 s.
                            if(lastPeriod.absMillis / DateUtils.MINUTE_IN_MILLIS > 1) {
                                long remainderTime = lastPeriod.absMillis % DateUtils.MINUTE_IN_MILLIS;
                                if(remainderTime > 0) {
                                    lastTime = lastTime.plus(remainderTime).withMillisOfSecond(0);
                                } else {
                                    lastTime = lastTime.plusMinutes(1);
                                }
                            } else {
                                lastTime = lastTime.plusSeconds(1);
                            }
                            break;
                        default:
                            // Bar modes step one second at a time.
                            lastTime = lastTime.plusSeconds(1);
                            break;
                    }
                    nextUpdate = lastTime.getMillis();
                }
            }
        }
        return nextUpdate;
    }

    /**
     * Locks the canvas holder because every render shares one bitmap. It updates the view, draws,
     * writes the PNG and tags it with the period timestamp. It returns null when saving fails or
     * yields no URI.
     */
    private BitmapUriHolder renderPeriod(FncdPeriod period) {
        synchronized (canvasHolder) {
            Bitmap countdownBitmap;
            Uri uri;
            BitmapUriHolder holder = null;
            switch (widgetMode) {
                case WIDGET_MODE_BASIC_1x1:
                    rotateView.setDuration(period);
                    try {
                        countdownBitmap = renderRotateBitmap();
                        uri = saveBitmap(countdownBitmap);
                        if(uri != null) {
                            holder = new BitmapUriHolder(period.getTimestamp(), uri);
                        }
                    } catch (Exception e) {
                        Log.w(logTag, "unable to render widget uri", e);
                    }
                    break;
                default:
                    countdownView.setTimeLeft(period.getTimeleft());
                    try {
                        countdownBitmap = renderMainBitmap();
                        uri = saveBitmap(countdownBitmap);
                        if(uri != null) {
                            holder = new BitmapUriHolder(period.getTimestamp(), uri);
                        }
                    } catch (Exception e) {
                        Log.w(logTag, "unable to render widget uri", e);
                    }
                    break;
            }
            return holder;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(logTag, "finalize() " + widgetId + "hash " + hashCode());
        super.finalize();
    }

    /**
     * The consumer side, run once per tick. It may be called before `initWidget` because it calls
     * `initWidget` itself.
     */
    public void updateTime(long time){
        RemoteViews extraViews = null;
        initWidget();
        // Posts a save when the recurring event has rolled over to its next occurrence.
        if(event.updateRecurringEvent()){
            EventBus.getDefault().post(new SaveEventAction(event));
        }
        Log.d(logTag, "updateTime " + new DateTime(time) + " queue size: " + holderQueue.size() + " event: " + event.getEventName());
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        RemoteViews backgroundViews = null;
        if(premium) {
            // The downloaded background is applied once through its own partial update, and the
            // URI is then cleared.
            if (backgroundUri != null) {
                backgroundViews = new RemoteViews(context.getPackageName(), layout);
                Uri uri = WidgetImageProvider.getUriForFilePath(backgroundUri.getPath());
                backgroundViews.setImageViewUri(R.id.background, uri);
                Log.d(logTag, "widgetId: " + widgetId + " widget mode: " + widgetMode + " widget background: " + uri.getPath());
                backgroundUri = null;
            }
            // A locked premium widget stops here, before any partial update is sent.
            if(layout == R.layout.countdown_widget_premium_locked){
                return;
            }
        }
        try {
            // Discards queued frames older than `time` and then uses the head only if its
            // timestamp is exactly `time`. With queued :01, :02, :03 and time :02, the :01 frame
            // is dropped and :02 shown. At :02.5, both :01 and :02 are dropped and :03 does not
            // match, so no frame is shown.
            BitmapUriHolder holder = holderQueue.peek();
            while(holder != null && time > holder.timestamp) {
                holderQueue.take();
                holder = holderQueue.peek();
            }
            if(holder != null && time != holder.timestamp) {
                holder = null;
            }
            if(holder != null) {
                // The preceding peek showed an element, so this take removes the frame being
                // shown.
                holderQueue.take();
                remoteViews.setImageViewUri(R.id.countdown, holder.uri);
                //extra views
                if(premium && layout == R.layout.countdown_widget_premium_1){
                    FncdDuration duration = FncdDuration.newBuilder()
                            .withStart(time)
                            .withEnd(event.getTargetTime())
                            .withCountUp(event.isCountUp())
                            .build();
                    extraViews = new RemoteViews(context.getPackageName(), layout);
                    if(duration.minutes != lastDuration.minutes) {
                        extraViews.setTextViewText(R.id.date, event.getTimeString());
                        extraViews.setTextViewText(R.id.years, String.format("%.1f", duration.getYears()));
                        extraViews.setTextViewText(R.id.months, String.format("%.1f", duration.getMonths()));
                        extraViews.setTextViewText(R.id.weeks, String.format("%.1f", duration.getWeeks()));
                        extraViews.setTextViewText(R.id.days, String.format("%.1f", duration.getDays()));
                        extraViews.setTextViewText(R.id.weekdays, String.format("%.1f", duration.getWeekdays()));
                        extraViews.setTextViewText(R.id.hours, String.format("%d", duration.getHours()));
                        extraViews.setTextViewText(R.id.minutes, String.format("%d", duration.getMinutes()));
                    }
                    extraViews.setTextViewText(R.id.seconds, String.format("%d", duration.getSeconds()));
                    lastDuration = duration;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //update widget
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
        if(backgroundViews != null){
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, backgroundViews);
        }
        if(extraViews != null){
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, extraViews);
        }

    }

    /**
     * Stops event delivery and the producer, which leaves its loop on InterruptedException. It
     * also drops pending frames and removes whatever profile is registered under this id.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        if(producerThread != null) {
            producerThread.interrupt();
        }
        holderQueue.clear();
        profilesByWidgetId.remove(widgetId);
        Log.d(logTag, "destroyed widgetprofile " + widgetId);
    }

    /**
     * Writes to cache/images/widget_<id>_<suffix>.png. Rotating through six names means a file is
     * overwritten only after six more renders, more than the queue's three pending frames. Returns
     * a content URI from WidgetImageProvider.
     */
    private Uri saveBitmap(Bitmap bitmapImage) throws Exception {
        File dir = new File(context.getCacheDir(), "images");
        if(!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "widget_" + widgetId + "_" + nextFileSuffix() + ".png");
        file.createNewFile();
        OutputStream outputStream = new FileOutputStream(file);
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.flush();
        outputStream.close();
        return WidgetImageProvider.getUriForFile(file);
    }

    /**
     * Loop: schedule the next time, build a period from that time to the event target, render it,
     * enqueue it (blocking while three are pending) and remember it. It runs until interrupted.
     */
    class ProducerThread extends Thread {
        @Override
        public void run(){
            lastPeriod = null;
            try {
                while (true) {
                    long nextUpdate = getNextUpdateTime(lastPeriod);
                    FncdPeriod period = FncdPeriod.newBuilder()
                            .withStart(nextUpdate)
                            .withEnd(event.getTargetTime())
                            .withCountUp(event.isCountUp()).build();
                    BitmapUriHolder holder = renderPeriod(period);
                    if(holder != null) {
                        Log.d(logTag, "" + this.getName() + " event " + event.getEventName() + " produced bitmap uri " + holder);
                        holderQueue.put(holder);
                    }
                    lastPeriod = period;
                }
            } catch (InterruptedException e) {
                Log.w(logTag, "producerThread thread interrupted " + this.getName());
            }
        }
    }

    /**
     * Scales by densityDpi / 160 from the system display metrics. At 480 dpi the factor is 3, so
     * 150dp becomes 450px.
     */
    public static float convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of `convertDpToPixel`. At 320 dpi, 300px is 150dp.
     */
    public static float convertPixelToDp(float px){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public WidgetUpdater newUpdater() {
        return WidgetUpdater.newInstance()
                .withContext(context)
                .withWidgetProfile(this);
    }

    /**
     * Rebuilds only when the changed event has this event's docId and a different checksum. The
     * rebuild copies the registered profile with the new event, and `build` destroys this one.
     */
    public void onEvent(EventDataChanged dataChanged) {
        Log.d(logTag, "EventDataChanged");
        if(dataChanged.event != null && dataChanged.event.getDocId().equals(event.getDocId())){
            if(!dataChanged.event.checksum().equals(event.checksum())){
                newBuilder(widgetId).withEvent(dataChanged.event).build();
            }
        }
    }

    public void onEvent(final WidgetUnlocked widgetUnlocked) {
        Log.d(logTag, "WidgetUnlocked" + widgetUnlocked.widgetId);
        // Widget id 0 is ignored. A match rebuilds this profile with the unlocked flag set, which
        // re-runs mode and layout selection.
        if(widgetId != 0 && widgetId == widgetUnlocked.widgetId) {
            newBuilder(this).withUnlocked(true).build();
        }
    }

    /**
     * Rebuilds with the new properties only for this event's docId and when properties are
     * present.
     */
    public void onEvent(CountdownViewChanged viewChanged) {
        if(viewChanged.docId.equals(event.getDocId()) && viewChanged.properties != null){
            newBuilder(widgetId).withEventProperties(viewChanged.properties).build();
        }
    }

    /**
     * Matches the finished download's source against this event's background image. The target
     * file is then shown by the next `updateTime`.
     */
    public void onEvent(ImageDownloadComplete imageDownloadComplete){
        if(!TextUtils.isEmpty(event.getBackgroundImage())
                && event.getBackgroundImage().equals(imageDownloadComplete.source)) {
            backgroundUri = imageDownloadComplete.target;
        }
    }

    /**
     * The current profile per widget id. `build` puts entries, and `destroy` removes them.
     */
    private static final HashMap<Integer, WidgetProfile> profilesByWidgetId = new HashMap<>();

    /**
     * Starts from the registered profile's settings when there is one; otherwise only the id is
     * set.
     */
    public static Builder newBuilder(int widgetId) {
        WidgetProfile existing = profilesByWidgetId.get(widgetId);
        return newBuilder(existing)
                .withWidgetId(widgetId);
    }

    /**
     * Returns the registered profile, or rebuilds and registers one from the stored preference
     * when it has a positive width and height. It returns null otherwise.
     */
    public static WidgetProfile get(Context context, int widgetId) {
        WidgetProfile widgetProfile = profilesByWidgetId.get(widgetId);
        if(widgetProfile == null) {
            WidgetPref widgetPref = CountdownApplication.getInstance().getDatastore().getWidgetPref(widgetId);
            if(widgetPref != null && widgetPref.getWidth() > 0 && widgetPref.getHeight() > 0) {
                widgetProfile = new Builder()
                        .withContext(context)
                        .withWidgetId(widgetId)
                        .withEvent(widgetPref.getEvent())
                        .withWidth(widgetPref.getWidth())
                        .withHeight(widgetPref.getHeight())
                        .withInitialLayout(widgetPref.getInitialLayout())
                        .withUnlocked(widgetPref.isUnlocked())
                        .build();
            }
        }
        return widgetProfile;
    }

    public static WidgetProfile remove(Context context, int widgetId) {
        return remove(context, widgetId, false);
    }

    /**
     * `get` may first build and register a profile from the stored preference, which is then
     * destroyed at once. The stored preference is deleted only when asked.
     */
    public static WidgetProfile remove(Context context, int widgetId, boolean deleteFromDb) {
        WidgetProfile existing = get(context, widgetId);
        if(existing != null){
            existing.destroy();
        }

        if(deleteFromDb) {
            CountdownStore store = CountdownApplication.getInstance().getDatastore();
            store.removeWidgetPref(widgetId);
        }
        return existing;
    }

    /**
     * Copies identity, size, layout, event and unlock flag but not the event properties, so the
     * constructor reloads them from the store for a real event.
     */
    public static Builder newBuilder(WidgetProfile copy) {
        Builder builder = new Builder();
        if (copy != null) {
            builder.widgetId = copy.widgetId;
            builder.event = copy.event;
            builder.context = copy.context;
            builder.width = copy.width;
            builder.height = copy.height;
            builder.initialLayout = copy.initialLayout;
            builder.unlocked = copy.unlocked;
        }
        return builder;
    }




    public static final class Builder {
        private int widgetId;
        private Event event;
        private Context context;
        private int width;
        private int height;
        private int initialLayout;
        private boolean unlocked;
        private Properties eventProperties;

        private Builder() {
        }

        /**
         * Private, so only this class can set the id of a profile.
         */
        private Builder withWidgetId(int widgetId) {
            this.widgetId = widgetId;
            return this;
        }

        public Builder withEvent(Event event) {
            this.event = event;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder withInitialLayout(int initialLayout) {
            this.initialLayout = initialLayout;
            return this;
        }

        public Builder withEventProperties(Properties eventProperties) {
            this.eventProperties = eventProperties;
            return this;
        }

        public Builder withUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
            return this;
        }

        /**
         * Constructs the new profile before destroying the old one.
         */
        public WidgetProfile build() {
            Log.d(logTag, "build() " + widgetId + " initialLayout " + initialLayout + " width " + width + " height " + height);
            if(event != null){
                Log.d(logTag, "build() " + event.getEventName());
            }
            WidgetProfile widgetProfile = new WidgetProfile(this);

            // The old profile is destroyed before the put, because its `destroy` removes this id
            // from the map and would otherwise remove the new entry.
            WidgetProfile existing = profilesByWidgetId.get(widgetId);
            if(existing != null) {
                existing.destroy();
            }
            profilesByWidgetId.put(widgetId, widgetProfile);
            return widgetProfile;
        }
    }
}
