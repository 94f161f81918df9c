/*
 * Store event pairing a document id with screenshot measurements; getData returns the
 * measurements, while docId is reachable only through its field.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.share.ScreenshotMeasurements;

public class CountdownViewPositionChanged extends BaseStoreEvent {
	/**
	 * An instance field, unlike the static name constants in sibling events; the inherited
	 * timestamp stays 0.
	 */
	public final String COUNTDOWN_VIEW_POSITION_CHANGED = "COUNTDOWN_VIEW_POSITION_CHANGED";
	public final String docId;
	public final ScreenshotMeasurements screenshotMeasurements;

	public CountdownViewPositionChanged(String docId, ScreenshotMeasurements screenshotMeasurements) {
		this.docId = docId;
		this.screenshotMeasurements = screenshotMeasurements;
	}

	@Override
	public String getName() {
		return COUNTDOWN_VIEW_POSITION_CHANGED;
	}

	@Override
	public Object getData() {
		return screenshotMeasurements;
	}
}
