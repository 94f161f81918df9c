/*
 * An immutable pair of a millisecond timestamp and a Uri; toString shows the timestamp as a Joda
 * local date-time in the default zone, followed by the Uri.
 */
package hdn.android.countdown.widget;

import android.net.Uri;

import org.joda.time.DateTime;

public class BitmapUriHolder {
    public final long timestamp;
    public final Uri uri;

    public BitmapUriHolder(final long timestamp, final Uri uri) {
        this.timestamp = timestamp;
        this.uri = uri;
    }

    @Override
    public String toString() {
        return (new DateTime(timestamp)).toLocalDateTime()+" "+uri;
    }
}
