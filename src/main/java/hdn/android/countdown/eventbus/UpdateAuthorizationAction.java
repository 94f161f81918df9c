/*
 * Action carrying an Authorization. AuthenticationListener posts it with a token-based
 * Authorization after a Firebase login, or with Authorization.ANONYMOUS when the access token is
 * cleared.
 */
package hdn.android.countdown.eventbus;

import com.fendedor.fncd.model.Authorization;

public class UpdateAuthorizationAction implements Action {
	public final String UPDATE_AUTHORIZATION = "UPDATE_AUTHORIZATION";
	public final Authorization authorization;
	public final long timestamp;
	
	public UpdateAuthorizationAction(Authorization authorization) {
		this.authorization = authorization;
		// Creation time in milliseconds, returned unchanged by getTimestamp.
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getAction() {
		return UPDATE_AUTHORIZATION;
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
