/*
 * Adapter for a checkable list of events to import, where each row shows name, time, a checkbox
 * and an optional picture. Selection is kept as a set of row positions: onItemClick toggles it,
 * getSelectedEvents reads it back, and setList replaces the events and clears it. JSON objects are
 * stored by key through addGraphData. getView looks one up under the event's uniqueStr() and loads
 * its "pic_square" value into the row with the shared Picasso instance.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hdn.android.countdown.domain.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ImportFacebookListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public static final int EVENT_TAG_KEY = 346;
    static final String LOG_TAG = ImportFacebookListAdapter.class.getName();
    /**
     * Read once when the class is initialised, so CountdownApplication.getInstance() must already
     * return a usable instance at that point.
     */
    static final Picasso picasso = CountdownApplication.getInstance().getPicasso();

    final ArrayList<Event> events = new ArrayList<>();

    Context context;

    /**
     * Keys must equal an event's uniqueStr() for that event's row to get a picture.
     */
    private final HashMap<String, JSONObject> graphData = new HashMap<>();

    /**
     * Holds indices into events, so they are only meaningful for the current list.
     */
    private final HashSet<Integer> selectedPositions = new HashSet<>();

    public ImportFacebookListAdapter(Context context, List<Event> events) {
        this.context = context;
        this.events.clear();
        this.events.addAll(events);
        graphData.clear();
    }

    public void setList(List<Event> list) {
        // Selected positions belong to the old list.
        selectedPositions.clear();
        events.clear();
        events.addAll(list);

        notifyDataSetChanged();
    }

    public void addGraphData(String key, JSONObject jsonObject) {
        graphData.put(key, jsonObject);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImportItemHolder holder = null;
        // A new row is inflated only when there is nothing to recycle, and its views are cached in
        // a holder set as the tag. Recycled rows reuse that holder.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.import_facebook_list_item, parent, false);
            holder = new ImportItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.eventNameTv);
            holder.timeView = (TextView) convertView.findViewById(R.id.eventTimeTv);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ImportItemHolder) convertView.getTag();
        }

        // The holder's event is reassigned on every bind, so onItemClick reads the event the row
        // currently shows.
        holder.event = events.get(position);

        // The checkbox is reset from the selection set because a recycled row still carries the
        // previous row's check state.
        holder.checkBox.setChecked(selectedPositions.contains(position));
        holder.timeView.setText(holder.event.getTimeString());
        holder.nameView.setText(holder.event.getEventName());
        JSONObject graphData = this.graphData.get(holder.event.uniqueStr());

        // If there is no graph entry for this event or it lacks "pic_square", no picture is loaded
        // for this row, and a recycled row's previous picture is cleared.
        try {
            picasso.load(graphData.getString("pic_square")).into(holder.imageView);
        } catch (Exception e) {
            picasso.cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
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

        // Relies on the tag that getView set on the row. Each tap flips the row: if position 3 is
        // absent it is added and checked, and a second tap removes and unchecks it.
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

    public JSONObject getGraphData(String key) {
        // Returns null when no object was stored under the key.
        return graphData.get(key);
    }

    public static class ImportItemHolder {
        Event event;
        TextView nameView;
        TextView timeView;
        ImageView imageView;
        CheckBox checkBox;
    }
}
