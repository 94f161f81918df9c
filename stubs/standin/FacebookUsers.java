// Stand-in for Facebook's user records behind its Graph API: the profile (id, name, first_name, last_name, email, ...) each
// access token belongs to, as a test registers it. The Firebase stand-in's Facebook sign-in reads it, as the real server asks Facebook.
package standin;

import java.util.HashMap;
import java.util.Map;

public class FacebookUsers {
    private static final Map<String, Map<String, Object>> BY_TOKEN = new HashMap<String, Map<String, Object>>();

    /** Test hook, never called by the app: the token belongs to the user with this profile ("id" is the Facebook user id). */
    public static synchronized void add(String token, Map<String, Object> profile) {
        BY_TOKEN.put(token, new HashMap<String, Object>(profile));
    }

    /** The profile of the token's user, or null for a token Facebook does not know. */
    public static synchronized Map<String, Object> profile(String token) {
        Map<String, Object> profile = BY_TOKEN.get(token);
        return profile == null ? null : new HashMap<String, Object>(profile);
    }
}
