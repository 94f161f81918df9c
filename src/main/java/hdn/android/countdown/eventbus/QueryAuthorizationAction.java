/*
 * Payload-free action requesting authorization data; the creation time comes from BaseAction.
 */
package hdn.android.countdown.eventbus;

public class QueryAuthorizationAction extends BaseAction {
	public static String QUERY_AUTHORIZATION = "QUERY_AUTHORIZATION";

	@Override
	public String getAction() {
		return QUERY_AUTHORIZATION;
	}

	@Override
	public Object getData() {
		return null;
	}
}
