/*
 * Store event wrapping an Authorization value, exposed both as a field and through getData, with a
 * timestamp taken at construction.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.Authorization;

public class AuthorizationChanged implements StoreEvent {
	/**
	 * Declared per instance rather than static, so it is read through an object; getName returns
	 * it.
	 */
	public final String AUTHORIZATION_CHANGED = "AUTHORIZATION_CHANGED";

	public final Authorization authorization;

	public final long timestamp;

	public AuthorizationChanged(Authorization authorization) {
		this.authorization = authorization;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return AUTHORIZATION_CHANGED;
	}

	@Override
	public Object getData() {
		return authorization;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
