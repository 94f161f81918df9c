/*
 * Holds app-wide constants: intent extra keys, request codes, preference names, style names,
 * time-unit factors, billing SKU tables, reminder offsets, recurrence rule fragments, share-target
 * packages and the built-in styles. Every field is static and final and is set once during class
 * initialization, with Guava immutable collections so callers cannot change the shared tables.
 * Static fields and the static block run in textual order, so FACEBOOK_INFO exists before the
 * block fills in its activity info. DEFAULT_STYLES holds twelve styles whose ids run 0 to 11 in
 * list order and whose names match the STYLE_* constants, and only the first style, CLASSIC, sets
 * a document id.
 */
package hdn.android.countdown;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.squareup.okhttp.MediaType;

import hdn.android.countdown.domain.Style;

import java.util.Set;

public class CountdownConstants {
	
	public static final String EVENT_KEY = "hdn.android.countdown.EVENT_KEY";
	public static final String EVENT_ID_KEY = "EventId";
	public static final String EVENT_NAME_KEY = "EventName";
	public static final String EVENT_TIME_KEY = "EventTime";
	public static final String STYLE_KEY = "hdn.android.countdown.STYLE_KEY";
	public static final String ALARM_KEY = "hdn.android.countdown.ALARM_KEY";
	/**
	 * Request codes passed when starting activities for a result; they are all different, so a
	 * returned result can be matched to the request that caused it.
	 */
	public static final int EVENT_EDIT_REQUEST = 216;
	public static final int STYLE_EDIT_REQUEST = 236;
	public static final int BACKGROUND_REQUEST_CODE = 834;
	
	public static final String COUNTDOWN_EVENTS_PREF_NAME = "finalcountdown.prefs";
	public static final String COUNTDOWN_WIDGETS_PREF_NAME = "widgets.prefs";

	/**
	 * Style names; each one matches the name of exactly one entry in DEFAULT_STYLES.
	 */
	public static final String STYLE_LED_GREEN = "LED_GREEN";
	public static final String STYLE_LED_YELLOW = "LED_YELLOW";
	public static final String STYLE_LED_RED = "LED_RED";
	public static final String STYLE_LED_BLUE = "LED_BLUE";
	public static final String STYLE_LED_CYAN = "LED_CYAN";
	public static final String STYLE_LED_WHITE = "LED_WHITE";
	public static final String STYLE_LCD_CYAN = "LCD_CYAN";
	public static final String STYLE_LCD_GREEN = "LCD_GREEN";
	public static final String STYLE_LCD = "LCD";
	public static final String STYLE_LCD_PINK = "LCD_PINK";
	public static final String STYLE_TRANS_RED = "TRANS_RED";
	public static final String STYLE_CLASSIC = "CLASSIC";

	public static final String APP_OF_THE_DAY_CODE_APPLIED = "appoftheday code applied";
	public static final String REMOVE_ADS = "hdn.android.countdown.REMOVE_ADS";

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	

	/**
	 * The year factor needs the long literal 1000L because 1000*60*60*24*365 is 31,536,000,000,
	 * which overflows int; the week product of 604,800,000 and the smaller ones still fit in int
	 * before being widened to long.
	 */
	public static final long MILLISECONDS_IN_YEAR = 1000L * 60 * 60 * 24 * 365;
	public static final long MILLISECONDS_IN_WEEK = 1000 * 60 * 60 * 24 * 7;
	public static final long MILLISECONDS_IN_DAY  = 1000 * 60 * 60 * 24;
	public static final long MILLISECONDS_IN_HOUR = 1000 * 60 * 60;
	public static final long MILLISECONDS_IN_MINUTE = 1000 * 60;
	public static final long MILLISECONDS_IN_SECOND = 1000;

	/**
	 * The second-based factors stay small enough for int arithmetic; the largest, a year, is
	 * 31,536,000.
	 */
	public static final long SECONDS_IN_YEAR = 60 * 60 * 24 * 365;
	public static final long SECONDS_IN_WEEK = 60 * 60 * 24 * 7;
	public static final long SECONDS_IN_DAY  = 60 * 60 * 24;
	public static final long SECONDS_IN_HOUR = 60 * 60;
	public static final long SECONDS_IN_MINUTE = 60;

	public static final String ALARM_TRIGGERED_KEY = "hdn.android.countdown.ALARM_TRIGGERED_KEY";
	public static final String TIMER_ALARM = "hdn.android.countdown.TIMER_ALARM";
	public static final String ALARM_DEFAULT_TONE = "default_tone";
	public static final int TIMER_ALARM_NOTIFY = 8937;

	/**
	 * Purchasable SKUs in a fixed order. The SKU constants are used here before their declarations
	 * further down, which works because they are compile-time constant strings that the compiler
	 * inlines instead of reading fields that are not yet set.
	 */
	public static final ImmutableList<String> IN_APP_SKU_LIST = new ImmutableList.Builder<String>()
	.add(CountdownConstants.PREMIUM_WIDGET_SKU)
	.add(CountdownConstants.CLOUD_BACKUP_SKU)
	.add(CountdownConstants.BUNDLE_FONTS345_SKU)
	.add(CountdownConstants.BUNDLE_FONTS345_ADREMOVE_SKU)
	.add(CountdownConstants.REMOVE_ADS_SKU)
	.build();
	
	/**
	 * Integer weight for each SKU: 1 for single fonts and the font bundle, 2 for backup and the
	 * premium widget, and 4 for the two ad-removal products. Guava's builder rejects duplicate
	 * keys when build runs, so listing a SKU twice makes class initialization throw.
	 */
	public static final ImmutableMap<String, Integer> SKU_REFERRAL_VALUES = new ImmutableMap.Builder<String, Integer>()
	.put(CountdownConstants.IDROID_FONT_SKU, 1)
	.put(CountdownConstants.ROMANTIQUES_FONT_SKU, 1)
	.put(CountdownConstants.FRESHMAN_FONT_SKU, 1)
	.put(CountdownConstants.BUNDLE_FONTS345_SKU, 1)
	.put(CountdownConstants.CLOUD_BACKUP_SKU, 2)
	.put(CountdownConstants.PREMIUM_WIDGET_SKU, 2)
	.put(CountdownConstants.BUNDLE_FONTS345_ADREMOVE_SKU, 4)
	.put(CountdownConstants.REMOVE_ADS_SKU, 4) // testing
	.build();
	
	/**
	 * Two-way map between a reminder choice index and its offset in milliseconds. For example,
	 * index 4 gives 3,600,000, and inverse() maps 3,600,000 back to 4. A bimap needs unique values
	 * as well as unique keys, so two choices with the same offset would throw at build time.
	 */
	public static final ImmutableBiMap<Integer, Long> REMINDER_OFFSET_BIMAP = new ImmutableBiMap.Builder<Integer, Long>()
	.put(0, 0L)
	.put(1, 5L * CountdownConstants.MILLISECONDS_IN_MINUTE)
	.put(2, 15L * CountdownConstants.MILLISECONDS_IN_MINUTE)
	.put(3, 30L * CountdownConstants.MILLISECONDS_IN_MINUTE)
	.put(4, 1L * CountdownConstants.MILLISECONDS_IN_HOUR)
	.put(5, 2L * CountdownConstants.MILLISECONDS_IN_HOUR)
	.put(6, 1L * CountdownConstants.MILLISECONDS_IN_DAY)
	.put(7, 2L * CountdownConstants.MILLISECONDS_IN_DAY)
	.build();
	
	// Recurring 
	// ==========
	
	public static final String RRULE_PREFIX = "RRULE:";
	
	/**
	 * Recurrence codes used as the keys of RRULE_VALUES; a new code without an entry there makes a
	 * lookup return null.
	 */
	public static final int RECURRING_NONE = 0;
	public static final int RECURRING_DAILY = 1;
	public static final int RECURRING_WEEKLY = 2;
	public static final int RECURRING_MONTHLY = 3;
	public static final int RECURRING_YEARLY = 4;
	
	/**
	 * Maps each recurrence code to the FREQ part of an iCalendar-style recurrence rule. For
	 * example, RECURRING_WEEKLY gives FREQ=WEEKLY; while RECURRING_NONE carries no frequency part.
	 */
	public static final ImmutableMap<Integer, String> RRULE_VALUES = new ImmutableMap.Builder<Integer, String>()
	.put(RECURRING_NONE, "")
	.put(RECURRING_DAILY, "FREQ=DAILY;")
	.put(RECURRING_WEEKLY, "FREQ=WEEKLY;")
	.put(RECURRING_MONTHLY, "FREQ=MONTHLY;")
	.put(RECURRING_YEARLY, "FREQ=YEARLY;")
	.build();
	
	// Properties
	// ==========

	public static final String PROPERTY_BADGE_MENU_UPGRADES = "badge.menu.upgrades";
	public static final String PROPERTY_BADGE_MENU_UPGRADES_ACK = "badge.menu.upgrades.ack";
	public static final String PROPERTY_SHOW_COUNTDOWN_DETAILS = "countdown.showdetails";
	public static final String PROPERTY_CLOUD_BACKUP_ENABLE = "cloud.backup.enabled";
	
	/**
	 * Nine equal entries of 500 ms, so every phase of the pattern has the same length.
	 */
	public static final long[] ALARM_VIBRATE_PATTERN = {500, 500, 500, 500, 500, 500, 500, 500, 500};
	
	// Fonts
	// =====
	public static final String ROMANTIQUES_FONT_SKU = "font.romantiques";
	public static final String FRESHMAN_FONT_SKU = "font.freshman";
	public static final String IDROID_FONT_SKU = "font.idroid";

	// In-app products
	// ===============
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public static final String BUNDLE_FONTS345_SKU = "bundle.fonts345";
	public static final String BUNDLE_FONTS345_ADREMOVE_SKU = "bundle.fonts345_adremove";

	public static final String CLOUD_BACKUP_SKU = "cloud.backup";

	public static final String PREMIUM_WIDGET_SKU = "widget.premium";

	public static final String REMOVE_ADS_SKU = "remove_ads.test";
	
	// Share apps
	// ==============
	
	public static final ResolveInfo FACEBOOK_INFO = new ResolveInfo();
	public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
	public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
	public static final String GOOGLE_PLUS_PACKAGE_NAME = "com.google.android.apps.plus";
	public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";

	static {
		// A new ResolveInfo has a null activityInfo, so one is created here before its package
		// name is set; no other field of either object is filled in.
		FACEBOOK_INFO.activityInfo = new ActivityInfo();
		FACEBOOK_INFO.activityInfo.packageName = FACEBOOK_PACKAGE_NAME;
	}
	
	/**
	 * Package names accepted as share targets, including the four named constants above;
	 * membership checks on this ImmutableSet are hash lookups, and null elements are rejected at
	 * construction.
	 */
	public static final Set<String> APPROVED_SHARE_APPS = ImmutableSet.of(
			FACEBOOK_PACKAGE_NAME, TWITTER_PACKAGE_NAME,
			GOOGLE_PLUS_PACKAGE_NAME, INSTAGRAM_PACKAGE_NAME,
			"com.viber.voip", "com.whatsapp", "jp.naver.line.android", "com.facebook.orca",
			"com.skype.raider", "com.sgiggle.production", "com.kakao.talk", "com.jb.gosms",
			"com.tencent.mm", "com.tumblr", "kik.android", "com.yahoo.mobile.client.android.im",
			"com.snapchat.android");
	
	// Default Styles
	// =============
	
	public static final ImmutableList<Style> DEFAULT_STYLES = ImmutableList.of(
			Style.newBuilder().withId(0).withName("CLASSIC").withColor(0xFFFF0000).withBgColor(0xA2202020).withDocId("DEFAULT_SKIN").withTitleColor(0xFFFFFFFF).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_GREEN").withColor(0xFF00FF00).withBgColor(0xA2202020).withId(1).withTitleColor(0xFF00FF00).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_WHITE").withColor(0xFFB5B5B5).withBgColor(0xA2202020).withId(2).withTitleColor(0xFFB0B0B0).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_RED").withColor(0xFFFF0000).withBgColor(0xA2202020).withId(3).withTitleColor(0xFFFF0000).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_BLUE").withColor(0xFF31B5F7).withBgColor(0xA2202020).withId(4).withTitleColor(0xFF32B3F4).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_YELLOW").withColor(0xFFFFFF6B).withBgColor(0xA2202020).withId(5).withTitleColor(0xFFFFFE6E).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LED_CYAN").withColor(0xFF00FFFF).withBgColor(0xA2202020).withId(6).withTitleColor(0xFF00FFFF).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LCD").withColor(0xFF06110D).withBgColor(0xFFADBDAD).withId(7).withTitleColor(0xFF06110D).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LCD_CYAN").withColor(0xFF06110D).withBgColor(0xFF00ACC1).withId(8).withTitleColor(0xFF06110D).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("LCD_GREEN").withColor(0xFF06110D).withBgColor(0xFF73B542).withId(9).withTitleColor(0xFF06110D).withFontId(0).withBorderColor(0xFF6E6E6E).build(),
			Style.newBuilder().withName("TRANS_RED").withColor(0xFFFF0000).withBgColor(0x00000000).withId(10).withTitleColor(0xFFFF0000).withFontId(0).withBorderColor(0x00000000).build(),
			Style.newBuilder().withName("LCD_PINK").withColor(0xFF06110D).withBgColor(0xEFFF7FED).withId(11).withTitleColor(0xFF06110D).withFontId(0).withBorderColor(0xFF6E6E6E).build()
	);

}
