/*
 * Store event carrying a snapshot list of Events, with a timestamp taken at construction.
 */
package hdn.android.countdown.eventbus;

import com.google.common.collect.ImmutableList;

import hdn.android.countdown.domain.Event;

import java.util.List;

public class EventListChanged implements StoreEvent {
	public static final String EVENT_LIST_CHANGED = "EVENT_LIST_CHANGED";
	public final List<Event> eventList;
	public final long timestamp;

	public EventListChanged(List<Event> eventList) {
		// ImmutableList.copyOf takes a snapshot, so later edits to the caller's list do not show
		// here and listeners cannot modify it; it throws on a null list or null elements.
		this.eventList = ImmutableList.copyOf(eventList);
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return EVENT_LIST_CHANGED;
	}

	@Override
	public Object getData() {
		return eventList;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
