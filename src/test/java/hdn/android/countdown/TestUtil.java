/*
 * Provides a polling wait for results that the app produces on other threads.
 */
package hdn.android.countdown;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Waits for work that the app hands to EventBus background threads, running the main looper and its clock meanwhile. */
public class TestUtil {
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Each of the 100 rounds runs main-looper tasks due within 50 ms of virtual time,
            // checks, then sleeps 50 ms of real time, so a wait fails after roughly five seconds.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
