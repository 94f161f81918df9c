/*
 * Action asking for an Event to be shared. getAction returns SHARE_EVENT, getData returns the
 * event, and the timestamp is fixed when the object is built.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class ShareEventAction implements Action {
	public static String SHARE_EVENT = "SHARE_EVENT";
	public final Event event;
	public final long timestamp;
	
	public ShareEventAction(Event event) {
		this.event = event;
		// Wall-clock milliseconds at construction, not at the time the action is handled.
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getAction() {
		return SHARE_EVENT;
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
