/*
 * Resolves a background reference to a local Uri and posts ImageDownloadComplete for it. A value
 * that does not start with http is passed through unchanged as a parsed Uri. For a web URL, the
 * job first looks in the datastore's background map, which pairs each URL with the local file Uri
 * saved for it. If there is no entry, it downloads the image into the app's background folder,
 * records the file's Uri in the map, and posts it. The static downloadingBackgrounds set marks
 * URLs that are in progress in this process. Every exit path, onCancel and shouldReRunOnThrowable
 * take the mark off again.
 */
package hdn.android.countdown.job;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.ImageDownloadComplete;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class DownloadImageJob extends Job {
    public static final String TAG = DownloadImageJob.class.getName();
    public static final int PRIORITY = 1;

    /**
     * Shared by every instance; an empty string is never added, because the check that follows
     * returns first.
     */
    private static final Set<String> downloadingBackgrounds = Collections.synchronizedSet(new HashSet<String>());

    String background;

    public DownloadImageJob(String url) {
        super(new Params(PRIORITY).requireNetwork().persist());
        background = url;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // An empty reference, or a URL already in progress, returns without posting anything, so
        // the duplicate job's caller gets no completion event from it.
        if (TextUtils.isEmpty(background) || downloadingBackgrounds.contains(background)) {
            return;
        }
        downloadingBackgrounds.add(background);
        // This test also matches https, so both web schemes take the download path.
        if (!background.startsWith("http")) {
            EventBus.getDefault().post(new ImageDownloadComplete(background, Uri.parse(background)));
            downloadingBackgrounds.remove(background);
            return;
        }
        Log.d(TAG, "downloading background " + background);
        CountdownApplication application = CountdownApplication.getInstance();
        Properties backgroundMap = application.getDatastore().getBackgroundMap();
        String uriPath = backgroundMap.getProperty(background);

        // A cached entry short-circuits the network: its stored Uri is posted instead of
        // downloading again.
        if (!TextUtils.isEmpty(uriPath)) {
            Uri uri = Uri.parse(uriPath);
            if (uri != null) {
                EventBus.getDefault().post(new ImageDownloadComplete(background, uri));
                downloadingBackgrounds.remove(background);
                return;
            }
        }
        File backgroundDir = new File(application.getFilesDir(), application.getString(R.string.background_dir));
        if (!backgroundDir.exists()) {
            backgroundDir.mkdir();
        }
        String filePath = CountdownUtils.createUniqueHash(background) + CountdownUtils.getExtension(background);
        File imageFile = new File(backgroundDir, filePath);
        imageFile.createNewFile();
        // If this throws, the queue re-runs the job up to its retry limit, then cancels it.
        File file = CountdownUtils.downloadImageToFile(background, imageFile);
        Uri uri = Uri.fromFile(file);
        // The entry is stored under the original URL, the same key the lookup above reads.
        backgroundMap.setProperty(background, uri.toString());
        Log.d(TAG, "downloaded image " + uri);
        EventBus.getDefault().post(new ImageDownloadComplete(background, uri));
        downloadingBackgrounds.remove(background);
    }

    @Override
    protected void onCancel() {
        downloadingBackgrounds.remove(background);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Taking the mark off before asking for a re-run is what lets the retried run get past the
        // in-progress check at the top of onRun.
        downloadingBackgrounds.remove(background);
        return true;
    }
}
