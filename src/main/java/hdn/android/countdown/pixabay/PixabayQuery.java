/*
 * Pages through the results of one search, caching photos by absolute position in a sparse array
 * and fetching missing pages on demand. getItem returns whatever is loaded and, for a gap,
 * requests the page that contains it. pageSet records pages already requested, so repeated lookups
 * send no duplicate requests. When a page arrives, its photos are stored, itemCount is set to the
 * server's total hits, and an update event is posted so listening adapters refresh. QueryBuilder
 * shares instances by language and search string.
 */
package hdn.android.countdown.pixabay;

import android.util.Log;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.eventbus.PixabayQueryUpdateEvent;
import hdn.android.countdown.util.MyCallback;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PixabayQuery {

    public final static String TAG = PixabayQuery.class.getName();
    private static final int pageSize = PixabayClient.pageSize;
    private static final PixabayClient pixabayClient = PixabayClient.getInstance();

    private SparseArray<PixabayPhoto> items = new SparseArray<>();
    private int itemCount;
    private String searchString;
    private String languageCode;
    private final Set<Integer> pageSet = new HashSet<>();

    private PixabayQuery(String searchString, String languageCode) {
        this.searchString = searchString;
        this.languageCode = languageCode;
    }

    public void startQuery(MyCallback cb) {
        search(1, cb);
    }

    private synchronized void search(final int page, final MyCallback callback) {
        // While itemCount is still 0 (no response yet, or a search with no hits), the page is
        // requested again even if already in pageSet. Otherwise the callback reports success at
        // once, even if that page's response is still pending.
        if (pageSet.contains(page) && itemCount > 0) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            Log.d(TAG, "fetch page " + page);
            Callback<PixabayResult> searchCallback = new Callback<PixabayResult>() {
                @Override
                public void success(PixabayResult pixabayResult, Response response) {
                    itemCount = pixabayResult.getTotalHits();
                    // For example, page 3 with a page size of 20 fills positions 40 to 59.
                    int startPosition = (page - 1) * pageSize;
                    int counter = 0;
                    for (PixabayPhoto item : pixabayResult.getHits()) {
                        items.put(startPosition + counter++, item);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    // The event carries this query, and the two adapters' onEvent methods react to
                    // it by refreshing.
                    EventBus.getDefault().post(new PixabayQueryUpdateEvent(PixabayQuery.this));
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.onError();
                    }
                    // Dropping the page from the set lets a later getItem in that range request it
                    // again.
                    pageSet.remove(page);
                }
            };
            pixabayClient.doSearch(searchString, page, searchCallback);
            pageSet.add(page);
        }
    }

    public PixabayPhoto getItem(int position) {
        PixabayPhoto pixabayPhoto = items.get(position);
        if (pixabayPhoto == null) {
            // For example, position 45 maps to 45 / 20 + 1 = page 3, whose response fills
            // positions 40 to 59.
            search(position / pageSize + 1, null);
        }
        return pixabayPhoto;
    }

    public int getItemCount() {
        return itemCount;
    }

    public static QueryBuilder newBuilder() {
        return new QueryBuilder();
    }

    public static class QueryBuilder {
        /**
         * Keys are held weakly, so an entry can be cleared once nothing else holds its key string,
         * after which build creates a fresh query with no loaded photos.
         */
        private static final WeakHashMap<String, PixabayQuery> queryMap = new WeakHashMap<>();
        private String searchString;
        private String languageCode = "en";

        public QueryBuilder withSearchString(String searchString) {
            this.searchString = searchString;
            return this;
        }

        public QueryBuilder withLanguageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public PixabayQuery build() {
            // A null search string becomes "en|null", so every default query maps to the same
            // cache entry.
            String queryString = languageCode + "|" + searchString;
            PixabayQuery query = queryMap.get(queryString);
            if (query == null) {
                query = new PixabayQuery(searchString, languageCode);
                queryMap.put(queryString, query);
            }
            return query;
        }
    }
}
