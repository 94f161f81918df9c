/*
 * Action asking for the value of a feature key; getData returns null, so handlers read the key
 * field.
 */
package hdn.android.countdown.eventbus;

public class QueryAppFeatureAction extends BaseAction {
	public static String QUERY_APP_FEATURE = "QUERY_APP_FEATURE";

	public final String key;

	public QueryAppFeatureAction(String key) {
		this.key = key;
	}

	@Override
	public String getAction() {
		return QUERY_APP_FEATURE;
	}

	@Override
	public Object getData() {
		return null;
	}
}
