/*
 * Action requesting that the Event with the given id be loaded; the id is the payload. Because the
 * class implements Action directly instead of extending BaseAction, it takes its own timestamp at
 * construction.
 */
package hdn.android.countdown.eventbus;

public class LoadEventAction implements Action {
	public static String LOAD_EVENT = "LOAD_EVENT";
	public final String eventId;
	public final long timestamp;

	public LoadEventAction(String eventId) {
		this.eventId = eventId;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getAction() {
		return LOAD_EVENT;
	}

	@Override
	public Object getData() {
		return eventId;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
