/*
 * Drives a full share from the event detail screen. An event is saved through EventBus and the
 * detail activity is opened on it. share() clicks the menu item and returns the text the chooser
 * would send. The test waits for background work to store the short url, then checks that text and
 * the server copy fetched over the app's HTTP client. It then shares again and expects the same
 * text, no queued job and the same share id.
 */
package hdn.android.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing an event from its detail screen registers it on the share server once and offers its link. */
@RunWith(RobolectricTestRunner.class)
public class ShareEventTest {
    @Test
    public void shareSendsTheEventOnceAndOffersItsLink() throws Exception {
        standin.StandIns.start();
        final CountdownStore store = CountdownApplication.getInstance().getDatastore();
        // The target is five days ahead (5 × 86,400,000 ms), so the event is upcoming; saving runs
        // off the test thread, hence the wait that follows.
        EventBus.getDefault().post(new SaveEventAction(new Event("Wedding", System.currentTimeMillis() + 5 * 86400000L)));
        TestUtil.waitFor("stored", () -> store.getEventList().size() == 1);
        final Event event = store.getEventList().get(0);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CountdownActivity2.class)
                .putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
        final CountdownActivity2 detail = Robolectric.buildActivity(CountdownActivity2.class, open).setup().visible().get();
        // Poll until the page has bound the event, because activity setup and the page's content
        // are not ready at the same moment.
        TestUtil.waitFor("page shown", () -> "Wedding".equals(CountdownActivity2Test.name(detail)));

        String text = share(detail);
        // Waits on both copies, the store's and the one the visible page holds, so the second
        // share below starts from an event that already has its link.
        TestUtil.waitFor("short url stored and shown", () -> store.getEventById(event.getDocId()).getShortUrl() != null
                && CountdownActivity2Test.current(detail).getEvent().getShortUrl() != null);
        Event shared = store.getEventById(event.getDocId());
        // The shared text must name the event and end with a newline followed by the short link
        // built from the stored share id.
        assertTrue(text, text.contains("Wedding") && text.endsWith("\nhttp://share.example/v?id=" + shared.getShareId()));
        assertTrue(shared.getShortUrl().contains(shared.getShareId()));
        // The server copy is fetched by share id with the app's own HTTP client and parsed with
        // its Gson.
        Response onServer = CountdownApplication.getInstance().getHttpClient().newCall(new Request.Builder()
                .url("https://events.example/api/event/" + shared.getShareId()).build()).execute();
        assertEquals(200, onServer.code());
        assertEquals("Wedding", CountdownApplication.getInstance().getGson().fromJson(onServer.body().string(), Event.class).getEventName());

        // A second click must give the same text; the empty job queue and the unchanged share id
        // show that it did not register the event again.
        assertEquals(text, share(detail));
        assertEquals(0, CountdownApplication.getInstance().getJobManager().count());
        assertEquals(shared.getShareId(), store.getEventById(event.getDocId()).getShareId());
    }

    /**
     * Clicks the share menu item and returns the EXTRA_TEXT of the intent wrapped in the chooser;
     * the test fails if the next started activity is not a chooser.
     */
    static String share(CountdownActivity2 detail) {
        shadowOf(detail).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
