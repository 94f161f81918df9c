/*
 * Value object carrying one page of search results, with the page number and page size that
 * produced it; all three are set once in the constructor and only read afterwards.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.pixabay.PixabayResult;

public class PixabayPageEvent {
	private int page;
	private int pageSize;
	private PixabayResult pixabayResult;

	public PixabayPageEvent(int page, int pageSize, PixabayResult pixabayResult) {
		this.page = page;
		this.pageSize = pageSize;
		this.pixabayResult = pixabayResult;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public PixabayResult getPixabayResult() {
		return pixabayResult;
	}
}
