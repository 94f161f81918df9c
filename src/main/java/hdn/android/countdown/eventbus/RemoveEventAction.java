/*
 * Action requesting removal of an Event, passed both as a field and as the getData payload; the
 * timestamp comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class RemoveEventAction extends BaseAction {
	public static String REMOVE_EVENT = "REMOVE_EVENT";
	public final Event event;

	public RemoveEventAction(Event event) {
		this.event = event;
	}

	@Override
	public String getAction() {
		return REMOVE_EVENT;
	}

	@Override
	public Object getData() {
		return event;
	}
}
