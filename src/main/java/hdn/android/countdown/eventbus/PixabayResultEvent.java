/*
 * Event wrapping a result object, set once in the constructor and exposed through getResult.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.pixabay.PixabayResult;

public class PixabayResultEvent {
	private PixabayResult result;

	public PixabayResultEvent(PixabayResult result) {
		this.result = result;
	}

	public PixabayResult getResult() {
		return result;
	}
}
