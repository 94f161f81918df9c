/*
 * Store event carrying one Event as its payload, stamped at construction.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class EventDataChanged implements StoreEvent {
	/**
	 * getName reports EVENT_LOADED, distinct from the EVENT_DATA_CHANGE name that EventLoaded and
	 * EventDataResponse report.
	 */
	public static final String EVENT_LOADED = "EVENT_LOADED";

	public final Event event;

	public final long timestamp;

	public EventDataChanged(Event event) {
		this.event = event;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return EVENT_LOADED;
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
