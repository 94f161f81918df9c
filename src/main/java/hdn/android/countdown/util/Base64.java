package hdn.android.countdown.util;

/**
 * Web-safe Base64 (RFC 4648 "base64url", '-' and '_' for '+' and '/', with padding), as used for
 * hashes and ids.
 */
public class Base64 {

    public static String encodeWebSafe(byte[] source, boolean doBreakLines) {
        int flags = android.util.Base64.URL_SAFE;
        if (!doBreakLines) {
            flags |= android.util.Base64.NO_WRAP;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
