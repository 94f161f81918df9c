/*
 * Action carrying a list of Events to synchronize, with its creation time in milliseconds.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

import java.util.List;

public class SyncEventsAction implements Action {
	public final String SYNC_EVENTS = "SYNC_EVENTS";
	public final List<Event> syncEvents;
	public final long timestamp;
	
	public SyncEventsAction(List<Event> syncEvents) {
		// The list reference is stored as given, so changes the caller makes after construction
		// are visible through getData.
		this.syncEvents = syncEvents;
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getAction() {
		return SYNC_EVENTS;
	}
	
	@Override
	public Object getData() {
		return syncEvents;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
