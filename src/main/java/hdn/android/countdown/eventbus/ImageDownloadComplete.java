/*
 * Store event recording a download's source string and the Uri it was written to; getData is not
 * overridden, so listeners must read both fields.
 */
package hdn.android.countdown.eventbus;

import android.net.Uri;

public class ImageDownloadComplete extends BaseStoreEvent {
	public static final String BACKGROUND_DOWNLOAD_COMPLETE = "BACKGROUND_DOWNLOAD_COMPLETE";

	public final String source;

	public final Uri target;

	public ImageDownloadComplete(String source, Uri target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public String getName() {
		return BACKGROUND_DOWNLOAD_COMPLETE;
	}
}
