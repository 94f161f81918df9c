/*
 * Saves a fresh event, waits for the store to list it, and queues a ShareEventJob for it with a
 * share package. The job runs off the test thread, so the test polls the store until the event has
 * a share id. It then checks that the stored view url is built from that id.
 */
package hdn.android.countdown.job;

import static org.junit.Assert.assertEquals;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** A first share with no share id stores the view url of the id the share server assigns. */
@RunWith(RobolectricTestRunner.class)
public class ShareEventJobTest {
    @Test
    public void firstShareStoresTheAssignedIdsViewUrl() throws Exception {
        StandIns.start();
        CountdownStore store = CountdownApplication.getInstance().getDatastore();
        EventBus.getDefault().post(new SaveEventAction(new Event("Trip", System.currentTimeMillis() + 86400000L)));
        TestUtil.waitFor("stored", () -> store.getEventList().size() == 1);
        Event event = store.getEventList().get(0);

        CountdownApplication.getInstance().getJobManager().addJob(
                ShareEventJob.newBuilder().withEvent(event).withSharePackage("com.example.mail").build());
        TestUtil.waitFor("shared", () -> store.getEventById(event.getDocId()).getShareId() != null);
        Event shared = store.getEventById(event.getDocId());
        // The view url must end with the share id the server assigned.
        assertEquals("https://events.example/v?id=" + shared.getShareId(), shared.getUrl());
    }
}
