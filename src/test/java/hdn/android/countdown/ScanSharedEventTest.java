/*
 * Follows a scanned QR link from MainActivity's scan menu item through SimpleScannerActivity to a
 * CountdownActivity2 built from the returned intent. An event is first PUT under a share id
 * through the app's HTTP client. Scanning an unknown id must leave no job, open nothing and store
 * nothing, and scanning text that isn't a share link must finish the detail page at once. Scanning
 * the known id must download the event, save it under that share id, and show its name and target
 * time. scan bundles the menu, scanner and result steps each scan needs.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.scan.SimpleScannerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** Scanning a share link on a clean store downloads the shared event, saves it and shows its detail. */
@RunWith(RobolectricTestRunner.class)
public class ScanSharedEventTest {
    @Test
    public void scannedLinkDownloadsSavesAndShowsTheEvent() throws Exception {
        standin.StandIns.start();
        final Application app = RuntimeEnvironment.getApplication();
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        // Ten days ahead; compared exactly after its round trip through JSON, the download, the
        // store and the detail page.
        long target = System.currentTimeMillis() + 10 * 86400000L;
        String json = CountdownApplication.getInstance().getGson().toJson(
                Event.newBuilder().withEventName("Reunion").withTargetTime(target).withDocId("doc-of-the-sharer").build());
        // A 200 reply means the share id now holds the event, so later scans of it can find it.
        assertEquals(200, CountdownApplication.getInstance().getHttpClient().newCall(new Request.Builder()
                .url("https://events.example/api/event/rEuN1").put(RequestBody.create(MediaType.parse("application/json"), json))
                .build()).execute().code());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        scan(main, "http://share.example/v?id=unknown");
        // The job count returns to zero once the attempt for the unknown id ends; only then are
        // the started activities and the store checked.
        TestUtil.waitFor("unknown id tried", () -> CountdownApplication.getInstance().getJobManager().count() == 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(store.getEventList().isEmpty());
        // A network-settings payload and a plain web address are not share links, so the pages
        // built from them finish right away and no job is queued.
        assertTrue(scan(main, "WIFI:S:CafeNet;T:WPA;P:latte123;;").isFinishing());
        assertTrue(scan(main, "https://www.example.org/menu").isFinishing());
        assertEquals(0, CountdownApplication.getInstance().getJobManager().count());

        scan(main, "http://share.example/v?id=rEuN1");
        // peek leaves the intent queued, so getNextStartedActivity below can take it.
        TestUtil.waitFor("shared event opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Frames take no time, so the page's 30 ms ticks leave the looper idle between them.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        final CountdownActivity2 detail = Robolectric.buildActivity(CountdownActivity2.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        // The name is polled because the page fills after the saved event is loaded.
        TestUtil.waitFor("shared event shown", () -> "Reunion".equals(CountdownActivity2Test.name(detail)));
        assertEquals(target, CountdownActivity2Test.current(detail).getEvent().getTargetTime());
        assertEquals(1, store.getEventList().size());
        // getEventByShareId must find the saved event under the id it was scanned with, not under
        // the sharer's doc id.
        assertEquals("Reunion", store.getEventByShareId("rEuN1").getEventName());
    }

    /** The Events menu's scan item, the scanner reading the link, and the detail screen that the result opens. */
    static CountdownActivity2 scan(MainActivity main, String link) {
        // Granted before every scan, so a missing camera permission can't be what stops the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.scanBarcode);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, forResult.intent).setup().get();
        // handleResult is called directly with a QR result in place of a camera frame; the
        // scanner's result code and intent are then handed to main as its activity result.
        scanner.handleResult(new Result(link, null, null, BarcodeFormat.QR_CODE));
        shadowOf(main).receiveResult(forResult.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        // Whatever the text, the intent main starts must carry it as its data Uri.
        assertEquals(Uri.parse(link), open.getData());
        // Clears main's queued starts, so each scan's getNextStartedActivity sees only its own
        // intent.
        shadowOf(main).clearNextStartedActivities();
        // Set up but not made visible; it is returned so callers can check whether it finished.
        return Robolectric.buildActivity(CountdownActivity2.class, open).setup().get();
    }
}
