/*
 * Store event reporting that an invite job is ready for an Event. getData returns the Event; the
 * job is exposed only as a field, and the timestamp records construction time.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.job.FacebookAppInviteJob;

public class FbAppInviteReady implements StoreEvent {
	/**
	 * The constant has the same spelling as the class; in getName the simple name resolves to this
	 * field, because Java reads it as a variable in an expression.
	 */
	public static final String FbAppInviteReady = "FbAppInviteReady";
	public final Event event;
	public final long timestamp;
	public final FacebookAppInviteJob fbAppInviteJob;

	public FbAppInviteReady(Event event, FacebookAppInviteJob fbAppInviteJob) {
		this.event = event;
		this.timestamp = System.currentTimeMillis();
		this.fbAppInviteJob = fbAppInviteJob;
	}

	@Override
	public String getName() {
		return FbAppInviteReady;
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
