/*
 * Checks the ad keyword string built for a user whose birthday has only two parts and no year. The
 * age falls back to 30, and female becomes f.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;

import com.fendedor.fncd.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    @Test
    public void aBirthdayWithoutItsYearGivesTheDefaultAge() {
        User ann = User.newBuilder().withUserId("facebook:1001").withBirthday("05/12").withGender("female").build();
        assertEquals("m_age:30,m_gender:f", AdUtils.getMopubKeywords(ann));
    }
}
