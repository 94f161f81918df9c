/*
 * Checks whether a promotion window is open using network time, and accepts redeem codes only
 * while it is open. getAtomicTime asks an NTP server and falls back to the device clock. Both
 * isPromoTime overloads compare that time with a start time and a duration, and checkRedeemCode
 * uses the fixed-window overload. Each check performs a network request and blocks while it runs.
 */
package hdn.android.countdown.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;

public class AppTurboUtil {
    public static final String APPTURBO_CODE = "APPOFTHEDAY";
    public static final String APPTURBO_CODE2 = "appdestages";
    public static final String APPTURBO_PREF_KEY = "APPTURBO_PREF_KEY";

    public static long APPTURBO_PROMO_TIME = 1362960000000L;
    private static String TAG = AppTurboUtil.class.getName();

    public static boolean isPromoTime() {
        long atomicTime = getAtomicTime();

        // The fixed start instant is shifted back by the default zone's raw offset and one further
        // hour, and the window stays open for 44 hours from there.
        long promoStartTime = 1404345600000L - Calendar.getInstance().get(Calendar.ZONE_OFFSET) - (1000 * 60 * 60);
        return ((atomicTime > promoStartTime) && (atomicTime < promoStartTime + (44 * 60 * 60 * 1000)));
    }

    public static boolean isPromoTime(long promoStartTime, long promoDurationInMilis) {
        long atomicTime = getAtomicTime();

        boolean valid = false;
        if ((atomicTime > promoStartTime) && (atomicTime < promoStartTime + promoDurationInMilis)) {
            valid = true;
        }

        return valid;
    }

    /*
       Check the user input. Return true if the promo is running and the user input matches either code
     */
    public static boolean checkRedeemCode(String code) {
        boolean valid = false;

        if (isPromoTime()) {
            Log.v(TAG, "promo time valid. checking redeem code");
            // check the user's code against the code phrase
            if (APPTURBO_CODE.equalsIgnoreCase(code) || APPTURBO_CODE2.equals(code)) {
                valid = true;
            }
        }

        return valid;
    }

    /*
       return milliseconds since unix epoch from nist.gov, or the local clock if that fails
     */
    public static long getAtomicTime() {
        long nistTime = -1;

        try {
            SntpClient client = new SntpClient();

            if (client.requestTime("time.nist.gov", 5000)) {
                // Adds the time elapsed since the NTP reply was received to the server time,
                // giving the current moment.
                nistTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            }
        } catch (Exception e) {
            // Any failure falls back to the local clock, and so does a request that returns false,
            // through the -1 check below.
            nistTime = System.currentTimeMillis();
        }

        if (nistTime == -1) {
            nistTime = System.currentTimeMillis();
        }

        return nistTime;
    }
}
