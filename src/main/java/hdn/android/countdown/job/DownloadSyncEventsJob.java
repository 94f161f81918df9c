/*
 * Uploads the user's events and downloads the server's merged list, posting it as a
 * SyncEventsAction. Two static fields, lastSyncTime and lastSyncUserId, are shared by all
 * instances in the process and control three things. On a later sync, the constructor keeps only
 * events updated after the last sync. The request adds a since parameter when a last sync time
 * exists. onRun skips the sync entirely within five minutes of the last one unless the job is
 * forced. lastSyncTime advances only after a successful reply, to the moment just before the
 * request was sent.
 */
package hdn.android.countdown.job;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.fendedor.fncd.model.Authorization;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SyncEventsAction;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DownloadSyncEventsJob extends Job {
    public static final String TAG = DownloadSyncEventsJob.class.getName();

    public static final int PRIORITY = 1;
    /**
     * Zero means no successful sync yet in this process, which triggers a full upload and leaves
     * off the since parameter; the value is lost on restart.
     */
    private static long lastSyncTime = 0;
    private static String lastSyncUserId = "";
    private final Authorization authorization;
    private final List<Event> syncEvents;
    private final boolean force;

    private DownloadSyncEventsJob(Builder builder) {
        super(new Params(PRIORITY).requireNetwork().persist());
        authorization = builder.authorization;
        // A different user resets the sync time, so one account's timestamp never filters another
        // account's events. An empty starting id means the first job always counts as a new user.
        if (!TextUtils.equals(authorization.getUser().getUserId(), lastSyncUserId)) {
            lastSyncTime = 0;
            lastSyncUserId = authorization.getUser().getUserId();
        }
        // Filtering happens when the job is built, against lastSyncTime as it stands then. For
        // example, with lastSyncTime 5000 an event updated at 4000 is dropped and one updated at
        // 6000 is kept.
        if (lastSyncTime > 0) {
            syncEvents = new ArrayList<>();
            // only events changed since the last sync are uploaded
            if (builder.syncEvents != null) {
                for(Event event: builder.syncEvents) {
                    if (event.getLastUpdated() > lastSyncTime) {
                        syncEvents.add(event);
                    }
                }
            }
        } else {
            // On a first sync the caller's list is used as given, which may be null.
            syncEvents = builder.syncEvents;
        }
        force = builder.force;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The copy takes the already filtered list, so the rebuilt job filters it a second time
     * against the current sync time.
     */
    public static Builder newBuilder(DownloadSyncEventsJob copy) {
        Builder builder = new Builder();
        builder.authorization = copy.authorization;
        builder.syncEvents = copy.syncEvents;
        builder.force = copy.force;
        return builder;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // 300000 ms is five minutes. With lastSyncTime 1000000 and a clock at 1200000 the gap is
        // 200000, so an unforced run returns without a request. When lastSyncTime is zero the gap
        // is the whole clock value, so the first run always proceeds.
        if (!force && System.currentTimeMillis()-lastSyncTime < 300000) {
            return;
        }
        Log.d(TAG, "syncEvents()");
        OkHttpClient httpClient = CountdownApplication.getInstance().getHttpClient();
        Gson gson = CountdownApplication.getInstance().getGson();
        String json = gson.toJson(syncEvents);
        RequestBody body = RequestBody.create(CountdownConstants.JSON, json);
        StringBuilder url = new StringBuilder("https://events.example/api/user-events/")
                .append(authorization.getUser().getUserId());
        if (lastSyncTime > 0 ) {
            url.append("?since=").append(lastSyncTime);
        }

        // The time is taken before the request, so events edited while it is in flight are newer
        // than the stored sync time and go out next time.
        long now = System.currentTimeMillis();
        Request request = new Request.Builder()
                .url(url.toString())
                .addHeader("Authorization", "Bearer " + authorization.getToken())
                .put(body)
                .build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            List<Event> events = gson.fromJson(response.body().charStream(), new TypeToken<List<Event>>(){}.getType());
            if (events != null) {
                EventBus.getDefault().post(new SyncEventsAction(events));
            }
            Log.d(TAG, String.format("DownloadSyncEventsJob successful %s", gson.toJson(events)));
            // This is set even when the body parsed to null; a failed status leaves it unchanged,
            // so the next run retries the same window.
            lastSyncTime = now;
        }

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Errors are not retried; the next job built by the caller tries again.
        return false;
    }

    public static final class Builder {
        private Authorization authorization;
        private List<Event> syncEvents;
        private boolean force;

        private Builder() {
        }

        public Builder withAuthorization(Authorization value) {
            this.authorization = value;
            return this;
        }

        public Builder withSyncEvents(List<Event> value) {
            this.syncEvents = value;
            return this;
        }

        public Builder withForce(boolean value) {
            this.force = value;
            return this;
        }

        public DownloadSyncEventsJob build() {
            return new DownloadSyncEventsJob(this);
        }

    }


}
