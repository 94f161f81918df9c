/*
 * Keeps the Firebase session and the app's user state in step with the Facebook access token. When
 * a token appears, it signs in to Firebase with that token. It then builds a User from the
 * provider's cached profile, merges that profile into users/<uid>/profile, and posts authorization
 * and profile actions on the EventBus. When the token becomes null, it signs out of Firebase and
 * posts the anonymous authorization, the anonymous user and a request to disable cloud backup.
 */
package hdn.android.countdown.invite;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;
import com.thefinestartist.utils.content.Res;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.DisableCloudBackupAction;
import hdn.android.countdown.eventbus.UpdateAuthorizationAction;
import hdn.android.countdown.eventbus.UpdateUserProfileAction;

import java.util.Map;

public class AuthenticationListener extends AccessTokenTracker {
	private static final String tag = AuthenticationListener.class.getName();
	/**
	 * Read from the application singleton when the class initializes, so CountdownApplication must
	 * already exist before this class is first used.
	 */
	static final Gson gson = CountdownApplication.getInstance().getGson();
	/**
	 * Static, so every listener instance shares it, and each successful authentication replaces
	 * it.
	 */
	private static User user;
	
	@Override
	protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken,
											   final AccessToken currentAccessToken) {
		Log.d(AuthenticationListener.tag, "onCurrentAccessTokenChanged");
		Firebase.goOnline();
		final Firebase rootRef = new Firebase(Res.getString(R.string.firebase_url));
		if (currentAccessToken != null) {
			Log.d(tag, "authWithOAuthToken");
			rootRef.authWithOAuthToken("facebook", currentAccessToken.getToken(), new Firebase.AuthResultHandler() {
				@Override
				public void onAuthenticated(AuthData authData) {
					Log.d(tag, "firebase authenticated " + authData.getUid());
					// Profile fields come from the provider's cached profile map. A missing key
					// gives null, which leaves that User field null.
					Map cachedUserProfile = (Map) authData.getProviderData().get("cachedUserProfile");
					user = User.newBuilder()
							.withUserId(authData.getUid())
							.withEmail((String) cachedUserProfile.get("email"))
							.withFirstName((String) cachedUserProfile.get("first_name"))
							.withUsername((String) cachedUserProfile.get("name"))
							.withLastName((String) cachedUserProfile.get("last_name"))
							.withBirthday((String) cachedUserProfile.get("birthday"))
							.withLocale((String) cachedUserProfile.get("locale"))
							.withGender((String) cachedUserProfile.get("gender"))
							.withLoginProvider(authData.getProvider())
							.withProviderId(currentAccessToken.getUserId())
							.withProfilePhoto("https://graph.facebook.com/" + currentAccessToken.getUserId() + "/picture?width=200&height=200")
							.withLastUpdated(System.currentTimeMillis())
							.build();
					final Firebase userProfileRef = rootRef.child("users").child(authData.getUid()).child("profile");
					Log.d(tag, "update user profile " + userProfileRef.getPath());
					// Gson turns the User into a plain Map for updateChildren. Dropping
					// "referrals" leaves the stored referral count untouched, because
					// updateChildren writes only the keys it is given.
					Map userProfile = gson.fromJson(gson.toJsonTree(user), Map.class);
					userProfile.remove("referrals");
					userProfileRef.updateChildren(userProfile);
					Authorization authorization = Authorization.newBuilder()
							.withToken(currentAccessToken.getToken())
							.withExpire(currentAccessToken.getExpires().getTime())
							.withUser(user)
							.build();
					Log.d(tag, String.format("authenticate() login successful %s", gson.toJson(user)));
					// Authorization is posted before the profile, so handlers see the new token
					// first.
					EventBus.getDefault().post(new UpdateAuthorizationAction(authorization));
					EventBus.getDefault().post(new UpdateUserProfileAction(user));
				}
				
				@Override
				public void onAuthenticationError(FirebaseError firebaseError) {
					// Errors are only logged; no action is posted, so the previous authorization
					// state stays in place.
					Log.d(tag, "firebase authentication error");
				}
			});
		} else {
			// A null current token means logout: the session is ended and the app state is reset
			// to anonymous, with cloud backup turned off.
			Log.d(tag, "firebase unauth");
			rootRef.unauth();
			EventBus.getDefault().post(new UpdateAuthorizationAction(Authorization.ANONYMOUS));
			EventBus.getDefault().post(new UpdateUserProfileAction(Authorization.ANONYMOUS.getUser()));
			EventBus.getDefault().post(new DisableCloudBackupAction());
		}
	}
}
