package hdn.android.countdown.pixabay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.material.BannerAdGridRecyclerAdapter;

/**
 * Grid of Pixabay previews over the default query, the same one ImagePagerFragment pages through.
 * In MainActivity a tap opens the pager at that position; elsewhere it returns the image URL as
 * the activity result.
 */
public class PixabayGalleryFragment extends Fragment implements View.OnClickListener {

    private static final int SPAN_COUNT = 3;

    private PixabayGalleryAdapter galleryAdapter;
    private BannerAdGridRecyclerAdapter bannerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), SPAN_COUNT));
        PixabayQuery pixabayQuery = new PixabayQuery.QueryBuilder().build();
        galleryAdapter = new PixabayGalleryAdapter(pixabayQuery, R.layout.pixabay_gallery_item, this);
        bannerAdapter = new BannerAdGridRecyclerAdapter(galleryAdapter, SPAN_COUNT);
        recyclerView.setAdapter(bannerAdapter);
        EventBus.getDefault().register(galleryAdapter);
        EventBus.getDefault().register(bannerAdapter);
        pixabayQuery.startQuery(null);
        return recyclerView;
    }

    @Override
    public void onClick(View v) {
        PixabayGalleryAdapter.ViewHolder holder = (PixabayGalleryAdapter.ViewHolder) v.getTag();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPhotoPager(holder.position);
        } else if (holder.photo != null) {
            Intent data = new Intent();
            data.putExtra(BackgroundSelectActivity.SELECTED_BACKGROUND_KEY, holder.photo.getWebformatURL());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(galleryAdapter);
        EventBus.getDefault().unregister(bannerAdapter);
        super.onDestroyView();
    }
}
