/*
 * Store event for a key/value property change, stamped with the wall-clock time at construction.
 */
package hdn.android.countdown.eventbus;

public class AppPropertyChanged implements StoreEvent {

	/**
	 * Shared by every instance, so all property changes report the same name; listeners tell them
	 * apart by key.
	 */
	private static String eventName = "PROPERTY_CHANGED";
	public final long timestamp = System.currentTimeMillis();
	public final String key;
	public final String value;

	public AppPropertyChanged(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getName() {
		return eventName;
	}

	@Override
	public Object getData() {
		return value;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
