/*
 * Action signalling that a countdown Event has expired; the Event is the payload, and the creation
 * time comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class CountdownExpireAction extends BaseAction {
	public static String COUNTDOWN_EXPIRE = "COUNTDOWN_EXPIRE";
	public final Event event;

	public CountdownExpireAction(Event event) {
		this.event = event;
	}

	@Override
	public String getAction() {
		return COUNTDOWN_EXPIRE;
	}

	@Override
	public Object getData() {
		return event;
	}
}
