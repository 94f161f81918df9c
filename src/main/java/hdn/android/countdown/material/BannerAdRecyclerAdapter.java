/*
 * Wraps another RecyclerView adapter and inserts MoPub banner rows at the fixed outer positions 1,
 * 7, 13 and 23 of a list. rebuildMapping uses isAd to fill originalPositions, mapping each outer
 * position to a wrapped position or to a negative ad marker. The binding, view-type and id methods
 * use isAd and that map to serve the ads themselves and pass every other row to the wrapped
 * adapter. The mapping is rebuilt when the wrapped data changes or the remove-ads flag flips. The
 * banner holders registered in adHolders are destroyed when the adapter is detached or destroy is
 * called.
 */
package hdn.android.countdown.material;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import java.util.UUID;

public class BannerAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = BannerAdRecyclerAdapter.class.getName();

    @NonNull
    private final RecyclerView.Adapter wrappedAdapter;
    @NonNull
    private final HashMap<Integer, Integer> originalPositions;

    @NonNull
    private final HashMap<String, BannerAdViewHolder> adHolders;
    @Nullable
    private RecyclerView recyclerView;
    private boolean removeAds;

    private User user;

    public BannerAdRecyclerAdapter(@NonNull RecyclerView.Adapter wrappedAdapter) {
        removeAds = CountdownApplication.getInstance().hasRemoveAd();
        user = CountdownApplication.getInstance().getDatastore().getUser();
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

        // offset counts the ads so far as a negative number, so i + offset is the wrapped
        // position, and an ad is placed only while a wrapped item remains. Example: 5 items give 6
        // rows. Outer 0 maps to 0, outer 1 is the ad -235, and outer 2 to 5 map to 1 to 4. The
        // slots at 7, 13 and 23 appear only in longer lists.
        for (int i = 0; i + offset < itemCount; ++i) {
            // isAd reads removeAds, so the flag must be updated before this rebuild runs, as
            // setRemoveAds and the event handler do.
            if (isAd(i)) {
                // ad slots map to negative values, which also serve as their ids
                offset--;
                originalPositions.put(i, offset - AD_ID_OFFSET);
            } else {
                originalPositions.put(i, i + offset);
            }
        }
    }
    /**
     * Subtracted from the running offset to form ad markers, so the first ad is stored as -235 and
     * the second as -236.
     */
    private final static int AD_ID_OFFSET = 234;

    public int getOriginalPosition(int position) {
        // Unboxes the stored Integer, so a position outside the map throws a NullPointerException.
        return originalPositions.get(position);
    }

    public int getItemCount() {
        return originalPositions.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder item;
        // -48 is the ad view type. The wrapped adapter's own types must differ from it, or its
        // rows would be built as banners.
        if (viewType == -48) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_ad_item, parent, false);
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
        // The slots are fixed positions rather than values read from the mapping, so they are the
        // same in any list long enough to reach them.
        return (!removeAds &&
                (position == 1 || position == 7 || position == 13 || position == 23)
        );
    }

    public boolean isRemoveAds() {
        return removeAds;
    }

    public void setRemoveAds(boolean removeAds) {
        if (this.removeAds != removeAds) {
            this.removeAds = removeAds;
            rebuildMapping();
            // Only a real change rebuilds the mapping and refreshes the whole list.
            notifyDataSetChanged();
        }
    }

    public int getItemViewType(int position) {
        return isAd(position) ? -48 : wrappedAdapter.getItemViewType(getOriginalPosition(position));
    }

    public void setHasStableIds(boolean hasStableIds) {
        // Applies the setting to this adapter and to the wrapped one so their ids stay consistent.
        setStableIdsInternal(hasStableIds);
        wrappedAdapter.setHasStableIds(hasStableIds);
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
        // Only records the RecyclerView; no particular layout manager is assumed.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Log.d(TAG, "onDetachedFromRecyclerView()");
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        // Detaching destroys every ad view created so far.
        this.destroy();
    }

    public void destroy() {
       // Destroys the ad view of each registered holder; the holders stay in the map.
       for (BannerAdViewHolder holder : adHolders.values()) {
           holder.destroy();
       }
    }

    private void setStableIdsInternal(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }


    public class BannerAdViewHolder extends RecyclerView.ViewHolder {
        public final MoPubView adView;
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
            try {
                // Failures while destroying an ad view are ignored, so the loop over the other
                // holders continues.
                adView.destroy();
            } catch (Exception e) {
            }
        }
    }


    public void onEventMainThread(AppFeatureChanged appFeatureChanged) {
        Log.d(TAG, "AppFeatureChanged " + appFeatureChanged.feature + " " + appFeatureChanged.value);

        String feature = appFeatureChanged.feature;
        // Only the "remove_ads.test" feature toggles ads here; any value but exactly "true" shows
        // them.
        if ("remove_ads.test".equals(feature)) {
            boolean removeAds = "true".equals(appFeatureChanged.value);
            if (removeAds != this.removeAds) {
                Log.d(TAG, "removeAds changed " + appFeatureChanged.value);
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
