/*
 * Action under ENABLE_SYNC_EVENTS with no payload; the force flag travels only as a field.
 */
package hdn.android.countdown.eventbus;

public class EnableCloudBackupAction extends BaseAction {
	public static final String ENABLE_SYNC_EVENTS = "ENABLE_SYNC_EVENTS";

	public final boolean force;

	/**
	 * With no argument, force is false.
	 */
	public EnableCloudBackupAction() {
		this.force = false;
	}

	public EnableCloudBackupAction(boolean force) {
		this.force = force;
	}

	@Override
	public String getAction() {
		return ENABLE_SYNC_EVENTS;
	}

	@Override
	public Object getData() {
		return null;
	}
}
