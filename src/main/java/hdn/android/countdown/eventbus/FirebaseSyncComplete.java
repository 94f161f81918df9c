/*
 * Store event reporting a completed sync for a User with an integer status; getData returns the
 * User, status is read from its field, and the timestamp stays 0.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.User;

public class FirebaseSyncComplete extends BaseStoreEvent {
	public static final String FIREBASE_SYNC_COMPLETE = "FIREBASE_SYNC_COMPLETE";
	public final User user;

	public final int status;

	public FirebaseSyncComplete(User user, int status) {
		this.user = user;
		this.status = status;
	}

	@Override
	public String getName() {
		return FIREBASE_SYNC_COMPLETE;
	}

	@Override
	public Object getData() {
		return user;
	}
}
