/*
 * Payload-free action under the DISABLE_SYNC_EVENTS name; the creation time comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

public class DisableCloudBackupAction extends BaseAction {
	public static final String DISABLE_SYNC_EVENTS = "DISABLE_SYNC_EVENTS";

	@Override
	public String getAction() {
		return DISABLE_SYNC_EVENTS;
	}

	@Override
	public Object getData() {
		return null;
	}
}
