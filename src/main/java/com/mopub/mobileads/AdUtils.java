/*
 * Turns a User's age and gender into MoPub targeting and sets up a MoPubView with it. When
 * CountdownApplication.hasRemoveAd() returns true, initAds hides and destroys the view. Otherwise
 * it shows the view, attaches keywords and local extras, and loads an ad.
 */
package com.mopub.mobileads;

import android.text.TextUtils;
import android.view.View;

import com.fendedor.fncd.model.User;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class AdUtils {
    /**
     * user must be non-null, since getGender is called on it directly; initAds meets this by
     * substituting User.ANONYMOUS. Example: age 25 and gender "Female" give "m_age:25,m_gender:f".
     */
    public static String getMopubKeywords(User user) {
        List<String> keywords = new ArrayList<String>();
        long userAge = getUserAge(user);
        // Drops ages outside 1 to 99, such as a negative one from a birth year in the future; the
        // default 30 always passes.
        if (userAge > 0 && userAge < 100) {
            keywords.add("m_age:" + userAge);
        }

        if (!TextUtils.isEmpty(user.getGender())) {
            if ("female".equalsIgnoreCase(user.getGender())) {
                keywords.add("m_gender:f");
            } else if ("male".equalsIgnoreCase(user.getGender())) {
                keywords.add("m_gender:m");
            }
        }

        return TextUtils.join(",", keywords);
    }

    /**
     * Only calendar years are subtracted, so someone whose birthday is later this year is counted
     * one year older. A null or anonymous user, or a blank birthday or one not in MM/dd/yyyy (such
     * as a birthday without its year), gives 30.
     */
    public static int getUserAge(User user) {
        int age = 30;
        if (user != null && !user.isAnonymous() && !TextUtils.isEmpty(user.getBirthday())) {
            try {
                // The month comes before the day, as in "07/04/1990"; any other layout makes parse
                // throw IllegalArgumentException.
                DateTime dob = DateTime.parse(user.getBirthday(), DateTimeFormat.forPattern("MM/dd/yyyy"));
                if (dob != null) {
                    age = DateTime.now().getYear() - dob.getYear();
                }
            } catch (IllegalArgumentException e) {
                // keeps the default age
            }
        }

        return age;
    }

    public static void initAds(MoPubView adView, User user) {
        if (adView != null) {
            if (user == null) {
                user = User.ANONYMOUS;
            }

            if (!CountdownApplication.hasRemoveAd()) {
                adView.setVisibility(View.VISIBLE);
                adView.setAdUnitId(adView.getContext().getString(R.string.mopub_ad_unit_id));
                // Keywords are empty only when a parsed age falls outside 1 to 99 and the gender
                // is neither male nor female. In that case no keywords or extras are set, yet the
                // ad still loads.
                if (user != null && !TextUtils.isEmpty(AdUtils.getMopubKeywords(user))) {
                    adView.setKeywords(AdUtils.getMopubKeywords(user));

                    Map<String, Object> targetingParameters = new HashMap<String, Object>();
                    // Existing local extras are kept, but entries named user, user_gender or
                    // user_age are overwritten.
                    if (adView.getLocalExtras() != null) {
                        targetingParameters.putAll(adView.getLocalExtras());
                    }
                    targetingParameters.put("user", user);
                    targetingParameters.put("user_gender", user.getGender());
                    targetingParameters.put("user_age", AdUtils.getUserAge(user));
                    adView.setLocalExtras(targetingParameters);
                }

                adView.loadAd();
            } else {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }
        }
    }
}
