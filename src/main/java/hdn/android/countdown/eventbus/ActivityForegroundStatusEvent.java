/*
 * Store event telling whether an activity is in the foreground. The private constructor leaves
 * TRUE and FALSE as the only instances, so they can be compared by reference; the StoreEvent
 * accessors return null or zero.
 */
package hdn.android.countdown.eventbus;

public class ActivityForegroundStatusEvent implements StoreEvent {
	public final static ActivityForegroundStatusEvent TRUE = new ActivityForegroundStatusEvent(true);
	public final static ActivityForegroundStatusEvent FALSE = new ActivityForegroundStatusEvent(false);
	
	public final boolean status;
	
	private ActivityForegroundStatusEvent(boolean status) {
		this.status = status;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}
	
	
}
