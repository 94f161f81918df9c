/*
 * Opens CountdownSettings and checks that its list has rows and holds an "eventName" preference.
 * It then adds AccountFragment to a plain FragmentActivity and checks that the fragment is visible
 * and that its view contains a ListView.
 */
package hdn.android.countdown.old;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import hdn.android.countdown.CountdownSettings;
import hdn.android.countdown.settings.AccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older settings screen shows its preferences; the account settings fragment shows its (empty) preference screen. */
@RunWith(RobolectricTestRunner.class)
public class OldSettingsTest {
    @Test
    public void settingsScreensShowTheirPreferences() {
        PreferenceActivity settings = Robolectric.buildActivity(CountdownSettings.class).setup().visible().get();
        assertTrue(settings.getListView().getAdapter().getCount() > 0);
        // findPreference searches the whole preference hierarchy by key.
        assertNotNull(settings.findPreference("eventName"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        AccountFragment account = new AccountFragment();
        // commitNow attaches the fragment and creates its view before the checks below read it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, account).commitNow();
        assertTrue(account.isVisible());
        assertNotNull(OldEventEditorsTest.find(account.getView(), ListView.class));
    }
}
