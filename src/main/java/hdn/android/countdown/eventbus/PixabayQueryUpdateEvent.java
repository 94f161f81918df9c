/*
 * Event carrying an updated query object to listeners; the query is set once and only read.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.pixabay.PixabayQuery;

public class PixabayQueryUpdateEvent {
	private PixabayQuery query;

	public PixabayQueryUpdateEvent(PixabayQuery query) {
		this.query = query;
	}

	public PixabayQuery getQuery() {
		return query;
	}
}
