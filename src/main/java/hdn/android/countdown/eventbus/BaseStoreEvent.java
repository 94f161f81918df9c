/*
 * Default StoreEvent returning a null name, null data and timestamp 0 unless a subclass overrides
 * them.
 */
package hdn.android.countdown.eventbus;

public abstract class BaseStoreEvent implements StoreEvent {
	@Override
	public String getName() {
		return null;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}
}
