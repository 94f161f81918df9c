/*
 * Signs a user in, credits a referral to their profile in the database, and follows the badge this
 * raises through to its clearing. A resolve info for the BADGE_COUNT_UPDATE broadcast is
 * registered, and launcherBadge reads back the count of the last such broadcast. badge walks the
 * decor view to the drawer row named Upgrades and reads its badge text. Opening Upgrades shows the
 * congratulations dialog, after which both badges must be gone and the font bundle listed as
 * owned.
 */
package hdn.android.countdown.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.firebase.client.Firebase;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.login.SignInTest;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.FacebookUsers;
import standin.StandIns;

/** A signed-in user's referral count reaching a referral value badges the Upgrades drawer item and the launcher
 *  icon; the Upgrades screen congratulates and acknowledges, which clears both. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReferralBadgeTest {
    @Test
    public void referralReachingAValueBadgesUpgradesUntilAcknowledged() throws Exception {
        StandIns.start();
        CountdownApplication app = CountdownApplication.getInstance();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Registers a receiver that resolves the badge broadcast so a package manager query for it
        // returns a result; the package and class names serve only as labels.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        CountdownStore store = app.getDatastore();
        // Registers the access token's user with FacebookUsers, then makes the token current so
        // sign-in proceeds from it. The token expires an hour ahead, so it stays valid through the
        // test.
        FacebookUsers.add("token-ann", SignInTest.ann());
        AccessToken.setCurrentAccessToken(new AccessToken("token-ann", "1001", new Date(System.currentTimeMillis() + 3600000L)));
        // Waits until the authorization is authenticated and names the same user id as the store's
        // user. The profile path written below then belongs to the signed-in user.
        TestUtil.waitFor("signed in", () -> store.getAuthorization().authenticated()
                && store.getAuthorization().getUser().getUserId().equals(store.getUser().getUserId()));
        // Before any referral the badge container is hidden, so badge returns null.
        assertEquals(null, badge(a));

        // the share server credits a referral to the user's profile
        new Firebase(app.getString(R.string.firebase_url)).child("users").child(store.getUser().getUserId())
                .child("profile").updateChildren(Collections.<String, Object>singletonMap("referrals", 1));
        // A referral count of 1 shows as badge text "1" on the drawer row and as count 1 in the
        // last badge broadcast.
        TestUtil.waitFor("badge on Upgrades", () -> "1".equals(badge(a)));
        TestUtil.waitFor("launcher badge", () -> launcherBadge(app) == 1);

        UpgradesTest.clickDrawerItem(a, "Upgrades");
        // The dialog appears only after the screen has loaded, so the test waits until it is
        // showing before reading its message.
        TestUtil.waitFor("congrats", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog congrats = ShadowDialog.getLatestDialog();
        assertEquals("A feature was unlocked.", ((TextView) congrats.findViewById(android.R.id.message)).getText().toString());
        // Acknowledging clears both places: the drawer badge container is hidden and the last
        // broadcast carries count 0.
        TestUtil.waitFor("badge cleared", () -> badge(a) == null && launcherBadge(app) == 0);
        TestUtil.waitFor("five upgrades", () -> UpgradesTest.rows(a).size() == 5);
        // The font bundle is now owned through the referral, while Cloud backup still shows its
        // price.
        assertEquals("Font bundle Owned", UpgradesTest.rows(a).get(2));
        assertEquals("Cloud backup $0.99", UpgradesTest.rows(a).get(1));
    }

    /** The badge text on the Upgrades drawer row, or null when it shows none. */
    static String badge(Activity a) {
        View row = row(a.getWindow().getDecorView());
        View container = row.findViewById(R.id.material_drawer_badge_container);
        // The container's visibility decides the result, not the text: a hidden container returns
        // null even if the text view still holds an old count.
        return container.getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.material_drawer_badge)).getText().toString() : null;
    }

    private static View row(View v) {
        // A drawer row is recognised by holding both a badge and a name view, sitting directly in
        // a RecyclerView, and having the name Upgrades. The parent check makes the row itself
        // match, not one of its inner views.
        if (v.findViewById(R.id.material_drawer_badge) != null && v.findViewById(R.id.material_drawer_name) != null
                && v.getParent() instanceof android.support.v7.widget.RecyclerView
                && "Upgrades".contentEquals(((TextView) v.findViewById(R.id.material_drawer_name)).getText())) {
            return v;
        }
        // The walk is depth-first; a view that is not a ViewGroup ends the loop at once and yields
        // null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View row = row(((android.view.ViewGroup) v).getChildAt(i));
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The count of the last badge broadcast to the launcher, or -1. */
    static int launcherBadge(CountdownApplication app) {
        // Starting at -1 tells no badge broadcast at all apart from a broadcast with count 0.
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                // Later broadcasts overwrite earlier ones, so the last one sent wins; for example,
                // counts 1 then 0 give 0.
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}
