/*
 * Uploads one image to a public-read S3 object under a caller-given key as a queued, persisted job
 * that needs a network. onRun gets the image in one of two ways. A string starting with "http" is
 * first downloaded into a temp file in the cache directory by downloadImageToFile, which uses
 * getExtension for the file's suffix. Any other string is read as a URI naming a local file.
 * Exceptions from onRun are logged and rethrown, and shouldReRunOnThrowable asks the queue to run
 * the job again.
 */
package hdn.android.countdown.share;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import hdn.android.countdown.CountdownApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Background Job to upload an image to s3
 */
public class UploadImageJob extends Job {

    public static final String TAG = UploadImageJob.class.getName();
    public static final int PRIORITY = 1;
    /**
     * Either an http or https URL to fetch, or a URI whose path names a local file.
     */
    String imageUri;
    /**
     * Object key in the bucket, chosen by the caller.
     */
    String s3Key;


    public UploadImageJob(String imageUri,String s3Key) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.imageUri = imageUri;
        this.s3Key = s3Key;
    }

    public static final String BUCKET_NAME = "final-countdown";
    public static final String S3_BACKGROUND_URL = "https://s3.amazonaws.com/" + BUCKET_NAME + "/";

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
            //upload image
        Log.d(TAG, "uploading screenshot to S3 " + imageUri);

            try {
                // An empty or null URI makes the job finish without uploading.
                if (!TextUtils.isEmpty(imageUri)) {
                    File imageFile = null;
                    // The prefix test also matches "https", so both schemes are downloaded.
                    if (imageUri.startsWith("http")) {
                        imageFile = downloadImageToFile(imageUri);
                    } else {
                        // Non-http strings are parsed as URIs and only their path is used as the
                        // file location.
                        Uri bgUri = Uri.parse(imageUri);
                        imageFile = new File(bgUri.getPath());
                    }
                    if(imageFile!=null){
                        Log.d(TAG, "uploading file to S3 " + imageFile.getAbsolutePath());
                        // The object goes into the same bucket the event job uses, under s3Key,
                        // and is public-read.
                        PutObjectRequest por = new PutObjectRequest(BUCKET_NAME,
                                s3Key, imageFile).withCannedAcl(CannedAccessControlList.PublicRead);
                        CountdownApplication.getInstance().getTransferManager().upload(por);
                    }
                }
            } catch (Exception ex) {
                // Errors inside the try are logged and rethrown, so the job runs again.
                Log.e(TAG, "error uploading image " + s3Key, ex);
                throw ex;
            }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    /**
     * Returns the text from the last dot, dot included, if it is at most five characters long; for
     * example "photo.jpeg" gives ".jpeg", while "pic.backup" gives "" because ".backup" has seven.
     */
    private String getExtension(String uri) {
        if (uri == null) {
            return "";
        }

        int dot = uri.lastIndexOf(".");
        // Covers both a missing dot (-1) and a dot at index 0, and both give no suffix.
        if (dot <= 0) {
            return "";
        }
        String ext = uri.substring(dot);
        //must be extensions
        if(ext.length()>5){
            ext = "";
        }
        return ext;
    }


    /**
     * Runs the request synchronously on the job's thread. The body is written to a new file in the
     * app cache directory; an error status throws instead.
     */
    public File downloadImageToFile(String url) throws IOException {
        OkHttpClient client = CountdownApplication.getInstance().getHttpClient();
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("image " + url + " answered " + response.code());
        }
        InputStream inputStream = response.body().byteStream();
        // The suffix comes from the URL, and createTempFile gives each download a fresh name, so
        // reruns add new files instead of overwriting earlier ones.
        File outputFile = File.createTempFile("bg", getExtension(url), CountdownApplication.getInstance().getCacheDir());
        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        // Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            fileOutputStream.write(buf, 0, len);
        }
        inputStream.close();
        fileOutputStream.close();
        return outputFile;
    }
}
