/*
 * Saves an event through EventBus, waits for it in the store, then queues a FacebookAppInviteJob
 * on the app's job manager. Its results are read from two places. The store must have gained the
 * share id, short url and view url. The server copy, fetched over the app's HTTP client and parsed
 * with its Gson, must carry the name and the invite share type.
 */
package hdn.android.countdown.job;

import static org.junit.Assert.assertEquals;

import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** A Facebook app invite puts the event on the share server and stores its short link. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAppInviteJobTest {
    @Test
    public void facebookAppInviteStoresTheShareServersShortUrl() throws Exception {
        StandIns.start();
        CountdownApplication app = CountdownApplication.getInstance();
        CountdownStore store = app.getDatastore();
        EventBus.getDefault().post(new SaveEventAction(new Event("Party", System.currentTimeMillis() + 86400000L)));
        // Saving runs off the test thread, so the event is read only after the store lists it.
        TestUtil.waitFor("stored", () -> store.getEventList().size() == 1);
        Event event = store.getEventList().get(0);

        app.getJobManager().addJob(FacebookAppInviteJob.newBuilder().withEvent(event).build());
        // The job also runs in the background, so the store is polled until the short url appears.
        TestUtil.waitFor("short url stored", () -> store.getEventById(event.getDocId()).getShortUrl() != null);
        Event invited = store.getEventById(event.getDocId());
        // Both links are built from the share id the job stored.
        assertEquals("http://share.example/v?id=" + invited.getShareId(), invited.getShortUrl());
        assertEquals("https://events.example/v?id=" + invited.getShareId(), invited.getUrl());
        String onServer = app.getHttpClient().newCall(new Request.Builder()
                .url("https://events.example/api/event/" + invited.getShareId()).build()).execute().body().string();
        Event shared = app.getGson().fromJson(onServer, Event.class);
        assertEquals("Party", shared.getEventName());
        // The server copy must carry the invite share type, not another share type.
        assertEquals(FacebookAppInviteJob.FB_INVITE_SHARE_TYPE, shared.getShareType());
    }
}
