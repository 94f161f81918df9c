/*
 * Store event carrying one loaded Event and the time it was created.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class EventLoaded implements StoreEvent {
	/**
	 * Same value as EventDataResponse.EVENT_DATA_CHANGE, so listeners dispatching on getName
	 * receive both kinds under one name.
	 */
	public static final String EVENT_DATA_CHANGE = "EVENT_DATA_CHANGE";

	public final Event event;

	public final long timestamp;

	public EventLoaded(Event event) {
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
