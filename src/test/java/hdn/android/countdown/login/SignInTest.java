/*
 * Walks sign-in and sign-out through the drawer header and ProfileActivity. FacebookUsers receives
 * a profile for a token before the activity starts. Setting an AccessToken with that token is the
 * sign-in step, and the header and button are polled because they update off the test thread.
 * While signed in, the profile screen must show a lock instead of the backup switch. An
 * EnableCloudBackupAction must then leave the backup property at false.
 */
package hdn.android.countdown.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.eventbus.EnableCloudBackupAction;
import hdn.android.countdown.upgrades.UpgradesActivity;

import com.facebook.AccessToken;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FacebookUsers;

/** The drawer's account header opens the profile screen; signing in shows the user in the header (and the
 *  button there turns to log out), signing out the sign-in entry; without the purchase backup stays off. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Builds the profile map registered for the token; the header is expected to show its
     * first_name and email.
     */
    public static Map<String, Object> ann() {
        Map<String, Object> p = new HashMap<>();
        p.put("id", "1001");
        p.put("name", "Ann Lee");
        p.put("first_name", "Ann");
        p.put("last_name", "Lee");
        p.put("email", "ann@example.com");
        return p;
    }

    @Test
    public void signInShowsTheUserAndSignOutTheSignInEntry() throws Exception {
        FacebookUsers.add("token-ann", ann());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final TextView name = (TextView) main.findViewById(R.id.material_drawer_account_header_name);
        final TextView email = (TextView) main.findViewById(R.id.material_drawer_account_header_email);
        // Before sign-in, the header name shows the sign-in entry.
        assertEquals("Sign In", name.getText().toString());

        ((View) main.findViewById(R.id.material_drawer_account_header).getParent()).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so it is built into a real activity here.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
        final TextView button = (TextView) profile.findViewById(R.id.f_sign_in_button);
        assertEquals("Log in with Facebook", button.getText().toString());

        // The token's user id matches the profile's id, and the token expires an hour ahead
        // (3,600,000 ms).
        AccessToken.setCurrentAccessToken(new AccessToken("token-ann", "1001", new Date(System.currentTimeMillis() + 3600000L)));
        TestUtil.waitFor("user in the header", () -> "Ann".equals(name.getText().toString()));
        assertEquals("ann@example.com", email.getText().toString());
        assertEquals("Log out", button.getText().toString());

        // without the cloud.backup purchase the row shows a lock that leads to the upgrades, and backup stays off
        final View sync = profile.findViewById(R.id.syncSwitch);
        final View lock = profile.findViewById(R.id.lockImage);
        // Without the purchase, the lock must be visible and the switch gone.
        TestUtil.waitFor("lock instead of the switch", () -> lock.getVisibility() == View.VISIBLE && sync.getVisibility() == View.GONE);
        lock.performClick();
        assertEquals(UpgradesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Asking for backup without the purchase must still leave the property at the string
        // false.
        EventBus.getDefault().post(new EnableCloudBackupAction());
        TestUtil.waitFor("backup off", () -> "false".equals(CountdownApplication.getInstance().getDatastore()
                .getAppProperties().getProperty("cloud.backup.enabled")));

        // The same button now logs out.
        button.performClick();
        TestUtil.waitFor("sign-in entry", () -> "Sign In".equals(name.getText().toString()));
        assertEquals("Log in with Facebook", button.getText().toString());
    }
}
