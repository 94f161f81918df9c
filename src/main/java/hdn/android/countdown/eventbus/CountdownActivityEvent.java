/*
 * Plain event carrying a countdown state, expected to be STOPPED (0) or RUNNING (1); it is not
 * checked.
 */
package hdn.android.countdown.eventbus;

public class CountdownActivityEvent {
	public final static int STOPPED = 0;
	public final static int RUNNING = 1;

	private int state;

	public CountdownActivityEvent(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
