/*
 * Default Action whose name and payload are null until a subclass overrides them; every instance
 * records its creation time.
 */
package hdn.android.countdown.eventbus;

public abstract class BaseAction implements Action {
	long timestamp = System.currentTimeMillis();

	@Override
	public String getAction() {
		return null;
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
