/*
 * Action asking for an app property by key; the payload is null, so the key travels only in its
 * field.
 */
package hdn.android.countdown.eventbus;

public class QueryAppPropertyAction extends BaseAction {
	public static String QUERY_APP_PROPERTY = "QUERY_APP_PROPERTY";

	public final String key;

	public QueryAppPropertyAction(String key) {
		this.key = key;
	}

	@Override
	public String getAction() {
		return QUERY_APP_PROPERTY;
	}

	@Override
	public Object getData() {
		return null;
	}
}
