/*
 * Store event carrying a screen status string: getName returns SCREEN_STATUS_CHANGED and getData
 * returns that same string, while getTimestamp is not overridden here.
 */
package hdn.android.countdown.eventbus;

public class ScreenStatusChanged extends BaseStoreEvent {
	public static final String SCREEN_STATUS_CHANGED = "SCREEN_STATUS_CHANGED";
	public final String screenStatus;
	
	public ScreenStatusChanged(String screenStatus) {
		this.screenStatus = screenStatus;
	}
	
	@Override
	public String getName() {
		return SCREEN_STATUS_CHANGED;
	}
	
	@Override
	public Object getData() {
		return screenStatus;
	}
}
