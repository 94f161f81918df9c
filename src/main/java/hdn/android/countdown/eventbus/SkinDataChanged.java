/*
 * Stores a Style and the creation time in private fields. Its getName and getData return null and
 * getTimestamp returns 0, whatever those fields hold.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Style;

public class SkinDataChanged implements StoreEvent {
	
	private final Style style;
	private final long timestamp;
	
	public SkinDataChanged(Style style) {
		this.style = style;
		this.timestamp = System.currentTimeMillis();
	}
	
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
