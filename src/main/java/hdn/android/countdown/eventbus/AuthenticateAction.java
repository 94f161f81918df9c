/*
 * Payload-free action requesting authentication; its timestamp is captured when the object is
 * created, not when it is dispatched.
 */
package hdn.android.countdown.eventbus;

public class AuthenticateAction implements Action {
	public static String AUTHENTICATE = "AUTHENTICATE";
	public final long timestamp = System.currentTimeMillis();
	@Override
	public String getAction() {
		return AUTHENTICATE;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
