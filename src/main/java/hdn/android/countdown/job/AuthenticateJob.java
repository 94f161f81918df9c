/*
 * Turns an access token into the app's signed-in state. The job asks the Graph API for the token
 * owner's profile, then builds a User and an Authorization from the reply and the token. It posts
 * UpdateAuthorizationAction and UpdateUserProfileAction on the EventBus, and also posts
 * EnableCloudBackupAction when the datastore already has cloud backup on. onRun only starts the
 * request, so the rest of the work happens later in the Graph callback.
 */
package hdn.android.countdown.job;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.eventbus.EnableCloudBackupAction;
import hdn.android.countdown.eventbus.UpdateAuthorizationAction;
import hdn.android.countdown.eventbus.UpdateUserProfileAction;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateJob extends Job {
    public static final String TAG = AuthenticateJob.class.getName();

    public static final int PRIORITY = 1;
    private AccessToken accessToken;

    public AuthenticateJob(AccessToken accessToken) {
        // The job waits for a network connection but has no persist(), so it is held only in
        // memory and is lost if the process dies before it runs.
        super(new Params(PRIORITY).requireNetwork());
        this.accessToken = accessToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "authenticate " + accessToken.getUserId());
        // executeAsync queues the request and onRun returns at once. The queue therefore counts
        // the job as finished before onCompleted runs, and nothing that fails inside the callback
        // ever reaches shouldReRunOnThrowable.
        GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A failed request gives a null object, and nothing is posted.
                Log.d(TAG, "authenticate GraphRequest onCompleted() " + object);
                if (object == null) {
                    return;
                }
                try {
                    // timezone may be a whole or a fractional number. If it is missing, get()
                    // throws JSONException, which is caught below. A fractional offset is
                    // truncated, so 5.5 becomes 5.
                    Integer timeZone = ((Number) object.get("timezone")).intValue();
                    // A field the user did not grant, such as email or birthday, is left null.
                    User user = User.newBuilder()
                            .withUserId(accessToken.getUserId())
                            .withEmail(object.optString("email", null))
                            .withFirstName(object.optString("first_name", null))
                            .withUsername(object.optString("name", null))
                            .withLastName(object.optString("last_name", null))
                            .withBirthday(object.optString("birthday", null))
                            .withLocale(object.optString("locale", null))
                            .withGender(object.optString("gender", null))
                            .withTimezoneOffset(timeZone)
                            .withLoginProvider("facebook")
                            .withCreatedDate(System.currentTimeMillis())
                            .build();
                    // The Authorization wraps the user together with the raw token and the token's
                    // expiry, taken from getExpires() as epoch milliseconds.
                    Authorization authorization =   Authorization.newBuilder()
                            .withToken(accessToken.getToken())
                            .withExpire(accessToken.getExpires().getTime())
                            .withUser(user).build();
                    Gson gson = CountdownApplication.getInstance().getGson();
                    Log.d(TAG, String.format("authenticate() login successful %s", gson.toJson(authorization.getUser())));
                    // The authorization is posted before the profile, so subscribers see the new
                    // token before the profile it belongs to.
                    EventBus.getDefault().post(new UpdateAuthorizationAction(authorization));
                    EventBus.getDefault().post(new UpdateUserProfileAction(authorization.getUser()));
                    // This only repeats the enable action for a setting the datastore already
                    // holds; it never turns backup on by itself.
                    if (CountdownApplication.getInstance().getDatastore().isCloudBackupEnabled()) {
                        EventBus.getDefault().post(new EnableCloudBackupAction(true));
                    }
                } catch (JSONException e) {
                    // On a parse failure the stack trace is printed and no event is posted, so the
                    // user stays signed out.
                    e.printStackTrace();
                }

            }
        }).executeAsync();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throw inside onRun itself, for example from a null token, is not retried; the queue
        // cancels the job.
        return false;
    }
}
