/*
 * Formats a time zone's offset at the current instant, so daylight saving time is included.
 */
package hdn.android.countdown.util;

import java.util.TimeZone;

public class StreamUtils {

    /**
     * The zone's current offset as "GMT±h:mm", e.g. "GMT+5:30" or "GMT-3:30".
     */
    public static String getGmtLabel(TimeZone timezone) {
        final int offset = timezone.getOffset(System.currentTimeMillis());
        final int p = Math.abs(offset);
        StringBuilder label = new StringBuilder("GMT");
        label.append(offset < 0 ? '-' : '+');
        label.append(p / (60 * 60000));
        label.append(':');
        // For an offset of -12600000 ms: p/3600000 = 3 hours and 210 % 60 = 30 minutes, giving
        // GMT-3:30. A zero offset gives GMT+0:00.
        int min = (p / 60000) % 60;
        if (min < 10) {
            label.append('0');
        }
        label.append(min);
        return label.toString();
    }
}
