package hdn.android.countdown.job;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.invite.Referral;

/**
 * Reports an install referrer to the share server, which credits the referring user. Referrers
 * without utm_source are dropped.
 */
public class UpdateReferralJob extends Job {
    public static final String TAG = UpdateReferralJob.class.getName();
    public static final int PRIORITY = 1;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public final String referrer;
    public final String androidId;

    public UpdateReferralJob(String referrer, String androidId) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.referrer = referrer;
        this.androidId = androidId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Referral referral;
        try {
            referral = Referral.newBuilder(Referral.parse(referrer)).withDeviceId(androidId)
                    .withCreatedDate(System.currentTimeMillis()).build();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "no referral in " + referrer);
            return;
        }
        String json = CountdownApplication.getInstance().getGson().toJson(referral);
        Log.d(TAG, "onRun() " + json);
        Request request = new Request.Builder()
                .url("https://events.example/api/referral")
                .addHeader("Authorization", CountdownApplication.getInstance().getString(R.string.fncd_token))
                .post(RequestBody.create(JSON, json))
                .build();
        Response response = CountdownApplication.getInstance().getHttpClient().newCall(request).execute();
        Log.d(TAG, "referral sent " + response.code());
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }
}
