/*
 * Action requesting that an Event be saved; the Event is both a field and the payload, and the
 * timestamp comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class SaveEventAction extends BaseAction {
	public static String SAVE_EVENT = "SAVE_EVENT";
	public final Event event;

	public SaveEventAction(Event event) {
		this.event = event;
	}

	@Override
	public String getAction() {
		return SAVE_EVENT;
	}

	@Override
	public Object getData() {
		return event;
	}
}
