/*
 * Publishes an event for sharing through a given Android app package and posts the server's
 * answer. onRun serialises a copy of the event with the shareId and a share type of "android:"
 * followed by the package. It POSTs that copy to create a new server event when there is no
 * shareId, and PUTs it to the shareId's path otherwise. On success, the reply's eventId and
 * shortUrl, a view url built from eventId, and the screenshot URL go into a further copy. That
 * copy is posted as SaveEventAction and then as ShareEventReady together with this job. Thrown
 * errors are retried.
 */
package hdn.android.countdown.job;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.eventbus.ShareEventReady;

import java.util.Map;

public class ShareEventJob extends Job {
    public static final String TAG = ShareEventJob.class.getName();

    public static final int PRIORITY = 1;
    /**
     * The JSON media type with UTF-8, used as the content type of the upload body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public final Event event;
    public final String shareId;
    public final String sharePackage;
    public final String message;
    public final String screeshotUrl;

    private ShareEventJob(Builder builder) {
        super(new Params(PRIORITY).requireNetwork().persist());
        event = builder.event;
        shareId = builder.shareId;
        sharePackage = builder.sharePackage;
        message = builder.message;
        screeshotUrl = builder.screenshotUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(ShareEventJob copy) {
        Builder builder = new Builder();
        builder.event = copy.event;
        builder.shareId = copy.shareId;
        builder.sharePackage = copy.sharePackage;
        builder.message = copy.message;
        // The copy keeps every builder field, so a job rebuilt from it sends the same request.
        builder.screenshotUrl = copy.screeshotUrl;
        return builder;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient httpClient = CountdownApplication.getInstance().getHttpClient();
        Gson gson = CountdownApplication.getInstance().getGson();
        // For example, a sharePackage of com.example.app gives the share type
        // android:com.example.app, and a null package gives android:null. Unlike the invite job,
        // the uploaded copy carries no screenshot; the screenshot is only added to the saved event
        // below.
        String json = gson.toJson(Event.newBuilder(event)
                .withShareId(shareId)
                .withShareType("android:" + sharePackage).build());
        Log.d(TAG, String.format("onRun() %s %s", shareId, json));
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        // An empty or null shareId creates a new server event by POST; any other value updates
        // that event by PUT at its own path.
        if (TextUtils.isEmpty(shareId)) {
            request = new Request.Builder()
                    .url("https://events.example/api/event")
                    .addHeader("Authorization", "Bearer YOUR_API_TOKEN")
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url("https://events.example/api/event/" + shareId)
                    .addHeader("Authorization", "Bearer YOUR_API_TOKEN")
                    .put(body)
                    .build();
        }

        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            // The reply is read into a raw Map, so eventId and shortUrl are cast to String and any
            // other fields are ignored.
            Map responseMap = gson.fromJson(response.body().charStream(), Map.class);
            // The share id and the view url come from the returned eventId, which the server
            // assigns when the job has no shareId.
            Event updateEvent = Event.newBuilder(this.event)
                    .withShortUrl((String) responseMap.get("shortUrl"))
                    .withShareId((String) responseMap.get("eventId"))
                    .withUrl("https://events.example/v?id=" + responseMap.get("eventId"))
                    .withScreenshot(screeshotUrl).build();
            EventBus.getDefault().post(new SaveEventAction(updateEvent));
            // The job itself travels with the event, so the subscriber can read sharePackage and
            // message to finish the share.
            EventBus.getDefault().post(new ShareEventReady(updateEvent, this));
        }
        // The body is closed after both a success and a failed status; a throw from parsing above
        // skips this line.
        response.body().close();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any throw from onRun, such as a network error, asks the queue to run the job again.
        return true;
    }

    @Override
    protected void onCancel() {

    }

    public static final class Builder {
        private Event event;
        private String shareId;
        private String sharePackage;
        private String message;
        private String screenshotUrl;

        private Builder() {
        }


        public Builder withEvent(Event value) {
            this.event = value;
            return this;
        }

        public Builder withShareId(String value) {
            this.shareId = value;
            return this;
        }

        public Builder withSharePackage(String value) {
            this.sharePackage = value;
            return this;
        }

        public Builder withMessage(String value) {
            this.message = value;
            return this;
        }

        /**
         * Sets the screenshot URL that the saved event will carry after a successful upload.
         */
        public Builder withScreeshotUrl(String value) {
            this.screenshotUrl = value;
            return this;
        }

        public ShareEventJob build() {
            return new ShareEventJob(this);
        }
    }
}
