/*
 * Downloads an event that someone shared, using its shareId. The job GETs the event from the
 * events API with the app token, parses the body with Gson, and stamps it with a fixed style id
 * and the requested shareId. It then posts SaveEventAction followed by LoadSharedEventAction. A
 * failed status or a null parse posts nothing, and a thrown error is not retried.
 */
package hdn.android.countdown.job;

import android.util.Log;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.LoadSharedEventAction;
import hdn.android.countdown.eventbus.SaveEventAction;

public class DownloadSharedEventJob extends Job {
    public static final String TAG = DownloadSharedEventJob.class.getName();

    public static final int PRIORITY = 1;
    public final String shareId;
    private final String fncdToken;

    public DownloadSharedEventJob(String shareId) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.shareId = shareId;
        // The token is read from resources when the job is built, so CountdownApplication must
        // already exist. Because it is a field, it is also carried with the persisted job.
        fncdToken = CountdownApplication.getInstance().getString(R.string.fncd_token);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient httpClient = CountdownApplication.getInstance().getHttpClient();
        Log.d(TAG, "downloading event " + shareId);

        Gson gson = CountdownApplication.getInstance().getGson();
        Request request = new Request.Builder()
                .url("https://events.example/api/event/" + shareId)
                .addHeader("Authorization", fncdToken)
                .build();

        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            Event event = gson.fromJson(response.body().charStream(), Event.class);
            if (event != null) {
                // getStyle() must not be null in the parsed event; if it is, this throws, and
                // since re-runs are off the job is dropped.
                event.getStyle().setId(1000);
                // This overwrites any share id in the body, so the saved event is keyed by the id
                // that was requested.
                event.setShareId(shareId);
                EventBus.getDefault().post(new SaveEventAction(event));
                EventBus.getDefault().post(new LoadSharedEventAction(shareId, event));
            }

        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
