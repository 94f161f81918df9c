/*
 * Saves an Event to a DynamoDB table in a queued background job, first moving a local background
 * image to a public S3 object when needed. The constructor queues the job so it needs a network
 * and is persisted. onRun uploads the file under the event's share id, points the event's
 * background at the S3 URL, then saves the event under the table name the application resolves for
 * "Event". Every throwable is reported as worth a rerun.
 */
package hdn.android.countdown.share;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;

/**
 * Background Job to upload image to s3 and set s3 url on Event
 */
public class UploadEventJob extends Job {

    public static final String TAG = UploadEventJob.class.getName();
    public static final int PRIORITY = 1;
    /**
     * The event to save; onRun changes its background when the image moves to S3.
     */
    Event event;

    public UploadEventJob(Event event) {
        // requireNetwork() holds the job until a connection exists; persist() keeps it queued
        // across app restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
        this.event = event;
    }

    public static final String BUCKET_NAME = "final-countdown";
    /**
     * Public base URL of the bucket; the share id appended to it addresses the uploaded
     * background.
     */
    public static final String S3_BACKGROUND_URL = "https://s3.amazonaws.com/" + BUCKET_NAME + "/";

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A null event makes the run finish with nothing done.
        if (event != null) {
            AmazonDynamoDB client = CountdownApplication.getInstance().getDynamoDBClient();
            DynamoDBMapper mapper = new DynamoDBMapper(client);
            // The table name comes from the application, not the Event mapping, and is passed to
            // save as an override.
            final String tableName = CountdownApplication.getInstance().getDynamicTableName("Event");
            Log.d(TAG, "saving event " + event.getEventName());
            // Only a non-empty image that is not already an S3 URL is uploaded, so an event whose
            // background already points to S3 is saved without a second upload.
            if (!TextUtils.isEmpty(event.getBackgroundImage()) && !CountdownUtils.isS3Url(event.getBackgroundImage())) {
                //upload image
                try {

                    // The stored value is first turned into a local file URI, and only its path is
                    // kept.
                    Uri bgUri = Uri.parse(CountdownUtils.getLocalBackground(event.getBackgroundImage()));
                    File bgFile = new File(bgUri.getPath());
                    Log.d(TAG, "uploading background to S3 " + bgFile.getPath());
                    // The share id is also the S3 key, and the object is made public-read so the
                    // URL set below can be opened without credentials.
                    PutObjectRequest por = new PutObjectRequest(BUCKET_NAME,
                            event.getShareId(), bgFile).withCannedAcl(CannedAccessControlList.PublicRead);
                    CountdownApplication.getInstance().getTransferManager().upload(por);
                    // Reached only if the upload call did not throw. On failure the job throws and
                    // runs again, so no event is saved with its local image.
                    event.setBackgroundImage(S3_BACKGROUND_URL + event.getShareId());
                } catch (Exception ex) {
                    Log.e(TAG, "error uploading background image " + event.getShareId(), ex);
                    throw ex;
                }
            }
            // Runs whether or not an upload took place; a failed save also throws and leads to a
            // rerun.
            mapper.save(event, new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(tableName)));
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning true for every throwable asks the queue to retry rather than drop the job.
        return true;
    }
}
