/*
 * Store event answering an Action with the resulting Event; getData returns the Event, and the
 * triggering action is kept in a field so a listener can match a response to its request.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class EventDataResponse implements StoreEvent {
	/**
	 * Same string as EventLoaded's name, so a name check alone cannot tell them apart.
	 */
	public static final String EVENT_DATA_CHANGE = "EVENT_DATA_CHANGE";
	public final Action action;
	public final Event event;
	public final long timestamp;

	public EventDataResponse(Action action, Event event) {
		this.action = action;
		this.event = event;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return EVENT_DATA_CHANGE;
	}

	@Override
	public Object getData() {
		return event;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
