package hdn.android.countdown.pixabay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.eventbus.PixabayQueryUpdateEvent;

/**
 * One full-size Pixabay image. A page created before its photo was loaded picks up the URL when
 * the query reports an update.
 */
public class PixabayImageFragment extends Fragment {

    private static final String URL_KEY = "url_key";
    private static final String POSITION_KEY = "position_key";

    private ImageView imageView;
    private String url;
    private int position;

    public static PixabayImageFragment newInstance(String webformatUrl, int position) {
        PixabayImageFragment fragment = new PixabayImageFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, webformatUrl);
        args.putInt(POSITION_KEY, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString(URL_KEY);
        position = getArguments().getInt(POSITION_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadImage();
        EventBus.getDefault().register(this);
        return imageView;
    }

    private void loadImage() {
        if (url != null) {
            CountdownApplication.getInstance().getPicasso().load(url).into(imageView);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PixabayQueryUpdateEvent event) {
        if (url == null) {
            PixabayPhoto photo = event.getQuery().getItem(position);
            if (photo != null) {
                url = photo.getWebformatURL();
                loadImage();
            }
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        CountdownApplication.getInstance().getPicasso().cancelRequest(imageView);
        super.onDestroyView();
    }
}
