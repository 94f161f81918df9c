/*
 * Store event carrying the current skin list as Styles, named SKIN_LIST_CHANGED and stamped at
 * construction.
 */
package hdn.android.countdown.eventbus;

import com.google.common.collect.ImmutableList;

import hdn.android.countdown.domain.Style;

import java.util.List;

public class SkinListChanged implements StoreEvent {
	public static final String SKIN_LIST_CHANGED = "SKIN_LIST_CHANGED";
	public final List<Style> skinList;
	public final long timestamp;
	
	public SkinListChanged(List<Style> skinList) {
		// Guava's copyOf takes an unmodifiable snapshot, so later edits to the caller's list do
		// not show here. A null element makes it throw NullPointerException.
		this.skinList = ImmutableList.copyOf(skinList);
		this.timestamp = System.currentTimeMillis();
	}
	
	@Override
	public String getName() {
		return SKIN_LIST_CHANGED;
	}
	
	@Override
	public Object getData() {
		return skinList;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
