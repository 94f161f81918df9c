/*
 * A download job run before StandIns.start() is expected to fail. A new job for the same url, run
 * after it, must store the image under that url in the background map.
 */
package hdn.android.countdown.job;

import static org.junit.Assert.assertNotNull;

import hdn.android.countdown.CountdownApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** A background whose download failed on every try is downloaded by a later job once the host answers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageJobTest {
    @Test
    public void laterJobDownloadsAfterTheLastTryFailed() throws Exception {
        String url = "http://images.example/sky.png";
        // Runs with 20 tries before StandIns.start(), so every try is expected to fail.
        new DownloadImageJob(url).safeRun(20);
        StandIns.start();
        new DownloadImageJob(url).safeRun(1);
        assertNotNull(CountdownApplication.getInstance().getDatastore().getBackgroundMap().getProperty(url));
    }
}
