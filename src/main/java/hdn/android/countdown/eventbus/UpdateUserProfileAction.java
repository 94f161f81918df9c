/*
 * Action carrying a User profile to apply, stamped at creation. It is posted after login and
 * logout, and again whenever the referral count of a user changes.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.User;

public class UpdateUserProfileAction implements Action {
	public static String UPDATE_USER_PROFILE = "UPDATE_USER_PROFILE";
	public final User user;
	public final long timestamp = System.currentTimeMillis();
	
	public UpdateUserProfileAction(User user) {
		this.user = user;
	}
	
	@Override
	public String getAction() {
		return UPDATE_USER_PROFILE;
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
