/*
 * Checks that the scanner's camera starts again after the screen is paused and resumed. The camera
 * permission is granted first, and the ZXingScannerView is taken as the first child of the content
 * view. A non-null private mCameraWrapper field, read by reflection, is taken as the camera being
 * open.
 */
package hdn.android.countdown.scan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import hdn.android.countdown.TestUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {
    @Test
    public void theCameraRunsAgainWhenTheUserComesBack() throws Exception {
        // Granted before setup, so the permission already holds when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<SimpleScannerActivity> c = Robolectric.buildActivity(SimpleScannerActivity.class).setup();
        final ZXingScannerView view = (ZXingScannerView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        // Polls until the field is set rather than checking once, since the camera may open after
        // setup returns.
        TestUtil.waitFor("camera", () -> ReflectionHelpers.getField(view, "mCameraWrapper") != null);
        // Resuming must set the field again after the pause.
        c.pause().resume();
        TestUtil.waitFor("camera again", () -> ReflectionHelpers.getField(view, "mCameraWrapper") != null);
    }
}
