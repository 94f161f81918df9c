/*
 * Fetches a user's profile from the events API with the app token and posts it as an
 * UpdateUserProfileAction. A static timestamp limits fetches to one per ten minutes for the whole
 * process. The limit does not depend on userId, so after a successful fetch for one user, a job
 * for any other user within that window does nothing.
 */
package hdn.android.countdown.job;

import android.util.Log;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.UpdateUserProfileAction;

public class DownloadUserProfileJob extends Job {
    public static final String TAG = DownloadUserProfileJob.class.getName();
    public static final int PRIORITY = 1;
    /**
     * Zero lets the first run in a process fetch at once; it is set only on a successful status.
     */
    private static long lastProfileSyncTime = 0;
    public final String userId;

    public DownloadUserProfileJob(String userId) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "onRun() ");
        // 600000 ms is ten minutes. A run 300000 ms after the last success returns without a
        // request.
        if (System.currentTimeMillis() - lastProfileSyncTime < 600000) {
            return;
        }
        OkHttpClient httpClient = CountdownApplication.getInstance().getHttpClient();
        Gson gson = CountdownApplication.getInstance().getGson();
        String url = "https://events.example/api/user/" + userId;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", CountdownApplication.getInstance().getString(R.string.fncd_token))
                .build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            // The throttle starts before parsing, so a body that fails to parse still blocks the
            // next ten minutes.
            lastProfileSyncTime = System.currentTimeMillis();
            User user = gson.fromJson(response.body().charStream(), User.class);
            // The parsed user is posted as is; a null parse is not filtered out here.
            EventBus.getDefault().post(new UpdateUserProfileAction(user));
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
