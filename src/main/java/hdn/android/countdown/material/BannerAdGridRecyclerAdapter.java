/*
 * Wraps another RecyclerView adapter and inserts full-width MoPub banner rows into a grid at
 * spaced, partly random positions. rebuildMapping fills originalPositions, which maps each outer
 * position either to the wrapped adapter's position or to a negative value that marks an ad. Every
 * other method reads that map to decide whether to handle a position itself or pass it to the
 * wrapped adapter. The map is rebuilt and the list refreshed when the wrapped data changes or the
 * remove-ads flag flips. Ad holders register themselves in adHolders so their ad views can be
 * destroyed when the adapter leaves the RecyclerView.
 */
package hdn.android.countdown.material;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.AdUtils;
import com.mopub.mobileads.MoPubView;
import com.fendedor.fncd.model.User;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.UserProfileChanged;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public final class BannerAdGridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    private final RecyclerView.Adapter wrappedAdapter;
    @NonNull
    private final HashMap<Integer, Integer> originalPositions;
    private static final Random random = new Random();

    /**
     * Position of the first ad, which also scales the random gap between later ads.
     */
    private int adInterval = 3;

    @NonNull
    private final HashMap<String, BannerAdViewHolder> adHolders;
    @Nullable
    private RecyclerView recyclerView;
    private boolean removeAds;

    private User user;

    public BannerAdGridRecyclerAdapter(@NonNull RecyclerView.Adapter wrappedAdapter, int adInterval) {
        removeAds = CountdownApplication.getInstance().hasRemoveAd();
        user = CountdownApplication.getInstance().getDatastore().getUser();

        this.adInterval = adInterval;
        this.wrappedAdapter = wrappedAdapter;
        originalPositions = new HashMap<>();

        adHolders = new HashMap<>();

        setStableIdsInternal(this.wrappedAdapter.hasStableIds()
        );
        rebuildMapping();

        // Only whole-data changes are observed. The mapping is rebuilt before notifying so
        // positions read during rebinding are current.
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebuildMapping();
                notifyDataSetChanged();
            }
        });

    }

    private void rebuildMapping() {
        originalPositions.clear();
        int itemCount = wrappedAdapter.getItemCount();
        int offset = 0;

        // With ads removed, nextAd is -1, which no index matches, so every position maps straight
        // through.
        int nextAd = removeAds ? -1 : adInterval;

        // offset counts the ads inserted so far as a negative number, so i + offset is the wrapped
        // position. An ad is only placed while a wrapped item remains, so an ad row is always
        // followed by a real one. Example: 5 items with interval 3 give outer 0, 1 and 2 mapped to
        // 0, 1 and 2, outer 3 as the ad -5435, and outer 4 and 5 mapped to 3 and 4.
        for (int i = 0; i + offset < itemCount; ++i) {
            if (i == nextAd) {
                // ad slots map to negative values, which also serve as their ids
                offset--;
                originalPositions.put(i, offset - AD_ID_OFFSET);
                // The next ad lands 5 to 9 intervals plus one row later: with interval 3 and the
                // first ad at 3, that is position 19 to 31.
                nextAd = randomAdPosition(i);
            } else {
                originalPositions.put(i, i + offset);
            }
        }
    }

    /**
     * Subtracted from the running offset to form ad markers, so the first ad is stored as -1 -
     * 5434 = -5435.
     */
    private final static int AD_ID_OFFSET = 5434;

    private int randomAdPosition(int prevAdPos) {
        return prevAdPos + (5 + random.nextInt(5)) * adInterval + 1;
    }

    public int getOriginalPosition(int position) {
        // Unboxes the stored Integer, so a position outside the map throws a NullPointerException.
        return originalPositions.get(position);
    }

    public int getItemCount() {
        return originalPositions.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder item;
        // 48 is the ad view type. The wrapped adapter's own types must differ from it, or its rows
        // would be built as banners.
        if (viewType == 48) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_ad_grid_item, parent, false);
            item = new BannerAdViewHolder(itemView);
        } else {
            item = wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
        return item;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isAd(position)) {
            ((BannerAdViewHolder) holder).bindItem();
        } else {
            wrappedAdapter.onBindViewHolder(holder, getOriginalPosition(position));
        }
    }

    public boolean isAd(int position) {
        // A position is an ad when its mapped value is negative; with ads removed, the mapping
        // holds no negative values.
        return (!removeAds && originalPositions.get(position) < 0);
    }

    public boolean isRemoveAds() {
        return removeAds;
    }

    /**
     * Only a real change rebuilds the mapping and refreshes the whole list.
     */
    public void setRemoveAds(boolean removeAds) {
        if (this.removeAds != removeAds) {
            this.removeAds = removeAds;
            rebuildMapping();
            notifyDataSetChanged();
        }
    }

    public int getItemViewType(int position) {
        return isAd(position) ? 48 : wrappedAdapter.getItemViewType(getOriginalPosition(position));
    }

    /**
     * Applies the setting to this adapter and to the wrapped one so their ids stay consistent.
     */
    public void setHasStableIds(boolean hasStableIds) {
        setStableIdsInternal(hasStableIds);
        wrappedAdapter.setHasStableIds(hasStableIds);
    }

    public void destroy() {
    }

    /**
     * When the wrapped adapter lacks stable ids, every row reports NO_ID; otherwise real rows pass
     * through the wrapped adapter's ids.
     */
    public long getItemId(int position) {
        // Ad rows reuse their negative mapping value as their id.
        return !wrappedAdapter.hasStableIds()
                ? RecyclerView.NO_ID : (this.isAd(position)
                ? originalPositions.get(position)
                : this.wrappedAdapter.getItemId(this.getOriginalPosition(position)));
    }

    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Ad holders get the default handling and all other holders go to the wrapped adapter that
        // created them; the view callbacks below split the same way.
        return holder instanceof BannerAdViewHolder
                ? super.onFailedToRecycleView(holder)
                : wrappedAdapter.onFailedToRecycleView(holder);
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof BannerAdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof BannerAdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof BannerAdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // Requires a GridLayoutManager; any other layout manager makes this cast throw.
        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ads take every span so each banner fills a whole grid row; real items take one
                // span.
                return isAd(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        // Destroys every ad view this adapter has created once it leaves the RecyclerView.
        for (BannerAdViewHolder holder : adHolders.values()) {
            holder.destroy();
        }
    }

    private void setStableIdsInternal(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }


    public class BannerAdViewHolder extends RecyclerView.ViewHolder {
        public final MoPubView adView;
        /**
         * Random key under which the holder registers itself in adHolders.
         */
        public final String id = UUID.randomUUID().toString();

        public BannerAdViewHolder(View viewItem) {
            super(viewItem);
            adView = (MoPubView) viewItem.findViewById(R.id.adview);
            // Passes the user held by the adapter at the moment this holder is created.
            AdUtils.initAds(adView, user);
            adHolders.put(id, this);
        }

        public void bindItem() {
        }

        public void destroy() {
            // Failures while destroying an ad view are ignored, so the loop over the other holders
            // continues.
            try {
                adView.destroy();
            } catch (Exception e) {
            }
        }
    }


    public void onEventMainThread(AppFeatureChanged appFeatureChanged) {
        String feature = appFeatureChanged.feature;
        // Only the "remove_ads.test" feature toggles ads here; any value but exactly "true" shows
        // them.
        if ("remove_ads.test".equals(feature)) {
            boolean removeAds = "true".equals(appFeatureChanged.value);
            if (removeAds != this.removeAds) {
                this.removeAds = removeAds;
                rebuildMapping();
                notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(UserProfileChanged userProfileChanged) {
        this.user = userProfileChanged.user;
        // A null user or an empty id falls back to the anonymous user before the list is redrawn.
        if (user == null || TextUtils.isEmpty(user.getUserId()))
            this.user = User.ANONYMOUS;
        this.notifyDataSetChanged();
    }
}
