/*
 * Adapter for a checkable list of calendar events to import. Each row shows name, time, a checkbox
 * and a CountdownDayView with the time left until the event. Selection is kept as a set of row
 * positions: onItemClick toggles it, getSelectedEvents reads it back, and setList replaces the
 * events and clears it.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.view.CountdownDayView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public static final int EVENT_TAG_KEY = 346;
    static final String LOG_TAG = ImportListAdapter.class.getName();

    final ArrayList<Event> events = new ArrayList<>();

    Context context;

    /**
     * Holds indices into events. It is cleared whenever the list is replaced, because old
     * positions would point at different events.
     */
    private final HashSet<Integer> selectedPositions = new HashSet<>();

    public ImportListAdapter(Context context, List<Event> events) {
        this.context = context;
        this.events.clear();
        this.events.addAll(events);
    }

    public void setList(List<Event> list) {
        // Selected positions belong to the old list.
        selectedPositions.clear();
        events.clear();
        events.addAll(list);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImportItemHolder holder = null;
        // Rows are inflated only when none can be recycled, and their views are cached in a holder
        // stored as the tag.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.import_list_item, parent, false);
            holder = new ImportItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.eventNameTv);
            holder.timeView = (TextView) convertView.findViewById(R.id.eventTimeTv);
            holder.daysLeftView = (CountdownDayView) convertView.findViewById(R.id.daysLeftView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ImportItemHolder) convertView.getTag();
        }

        // The holder's event is reassigned on every bind, so onItemClick reads the event the row
        // currently shows.
        holder.event = events.get(position);

        // The checkbox is reset from the selection set, since a recycled row keeps the previous
        // row's check state.
        holder.checkBox.setChecked(selectedPositions.contains(position));
        holder.timeView.setText(holder.event.getTimeString());
        holder.nameView.setText(holder.event.getEventName());
        // The time left is taken at bind time and is not refreshed until the row is rebound. For
        // example, a target 90,000 ms ahead gives 90000, and a past target gives a negative value.
        long diff = holder.event.getTargetTime() - System.currentTimeMillis();
        holder.daysLeftView.setStyle(holder.event.getStyle());
        holder.daysLeftView.setShowCountUp(true);
        holder.daysLeftView.setTimeLeft(diff);
        return convertView;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Reads the holder that getView set as the tag and flips the row's membership in the
        // selection set, keeping the checkbox in step.
        ImportItemHolder holder = (ImportItemHolder) view.getTag();
        boolean checked = !selectedPositions.contains(position);
        if (checked) {
            Log.d(LOG_TAG, "added event " + holder.event.getEventName());
            selectedPositions.add(position);
        } else {
            Log.d(LOG_TAG, "removed event " + holder.event.getEventName());
            selectedPositions.remove(position);
        }

        holder.checkBox.setChecked(checked);
    }

    /**
     * Maps each selected position back to its event. Order follows HashSet iteration, not the list
     * order.
     */
    public List<Event> getSelectedEvents() {
        ArrayList<Event> result = new ArrayList<>();
        for (int i: selectedPositions) {
            result.add(events.get(i));
        }

        return result;
    }

    public static class ImportItemHolder {
        Event event;
        TextView nameView;
        TextView timeView;
        CountdownDayView daysLeftView;
        CheckBox checkBox;
    }
}
