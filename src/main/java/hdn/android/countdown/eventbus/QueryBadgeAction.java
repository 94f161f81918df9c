/*
 * Action asking for the Badge stored under a key; unlike the other keyed query actions here, it
 * also returns the key from getData.
 */
package hdn.android.countdown.eventbus;

public class QueryBadgeAction extends BaseAction {
	public static String QUERY_BADGE = "QUERY_BADGE";

	public final String key;

	public QueryBadgeAction(String key) {
		this.key = key;
	}

	@Override
	public String getAction() {
		return QUERY_BADGE;
	}

	@Override
	public Object getData() {
		return key;
	}
}
