/*
 * Sends image searches through a Retrofit RestAdapter, one request per results page. Each call
 * starts from a fixed set of default parameters: vertical orientation, newest first, safe search
 * and 20 per page. It then adds the page number and either the URL-encoded search text or, when
 * there is none, a request for editor's choice images instead. Results go asynchronously to the
 * Retrofit callback the caller passes in.
 */
package hdn.android.countdown.pixabay;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableMap;

import hdn.android.countdown.util.CountdownUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public class PixabayClient {

    private static final String BACKGROUND_SERVER_ENDPOINT = "http://bg.example:8080/proxy/pixabay";
    /**
     * PixabayQuery also uses this value to map list positions to pages, so the page size sent to
     * the server and that mapping always agree.
     */
    public final static int pageSize = 20;
    private static final ImmutableMap<String, String> default_options = new ImmutableMap.Builder<String, String>()
            .put("username", "demo-user")
            .put("key", "YOUR_PIXABAY_API_KEY")
            .put("orientation", "vertical")
            .put("order", "latest")
            .put("safesearch", "true")
            .put("per_page", String.valueOf(pageSize)).build();
    private static final String TAG = "PixabayClient";

    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    static class PixabayClientHolder {
        private static final PixabayClient INSTANCE = new PixabayClient();

        private PixabayClientHolder() {
        }
    }

    public static PixabayClient getInstance() {
        return PixabayClientHolder.INSTANCE;
    }

    private static final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(BACKGROUND_SERVER_ENDPOINT).build();
    private static final Pixabay pixabay = restAdapter.create(Pixabay.class);

    public void doSearch(int page, Callback<PixabayResult> callback) {
        doSearch("", page, callback);
    }

    public void doSearch(String query, int page, Callback<PixabayResult> callback) {
        Log.d(TAG, "doSearch");
        String encodedQuery = null;
        Map<String, String> options = new LinkedHashMap<>();

        options.putAll(default_options);
        options.put("editors_choice", "false");
        options.put("page", page + "");
        // If encoding fails, encodedQuery stays null, so the request falls through to the
        // editor's-choice branch below.
        if (!TextUtils.isEmpty(query)) {
            try {
                // The text is encoded here because the QueryMap turns off Retrofit's own value
                // encoding, which would otherwise encode it a second time.
                options.put("q", encodedQuery = CountdownUtils.urlEncode(query));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        if (TextUtils.isEmpty(encodedQuery)) {
            options.remove("q");
            options.put("editors_choice", "true");
        }

        pixabay.searchPixabay(options, callback);
    }

    interface Pixabay {
        @GET("/")
        void searchPixabay(@QueryMap(encodeValues = false) Map<String, String> options, Callback<PixabayResult> callback);
    }

}
