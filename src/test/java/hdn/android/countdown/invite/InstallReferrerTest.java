/*
 * Sends the install-referrer broadcast to the app's own package and waits until one referral body
 * has reached ShareServer. The body is parsed with the app's Gson into a Referral. The test then
 * checks the user id, the rebuilt query string, the device id and the creation date.
 */
package hdn.android.countdown.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.TestUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ShareServer;
import standin.StandIns;

/** The Play Store's install-referrer broadcast reaches ReferralIntentReceiver, whose job sends the referral to the share server. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    @Test
    public void installReferrerBroadcastSendsTheReferralToTheShareServer() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Sets the secure ANDROID_ID, so the device id in the sent referral can be compared.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // The referrer arrives percent-encoded. One decoding gives the query, and its utm_source
        // value facebook%3A1001 decodes once more to the user id facebook:1001.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dfacebook%253A1001%26utm_medium%3Dinvite%26utm_campaign%3Dupgrades"));
        TestUtil.waitFor("referral on the share server", () -> ShareServer.referrals.size() == 1);
        Referral sent = CountdownApplication.getInstance().getGson()
                .fromJson(new String(ShareServer.referrals.get(0), StandardCharsets.UTF_8), Referral.class);
        assertEquals("facebook:1001", sent.getUserId());
        // toString() is expected to rebuild the query with the campaign before the medium, not in
        // the incoming order.
        assertEquals("utm_source=facebook%3A1001&utm_campaign=upgrades&utm_medium=invite", sent.toString());
        assertEquals("device-7", sent.getDeviceId());
        assertTrue(sent.getCreatedDate() > 0);
    }
}
