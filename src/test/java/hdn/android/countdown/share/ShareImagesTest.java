/*
 * Two checks on image sharing. The first checks that an image file loads through Picasso with
 * CropTransformation applied. The second checks that UploadImageJob.onRun throws IOException when
 * its image download fails, so the job counts as failed. The first test writes an 80 by 160 PNG
 * into the cache directory; the second calls StandIns.start before running the job.
 */
package hdn.android.countdown.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ShareImagesTest {
    @Test
    public void anImageLoadsThroughTheCropTransformation() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File file = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 80 wide by 160 tall; cropping to 40 by 20 must leave a width of 40.
            Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Bitmap[] loaded = new Bitmap[1];
        // Picasso's get blocks and refuses to run on the main thread, so the load runs on its own
        // thread, which is joined before the assert.
        Thread loader = new Thread(() -> {
            try {
                loaded[0] = Picasso.with(app).load(file).transform(new CropTransformation(40, 20, null)).get();
            } catch (IOException e) {
                // If the load fails, loaded[0] stays null and the width check below throws.
                throw new RuntimeException(e);
            }
        });
        loader.start();
        loader.join();
        assertEquals(40, loaded[0].getWidth());
    }

    @Test
    public void aFailedImageDownloadFailsTheUploadSoItRunsAgain() throws Throwable {
        StandIns.start();
        try {
            // The image at this address is missing, so onRun must throw IOException.
            new UploadImageJob("http://images.example/missing", "shot-1").onRun();
        } catch (IOException expected) {
            return;
        }
        // Reached only when onRun returned normally.
        assertTrue("the upload reported success", false);
    }
}
