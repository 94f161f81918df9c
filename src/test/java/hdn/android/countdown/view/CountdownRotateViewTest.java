/*
 * Draws a count-up event on the 1x1 widget's view and records every drawText call through a Canvas
 * subclass, then checks that minutes are shown again once the event is more than a minute past.
 */
package hdn.android.countdown.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 1x1 widget's view of a count-up event: a minute past the event it shows minutes again. */
@RunWith(RobolectricTestRunner.class)
public class CountdownRotateViewTest {
    @Test
    public void countUpPastAMinuteShowsMinutes() {
        CountdownRotateView view = new CountdownRotateView(RuntimeEnvironment.getApplication());
        // Lays the view out at 100x80, the same size as the bitmap it is later drawn into.
        view.layout(0, 0, 100, 80);
        view.setEvent(new Event("Launch", 0L));
        view.setStyle(Style.newDefaultStyle());
        view.setShowCountUp(true);
        // The times left run from 61 s before the event to 61 s after it, so the last state set is
        // a count-up of 61 s, which must draw "01" and "m".
        for (long left : new long[]{61000, 30000, -30000, -61000}) {
            view.setTimeLeft(left);
        }
        final List<String> drawn = new ArrayList<>();
        // The overridden drawText records each text instead of painting it, and the failure
        // message lists everything drawn.
        view.widgetDraw(new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertTrue(drawn.toString(), drawn.contains("01") && drawn.contains("m"));
    }
}
