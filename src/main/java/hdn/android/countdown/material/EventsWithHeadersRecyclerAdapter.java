/*
 * Wraps another adapter through BannerAdRecyclerAdapter and supplies sticky "past" and "future"
 * section headers. onBindViewHolder records each bound event row's event under its position in
 * this adapter, and the header callbacks look those events up to decide whether a row is past.
 * Rows that share a header id are grouped under one header, so the header changes only where ids
 * 101 and 102 meet.
 */
package hdn.android.countdown.material;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.AppFeatureChanged;

public class EventsWithHeadersRecyclerAdapter extends BannerAdRecyclerAdapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = EventsWithHeadersRecyclerAdapter.class.getName();

    /**
     * Filled only as rows bind, so a position that has not been bound has no entry and counts as
     * future.
     */
    final SparseArray<Event> eventsByPosition = new SparseArray<>();
    public EventsWithHeadersRecyclerAdapter(@NonNull RecyclerView.Adapter adapter) {
        super(adapter);
    }

    private boolean isPastPosition(int position) {
        // An ad row takes the header of the row before it. Example: an ad at 2 after a past event
        // at 1 checks position 1 and shows "past"; an ad at 0 checks -1, finds nothing and shows
        // "future".
        if (isAd(position))
            position--;
        Event e = eventsByPosition.get(position);
        if (e != null) {
            return e.getTargetTime() < System.currentTimeMillis();
        }
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        Log.d(TAG,"getHeaderId " + position);
        // 101 marks past rows and 102 future ones; the time check uses the current clock, so the
        // ids follow the time at which they are asked for.
        return isPastPosition(position) ? 101 : 102;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG,"onBindHeaderViewHolder " + position);
        TextView textView = (TextView) holder.itemView;
        Context context = holder.itemView.getContext();
        // Uses the same test as getHeaderId, so the text matches the header's group.
        textView.setText(isPastPosition(position) ? context.getString(R.string.past) : context.getString(R.string.future));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG,"onBindViewHolder " + position);
        super.onBindViewHolder(holder, position);
        // Only event rows are recorded; ad rows never enter eventsByPosition.
        if (holder instanceof  EventsRecyclerAdapter.EventViewHolder) {
            EventsRecyclerAdapter.EventViewHolder evh = (EventsRecyclerAdapter.EventViewHolder) holder;
            Log.d(TAG,"   " + position + evh.getEvent().getEventName());
            // A later bind at the same position replaces the earlier entry.
            eventsByPosition.put(position,evh.getEvent());
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onEventMainThread(AppFeatureChanged appFeatureChanged) {
        // Adds logging only; the feature change itself is handled by BannerAdRecyclerAdapter.
        Log.d(TAG,"AppFeatureChanged " + appFeatureChanged.feature + " " + appFeatureChanged.value);
        super.onEventMainThread(appFeatureChanged);
    }

}
