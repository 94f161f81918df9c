/*
 * Event carrying a selected page position; no bounds are checked.
 */
package hdn.android.countdown.eventbus;

public class PageSelectedEvent {
	private int position;

	public PageSelectedEvent(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
