/*
 * Queue job that downloads a background image over HTTP into the app's background directory and
 * records the local file URI in the datastore's background map, keyed by the source URL. The job
 * is persisted and waits for network. A static set of URLs in progress makes a job for a URL
 * already being fetched return at once. Any exception leaves the method and shouldReRunOnThrowable
 * asks the queue to run the job again.
 */
package hdn.android.countdown.job;

import android.net.Uri;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.Request;

import de.greenrobot.common.io.IoUtils;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DownloadBackgroundJob extends Job {

    /**
     * Shared by every instance of the job in the process; entries are removed in the finally
     * block.
     */
    private static final Set<String> activeDownloads = Collections.synchronizedSet(new HashSet<String>());

    public static final String TAG = DownloadBackgroundJob.class.getName();

    public static final int PRIORITY = 1;

    String background;

    public DownloadBackgroundJob(String background) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.background = background;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws IOException, InterruptedException {
        if (activeDownloads.contains(background)) {
            // do nothing, already downloading
            return;
        }

        activeDownloads.add(background);
        try {
            CountdownApplication app = CountdownApplication.getInstance();

            Request req = new Request.Builder().url(background).build();

            InputStream in = CountdownApplication.getInstance().getHttpClient().newCall(req).execute().body().byteStream();

            File downloads = new File(app.getFilesDir(), app.getString(R.string.background_dir));
            // The return value is ignored, so an existing directory is fine.
            downloads.mkdir();

            // The name comes from a hash of the URL plus its extension, so the same URL always
            // maps to the same file and a new download overwrites it.
            String filename = CountdownUtils.createUniqueHash(background) + CountdownUtils.getExtension(background);
            File out = new File(downloads, filename);

            // The body fetched above is written to the file, so the image is fetched only once.
            FileOutputStream os = new FileOutputStream(out);
            IoUtils.copyAllBytes(in, os);
            in.close();
            os.close();
            Uri uri = Uri.fromFile(out);

            // Key is the original URL and value the file URI string, which is how the local copy
            // is found later.
            app.getDatastore().getBackgroundMap().setProperty(background, uri.toString());
        } finally {
            // Runs even when the download throws, so a retried job is not skipped as already
            // running.
            activeDownloads.remove(background);
        }
    }


    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every failure, including a bad URL or a write error, leads to a rerun.
        return true;
    }

    @Override
    protected void onCancel() {

    }
}
