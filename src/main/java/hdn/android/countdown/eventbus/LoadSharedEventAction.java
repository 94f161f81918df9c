/*
 * Action under LOAD_SHARED_EVENT carrying a share id and an Event.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Event;

public class LoadSharedEventAction extends BaseAction {
	public static String LOAD_SHARED_EVENT = "LOAD_SHARED_EVENT";

	public final String shareId;
	public final Event event;

	public LoadSharedEventAction(String shareId, Event event) {
		this.shareId = shareId;
		this.event = event;
	}

	@Override
	public String getAction() {
		return LOAD_SHARED_EVENT;
	}

	/**
	 * getData exposes only the share id; the Event is available only through its field.
	 */
	@Override
	public Object getData() {
		return shareId;
	}
}
