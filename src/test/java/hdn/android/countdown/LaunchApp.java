/*
 * Starts the activity that the manifest marks as launcher, through the package manager's launch
 * intent, after StandIns.start, then prints the window's view tree. The test passes when a
 * launcher activity exists and starts; the printed tree is there to be read.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdn.android.countdown.view.CountdownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start command (not in the default suite, by its name): mvn -B -ntp test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 *  Starts the app as a launcher would (the MAIN/LAUNCHER activity of the manifest) and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        standin.StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // null when no MAIN/LAUNCHER activity is declared, which the assert below reports.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Twenty rounds of 100 ms real sleep, each followed by a looper idle (about two seconds in
        // all), let work from other threads reach the main thread before the dump.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("started " + a.getClass().getName() + " title=" + a.getTitle());
        dump(a.getWindow().getDecorView(), "");
    }

    /**
     * Prints one line per view, indented two spaces per depth: class name, "(hidden)" unless
     * VISIBLE, then the quoted text of a non-empty TextView, or the event name and whole seconds
     * left of a CountdownView with an event, and any content description. For example, 90500 ms
     * left prints "time left 90 s". A ViewGroup's children follow in child order.
     */
    static void dump(View v, String indent) {
        String text = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text += " \"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof CountdownView && ((CountdownView) v).getEvent() != null) {
            CountdownView c = (CountdownView) v;
            text += " event \"" + c.getEvent().getEventName() + "\" time left " + c.getTimeLeft() / 1000 + " s";
        }
        if (v.getContentDescription() != null) {
            text += " [" + v.getContentDescription() + "]";
        }
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
