/*
 * Static helpers for the countdown app: digit counts, time-zone labels, dialogs, stream copies,
 * hashing, ad setup, reminder index/offset conversion, bitmap sampling, background images, alarm
 * tones, weekday counts and a small RRULE builder. Background handling runs through
 * getLocalBackground, which maps a remote URL to a stored local copy via the datastore's
 * background map. When no copy is known, it queues a DownloadImageJob. setViewBackground then
 * loads whichever URI results into an ImageView with Picasso.
 */
package hdn.android.countdown.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.mopub.mobileads.MoPubView;
import com.squareup.okhttp.Request;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.User;
import hdn.android.countdown.job.DownloadImageJob;
import hdn.android.countdown.view.FontProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public class CountdownUtils {
    public static final String TRUE_STRING = "true";
    public static final String S3_BUCKET = "final-countdown";
    public static final String HTTP = "http";
    public static final String S3_BASE_URL = "https://s3.amazonaws.com/" + S3_BUCKET + "/";
    public static final String S3_BACKGROUND_KEY_PREFIX = "background/";

    /**
     * Counts base-ten digits by repeated division, so zero and negative numbers count as one
     * digit. The result is never below min: numDigits(7, 2) returns 2 and numDigits(12345, 2)
     * returns 5.
     */
    public static int numDigits(long num, int min) {
        int numDigits = 1;

        while (num >= 10) {
            num /= 10;
            numDigits++;
        }

        if (numDigits > min) {
            return numDigits;
        } else {
            return min;
        }
    }

    public static int numDigits(long num) {
        return numDigits(num, 1);
    }

    public static String getTimeZoneName(TimeZone tz) {
        // Uses the offset at the current moment, so daylight saving time is included.
        int millis = tz.getOffset(Calendar.getInstance().getTimeInMillis());

        int millisAbs = Math.abs(millis);

        StringBuilder sb = new StringBuilder();

        sb.append("GMT");

        if (millis < 0) {
            sb.append('-');
        } else {
            sb.append('+');
        }

        // Whole hours of the offset, and then minutes; an offset of -19,800,000 ms becomes
        // "GMT-5:30".
        sb.append(millisAbs / (60 * 60 * 1000));
        sb.append(':');

        // Minutes past the hour, padded to two digits below.
        int minutes = (millisAbs / (60 * 1000)) % 60;

        if (minutes < 10) {
            sb.append('0');
        }

        sb.append(minutes);

        // Returns three lines: the zone ID, its display name and the GMT label in parentheses.
        return String.format("%1$s\n%2$s\n(%3$s)", tz.getID(), tz.getDisplayName(), sb);
    }

    public static ProgressDialog createProgressDialog(Context ctx) {
        ProgressDialog progressDialog = new ProgressDialog(ctx);

        // show throws BadTokenException when the context's window is no longer valid. The dialog
        // is still configured and returned, just not shown.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

        progressDialog.setCancelable(false);

        progressDialog.setContentView(R.layout.progress_dialog);

        return progressDialog;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Any exception ends the copy silently, and
     * neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];

            while (true) {
                int count = is.read(bytes, 0, 1024);

                if (count == -1) {
                    break;
                }

                os.write(bytes, 0, count);
            }
        } catch (Exception ex) { }
    }

    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(context.getResources().getString(R.string.ok_label),
                                                                               null).create().show();
    }

    public static File getBackgroundDir(Context ctx) {
        File backgroundDir = new File(ctx.getFilesDir(), ctx.getString(R.string.background_dir));

        if (!backgroundDir.exists()) {
            backgroundDir.mkdirs();
        }

        return backgroundDir;
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset. Each byte is padded to two
     * lowercase digits, so 0x0a becomes "0a". Returns an empty string if MD5 is unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : hash) {
                String hex = Integer.toHexString(b & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String createUniqueHash(String text) {
        return createUniqueHash(text, 7);
    }

    /**
     * Returns true for URLs starting with http that contain a CloudFront or s3.amazonaws host, and
     * false for null or empty paths.
     */
    public static boolean isS3Url(String path) {
        boolean result = false;

        if (TextUtils.isEmpty(path)) {
            result = false;
        } else {
            if (path.startsWith("http")) {
                if (path.contains(".cloudfront") || path.contains("cloudfront.fncd.net") || path.contains("s3.amazonaws")) {
                    result = true;
                }
            } else if (path.startsWith(S3_BASE_URL)) {
                result = true;
            }
        }

        return result;
    }

    public static String createUniqueHash(String text, int size) {
        MessageDigest digest;
        String result = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            // Takes the web-safe Base64 encoding of the MD5 digest, cuts it to size characters and
            // replaces a leading '-' with '_'. substring throws if size exceeds the encoded
            // length; null is returned only when MD5 is unavailable.
            result = Base64.encodeWebSafe(digest.digest(), false).substring(0, size).replaceFirst("^-", "_");
        } catch (NoSuchAlgorithmException e) {
            Log.e("createUniqueHash", "error creating unique hash", e);
        }

        return result;
    }

    /**
     * Keywords and targeting extras are set only for a user with keywords. Existing local extras
     * are merged in afterwards, so they win on duplicate keys. The ad is loaded in every case.
     */
    public static void initMopubAds(Context context, MoPubView advertView, User currentUser) {
        advertView.setAdUnitId(context.getResources().getString(R.string.mopub_ad_unit_id));

        if ((currentUser != null) && !TextUtils.isEmpty(currentUser.getMopubKeywords())) {
            advertView.setKeywords(currentUser.getMopubKeywords());
            Map<String, Object> targetingParams = new HashMap<String, Object>();
            targetingParams.put("user", currentUser);
            targetingParams.put("user_gender", currentUser.getGender());
            targetingParams.put("user_age", currentUser.getAge());

            if (advertView.getLocalExtras() != null) {
                targetingParams.putAll(advertView.getLocalExtras());
            }

            advertView.setLocalExtras(targetingParams);
        }

        advertView.loadAd();
    }

    /**
     * Values below the map size are already indices and are returned as they are. Larger values
     * are treated as offsets and must be present in the inverse map.
     */
    public static int getReminderIndex(long reminderTime) {
        if (reminderTime >= CountdownConstants.REMINDER_OFFSET_BIMAP.size()) {
            return CountdownConstants.REMINDER_OFFSET_BIMAP.inverse().get(reminderTime);
        } else {
            return (int) reminderTime;
        }
    }

    /**
     * Reverse of getReminderIndex: an index is turned into its offset, and larger values are
     * already offsets and pass through unchanged.
     */
    public static long getReminderOffset(long reminderTime) {
        if (reminderTime < CountdownConstants.REMINDER_OFFSET_BIMAP.size()) {
            return CountdownConstants.REMINDER_OFFSET_BIMAP.get((int) reminderTime);
        } else {
            return reminderTime;
        }
    }

    /**
     * For a 4000x3000 image with a requested 1000x750, the halves are 2000x1500. At 1 both exceed
     * the request, so the size doubles to 2; at 2, 1000 > 1000 fails. The result is 2, which
     * decodes to 2000x1500.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((height > reqHeight) || (width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static String urlEncode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF-8");
    }

    public static String getExtension(String uri) {
        if (uri == null) {
            return "";
        }

        int dot = uri.lastIndexOf(".");

        if (dot > 0) {
            String ext = uri.substring(dot);

            if (ext.length() > 5) {
                ext = "";
            }

            return ext;
        } else {
            return "";
        }
    }

    /**
     * Blocks on the network. The streams are closed whether or not the copy throws.
     */
    public static File downloadImageToFile(String url, File f) throws IOException, InterruptedException {
        com.squareup.okhttp.Response response;
        CountdownApplication countdownApp = CountdownApplication.getInstance();
        // execute runs the request synchronously on the calling thread, and the body is then
        // written into f, replacing its contents.
        response = countdownApp.getHttpClient().newCall(new Request.Builder().url(url).build()).execute();

        InputStream is = response.body().byteStream();
        FileOutputStream os = new FileOutputStream(f);
        try {
            byte[] data = new byte[1024];
            int read;

            while ((read = is.read(data)) != -1) {
                os.write(data, 0, read);
            }
        } finally {
            is.close();
            os.close();
        }

        return f;
    }

    public static String getLocalBackground(String uri) {
        return getLocalBackground(uri, false);
    }

    /**
     * Only http(s) URIs are looked up; any other input is returned unchanged. With checkFile, a
     * stored local path whose file is missing or cannot be parsed is blanked in the map. With no
     * local copy, a download job is queued and the remote URI is returned; otherwise the local URI
     * is returned.
     */
    public static String getLocalBackground(String uri, boolean checkFile) {
        String localUri = null;

        if (!TextUtils.isEmpty(uri) && uri.startsWith(HTTP)) {
            CountdownApplication countdownApp = CountdownApplication.getInstance();
            Properties props = countdownApp.getDatastore().getBackgroundMap();
            localUri = props.getProperty(uri);

            if (checkFile && !TextUtils.isEmpty(localUri)) {
                // if we need to check if the local background might exist
                try {
                    Uri localUriParsed = Uri.parse(localUri);

                    File file = new File(localUriParsed.getPath());

                    if (!file.exists()) {
                        props.setProperty(uri, "");
                        localUri = null;
                    }
                } catch (Exception ex) {
                    props.setProperty(uri, "");
                    localUri = null;
                }
            }

            if (TextUtils.isEmpty(localUri)) {
                DownloadImageJob downloadJob = new DownloadImageJob(uri);
                countdownApp.getJobManager().addJob(downloadJob);
                countdownApp.getJobManager().start();
            } else {
                uri = localUri;
            }
        }

        return uri;
    }

    public static void setViewBackground(ImageView view, String uri, boolean reset) {
        if (view == null) {
            throw new IllegalArgumentException("view argument can't be null");
        }

        // reset becomes checkFile, so a reset also drops map entries whose files have been
        // deleted.
        String backgroundUri = getLocalBackground(uri, reset);

        // An empty result clears the image instead of loading it.
        if (TextUtils.isEmpty(backgroundUri)) {
            view.setImageDrawable(null);
        } else if (backgroundUri.startsWith(HTTP)) {
            CountdownApplication.getInstance()
                                .getPicasso()
                                .load(backgroundUri)
                                .fit()
                                .centerCrop()
                                .into(view);
        } else {
            Uri uriParsed = Uri.parse(backgroundUri);

            if (uriParsed != null) {
                CountdownApplication.getInstance()
                                    .getPicasso()
                                    .load(uriParsed)
                                    .fit()
                                    .centerCrop()
                                    .into(view);
            }
        }
    }

    /**
     * Tries the given string, then the default notification tone, then the default ringtone, then
     * the bundled raw tone. Any exception also falls back to the bundled tone.
     */
    public static Uri getAlarmToneUri(Context context, String strUri) {
        Uri alarmToneUri = null;

        try {
            if (strUri != null) {
                alarmToneUri = Uri.parse(strUri);
            }

            if (alarmToneUri == null) {
                alarmToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (alarmToneUri == null) {
                    alarmToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }

                if (alarmToneUri == null) {
                    alarmToneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/gts_pips2");
                }
            }
        } catch (Exception ex) {
            alarmToneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/gts_pips2");
        }

        return alarmToneUri;
    }

    /**
     * Fonts missing from the map give false and free fonts give true. Paid fonts depend on whether
     * the profile's sku has been purchased as an upgrade.
     */
    public static boolean hasFont(CountdownApplication application, int font) {
        FontProfile profile = Style.fontProfileMap.get(font);

        if (profile != null) {
            if (profile.purchaseRequired()) {
                return application.hasUpgrade(profile.sku);
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Packs the 128 random bits big-endian into 16 bytes and encodes them as web-safe Base64.
     */
    public static String generateRandomUUIDBase64() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeWebSafe(bb.array(), false);
    }

    /**
     * Uses the low 64 bits of the doc id when it parses as a UUID. When it does not parse, or is
     * null, the event's target time is used instead.
     */
    public static long getLongId(Event e) {
        long longId;

        try {
            longId = UUID.fromString(e.getDocId()).getLeastSignificantBits();
        } catch (Exception ex) {
            longId = e.getTargetTime();
        }

        return longId;
    }

    public static boolean supportsViewElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * time is in seconds from now: positive for the future, negative for the past. The earlier of
     * now and now+time becomes the start, so the span is always non-negative.
     */
    public static long calculateWeekdays(long time) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        long days = 0;
        long timeDifferenceMillis = time * 1000l;

        if (timeDifferenceMillis > 0) {
            endDate.setTimeInMillis(endDate.getTimeInMillis() + timeDifferenceMillis);
        } else {
            startDate.setTimeInMillis(startDate.getTimeInMillis() + timeDifferenceMillis);
        }

        long startTime = startDate.getTimeInMillis();
        long endTime = endDate.getTimeInMillis();

        long diffTime = endTime - startTime;

        // Integer division drops any partial day.
        long diffDays = diffTime / (1000 * 60 * 60 * 24);

        // account for every 7 days in between start and end has 5 work days
        long weekDays = diffDays / 7 * 5;
        days += weekDays;

        // add the number of weekdays for the remainder of diff days
        startDate.add(Calendar.DAY_OF_MONTH, (int) diffDays / 7 * 7);
        // Stepping begins one day past the skipped weeks, so the start day itself is never
        // counted.
        startDate.add(Calendar.DAY_OF_MONTH, 1);
        Calendar currentDate = startDate;

        while (currentDate.before(endDate)) {
            int day = currentDate.get(Calendar.DAY_OF_WEEK);

            if ((day != Calendar.SATURDAY) && (day != Calendar.SUNDAY)) {
                days++;
            }

            currentDate.add(Calendar.DATE, 1);
        }

        return days;
    }

    /**
     * Builds an RRULE containing only FREQ. setFrequency must be called before build, and a parse
     * failure returns null.
     */
    public static class RRuleBuilder {
        private Frequency frequency;

        public void setFrequency(Frequency freq) {
            frequency = freq;
        }

        public RRule build() {
            try {
                return new RRule("RRULE:FREQ=" + frequency.toString());
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
