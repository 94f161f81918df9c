/*
 * Store event reporting a feature name and its new value; getData exposes only the value, so
 * listeners needing the feature must read its field.
 */
package hdn.android.countdown.eventbus;

public class AppFeatureChanged extends BaseStoreEvent {
	public final String feature;

	public final String value;

	public AppFeatureChanged(String feature, String value) {
		this.feature = feature;
		this.value = value;
	}

	@Override
	public Object getData() {
		return value;
	}

	@Override
	public String getName() {
		// The name is the fully qualified class name, not a constant.
		return AppFeatureChanged.class.getName();
	}
}
