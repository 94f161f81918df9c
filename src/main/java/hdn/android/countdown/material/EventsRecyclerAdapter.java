package hdn.android.countdown.material;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.widget.FncdDuration;

import java.util.List;

/**
 * Plain list of events, one countdown row per event.
 */
public class EventsRecyclerAdapter extends RecyclerView.Adapter<EventsRecyclerAdapter.EventViewHolder> {
    private final List<Event> data;

    public EventsRecyclerAdapter(List<Event> data) {
        this.data = data;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.events_recycler_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        holder.bindItem(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final CountdownView countdownView;
        public final TextView eventTimeTv;
        private Event event;

        public EventViewHolder(View itemView) {
            super(itemView);
            countdownView = (CountdownView) itemView.findViewById(R.id.countdownView);
            eventTimeTv = (TextView) itemView.findViewById(R.id.eventTimeTv);
        }

        public void bindItem(Event event) {
            this.event = event;
            countdownView.setEvent(event);
            countdownView.setStyle(event.getStyle());
            countdownView.setShowCountUp(event.isCountUp());
            countdownView.setShowRecurring(event.recurringEnabled());
            countdownView.setShowAlarm(event.hasAlarm());
            countdownView.setTimeLeft(FncdDuration.newBuilder()
                    .withCountUp(event.isCountUp())
                    .withStart(System.currentTimeMillis())
                    .withEnd(event.getTargetTime())
                    .build().millis);
            eventTimeTv.setText(event.getTimeString());
        }

        public Event getEvent() {
            return event;
        }
    }
}
