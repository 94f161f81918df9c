/*
 * Store event carrying an integer activity status; name, data and timestamp keep the
 * BaseStoreEvent defaults (null, null, 0), so listeners read the status field.
 */
package hdn.android.countdown.eventbus;

public class ActivityStatusEvent extends BaseStoreEvent {
	public static final int STATUS_RUNNING = 1;

	public static final int STATUS_STOPPED = 2;

	public static final int STATUS_IDLE = 3;

	/**
	 * One shared instance per code; status is final, so these never change.
	 */
	public static final ActivityStatusEvent RUNNING = new ActivityStatusEvent(STATUS_RUNNING);

	public static final ActivityStatusEvent STOPPED = new ActivityStatusEvent(STATUS_STOPPED);

	public static final ActivityStatusEvent IDLE = new ActivityStatusEvent(STATUS_IDLE);

	public final int status;

	public ActivityStatusEvent(int status) {
		this.status = status;
	}

}
