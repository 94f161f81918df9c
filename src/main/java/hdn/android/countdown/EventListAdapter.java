/*
 * Binds events to the rows of a sticky-header list and groups them under past and future headers
 * by comparing each target time with the current clock. The event list is static and shared by
 * every adapter instance. The constructor refills it from the CountdownStore, and
 * onEventMainThread replaces it from an EventListChanged message and then redraws. Edit mode and
 * the delete selection only change how rows look. The row buttons carry their ViewHolder as a tag,
 * so the shared click listener can find the event a row shows.
 */
package hdn.android.countdown;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.view.CountdownDayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	
	static final String className = EventListAdapter.class.getName();
	
	Context context;
	private LayoutInflater inflater;
	/**
	 * Static, so creating a second adapter clears and refills the list that any existing adapter
	 * shows; the synchronized wrapper guards single calls, not a clear followed by an addAll.
	 */
	static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private boolean editMode;
	private OnClickListener clickListener;
	/**
	 * Document ids of rows chosen for deletion; the live set itself is handed to callers, and
	 * getView only reads it to shade the selected rows.
	 */
	private final Set<String> deleteSelection = Collections.synchronizedSet(new HashSet<String>());
	
	public EventListAdapter(Context context, CountdownStore countdownStore) {
		this.context = context;
		events.clear();
		events.addAll(countdownStore.getEventList());
		inflater = LayoutInflater.from(context);
	}
	
	public Set<String> getDeleteSelection() {
		return deleteSelection;
	}
	
	static class ViewHolder {
		ViewGroup buttonsPanel;
		ImageView editButton;
		ImageView removeButton;
		TextView eventNameView;
		TextView eventTimeView;
		CountdownDayView daysLeftView;
		ImageView countUpIcon;
		ImageView recurringIcon;
		ImageView alarmIcon;
		Event event;
	}
	
	class HeaderViewHolder {
		TextView headerText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.event_item, parent, false);
			holder = new ViewHolder();
			holder.buttonsPanel = (ViewGroup)convertView.findViewById(R.id.buttonsPanel);
			holder.editButton = (ImageView)convertView.findViewById(R.id.itemEditBtn);
			holder.removeButton = (ImageView)convertView.findViewById(R.id.itemRemoveBtn);
			holder.eventNameView = (TextView)convertView.findViewById(R.id.eventNameTv);
			holder.eventTimeView = (TextView)convertView.findViewById(R.id.eventTimeTv);
			holder.daysLeftView = (CountdownDayView)convertView.findViewById(R.id.daysLeftView);
			holder.countUpIcon = (ImageView)convertView.findViewById(R.id.countUpIcon);
			holder.recurringIcon = (ImageView)convertView.findViewById(R.id.recurringIcon);
			holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
			convertView.setTag(holder);
			holder.editButton.setFocusable(false);
			holder.editButton.setClickable(true);
			// Both buttons carry the holder, and the holder's event field is rebound on every
			// getView, so a click on a recycled row resolves to the event it shows now.
			holder.editButton.setTag(holder);
			holder.removeButton.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Set on every bind, not only when the row is created, so a listener supplied after rows
		// exist still reaches recycled rows.
		holder.editButton.setOnClickListener(clickListener);
		holder.removeButton.setOnClickListener(clickListener);
		holder.event = events.get(position);
		holder.eventTimeView.setText(holder.event.getTimeString());
		holder.eventNameView.setText(holder.event.getEventName());
		// Negative once the target has passed. For example, a target 10,000 ms in the past gives
		// -10000, which shows the count-up icon for a count-up event.
		final long timeLeft = (holder.event.getTargetTime()-System.currentTimeMillis());
		holder.daysLeftView.setStyle(holder.event.getStyle());
		holder.daysLeftView.setShowCountUp(true);
		holder.daysLeftView.setTimeLeft(timeLeft);
		holder.countUpIcon.setVisibility(holder.event.isCountUp() && timeLeft < 0 ? View.VISIBLE: View.INVISIBLE);
		holder.recurringIcon.setVisibility(holder.event.recurringEnabled() ? View.VISIBLE : View.INVISIBLE);
		// TextUtils.isEmpty is true for a null tone as well as an empty one, so either case hides
		// the alarm icon.
		holder.alarmIcon.setVisibility(!TextUtils.isEmpty(holder.event.getAlarmTone()) ? View.VISIBLE : View.INVISIBLE);
		// GONE rather than INVISIBLE, so outside edit mode the buttons take no space in the row.
		holder.buttonsPanel.setVisibility(editMode ? View.VISIBLE: View.GONE);
		holder.editButton.setVisibility(editMode ? View.VISIBLE: View.GONE);
		holder.removeButton.setVisibility(editMode ? View.VISIBLE: View.GONE);
		if(editMode) {
			// The background is only set in edit mode; outside it the panel is hidden, so any
			// earlier color does not show.
			holder.buttonsPanel.setBackgroundColor(deleteSelection.contains(holder.event.getDocId()) ? 0xA0606060 : 0x60202020);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Id 1 for events whose target has passed and 2 for the rest. Adjacent rows with the same
		// id share one header, and getHeaderView chooses its text with the same comparison.
		return events.get(position).getTargetTime() < System.currentTimeMillis() ? 1 : 2;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if(convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.event_list_header, parent, false);
			holder.headerText = (TextView)convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (HeaderViewHolder)convertView.getTag();
		}
		final String headerText = events.get(position).getTargetTime() < System.currentTimeMillis() ? context.getString(R.string.past) : context.getString(R.string.future);
		holder.headerText.setText(headerText);
		return convertView;
	}
	
	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Visible rows are rebound, so their buttons appear or vanish at once.
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// The base class returns 1, so two row types are declared.
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public int getCount() {
		return events.size();
	}
	
	@Override
	public synchronized Object getItem(int index) {
		return events.get(index);
	}

	@Override
	public synchronized long getItemId(int index) {
		return 0;
	}
	
	public void setOnClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Handler for EventListChanged; under the EventBus naming convention it runs on the main
	 * thread, where the list can be replaced and the view told to redraw.
	 */
	public void onEventMainThread(EventListChanged event) {
		events.clear();
		events.addAll(event.eventList);
		notifyDataSetChanged();
	}

}
