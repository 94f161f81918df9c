/*
 * Store event carrying an Event received through sharing, stamped with its creation time in
 * milliseconds.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class SharedEventDownloaded implements StoreEvent {
	/**
	 * This is an instance field rather than a static one, so the name string can only be read from
	 * an event object.
	 */
	public final String SHARED_EVENT_DOWNLOADED = "SHARED_EVENT_DOWNLOADED";
	public final Event event;
	public final long timestamp;
	
	public SharedEventDownloaded(Event event) {
		this.event = event;
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getName() {
		return SHARED_EVENT_DOWNLOADED;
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
