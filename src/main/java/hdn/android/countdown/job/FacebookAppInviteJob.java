/*
 * Uploads an event for an app invite and posts the server's answer. onRun serialises a copy of the
 * event that carries the shareId, the screenshot URL and the invite share type. It POSTs that copy
 * to create a new server event when there is no shareId, and PUTs it to the shareId's path
 * otherwise. On success, the reply's eventId and shortUrl go into a further copy of the event,
 * with a view url built from eventId. That copy is posted as SaveEventAction and then as
 * FbAppInviteReady together with this job. Thrown errors are retried.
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
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.FbAppInviteReady;
import hdn.android.countdown.eventbus.SaveEventAction;

import java.util.Map;

public class FacebookAppInviteJob extends Job {
    public static final String TAG = FacebookAppInviteJob.class.getName();

    /**
     * Share type of the events this job uploads.
     */
    public static final String FB_INVITE_SHARE_TYPE = "android:com.facebook.katana.invite";

    public static final int PRIORITY = 1;
    /**
     * The JSON media type with UTF-8, used as the content type of the upload body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public final Event event;
    public final String shareId;
    public final String message;
    public final String screenShotUrl;
    /**
     * Read from resources when the job is built and carried with the persisted job as the
     * Authorization header value.
     */
    private final String fncdToken;

    private FacebookAppInviteJob(Builder builder) {
        super(new Params(PRIORITY).requireNetwork().persist());
        event = builder.event;
        shareId = builder.shareId;
        message = builder.message;
        screenShotUrl = builder.screenShotUrl;
        fncdToken = CountdownApplication.getInstance().getString(R.string.fncd_token);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The token is not copied, so a job built from this builder reads it from resources again.
     */
    public static Builder newBuilder(FacebookAppInviteJob copy) {
        Builder builder = new Builder();
        builder.event = copy.event;
        builder.shareId = copy.shareId;
        builder.message = copy.message;
        builder.screenShotUrl = copy.screenShotUrl;
        return builder;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient httpClient = CountdownApplication.getInstance().getHttpClient();
        Gson gson = CountdownApplication.getInstance().getGson();
        // The upload sends the screenshot URL along with the event, and the share type marks it as
        // an invite.
        String json = gson.toJson(Event.newBuilder(event)
                .withShareId(shareId)
                .withScreenshot(screenShotUrl)
                .withShareType(FB_INVITE_SHARE_TYPE).build());
        Log.d(TAG, String.format("onRun() %s %s", shareId, json));
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        // An empty or null shareId creates a new server event by POST; any other value updates
        // that event by PUT at its own path.
        if (TextUtils.isEmpty(shareId)) {
            request = new Request.Builder()
                    .url("https://events.example/api/event")
                    .addHeader("Authorization", fncdToken)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url("https://events.example/api/event/" + shareId)
                    .addHeader("Authorization", fncdToken)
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
            Event updateEvent = Event.newBuilder(event)
                    .withShortUrl((String) responseMap.get("shortUrl"))
                    .withShareId((String) responseMap.get("eventId"))
                    .withScreenshot(screenShotUrl)
                    .withUrl("https://events.example/v?id=" + responseMap.get("eventId")).build();
            EventBus.getDefault().post(new SaveEventAction(updateEvent));
            EventBus.getDefault().post(new FbAppInviteReady(updateEvent, this));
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
        private String message;
        private String screenShotUrl;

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

        public Builder withMessage(String value) {
            this.message = value;
            return this;
        }

        public Builder withScreenShotUrl(String value) {
            this.screenShotUrl = value;
            return this;
        }

        public FacebookAppInviteJob build() {
            return new FacebookAppInviteJob(this);
        }
    }
}
