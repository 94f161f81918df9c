/*
 * Store event saying an Event is ready to share, with the ShareEventJob kept alongside it and a
 * creation timestamp.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.job.ShareEventJob;

public class ShareEventReady implements StoreEvent {
	public static final String ShareEventReady = "ShareEventReady";
	public final Event event;
	public final long timestamp;
	/**
	 * getData returns only the event, so a listener that needs the job must read this public field
	 * directly.
	 */
	public final ShareEventJob shareEventJob;
	
	public ShareEventReady(Event event, ShareEventJob shareEventJob) {
		this.event = event;
		this.timestamp = System.currentTimeMillis();
		this.shareEventJob = shareEventJob;
	}
	
	@Override
	public String getName() {
		return ShareEventReady;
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
