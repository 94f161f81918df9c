/*
 * Store event announcing a removed Event; its fields are private, so listeners reach the Event
 * only through getData and the creation time only through getTimestamp.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class EventRemoved implements StoreEvent {
	public static final String EVENT_REMOVED = "EVENT_REMOVED";
	private final Event event;
	private final long timestamp;

	public EventRemoved(Event event) {
		this.event = event;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return EVENT_REMOVED;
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
