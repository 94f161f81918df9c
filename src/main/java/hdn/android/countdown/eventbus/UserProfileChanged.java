/*
 * Store event announcing a changed User profile, with the user as its data and its creation time
 * in milliseconds.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.User;

public class UserProfileChanged implements StoreEvent {
	/**
	 * An instance field, not a static one, so the name is reachable only through an event object.
	 */
	public final String USER_PROFILE_CHANGED = "USER_PROFILE_CHANGED";
	public final User user;
	public final long timestamp;
	
	public UserProfileChanged(User user) {
		this.user = user;
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getName() {
		return USER_PROFILE_CHANGED;
	}
	
	@Override
	public Object getData() {
		return user;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
