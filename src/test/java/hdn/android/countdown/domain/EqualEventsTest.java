/*
 * Pins down equality for two event classes through HashSet size, since a hash set keeps one entry
 * only when hashCode and equals both match.
 */
package hdn.android.countdown.domain;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events that equals matches are one entry in a hash set. */
@RunWith(RobolectricTestRunner.class)
public class EqualEventsTest {
    @Test
    public void sameNameAndTimeWithOtherDocIdsIsOneEntry() {
        Event a = new Event("Party", 1000000L);
        a.setDocId("a");
        Event b = new Event("Party", 1000000L);
        b.setDocId("b");
        // The domain Event is expected to ignore docId and compare only name and target time.
        assertEquals(1, new HashSet<Event>(Arrays.asList(a, b)).size());
    }

    @Test
    public void olderEventWithTheSameIdRenamedIsOneEntry() {
        hdn.android.countdown.model.Event a = new hdn.android.countdown.model.Event("Run", 1000000L);
        a.setId(7);
        hdn.android.countdown.model.Event b = new hdn.android.countdown.model.Event("Morning run", 1000000L);
        b.setId(7);
        // The model Event is expected to match on id alone, ignoring the differing names.
        assertEquals(1, new HashSet<hdn.android.countdown.model.Event>(Arrays.asList(a, b)).size());
    }
}
