/*
 * Checks a launch dialog that depends on an installed package. MainActivity is built three times:
 * first with the package absent, then installed, then installed again after the recorded dialog is
 * reset. Only the second launch may show a dialog, and it must carry the unlock message.
 */
package hdn.android.countdown.appturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** With the Appturbo app installed, the first launch shows the unlock message once; never without it. */
@RunWith(RobolectricTestRunner.class)
public class AppturboTest {
    @Test
    public void messageShowsOnceWhenTheAppturboPackageIsInstalled() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without the package, no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo appturbo = new PackageInfo();
        appturbo.packageName = "com.appturbo.appoftheday2015";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(appturbo);
        Robolectric.buildActivity(MainActivity.class).setup();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appturbo_msg), message.getText().toString());

        // Clearing the recorded dialog means the null check below proves that the third launch
        // showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
