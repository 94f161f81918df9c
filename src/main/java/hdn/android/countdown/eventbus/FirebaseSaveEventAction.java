/*
 * Action carrying an Event to save, along with a User, under FIREBASE_SAVE_EVENT.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.User;

import hdn.android.countdown.domain.Event;

public class FirebaseSaveEventAction extends BaseAction {
	public static String FIREBASE_SAVE_EVENT = "FIREBASE_SAVE_EVENT";

	public final Event event;
	/**
	 * The User is not part of getData; handlers must read this field.
	 */
	public final User user;

	public FirebaseSaveEventAction(User user, Event event) {
		this.user = user;
		this.event = event;
	}

	@Override
	public String getAction() {
		return FIREBASE_SAVE_EVENT;
	}

	@Override
	public Object getData() {
		return event;
	}

}
