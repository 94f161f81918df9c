/*
 * Shows the user's profile screen: a picture, a referral arc, one sync row whose switch turns
 * cloud backup on or off, and a Facebook login button. It talks to the rest of the app through the
 * default EventBus. onStart registers the activity and posts query actions, and the answers come
 * back as events handled by the onEventMainThread methods, which update the views and hide the
 * progress bar that clicks and queries show. Toggling the switch posts an enable or disable action
 * when the cached authorization is authenticated, and starts the Facebook login otherwise.
 * Registration lasts from onStart to onStop, so events posted outside that window do not reach
 * this screen.
 */
package hdn.android.countdown.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.ActivityStatusEvent;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.AppPropertyChanged;
import hdn.android.countdown.eventbus.AuthorizationChanged;
import hdn.android.countdown.eventbus.DisableCloudBackupAction;
import hdn.android.countdown.eventbus.EnableCloudBackupAction;
import hdn.android.countdown.eventbus.QueryAppFeatureAction;
import hdn.android.countdown.eventbus.QueryAppPropertyAction;
import hdn.android.countdown.eventbus.QueryAuthorizationAction;
import hdn.android.countdown.eventbus.QueryUserAction;
import hdn.android.countdown.eventbus.UserProfileChanged;
import hdn.android.countdown.upgrades.UpgradesActivity;

import java.util.Arrays;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ProfileActivity.class.getName();

    public static final String RESULT_FB_ACCESS_TOKEN = "RESULT_FB_ACCESS_TOKEN";


    private ImageView profilePicture;
    private ArcProgress arcProgress;
    private ProgressBar progressBar;
    private ViewGroup itemList;

    private CallbackManager callbackManager;
    private LoginButton loginButton;


    /**
     * Cached authorization, filled lazily from the datastore by getAuthorization and replaced
     * whenever an AuthorizationChanged event arrives.
     */
    private Authorization authorization;
    /**
     * Set by the Facebook login callback when sign-in succeeds.
     */
    private AccessToken accessToken;

    /**
     * The single sync row; its switch and lock image both send clicks to this activity's onClick.
     */
    private ProfileItem profileItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView so it is ready when the LoginButton in the
        // layout is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_profile);
        arcProgress = (ArcProgress) findViewById(R.id.arc_progress);
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes the login screen's result to the callback manager, which is how the
        // FacebookCallback registered in setupViews gets its success, cancel or error call.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    private Authorization getAuthorization() {
        // Reads the datastore only while nothing is cached; after that it returns the held value
        // until an AuthorizationChanged event replaces it.
        if (authorization == null) authorization = CountdownApplication.getInstance().getDatastore().getAuthorization();
        return authorization;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts RUNNING on resume and STOPPED on pause for any subscribers that track this screen.
        EventBus.getDefault().post(ActivityStatusEvent.RUNNING);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().post(ActivityStatusEvent.STOPPED);
        super.onPause();
    }

    private void setupViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        profilePicture = (ImageView) findViewById(R.id.profilePicture);
        itemList = (ViewGroup) findViewById(R.id.itemList);


        profileItem = ProfileItem.newBuilder()
                .withContext(this)
                .withLayout(R.layout.profile_item)
                .withTitle(getString(R.string.sync_label))
                .build();

        profileItem.lockImage.setOnClickListener(this);

        // Any stored value other than exactly "true", including a missing property, starts the
        // switch off; the AppPropertyChanged handler can override this later.
        boolean cloudBackupEnabled = "true".equals(CountdownApplication.getInstance().getDatastore().getAppProperties().getProperty("cloud.backup.enabled"));
        profileItem.syncSwitch.setChecked(cloudBackupEnabled);
        profileItem.syncSwitch.setOnClickListener(this);
        itemList.addView(profileItem.getView());


        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.f_sign_in_button);
        // Read permissions requested when the login button starts sign-in.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar shown here is hidden again by whichever login callback fires.
                progressBar.setVisibility(View.VISIBLE);
            }
        });


        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        // Only the token is kept; every outcome, including this one, hides the
                        // progress bar.
                        accessToken = result.getAccessToken();
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "FacebookCallback.onSucess()");
                    }

                    @Override
                    public void onCancel() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getString(R.string.error_user_cancelled), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    }
                }

        );


        // Keeps the soft keyboard hidden whenever this window gains focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; this only turns on the Up arrow, whose clicks arrive as
        // android.R.id.home below.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like the back button.
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before the queries so the replies, delivered as events, reach the
        // handlers below.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new QueryAuthorizationAction());
        EventBus.getDefault().post(new QueryUserAction());

        // The feature answer decides whether the switch or the lock image is shown, and the
        // property answer sets the switch state.
        EventBus.getDefault().post(new QueryAppFeatureAction("cloud.backup"));
        EventBus.getDefault().post(new QueryAppPropertyAction("cloud.backup.enabled"));
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; events posted while stopped are not delivered to
        // this activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.syncSwitch:
                // The switch has already toggled when its click arrives, so isChecked is the state
                // the user asked for; the progress bar waits for a later event to hide it.
                progressBar.setVisibility(View.VISIBLE);
                if (getAuthorization().authenticated()) {
                    if (profileItem.syncSwitch.isChecked()) {
                        EventBus.getDefault().post(new EnableCloudBackupAction());
                    } else {
                        EventBus.getDefault().post(new DisableCloudBackupAction());
                    }
                } else {
                    // sign in first; the switch stays off until backup is enabled
                    profileItem.syncSwitch.setChecked(false);
                    // Starts Facebook sign-in as if the login button were tapped, which also shows
                    // the progress bar through that button's click listener.
                    loginButton.performClick();
                }
                break;

            case R.id.lockImage:
                // Without the upgrade, tapping the lock opens the upgrades screen; with it, the
                // tap does nothing.
                boolean hasBackup = CountdownApplication.getInstance().hasUpgrade("cloud.backup");
                if (!hasBackup){
                    startActivity(new Intent(this, UpgradesActivity.class));
                }
                break;
        }
    }

    public void onEventMainThread(AuthorizationChanged event) {
        // Replacing the cached authorization makes later switch taps use the new sign-in state.
        progressBar.setVisibility(View.GONE);
        authorization = event.authorization;
    }


    public void onEventMainThread(UserProfileChanged event) {
        User user = event.user;
        // A missing user, or one without an id, is shown as the anonymous user.
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            user = User.ANONYMOUS;
        }
        Log.d(TAG, "onEventMainThread userProfileChanged " + user.getUserId());

        arcProgress.setProgress(user.getReferrals());
        arcProgress.setSuffixText("");
        // Raises the arc's maximum so progress never exceeds it: with a maximum of 100 and 120
        // referrals, the maximum becomes 120. It is never lowered again.
        if (user.getReferrals() > arcProgress.getMax())
            arcProgress.setMax(user.getReferrals());

        String photoUrl = user.getProfilePhoto();
        if (user.isAnonymous()) {
            // An anonymous user always sees the switch off and the default account icon.
            profileItem.syncSwitch.setChecked(false);
            profilePicture.setImageResource(R.drawable.ic_account_circle_24dp);
        } else {
            if (!TextUtils.isEmpty(photoUrl)) {
                // Picasso loads the photo asynchronously into the image view.
                CountdownApplication.getInstance().getPicasso().load(photoUrl).into(profilePicture);
            } else {
                profilePicture.setImageResource(R.drawable.ic_account_circle_24dp);
            }
        }
    }

    public void onEventMainThread(AppPropertyChanged appPropertyChanged) {
        progressBar.setVisibility(View.GONE);
        String property = appPropertyChanged.key;
        if ("cloud.backup.enabled".equals(property)) {
            // Any value but exactly "true", including null, turns the switch off.
            boolean enabled = "true".equals(appPropertyChanged.value);
            profileItem.syncSwitch.setChecked(enabled);
        }
    }

    public void onEventMainThread(AppFeatureChanged appFeatureChanged) {
        progressBar.setVisibility(View.GONE);
        String feature = appFeatureChanged.feature;
        // With the feature, the switch is shown and the lock hidden; without it, the reverse.
        // Either way only one of the two is visible.
        if ("cloud.backup".equals(feature)) {
            if ("true".equals(appFeatureChanged.value)) {
                Log.d(TAG, "onEventMainThread() has cloud backup");
                profileItem.syncSwitch.setVisibility(View.VISIBLE);
                profileItem.lockImage.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "onEventMainThread() no cloud backup");

                profileItem.syncSwitch.setVisibility(View.GONE);
                profileItem.lockImage.setVisibility(View.VISIBLE);
            }
        }
    }

}
