/*
 * Shows one event per page as a countdown card and runs a main-thread tick about every 30 ms that
 * redraws the card at currentPosition. updateData fills data and positionsById together, so a
 * lookup by doc id agrees with list order. onBindViewHolder records each bound holder in
 * viewHolders, and both the tick and setCurrentPosition fetch the current page's holder from
 * there. setCurrentPosition resets lastDuration and starts the tick, and stopAnimation cancels it.
 * Tapping a card toggles its detail panel, stores the choice in the event's properties and posts
 * CountdownViewChanged.
 */
package hdn.android.countdown.material;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.CountdownViewChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.widget.FncdDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class EventsRecyclerPagerAdapter extends RecyclerView.Adapter<EventsRecyclerPagerAdapter.EventViewHolder> {
    static final String TAG = EventsRecyclerPagerAdapter.class.getName();

    /**
     * Changed only through updateData, which keeps it in step with positionsById.
     */
    protected final List<Event> data = new ArrayList<>();
    /**
     * Doc id to list index; if two events share a doc id, the later index wins.
     */
    private final HashMap<String,Integer> positionsById = new HashMap<>();
    private RecyclerView recyclerView;
    /**
     * DEFAULT_DURATION serves as a marker that the details must be fully rewritten; the tick tests
     * for it by identity.
     */
    private FncdDuration lastDuration = FncdDuration.DEFAULT_DURATION;
    /**
     * A Handler made with no arguments binds to the looper of the constructing thread, so the
     * adapter must be built on a thread with a looper, normally the main thread.
     */
    private Handler handler;
    /**
     * Starts at 0, so the tick follows the first page until setCurrentPosition is called.
     */
    private int currentPosition;
    /**
     * Prevents a second chain of ticks from being posted while one is already running.
     */
    private boolean animating;
    /**
     * Keyed by adapter position. An entry is replaced only when another holder binds at the same
     * position.
     */
    final HashMap<Integer,EventViewHolder> viewHolders = new HashMap<>();
    private ToggleDetailsListener toggleDetailsListener;

    public ToggleDetailsListener getToggleDetailsListener() {
        return toggleDetailsListener;
    }

    public void setToggleDetailsListener(ToggleDetailsListener toggleDetailsListener) {
        this.toggleDetailsListener = toggleDetailsListener;
    }

    public interface ToggleDetailsListener {
        void onShowDetails(EventViewHolder holder);
        void onHideDetails(EventViewHolder holder);
    }


    public EventsRecyclerPagerAdapter(List<Event> data) {
        updateData(data);
        handler = new Handler();
    }

    /**
     * Repeated calls while running do nothing. removeCallbacks drops any stray pending tick before
     * the first one is posted 30 ms out.
     */
    public synchronized void startAnimation() {
        if (!animating) {
            animating = true;
            handler.removeCallbacks(animationRunnable);
            handler.postDelayed(animationRunnable,30);
        }
    }

    /**
     * Along with removing the pending tick, clearing animating makes a tick that still runs
     * afterwards post nothing further.
     */
    public synchronized void stopAnimation() {
        handler.removeCallbacks(animationRunnable);
        animating = false;
    }

    private synchronized void updateData(List<Event> events) {
        this.data.clear();
        positionsById.clear();
        // A null list leaves the adapter empty.
        if(events != null){
            int idx = 0;
            for (Event event : events) {
                positionsById.put(event.getDocId(), idx++);
                this.data.add(event);
            }
        }
    }

    public static final int ITEM_NOT_FOUND = -1;

    public int getItemPosition(String docId) {
        // Null or empty ids and ids not in the map both give ITEM_NOT_FOUND.
        if (TextUtils.isEmpty(docId)) {
            return ITEM_NOT_FOUND;
        }
        Integer position = positionsById.get(docId);
        return position == null ? ITEM_NOT_FOUND : position;
    }

    public int getItemPosition(Event event) {
        if (event == null) {
            return ITEM_NOT_FOUND;
        }
        return getItemPosition(event.getDocId());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Log.d(TAG, "onAttachedToRecyclerView() ");
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(EventViewHolder holder) {
        Log.d(TAG, "onViewAttachedToWindow() " + holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_pager_countdown_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        Log.d(TAG,"onBindViewHolder " + position);
        // Out-of-range positions leave the holder unbound and unrecorded.
        if(position >= 0 && position < data.size()){
            holder.bindItem(data.get(position));
            viewHolders.put(position,holder);
        }
    }

    @Override
    public void onViewRecycled(EventViewHolder holder) {
        super.onViewRecycled(holder);
        Log.d(TAG,"onViewRecycled " + holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class EventViewHolder extends RecyclerView.ViewHolder{
        public final CountdownView countdownView;
        public final TextView dateTv, yearsTv, monthsTv, weeksTv, hoursTv,
                daysTv, weekdaysTv, minutesTv, secondsTv, millisecondsTv;
        public final View countdownMain, countdownDetails;
        public final View clickFrame;

        public EventViewHolder(View itemView) {
            super(itemView);
            countdownView = (CountdownView) itemView.findViewById(R.id.countdownView);
            // Set once at creation because every card shows milliseconds.
            countdownView.setShowMillis(true);
            dateTv = (TextView) itemView.findViewById(R.id.date);
            yearsTv = (TextView) itemView.findViewById(R.id.years);
            monthsTv = (TextView) itemView.findViewById(R.id.months);
            weeksTv = (TextView) itemView.findViewById(R.id.weeks);
            hoursTv = (TextView) itemView.findViewById(R.id.hours);
            daysTv = (TextView) itemView.findViewById(R.id.days);
            weekdaysTv = (TextView) itemView.findViewById(R.id.weekdays);
            minutesTv = (TextView) itemView.findViewById(R.id.minutes);
            secondsTv = (TextView) itemView.findViewById(R.id.seconds);
            millisecondsTv = (TextView) itemView.findViewById(R.id.milliseconds);
            countdownMain = itemView.findViewById(R.id.countdownMain);
            countdownDetails = itemView.findViewById(R.id.countdownDetails);
            clickFrame = itemView.findViewById(R.id.clickFrame);
        }

        private Event event;
        private Properties eventProperties;
        private boolean showDetails;

        public void bindItem(final Event event) {
            this.event = event;
            // Properties are read from the application's data store on each bind. A missing key
            // defaults to "true", so details show by default, and any stored value other than
            // exactly "true" hides them.
            eventProperties = CountdownApplication.getInstance().getDatastore().getEventProperties(event.getDocId());
            showDetails = "true".equals(eventProperties.getProperty("countdown.showdetails","true"));
            countdownView.setEvent(event);
            countdownView.setStyle(event.getStyle());
            countdownView.setShowCountUp(event.isCountUp());
            countdownView.setShowRecurring(event.recurringEnabled());
            countdownView.setShowAlarm(event.hasAlarm());
            Log.d(TAG, "bindItem " + getAdapterPosition());
            // Runs during bind, so the toggle listener is also told about pages that are bound but
            // not current.
            updateDetailsVisibility();
            // The listener captures this bind's event, and rebinding the holder replaces it.
            View.OnClickListener clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showDetails = !showDetails;
                    // The details shown now are written on the next tick.
                    lastDuration = FncdDuration.DEFAULT_DURATION;
                    // The shared Properties object is changed in place and then handed to whoever
                    // handles CountdownViewChanged.
                    eventProperties.setProperty("countdown.showdetails", showDetails ? "true" : "false");
                    updateDetailsVisibility();
                    EventBus.getDefault().post(new CountdownViewChanged(event.getDocId(),eventProperties));
                }
            };

            clickFrame.setOnClickListener(clickListener);
        }

        private void updateDetailsVisibility() {
            countdownDetails.setVisibility(showDetails ? View.VISIBLE : View.GONE);

            // countdownMain's layout params must be RelativeLayout params, or this cast throws.
            // Showing details clears ALIGN_PARENT_BOTTOM (a value of 0 removes the rule) and
            // centers the main view.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) countdownMain.getLayoutParams();
            if(showDetails){
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            }else{
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            }
            // Setting the params again is what makes the layout pick up the changed rules.
            countdownMain.setLayoutParams(lp);
            if (toggleDetailsListener != null) {
                // The listener hears the new state after every bind and every tap.
                if (showDetails)
                    toggleDetailsListener.onShowDetails(this);
                else
                    toggleDetailsListener.onHideDetails(this);
            }
        }

        public boolean isShowDetails() {
            return showDetails;
        }

        public Event getEvent() {
            return event;
        }
    }

    /**
     * Each tick builds a duration from now to the event's target time, pushes it to the countdown
     * view, writes the visible detail fields and posts the next tick 30 ms later.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                EventViewHolder holder = viewHolders.get(currentPosition);
                // Until the page is bound there is nothing to draw yet, so only the next tick is
                // posted.
                if (holder == null) {
                    handler.postDelayed(animationRunnable,30);
                    return;
                }
                Event event = holder.getEvent();
                if (holder.getEvent() == null) {
                    handler.postDelayed(animationRunnable,30);
                    return;
                }

                FncdDuration duration = FncdDuration.newBuilder()
                        .withCountUp(event.isCountUp())
                        .withStart(System.currentTimeMillis())
                        .withEnd(event.getTargetTime())
                        .build();

                holder.countdownView.setTimeLeft(duration.millis);

                if(holder.isShowDetails()){
                    // The coarse fields change at most once a minute, so they are rewritten only
                    // on a minute change. A lastDuration reset to DEFAULT_DURATION (identity
                    // comparison) always forces a rewrite.
                    if(lastDuration == FncdDuration.DEFAULT_DURATION
                            || duration.minutes != lastDuration.minutes){
                        holder.dateTv.setText(event.getTimeString());
                        holder.yearsTv.setText(String.format("%.1f",duration.getYears()));
                        holder.monthsTv.setText(String.format("%.1f",duration.getMonths()));
                        holder.weeksTv.setText(String.format("%.1f",duration.getWeeks()));
                        holder.daysTv.setText(String.format("%.1f",duration.getDays()));
                        holder.weekdaysTv.setText(String.format("%.1f",duration.getWeekdays()));
                        holder.hoursTv.setText(String.format("%d",duration.getHours()));
                        holder.minutesTv.setText(String.format("%d",duration.getMinutes()));
                    }

                    // Seconds are rewritten only when they differ from the previous tick;
                    // milliseconds change every tick, so they are always written.
                    if(duration.seconds != lastDuration.seconds){
                        holder.secondsTv.setText(String.format("%d",duration.getSeconds()));
                    }
                    holder.millisecondsTv.setText(String.format("%d",duration.getMilliseconds()));

                }

                // Updated even when details are hidden, so a later tap resets it to force a full
                // rewrite.
                lastDuration = duration;
                handler.postDelayed(animationRunnable,30);
            }
        }
    };

    public void setCurrentPosition(int pos){
        currentPosition = pos;
        // The reset makes the first tick on the new page write every detail field. startAnimation
        // does nothing if the tick is already running.
        lastDuration = FncdDuration.DEFAULT_DURATION;
        startAnimation();
        if(toggleDetailsListener != null){
            // If the page has not been bound yet, the listener is not called here, but bindItem
            // calls it when the page binds.
            EventViewHolder holder = viewHolders.get(pos);
            if(holder != null) {
                if(holder.isShowDetails()){
                    toggleDetailsListener.onShowDetails(holder);
                }else{
                    toggleDetailsListener.onHideDetails(holder);
                }
            }
        }
    }

    public EventViewHolder getViewHolder(int pos) {
        // Returns null if no holder has been bound at that position.
        return viewHolders.get(pos);
    }

    public Event getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if(position < 0 || position >= data.size())
            return null;
        return data.get(position);
    }

    public void onEventMainThread(EventListChanged eventListChanged) {
        // A null list is ignored, so the old data stays in place. notifyDataSetChanged rebinds the
        // visible holders, which refreshes viewHolders entries for those positions.
        if(eventListChanged.eventList != null) {
            updateData(eventListChanged.eventList);
            notifyDataSetChanged();
        }
    }

}
