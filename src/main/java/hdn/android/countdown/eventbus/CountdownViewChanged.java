/*
 * Store event naming a document id and a Properties set for a countdown view change.
 */
package hdn.android.countdown.eventbus;

import java.util.Properties;

public class CountdownViewChanged extends BaseStoreEvent {
	public static final String COUNTDOWN_VIEW_CHANGED = "COUNTDOWN_VIEW_CHANGED";
	public final String docId;
	/**
	 * getData is not overridden and returns null, so consumers read docId and properties directly.
	 */
	public final Properties properties;

	public CountdownViewChanged(String docId, Properties properties) {
		this.docId = docId;
		this.properties = properties;
	}

	@Override
	public String getName() {
		return COUNTDOWN_VIEW_CHANGED;
	}
}
