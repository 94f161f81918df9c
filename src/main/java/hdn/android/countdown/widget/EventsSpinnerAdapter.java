/*
 * Supplies a spinner's rows, both the selected item and the drop-down, from an event list it owns
 * and refills on setEvents. Each row inflates event_spinner_item once and caches its views in a
 * ViewHolder stored as the view's tag. bind fills a CountdownDayView with the event, the time left
 * and the style, and sets the name and time text. Observers the spinner registers are notified
 * through a DataSetObservable when setEvents replaces the list.
 */
package hdn.android.countdown.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.view.CountdownDayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventsSpinnerAdapter implements SpinnerAdapter {
    static final String TAG = EventsSpinnerAdapter.class.getName();
    Context context;
    /**
     * The adapter copies incoming events into its own list, so later changes to the caller's list
     * do not show until setEvents is called.
     */
    final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final DataSetObservable observable = new DataSetObservable();

    public EventsSpinnerAdapter(final Context context, final List<Event> events) {
        this.context = context;
        this.events.clear();
        this.events.addAll(events);
    }

    /**
     * Replaces the contents in place, keeps the same list instance and tells the observers.
     */
    public void setEvents(final List<Event> events) {
        this.events.clear();
        this.events.addAll(events);
        observable.notifyChanged();
    }

    /**
     * A linear scan with Event.equals that returns the index of the first match, or -1 when no
     * event matches.
     */
    public int getEventPosition(final Event event) {
        int position = 0;
        for (Event e : this.events) {
            if (e.equals(event)) {
                return position;
            }
            ++position;
        }
        return -1;
    }

    @Override
    public synchronized View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            // Inflation goes through the Activity's inflater, so the constructor's context must be
            // an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.event_spinner_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row already carries its ViewHolder as its tag, so the findViewById
            // lookups run once per row view.
            holder = (ViewHolder) convertView.getTag();
        }
        Event event = this.events.get(position);
        holder.bind(event);
        // This is turned on after every bind and overrides the false set when the holder was made,
        // so every returned row shows the alpha pattern.
        holder.daysLeftView.setShowAlphaPattern(true);
        return view;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver dataSetObserver) {
        observable.registerObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver dataSetObserver) {
        observable.unregisterObserver(dataSetObserver);
    }

    @Override
    public synchronized int getCount() {
        return this.events.size();
    }

    @Override
    public synchronized Object getItem(final int position) {
        return this.events.get(position);
    }

    @Override
    public synchronized long getItemId(final int position) {
        // Ids come from Event.getId, but hasStableIds reports false, so the spinner does not rely
        // on them staying tied to a position.
        return this.events.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getDropDownView(final int position, final View view, final ViewGroup viewGroup) {
        // Drop-down rows reuse the same layout and binding as the selected view.
        return this.getView(position, view, viewGroup);
    }

    @Override
    public int getItemViewType(final int position) {
        // There is one view type, so any recycled view can be handed back as convertView for any
        // position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    static class ViewHolder {
        public final CountdownDayView daysLeftView;
        public final TextView eventNameView;
        public final TextView eventTimeView;

        private Event event;

        public ViewHolder(final View view) {
            this.daysLeftView = (CountdownDayView) view.findViewById(R.id.daysLeftView);
            this.daysLeftView.setShowAlphaPattern(false);
            this.eventNameView = (TextView) view.findViewById(R.id.eventNameTv);
            this.eventTimeView = (TextView) view.findViewById(R.id.eventTimeTv);
        }

        public void bind(final Event event) {
            // A null event leaves the row showing whatever it was last bound to.
            if (event != null) {
                this.daysLeftView.setEvent(event);
                // Time left is measured against the clock when the row is bound, so it is negative
                // once the target has passed and is not refreshed until the row is bound again.
                this.daysLeftView.setTimeLeft(event.getTargetTime() - System.currentTimeMillis());
                this.daysLeftView.setStyle(event.getStyle());
                this.eventNameView.setText(event.getEventName());
                this.eventTimeView.setText(event.getTimeString());
                this.event = event;
            }
        }
    }
}
