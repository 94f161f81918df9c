/*
 * Keeps home-screen countdown widgets redrawn each second and fires reminder and alarm
 * notifications for stored events. A Ticker posts onTick every second on the main thread; each
 * tick re-arms a short restart alarm and, while widgets are active and likely visible, redraws
 * every widget through initWidget and updateWidget, which share view and bitmap caches keyed by
 * event. Reminders and alarms each use a time-ordered queue with a single armed AlarmManager
 * entry: refreshAlarms rebuilds both queues, scheduleNotify and scheduleAlarm arm the head, and
 * handleCommand shows the due event and arms the next. Every start intent, screen broadcast and
 * alarm funnels into handleCommand, and store changes arrive through EventBus to clear caches or
 * rebuild alarms.
 */
package hdn.android.countdown;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.WidgetPref;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.view.CountdownMainView;
import hdn.android.countdown.view.CountdownRotateView;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.widget.WidgetProvider;
import hdn.android.countdown.widget.WidgetProviderBasic;
import hdn.android.countdown.widget.WidgetProviderPremium;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

public class CountdownService extends Service implements WidgetCacheListener,
		EventListener, StyleListener {

	public static final String TAG = CountdownService.class.getName();

	/**
	 * Pending reminders, head is the earliest reminder time; only the head is armed, held in
	 * pendingNotifyEvent.
	 */
	final PriorityBlockingQueue<Event> notifyQueue = new PriorityBlockingQueue<Event>(
			5, new ReminderComparator());

	/**
	 * Pending target-time alarms, head is the earliest target time; the armed one is held in
	 * pendingAlarmEvent.
	 */
	final PriorityBlockingQueue<Event> alarmQueue = new PriorityBlockingQueue<Event>(
			5, new TargetTimeComparator());

	SharedPreferences prefs;

	Context appContext;

	/**
	 * Widget id to its preference, filled lazily by initWidget; cleared whenever event data
	 * changes so stale events are reloaded from the store.
	 */
	private final Map<Integer, WidgetPref> widgetPrefCache = Collections
			.synchronizedMap(new HashMap<Integer, WidgetPref>());

	/**
	 * Wall-clock time of the latest tick or command; countdowns and queue filtering measure from
	 * it.
	 */
	long lastTickMillis;

	/**
	 * Legacy storage mapping a widget id, as a decimal string key, to an event id; initWidget
	 * moves each entry into the store and deletes it.
	 */
	SharedPreferences widgetPrefs;

	/**
	 * The reminder currently armed in AlarmManager, or null when none is armed; scheduleNotify
	 * arms nothing while it is set.
	 */
	Event pendingNotifyEvent;

	/**
	 * Builds the tap action for a widget or notification that opens the event screen; the event is
	 * given the style before being put in the extras. The data URI combines target time, name hash
	 * and widget id, so intents for different widgets differ in data, and FLAG_CANCEL_CURRENT
	 * replaces only the intent with the same URI rather than another widget's.
	 */
	private PendingIntent createEventIntent(Event event, Style style,
			int appWidgetId) {
		Intent intent = new Intent(appContext, CountdownActivity2.class);

		event.setStyle(style);

		intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Uri data = Uri.withAppendedPath(Uri
				.parse("countdownwidget://widget/id/#"
						+ event.getTargetTime() + event.getEventName().hashCode() + appWidgetId),
				String.valueOf(event.getTargetTime()));
		intent.setData(data);

		return PendingIntent.getActivity(appContext, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	Event pendingAlarmEvent;
	CountdownApplication app;
	CountdownStore eventStore;
	final StoreListener storeListener = new StoreListener();


	/**
	 * Picks a sound URI in order: the given string, the system notification default, the ringtone
	 * default, then the bundled raw sound; any exception along the way also yields the bundled
	 * sound.
	 */
	private static Uri resolveSoundUri(String uriAsStr, Context context) {
		Uri soundUri = null;
		try {
			if (uriAsStr != null)
				soundUri = Uri.parse(uriAsStr);
			if (soundUri == null) {
				soundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (soundUri == null) {
					soundUri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					if (soundUri == null) {
						soundUri = Uri.parse("android.resource://"
								+ context.getPackageName() + "/raw/gts_pips2");
					}
				}
			}
		} catch (Exception e) {
			soundUri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/raw/gts_pips2");
		}

		return soundUri;

	}

	/*
	 * Services
	 */

	AppWidgetManager appWidgetManager;

	ComponentName widgetProvider2x1;
	ComponentName widgetProvider4x1;
	ComponentName widgetProvider1x1;

	Ticker ticker;

	ScreenStatusReceiver screenReceiver;

	private float density;

	private AlarmManager alarmManager;

	private NotificationManager notificationManager;

	/**
	 * Drawing views per layout size, keyed by event uniqueStr, so widgets of the same size showing
	 * the same event share one view.
	 */
	private HashMap<String, CountdownView> view4x1Cache = new HashMap<String, CountdownView>();
	private HashMap<String, CountdownView> view2x1Cache = new HashMap<String, CountdownView>();
	private HashMap<String, CountdownView> view1x1Cache = new HashMap<String, CountdownView>();
	private ActivityManager activityManager;
	/**
	 * Package names of installed home-screen apps, collected in onCreate; onTick treats widgets as
	 * visible when one of these is in front.
	 */
	private HashSet<String> launcherPackages;
	/**
	 * Last visibility result; while false, onTick rechecks on every tick instead of every tenth
	 * second.
	 */
	boolean widgetsVisible = true;
	private KeyguardManager keyguardManager;

	/**
	 * Reminder message prefixes from resources, indexed through CountdownUtils.getReminderIndex.
	 */
	private static String[] reminderMessages;

	/**
	 * Cache key combining a size prefix with the event id, e.g. id "abc" in the 2x1b layout gives
	 * "2x1abc"; any unlisted layout falls back to the "4x1" prefix.
	 */
	private static String layoutKey(String uniqueId, int layout) {
		String key = "4x1" + uniqueId;
		switch (layout) {
		case R.layout.countdown_widget_1x1:
			key = "1x1" + uniqueId;
			break;
		case R.layout.countdown_widget_2x1b:
			key = "2x1" + uniqueId;
			break;
		case R.layout.countdown_widget_4x1:
			key = "4x1" + uniqueId;
			break;
		}
		return key;

	}

	/**
	 * Rendered widget bitmaps keyed by layoutKey; an evicted bitmap is recreated on the next
	 * updateWidget.
	 */
	private LruCache<String, Bitmap> bitmapCache;

	/**
	 * Only started, never bound, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Resolves a widget's preference from the memory cache, then the store, then the legacy prefs,
	 * and redraws it. A legacy entry is removed even when its event no longer exists, so the
	 * migration is attempted once per widget.
	 */
	private void initWidget(int widgetId) {
		WidgetPref widgetPref = widgetPrefCache.get(widgetId);
		if (widgetPref == null
				&& (widgetPref = eventStore.getWidgetPref(widgetId)) != null) {
			widgetPrefCache.put(widgetId, widgetPref);
		}
		if (widgetPref == null) {
			final String eventKey = String.valueOf(widgetId);
			String eventKeyStr = widgetPrefs.getString(eventKey, null);
			if (eventKeyStr != null) {
				Event event = eventStore.getEventById(eventKeyStr);
				if (event != null) {
					widgetPref = WidgetPref.newBuilder().withWidgetId(widgetId).withEvent(event).build();
					eventStore.saveWidgetPref(widgetPref);
				}
				SharedPreferences.Editor editor = widgetPrefs.edit();
				editor.remove(eventKey);
				editor.commit();
			}
		}
		if (widgetPref != null) {
			updateWidget(widgetPref);
		}
	}

	/**
	 * Rebuilds both reminder and alarm schedules from the store: cancels the armed AlarmManager
	 * entries, refills the queues with future events, then arms the earliest of each.
	 */
	private void refreshAlarms(Context context) {

		final List<Event> events = eventStore.getEventList();

		lastTickMillis = Calendar.getInstance().getTimeInMillis();


		// Both queues are rebuilt from scratch, so events deleted or changed since the last build
		// drop out.
		notifyQueue.clear();
		alarmQueue.clear();

		// cancel pending intents for notify and alarm
		if (context != null) {
			// Cancel matches PendingIntents by action and component, not extras, so this intent
			// cancels the armed one that carried an event extra.
			Intent notifyReceiver = new Intent(context, CountdownService.class);
			notifyReceiver.setAction("hdn.android.countdown.COUNTDOWN_NOTIFY");
			PendingIntent pendingIntent = PendingIntent.getService(context,
					0, notifyReceiver, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);

			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pendingIntent);
			pendingNotifyEvent = null;
		}

		if (context != null) {
			Intent countdownReceiver = new Intent(context,
					CountdownService.class);
			countdownReceiver.setAction("hdn.android.countdown.COUNTDOWN_ALARM");
			PendingIntent countdownIntent = PendingIntent.getService(context,
					0, countdownReceiver, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(countdownIntent);
			pendingAlarmEvent = null;
		}

		if (events != null) {
			// build the list of notification and alarm events
			Iterator<Event> iterator = events.iterator();
			while (iterator.hasNext()) {
				final Event event = iterator.next();
				// Recurring events are advanced and saved first, so a past occurrence is replaced
				// by its next one before the time filters below.
				if (event.recurringEnabled()) {
					boolean updated = event.updateRecurringEvent();
					if (updated) {
						eventStore.saveEvent(event);
					}
				}
				// A reminder of 0 means none; past reminders and past targets are skipped so
				// nothing already due is armed again.
				if (event.getReminder() != 0
						&& event.getReminderTimeMillis() >= lastTickMillis) {
					notifyQueue.add(event);
				}
				if (event.getTargetTime() >= lastTickMillis) {
					alarmQueue.add(event);
				}
			}
		}

		scheduleNotify(context);
		scheduleAlarm(context);

	}

	/**
	 * Dispatches by action from service starts, alarms and screen broadcasts; each branch
	 * refreshes lastTickMillis first so draws use the current time.
	 */
	private void handleCommand(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			lastTickMillis = Calendar.getInstance().getTimeInMillis();

			if ("INIT_WIDGETS".equals(action)) {
				Bundle extras = intent.getExtras();
				int[] appWidgetIds = extras.getIntArray("WidgetIds");
				// No widget ids means no widgets remain, so ticking stops and the inactive state
				// is persisted.
				if (appWidgetIds == null || appWidgetIds.length == 0) {
					setWidgetsActive(false);
					ticker.stop();
				} else {
					ticker.interval = 1000;
					ticker.start();
					setWidgetsActive(true);
					int widgetLen = appWidgetIds.length;
					for (int i = 0; i < widgetLen; i++) {
						initWidget(appWidgetIds[i]);
					}
				}
			} else if ("INIT_WIDGET".equals(action)) {
				// Id 0 counts as missing; the event is looked up by id first, then by name and
				// target time, and may still be null, which updateWidget renders as an
				// event-not-found view.
				int widgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				if (widgetId != 0) {
					Event event = eventStore.getEventById(intent.getExtras().getString("EventId"));
					if (event == null) {
						String eventName = intent.getExtras().getString(
								"EventName");
						long targetTime = intent.getExtras().getLong(
								"EventTime");
						event = eventStore.getEventByNameNTime(eventName, targetTime);
					}
					WidgetPref widgetPref = WidgetPref.newBuilder().withWidgetId(widgetId).withEvent(event).build();
					eventStore.saveWidgetPref(widgetPref);
					updateWidget(widgetPref);
				}
			} else if ("DELETE_WIDGETS".equals(action)) {
				Bundle extras = intent.getExtras();
				int[] appWidgetIds = extras.getIntArray("WidgetIds");
				SharedPreferences.Editor editor = widgetPrefs.edit();
				// Each id is removed from both the legacy prefs and the store; widgets go inactive
				// only once the store holds no preferences at all.
				for (int widgetId : appWidgetIds) {
					editor.remove(String.valueOf(widgetId));
					eventStore.removeWidgetPref(widgetId);
				}
				editor.commit();
				if (eventStore.getAllWidgetPrefs().isEmpty()) {
					setWidgetsActive(false);
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Stops redraws while the screen is off and cancels the restart alarm so it does
				// not restart ticking; the persisted inactive flag also keeps the trailing
				// restoreWidgets from resuming.
				ticker.stop();
				setWidgetsActive(false);
				alarmManager.cancel(getRestartIntent(appContext));
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				ticker.interval = 1000;
				ticker.start();
				setWidgetsActive(true);
			} else if ("UPDATE_EVENT".equals(action)) {
				// event updates need no work here
			} else if ("hdn.android.countdown.COUNTDOWN_NOTIFY".equals(action)) {
				Context context = appContext;
				if (intent != null) {
					// The armed event comes from this field, unless the intent extra names another:
					// after a restart the field already holds the next one.
					final Event armed = intent.getParcelableExtra("hdn.android.countdown.EVENT_KEY");
					final Event event = armed == null || (pendingNotifyEvent != null
							&& TextUtils.equals(pendingNotifyEvent.getDocId(), armed.getDocId())) ? pendingNotifyEvent : armed;
					if (event != null) {
						// The reminder code must map to a valid index into the reminder_messages array.
						final String msg = reminderMessages[CountdownUtils.getReminderIndex(event.getReminder())]
										+ " " + event.getEventName();
						final long when = event.getReminderTimeMillis();
						// showNotification returns true for any non-null event; the next reminder
						// is armed only when the pending slot was cleared here, because
						// scheduleNotify skips while pendingNotifyEvent is set.
						if (showNotification(context, event, when, msg, false)) {
							if (event == pendingNotifyEvent) {
								pendingNotifyEvent = null;
							}
							scheduleNotify(context);
						}
					}
				}
			} else if ("hdn.android.countdown.COUNTDOWN_ALARM".equals(action)) {
				Context context = appContext;
				if (intent != null) {
					// As for reminders: after a restart the due event comes from the intent extra,
					// and the field's next event stays armed.
					final Event armed = intent.getParcelableExtra("hdn.android.countdown.EVENT_KEY");
					final Event event = armed == null || (pendingAlarmEvent != null
							&& TextUtils.equals(pendingAlarmEvent.getDocId(), armed.getDocId())) ? pendingAlarmEvent : armed;
					if (event != null) {
						final long when = event.getTargetTime();
						final String msg = event.getEventName();
						// Only the armed event from the field is advanced for recurrence and
						// saved; an event taken from the extra is shown without that step.
						showNotification(context, event, when, msg, true);
						if (event == pendingAlarmEvent) {
							pendingAlarmEvent = null;
							if (event.updateRecurringEvent()) {
								eventStore.saveEvent(event);
							}
						}
						scheduleAlarm(context);
					}
				}
			} else if ("hdn.android.countdown.COUNTDOWN_WIDGET_RESTART_ALARM".equals(action)) {
				restoreWidgets();
			}
		}
		// A stopped ticker is restarted through restoreWidgets after any command, including a
		// sticky restart with a null intent, unless widgets were persisted as inactive.
		if (ticker.timer == null) {
			restoreWidgets();
		}
	}

	/**
	 * Draws one widget. Id 0 is dropped; a missing event yields a placeholder that opens the main
	 * screen; otherwise the countdown is drawn into a cached bitmap and pushed with a tap action
	 * for the event.
	 */
	private void updateWidget(WidgetPref widgetPref) {
		if (widgetPref != null) {
			if (widgetPref.getWidgetId() == 0) {
				eventStore.removeWidgetPref(widgetPref.getWidgetId());
			} else {
				Event event = widgetPref.getEvent();
				Style style;
				int widgetId = widgetPref.getWidgetId();
				if (event == null) {

					eventStore.removeWidgetPref(widgetPref.getWidgetId());
					RemoteViews views = new RemoteViews(
							appContext.getPackageName(),
							R.layout.event_not_found);

					Intent intent = (new Intent(appContext, MainActivity.class));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri data = Uri.withAppendedPath(
							Uri.parse("countdownwidget://widget/id/#COUNTDOWN_APP_INTENT"),
							"COUNTDOWN_APP_INTENT");
					intent.setData(data);

					views.setOnClickPendingIntent(R.id.countdownWidgetLayout,
							PendingIntent.getActivity(appContext, 0, intent,
									PendingIntent.FLAG_CANCEL_CURRENT));

					appWidgetManager.updateAppWidget(widgetId, views);
				} else {
					style = event.getStyle();
					AppWidgetProviderInfo appWidgetInfo = appWidgetManager
							.getAppWidgetInfo(widgetId);
					if (appWidgetInfo != null) {

						// The system reports which layout the widget was declared with, and that
						// layout selects both the view class and the pixel width.
						boolean widget1x4 = appWidgetInfo.initialLayout == R.layout.countdown_widget_4x1;

						RemoteViews views = new RemoteViews(
								appContext.getPackageName(),
								appWidgetInfo.initialLayout);

						boolean render = false;
						CountdownView countdownView = null;

						String uniqueId = event.uniqueStr();

						switch (appWidgetInfo.initialLayout) {
						case R.layout.countdown_widget_1x1:
							countdownView = view1x1Cache.get(uniqueId);
							break;
						case R.layout.countdown_widget_2x1b:
							countdownView = view2x1Cache.get(uniqueId);
							break;
						case R.layout.countdown_widget_4x1:
							countdownView = view4x1Cache.get(uniqueId);
							break;
						}

						String layoutKey = layoutKey(event.uniqueStr(),
								appWidgetInfo.initialLayout);

						final Canvas canvas;
						// A new view is sized and filled once; its canvas stays null here so that
						// a fresh bitmap and canvas are always created below.
						if (countdownView == null) {
							render = true;
							if (appWidgetInfo.initialLayout == R.layout.countdown_widget_1x1) {
								countdownView = new CountdownRotateView(
										appContext);
							} else {
								countdownView = new CountdownMainView(
										appContext);
							}
							countdownView.setShowCountUp(event.isCountUp());
							countdownView.setShowRecurring(event.recurringEnabled());
							countdownView.setShowAlarm(event.hasAlarm());
							// Widths are density-scaled widget sizes less a small margin; with
							// density 2.0 the 4x1 view is 635 px wide, the 2x1 view 315 px and the
							// 1x1 view 157 px; the height follows from the width.
							float viewW = widget1x4 ? density * 320 - 5
									: density * 160 - 5;
							switch (appWidgetInfo.initialLayout) {
							case R.layout.countdown_widget_1x1:
								viewW = density * 80 - 3;
								break;
							case R.layout.countdown_widget_2x1b:
								viewW = density * 160 - 5;
								break;
							case R.layout.countdown_widget_4x1:
								viewW = density * 320 - 5;
								break;
							}
							float viewH;
							if (appWidgetInfo.initialLayout == R.layout.countdown_widget_1x1) {
								viewH = CountdownRotateView.getMeasuredHeight(viewW);
							} else {
								viewH = CountdownMainView.getMeasuredHeight(viewW);
							}
							countdownView.layout(0, 0, (int) viewW, (int) viewH);
							countdownView.setEvent(event);
							countdownView.setStyle(style);
							switch (appWidgetInfo.initialLayout) {
							case R.layout.countdown_widget_1x1:
								view1x1Cache.put(event.uniqueStr(),
										countdownView);
								canvas = null;
								break;
							case R.layout.countdown_widget_2x1b:
								view2x1Cache.put(event.uniqueStr(),
										countdownView);
								canvas = null;
								break;
							case R.layout.countdown_widget_4x1:
								view4x1Cache.put(event.uniqueStr(),
										countdownView);
								canvas = null;
								break;
							default:
								canvas = null;
								break;
							}
						} else {
							// A cached view keeps the canvas over its bitmap as a tag, reused as
							// long as the bitmap is still in the LRU cache.
							canvas = (Canvas) countdownView
									.getTag(R.string.canvas_key);
						}

						Bitmap bitmap = bitmapCache.get(layoutKey);

						Canvas cacheCanvas;
						if (bitmap != null && canvas != null) {
							cacheCanvas = (Canvas) countdownView
									.getTag(R.string.canvas_key);
						} else {
							// Needed when the view is new or its bitmap was evicted; the new
							// canvas is stored on the view so later ticks draw into the same
							// bitmap.
							bitmap = Bitmap.createBitmap(
									countdownView.getWidth(),
									countdownView.getHeight(),
									Bitmap.Config.ARGB_8888);
							bitmapCache.put(layoutKey, bitmap);

							cacheCanvas = new Canvas(bitmap);
							countdownView.setTag(R.string.canvas_key,
									cacheCanvas);
							countdownView.invalidate();
						}
						countdownView
								.setTimeLeft(event.getTargetTime() - lastTickMillis);
						// A new view or one asking for a full redraw is drawn whole; otherwise
						// only the seconds area is redrawn, clipped so the rest of the bitmap
						// keeps its pixels.
						if (countdownView.isInvalidateAll() || render) {
							countdownView.widgetDraw(cacheCanvas);
						} else {
							if (appWidgetInfo.initialLayout == R.layout.countdown_widget_1x1) {
								// the rotated 1x1 view is only redrawn in full
							} else {
								cacheCanvas.save(Canvas.CLIP_SAVE_FLAG);
								cacheCanvas
										.clipRect(countdownView.getSecondsRect(),
												android.graphics.Region.Op.REPLACE);
								countdownView.widgetDraw(cacheCanvas);
								cacheCanvas.restore();
							}
						}
						views.setImageViewBitmap(R.id.countdown, bitmap);
						views.setOnClickPendingIntent(R.id.countdownWidget,
								createEventIntent(event, style, widgetId));
						appWidgetManager.updateAppWidget(widgetId, views);
					}
				}
			}
		}
	}

	/**
	 * Whether any widget is live; mirrored into the "widgets_active" default preference so
	 * restoreWidgets can read it after a restart.
	 */
	boolean widgetsActive;

	/**
	 * Writes the preference only on a real change, so repeated calls with the same value cost no
	 * disk writes.
	 */
	private void setWidgetsActive(boolean active) {
		if (this.widgetsActive != active) {
			this.widgetsActive = active;
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(
					appContext).edit();
			prefsEditor.putBoolean("widgets_active", active);
			prefsEditor.commit();
		}
	}

	/**
	 * Posts the notification for a due reminder (vibrate false) or alarm (vibrate true), toasts
	 * the message and, when sound is set, opens the event screen. Returns false only for a null
	 * event.
	 */
	private boolean showNotification(Context context, Event event,
			final long when, String msg, boolean vibrate) {

		NotificationCompat.Builder builder;

		if (event == null) {
			return false;
		} else {

			// Fixed ids keep one alarm and one reminder notification at a time; the previous one
			// of the same kind is cancelled first.
			int id = vibrate ? 32035 : 8101;
			notificationManager.cancel(id);

			boolean soundOn = false;
			android.net.Uri defaultSound = null;

			lastTickMillis = Calendar.getInstance().getTimeInMillis();

			final String tickerText = event.getEventName();
			final long timeStamp = lastTickMillis;

			String title = event.getEventName();

			final CharSequence contentText = msg;

			PendingIntent contentIntent = createEventIntent(event,
					event.getStyle(), 0);

			builder = new NotificationCompat.Builder(context)
					.setDefaults(Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_LIGHTS).setAutoCancel(true)
					.setContentIntent(contentIntent).setContentTitle(title)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.countdown_status_bar_icon)
					.setTicker(tickerText).setWhen(timeStamp);

			if (vibrate) {
				// Alarms ring only when the event has a tone, on the alarm stream with the alarm
				// vibration pattern; reminders always use the bundled sound once on the
				// notification stream.
				if (!TextUtils.isEmpty(event.getAlarmTone())) {
					builder.setSound(resolveSoundUri(event.getAlarmTone(), context),
							AudioManager.STREAM_ALARM)
							.setVibrate(CountdownConstants.ALARM_VIBRATE_PATTERN).setOnlyAlertOnce(false);
					soundOn = true;
				}
			} else {
				defaultSound = android.net.Uri.parse("android.resource://"
						+ appContext.getPackageName() + "/raw/gts_pips2");
				builder.setSound(defaultSound,
						AudioManager.STREAM_NOTIFICATION)
						.setOnlyAlertOnce(true);
				soundOn = true;
			}

			PowerManager powManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// Held only around the toast, activity launch and notify, to wake the screen;
			// ON_AFTER_RELEASE keeps it on briefly after release.
			PowerManager.WakeLock wakeLock = powManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, appContext.getResources()
					.getString(R.string.app_name));

			wakeLock.acquire();
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			if (soundOn) {
				Intent launchIntent = new Intent(getBaseContext(),
						CountdownActivity2.class)
						.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event)
						.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) event.getStyle())
						.putExtra("hdn.android.countdown.ALARM_KEY", vibrate);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchIntent);
			}
			notificationManager.notify(id, builder.getNotification());
			wakeLock.release();

			return true;
		}
	}

	/**
	 * Arms the earliest queued reminder if none is armed, passing the event in the extra so the
	 * notify branch can identify it. Returns false with a null context, an occupied slot or an
	 * empty queue.
	 */
	private boolean scheduleNotify(Context context) {
		if ((context != null) && (pendingNotifyEvent == null)) {
			final Event topEvent = notifyQueue.poll();
			if (topEvent != null) {
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				Intent countdownIntent = new Intent(context,
						CountdownService.class);
				countdownIntent.setAction("hdn.android.countdown.COUNTDOWN_NOTIFY");
				countdownIntent
						.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) topEvent);
				PendingIntent pendingIntent = PendingIntent
						.getService(context, 0, countdownIntent,
								PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);

				alarmManager.set(AlarmManager.RTC_WAKEUP,
						topEvent.getReminderTimeMillis(), pendingIntent);
				pendingNotifyEvent = topEvent;
				return true;
			}
		}
		return false;
	}

	PendingIntent restartIntent;

	/**
	 * Created once and reused, so the same PendingIntent can be both set by onTick and cancelled
	 * on screen off.
	 */
	private PendingIntent getRestartIntent(Context context) {
		if (restartIntent != null) {
			return restartIntent;
		}
		final Intent intent = new Intent(context, CountdownService.class);
		intent.setAction("hdn.android.countdown.COUNTDOWN_WIDGET_RESTART_ALARM");
		restartIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		return restartIntent;
	}

	/**
	 * Resumes ticking and redraws every known widget when the persisted flag says widgets are
	 * active. The flag is cleared first and set again by the first stored or legacy preference, so
	 * with no preferences left it stays false and the ticker is stopped again.
	 */
	private void restoreWidgets() {

		widgetsActive = PreferenceManager.getDefaultSharedPreferences(
				appContext).getBoolean("widgets_active", true);

		if (widgetsActive) {
			setWidgetsActive(false);
			ticker.interval = 1000;
			ticker.start();

			try {
				// Exceptions from the store are swallowed so the legacy entries below are still
				// processed.
				for (WidgetPref pref : eventStore.getAllWidgetPrefs()) {
					setWidgetsActive(true);
					updateWidget(pref);
				}
			} catch (Exception e) {
			}

			for (Map.Entry<String, ?> entry : widgetPrefs.getAll().entrySet()) {
				setWidgetsActive(true);
				String key = entry.getKey();
				// Only numeric keys are widget ids; other keys in that file are skipped.
				if (TextUtils.isDigitsOnly(key)) {
					int widgetId = Integer.parseInt(key);
					initWidget(widgetId);
				}
			}
			if (!widgetsActive) {
				ticker.stop();
			}
		}
	}

	/**
	 * Drops the cached views and bitmaps for all three sizes, so the next update rebuilds them
	 * from the changed event.
	 */
	private void clearCachedViews(Event event) {
		view4x1Cache.remove(event.uniqueStr());
		view2x1Cache.remove(event.uniqueStr());
		view1x1Cache.remove(event.uniqueStr());
		bitmapCache.remove(layoutKey(event.uniqueStr(),
				R.layout.countdown_widget_2x1b));
		bitmapCache.remove(layoutKey(event.uniqueStr(),
				R.layout.countdown_widget_1x1));
		bitmapCache.remove(layoutKey(event.uniqueStr(),
				R.layout.countdown_widget_4x1));
	}

	/**
	 * Same single-slot scheme as scheduleNotify, armed at the event's target time with the alarm
	 * action.
	 */
	private boolean scheduleAlarm(Context context) {
		if ((context != null) && (pendingAlarmEvent == null)) {
			final Event topEvent = alarmQueue.poll();
			if (topEvent != null) {
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(android.content.Context.ALARM_SERVICE);
				Intent countdownIntent = new Intent(context,
						CountdownService.class);
				countdownIntent.setAction("hdn.android.countdown.COUNTDOWN_ALARM");
				countdownIntent.putExtra("hdn.android.countdown.EVENT_KEY",(Parcelable) topEvent);
				PendingIntent pendingIntent = PendingIntent.getService(context,
						0, countdownIntent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);

				alarmManager.set(AlarmManager.RTC_WAKEUP, topEvent.getTargetTime(),
						pendingIntent);
				pendingAlarmEvent = topEvent;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate() {
		app = (CountdownApplication) getApplication();
		prefs = getSharedPreferences(CountdownConstants.COUNTDOWN_EVENTS_PREF_NAME, Context.MODE_PRIVATE);
		eventStore = app.getDatastore();
		EventBus.getDefault().register(storeListener);
		appContext = getApplicationContext();
		widgetProvider2x1 = new ComponentName(appContext,
				WidgetProvider.class);
		widgetProvider4x1 = new ComponentName(appContext,
				WidgetProviderPremium.class);
		widgetProvider1x1 = new ComponentName(appContext,
				WidgetProviderBasic.class);

		final Resources resources = appContext.getResources();
		density = resources.getDisplayMetrics().density;

		alarmManager = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		
		// Limit is a one-eighth share of the maximum heap in kilobytes, raised to at least
		// 1,000,000; a 64 MB heap gives 65536 / 8 = 8192, which is raised to 1,000,000.
		int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 1024) / 8; 
		if(cacheSize <= 1000000){
			cacheSize = 1000000;
		}
		
		bitmapCache = new LruCache<String, Bitmap>(cacheSize);

		widgetPrefs = getSharedPreferences("widgets.prefs", Context.MODE_PRIVATE);

		widgetPrefCache.clear();

		appWidgetManager = AppWidgetManager.getInstance(appContext);
		
		// Duration Long.MAX_VALUE means the ticker runs until stop is called.
		ticker = new Ticker();
		ticker.interval = 1000;
		ticker.duration = Long.MAX_VALUE;
		ticker.listener = this;

		// Needs eventStore and appContext set above; it only arms alarms, so the notification and
		// reminder text fields set below are not used yet.
		refreshAlarms(appContext);

		screenReceiver = new ScreenStatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		appContext.registerReceiver(screenReceiver, intentFilter);
		
		reminderMessages = appContext.getResources().getStringArray(R.array.reminder_messages);
		
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Home-screen apps are resolved once here; a launcher installed later is not recognised
		// until the service is recreated.
		List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
		launcherPackages = new HashSet<String>();
		for(ResolveInfo info:resolveInfoList) {
			launcherPackages.add(info.activityInfo.packageName);
		}
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(ticker != null){
			ticker.stop();
		}
		EventBus.getDefault().unregister(storeListener);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	/**
	 * START_STICKY makes the system restart the service with a null intent, which handleCommand
	 * turns into restoreWidgets if ticking had stopped.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_STICKY;
	}

	@Override
	public final void resetCaches() {
		widgetPrefCache.clear();
		view4x1Cache.clear();
		view2x1Cache.clear();
		view1x1Cache.clear();
	}

	/**
	 * Each tick pushes a non-waking restart alarm 3 seconds ahead, so it fires only if ticks stop
	 * arriving, and it then redraws all widgets of the three providers when they seem to be on
	 * screen.
	 */
	@Override
	public final void onTick(long timeInMillis) {

		lastTickMillis = System.currentTimeMillis();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			int restartDuration = 3 * 1000;
			alarmManager.set(AlarmManager.RTC, lastTickMillis + restartDuration,
					getRestartIntent(appContext));
		}

		if (widgetsActive) {
			// Visibility is checked every tenth second, e.g. a tick at 120,500 ms gives 120 s and
			// 120 % 10 == 0, or on each tick while last seen hidden; a launcher in front or a
			// locked screen counts as visible, and any exception counts as visible.
			if(!widgetsVisible || timeInMillis / 1000 % 10 == 0) {
				try {
					widgetsVisible = (launcherPackages.contains(activityManager.getRunningTasks(1).get(0).topActivity.getPackageName()) || keyguardManager.inKeyguardRestrictedInputMode()); 
				}
				catch(Exception e) {
					widgetsVisible = true;
				}
			}
			if(widgetsVisible) {
				for (int widgetId : appWidgetManager
						.getAppWidgetIds(widgetProvider2x1)) {
					initWidget(widgetId);
				}
				for (int widgetId : appWidgetManager
						.getAppWidgetIds(widgetProvider4x1)) {
					initWidget(widgetId);
				}
				for (int widgetId : appWidgetManager
						.getAppWidgetIds(widgetProvider1x1)) {
					initWidget(widgetId);
				}
			}
		}
	}

	@Override
	public final void onEventUpdated(Event event) {
		widgetPrefCache.clear();
		clearCachedViews(event);
	}

	@Override
	public final void onEventsLoaded(List<Event> event, long timeInMillis) {
		// A new event list from the store rebuilds both alarm queues.
		refreshAlarms(appContext);
	}

	@Override
	public final void clearCaches() {
		widgetPrefCache.clear();
		view4x1Cache.clear();
		view2x1Cache.clear();
		view1x1Cache.clear();
	}

	@Override
	public final void onEventDeleted(Event event) {
		clearCachedViews(event);
	}

	@Override
	public final void onEventChanged(Event event) {
		widgetPrefCache.clear();
		clearCachedViews(event);
	}

	@Override
	public final void onStylesLoaded(List<Style> styles, long timeInMillis) {}

	/**
	 * Hands the store's changes to the listener methods above.
	 */
	public class StoreListener {
		/**
		 * EventBus delivers this on the main thread, the same thread as ticks and commands, so the
		 * queues and caches are not touched concurrently from here.
		 */
		public void onEventMainThread(EventListChanged changed) {
			onEventsLoaded(changed.eventList, changed.timestamp);
		}

		public void onEventMainThread(EventDataChanged changed) {
			onEventChanged(changed.event);
		}
	}

	/**
	 * Calls the listener every interval on the main thread until duration has passed or stop is
	 * called; timer is null while stopped.
	 */
	static class Ticker implements Runnable {
		long interval;
		long duration;
		WidgetCacheListener listener;
		Handler timer;
		private long startMillis;

		/**
		 * Does nothing while already running; the Handler binds to the calling thread's looper,
		 * which here is the main thread.
		 */
		void start() {
			if (timer == null) {
				timer = new Handler();
				startMillis = System.currentTimeMillis();
				timer.post(this);
			}
		}

		void stop() {
			if (timer != null) {
				timer.removeCallbacks(this);
				timer = null;
			}
		}

		@Override
		public void run() {
			// Elapsed time is measured from start, so a restart resets the duration window.
			long now = System.currentTimeMillis();
			if (now - startMillis >= duration) {
				stop();
			} else {
				listener.onTick(now);
				// The listener may have stopped the ticker during onTick, so the next run is
				// posted only while the timer still exists.
				if (timer != null) {
					timer.postDelayed(this, interval);
				}
			}
		}
	}

	/**
	 * Orders the reminder queue so the earliest reminder is polled first; ties come out in no
	 * fixed order.
	 */
	static class ReminderComparator implements Comparator<Event> {
		@Override
		public int compare(Event lhs, Event rhs) {
			return Long.compare(lhs.getReminderTimeMillis(), rhs.getReminderTimeMillis());
		}
	}

	/**
	 * Orders the alarm queue by target time, earliest first.
	 */
	static class TargetTimeComparator implements Comparator<Event> {
		@Override
		public int compare(Event lhs, Event rhs) {
			return Long.compare(lhs.getTargetTime(), rhs.getTargetTime());
		}
	}

	/**
	 * Registered in onCreate for screen on and off; passes the broadcast to handleCommand like any
	 * start intent.
	 */
	class ScreenStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleCommand(intent);
		}
	}
}

/**
 * Store change callbacks the service reacts to by clearing caches or rebuilding alarms.
 */
interface EventListener {
	void onEventUpdated(Event event);
	void onEventsLoaded(List<Event> events, long timeInMillis);
	void onEventDeleted(Event event);
	void onEventChanged(Event event);
}

interface StyleListener {
	void onStylesLoaded(List<Style> styles, long timeInMillis);
}

/**
 * Called by the Ticker each interval and by cache owners to drop cached widget data.
 */
interface WidgetCacheListener {
	void resetCaches();
	void clearCaches();
	void onTick(long timeInMillis);
}
