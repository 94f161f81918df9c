/*
 * Keeps the device's pending alarms in step with the event list. A process-wide instance registers
 * itself on the default EventBus when created. List changes and countdown expiries both lead to
 * scheduleNext, which cancels whatever it scheduled last and schedules the earliest upcoming time.
 * The notifies list holds what is currently scheduled so the next run can cancel it.
 */
package hdn.android.countdown.notify;

import android.content.Context;
import android.util.Log;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.CountdownExpireAction;
import hdn.android.countdown.eventbus.EventListChanged;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class NotifyHandler {

    private static final String TAG = NotifyHandler.class.getName();

    private static NotifyHandler instance;

    private final Context context;
    private final List<EventNotify> notifies;

    private NotifyHandler(Context context) {
        super();
        this.context = context;
        this.notifies = new ArrayList<EventNotify>();

        EventBus.getDefault().register(this);
    }

    /**
     * The first caller's context is kept for the life of the process; contexts passed later are
     * ignored.
     */
    public synchronized static NotifyHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyHandler(context);
        }
        return instance;
    }

    // Schedules every reminder or alarm that shares the earliest upcoming time.
    // The previous ones are cancelled first, so a deleted or changed event's time never fires.
    // Calls from the main thread and from the store's background thread run one at a time.
    public synchronized void scheduleNext(List<Event> events) {
        for (EventNotify notify : notifies) {
            notify.cancelNotify(context);
        }
        notifies.clear();

        List<EventNotify> targets = new ArrayList<EventNotify>();

        // Example with now at 1000: event A has reminder 5000 and target 9000, and event B has
        // reminder 3000 and target 4000. A sets min to 5000 and adds its reminder. B lowers min to
        // 3000, clears the targets and adds only its own reminder. Times equal to min are kept,
        // not cleared, so ties are all scheduled.
        long min = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (Event event : events) {
            if (event.getReminderTimeMillis() >now &&  event.getReminderTimeMillis() < min) {
                min = event.getReminderTimeMillis();
                targets.clear();
            }
            if (event.getTargetTime() > now && event.getTargetTime() < min) {
                min = event.getTargetTime();
                targets.clear();
            }

            if (event.getReminderTimeMillis() == min) {
                targets.add(EventNotify.newBuilder()
                                .withEvent(event)
                                .withNotifyTime(event.getReminderTimeMillis()).build());
            }

            // Target times become alarms that carry the tone and open the countdown screen;
            // reminders do neither.
            if (event.getTargetTime() == min) {
                targets.add(EventNotify.newBuilder()
                                .withEvent(event)
                                .withAlarm(true)
                                .withAlarmTone(event.getAlarmTone())
                                .withNotifyTime(event.getTargetTime())
                                .withLaunchActivity(true)
                                .build());
            }
        }

        // With no future time, nothing is scheduled.
        if (!targets.isEmpty()) {
            notifies.clear();
            notifies.addAll(targets);

            for (EventNotify notify : targets) {
                Log.d(TAG, "scheduleNotify()" + notify.getEvent().getEventName()+ new DateTime(notify.getNotifyTime()));
                notify.scheduleNotify(context);
            }

        }

    }

    public void onEvent(EventListChanged event) {
        Log.d(TAG, "EventListChanged");
        scheduleNext(event.eventList);
    }


    /**
     * The expiry event's payload is not used; the whole list is reloaded from the datastore. The
     * time that just fired is no longer after now, so the next one is chosen.
     */
    public void onEvent(CountdownExpireAction event) {
        Log.d(TAG, "EventListChanged");
        scheduleNext(CountdownApplication.getInstance().getDatastore().getEventList());
    }

}
