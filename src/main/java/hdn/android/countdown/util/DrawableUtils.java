/*
 * Resets a drawable's state set to empty so it draws its default state; a null drawable is
 * ignored.
 */
package hdn.android.countdown.util;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    private static final int[] EMPTY_STATE = new int[0];

    static public void clearState(Drawable d) {
        if (d != null) {
            d.setState(EMPTY_STATE);
        }
    }
}
