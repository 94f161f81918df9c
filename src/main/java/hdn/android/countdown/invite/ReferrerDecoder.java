/*
 * Parses a referrer string. The whole string is URL-decoded once and kept, along with a re-encoded
 * copy. The decoded form is then split into "&"-separated key=value pairs to read the four utm_*
 * fields. A field whose key is absent stays null.
 */
package hdn.android.countdown.invite;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferrerDecoder {

    public final String referrer;
    public final String decodedReferrer;
    public final String encodedReferrer;
    public final String source;
    public final String medium;
    public final String campaign;
    public final String content;

    private ReferrerDecoder(String referrer) throws UnsupportedEncodingException {
        this.referrer = referrer;
        // For example, "utm_source%3Dmail%26utm_medium%3Demail" decodes to
        // "utm_source=mail&utm_medium=email", giving source "mail" and medium "email".
        decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
        encodedReferrer = URLEncoder.encode(decodedReferrer, "UTF-8");
        Map<String, String> params = splitQuery(decodedReferrer);
        source = params.get("utm_source");
        medium = params.get("utm_medium");
        campaign = params.get("utm_campaign");
        content = params.get("utm_content");
    }

    public static Map<String, String> splitQuery(String url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        // Keys and values are decoded again here. A pair without "=" makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException. When a key repeats, the later
        // value replaces the earlier one.
        String[] pairs = url.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    public static ReferrerDecoder decode(String url) throws UnsupportedEncodingException{
        return new ReferrerDecoder(url);
    }
}
