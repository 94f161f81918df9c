/*
 * Action requesting that a Style be saved as a skin; the Style is the payload, and the timestamp
 * is recorded at construction because the class implements Action directly.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Style;

public class SaveSkinAction implements Action {
	public static String SAVE_SKIN = "SAVE_SKIN";
	public final Style skin;
	public final long timestamp;

	public SaveSkinAction(Style skin) {
		this.skin = skin;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getAction() {
		return SAVE_SKIN;
	}

	@Override
	public Object getData() {
		return skin;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
