package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.job.CountdownStore;

/**
 * Event sent when any skin data has changed.
 */
public class SkinDataChangedEvent {
	/**
	 * Static, so it holds the most recently constructed event from either constructor. It stays
	 * null until the first event is built.
	 */
	private static SkinDataChangedEvent lastSkinDataChangedEvent;
	private CountdownStore db;
	private long timestamp;
	private Style skinChanged;
	
	/**
	 * Notify that all widgets need refreshing.
	 *
	 * @param db database
	 */
	public SkinDataChangedEvent(CountdownStore db) {
		this.db = db;
		this.timestamp = System.currentTimeMillis();
		lastSkinDataChangedEvent = this;
	}
	
	/**
	 * Notify that only one skin has changed.
	 *
	 * @param db          database
	 * @param styleChange skin changed
	 */
	public SkinDataChangedEvent(CountdownStore db, Style styleChange) {
		this.db = db;
		this.timestamp = System.currentTimeMillis();
		lastSkinDataChangedEvent = this;
		this.skinChanged = styleChange;
	}
	
	/**
	 * Null when the event was built with the database-only constructor, which means all widgets
	 * need refreshing.
	 */
	public Style getSkinChanged() {
		return skinChanged;
	}
	
	public void setSkinChanged(Style skinChanged) {
		this.skinChanged = skinChanged;
	}
	
	public static SkinDataChangedEvent getLastSkinDataChangedEvent() {
		return lastSkinDataChangedEvent;
	}
	
	public CountdownStore getDb() {
		return db;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Check if skin data is changed since a specific time.
	 *
	 * @param since time when data should remain the same
	 * @return true if changed, false if not
	 */
	public boolean hasChangeSince(long since) {
		// The comparison is strict: an event created in the same millisecond as since counts as
		// unchanged.
		return timestamp > since;
	}
}
