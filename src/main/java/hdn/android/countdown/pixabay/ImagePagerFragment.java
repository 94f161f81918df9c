/*
 * Shows the query results as a swipeable pager and keeps the chosen position across pause and
 * resume. The view is built over the default query with no search string, and the adapter is
 * registered on the event bus before the first page is requested. It is unregistered when the view
 * is destroyed. The position comes from the arguments or from setCurrentItem, is pushed to the
 * adapter on each resume and is read back from the adapter on pause.
 */
package hdn.android.countdown.pixabay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.R;
import hdn.android.utils.FixedViewPager;

public class ImagePagerFragment extends Fragment {

    final static String TAG = ImagePagerFragment.class.getName();
    public static final String POSITION_KEY = "position_key";

    FixedViewPager viewPager;
    ImagePagerAdapter imagePagerAdapter;

    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        if (getArguments() != null) {
            Log.d(TAG, "loading from arguments");
            // If the key is absent, getInt yields 0, so the pager starts at the first photo.
            position = getArguments().getInt(POSITION_KEY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.pixabay_pager_fragment, container, false);
        viewPager = (FixedViewPager) rootView.findViewById(R.id.pager);
        // The builder caches queries by language and search string, so while the cache still holds
        // it this returns the same PixabayQuery, with its loaded photos, that other screens using
        // the default query get.
        PixabayQuery pixabayQuery = new PixabayQuery.QueryBuilder().build();
        imagePagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), pixabayQuery, viewPager);
        EventBus.getDefault().register(imagePagerAdapter);
        // For a cached query whose first page is already loaded and whose count is non-zero, this
        // issues no request. The null callback means nothing here is told when the fetch ends;
        // updates come only through the event bus.
        pixabayQuery.startQuery(null);
        viewPager.setAdapter(imagePagerAdapter);
        return rootView;
    }

    public void setCurrentItem(int position) {
        Log.d(TAG, "setCurrentItem " + position);
        // The value is only stored and reaches the pager at the next onResume, so a call made
        // while the fragment is resumed has no visible effect until then.
        this.position = position;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume " + position);
        super.onResume();
        // onResume runs after onCreateView, so the adapter exists by this point.
        imagePagerAdapter.setCurrentItem(position);
    }

    @Override
    public void onPause() {
        // Reading the position back from the adapter captures swipes made since the last resume,
        // so coming back to this fragment restores the page the user left on.
        position = imagePagerAdapter.getCurrentPosition();
        super.onPause();
    }

    public String getCurrentImage() {
        return imagePagerAdapter.getCurrentImage();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(imagePagerAdapter);
        super.onDestroyView();
    }
}
