/*
 * Event holding a boolean screen status; the constructor is private, so TRUE and FALSE are the
 * only instances and can be compared by identity.
 */
package hdn.android.countdown.eventbus;

public class ScreenStatusChangeEvent {

	public final static ScreenStatusChangeEvent TRUE = new ScreenStatusChangeEvent(true);

	public final static ScreenStatusChangeEvent FALSE = new ScreenStatusChangeEvent(false);

	public final boolean status;

	private ScreenStatusChangeEvent(boolean status) {
		this.status = status;
	}

}
