/*
 * Checks that a daily event whose target passed a millisecond ago rolls forward by one day.
 */
package hdn.android.countdown.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recurring roll-over: an occurrence that ended a moment ago (the alarm fires within its second) moves to the next one. */
@RunWith(RobolectricTestRunner.class)
public class RecurringEventTest {
    @Test
    public void justExpiredDailyEventMovesToTheNextDay() {
        long target = System.currentTimeMillis() - 1;
        Event event = new Event("Standup", target, "UTC");
        event.setRecurring(Event.RECURRING_DAILY);

        assertTrue(event.updateRecurringEvent());
        // The expected time drops the milliseconds, then adds a day: a target of 1,000,000,999
        // becomes 1,000,000,000 + 86,400,000 = 1,086,400,000.
        assertEquals(target / 1000 * 1000 + 86400000L, event.getTargetTime());
    }
}
