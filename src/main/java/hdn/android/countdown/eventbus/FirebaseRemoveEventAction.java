/*
 * Action carrying an Event to remove under the FIREBASE_REMOVE_EVENT name; the Event is both a
 * field and the getData payload, and the creation time comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class FirebaseRemoveEventAction extends BaseAction {
	public static String FIREBASE_REMOVE_EVENT = "FIREBASE_REMOVE_EVENT";

	public final Event event;

	public FirebaseRemoveEventAction(Event event) {
		this.event = event;
	}

	@Override
	public String getAction() {
		return FIREBASE_REMOVE_EVENT;
	}

	@Override
	public Object getData() {
		return event;
	}

}
