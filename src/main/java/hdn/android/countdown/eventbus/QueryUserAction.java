/*
 * Payload-free action requesting user data; only its name and creation time are carried.
 */
package hdn.android.countdown.eventbus;

public class QueryUserAction extends BaseAction {
	public static String QUERY_USER = "QUERY_USER";

	@Override
	public String getAction() {
		return QUERY_USER;
	}

	@Override
	public Object getData() {
		return null;
	}
}
