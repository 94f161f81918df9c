/*
 * Feeds a ViewPager with one full-image fragment per search result, taking the page count and each
 * photo's URL from a shared PixabayQuery. It also acts as the pager's page-change listener, so
 * currentPosition follows swipes. It handles query update events as well: when a page of results
 * arrives, it refreshes the pager and moves it back to the wanted position. A position that is not
 * yet loaded gets a fragment with a null URL while the query fetches that page in the background.
 */
package hdn.android.countdown.pixabay;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.SmartFragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import hdn.android.countdown.eventbus.PixabayQueryUpdateEvent;

public class ImagePagerAdapter extends SmartFragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public final static String TAG = ImagePagerAdapter.class.getName();
    private PixabayQuery pixabayQuery;
    private ViewPager viewPager;
    private int currentPosition;

    public ImagePagerAdapter(FragmentManager fm, PixabayQuery pixabayQuery, final ViewPager viewPager) {
        super(fm);
        this.pixabayQuery = pixabayQuery;
        this.viewPager = viewPager;
        // Because the listener is set in the constructor, a new adapter replaces any listener
        // previously set on the same pager.
        this.viewPager.setOnPageChangeListener(this);

    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);

    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

    }

    @Override
    public synchronized Fragment getItem(int position) {
        PixabayPhoto photo = pixabayQuery.getItem(position);
        // Asking the query for an unloaded position also starts a fetch of its page. For example,
        // position 25 with nothing loaded gives a null-URL fragment now and an update event later.
        PixabayImageFragment fragment = PixabayImageFragment.newInstance(photo == null ? null : photo.getWebformatURL(), position);
        Log.d(TAG, "getItem " + position);
        return fragment;
    }

    public void setCurrentItem(int position) {
        Log.d(TAG, "setCurrentItem " + position);
        this.currentPosition = position;
        updatePosition();
    }

    /**
     * This runs both from setCurrentItem and after every query update, so a position requested
     * before results arrive is applied again once the count has grown. The pager is moved only
     * when it is not already there.
     */
    private void updatePosition() {
        if (currentPosition != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(currentPosition);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public String getCurrentImage() {
        PixabayPhoto photo = pixabayQuery.getItem(currentPosition);
        return photo == null ? null : photo.getWebformatURL();
    }

    @Override
    public synchronized int getCount() {
        // This is the server's total hit count, not the number of photos loaded, so pages past the
        // fetched ones show empty fragments until they are filled.
        return pixabayQuery.getItemCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @SuppressWarnings("unused")
    public void onEvent(PixabayQueryUpdateEvent event) {
        Log.d(TAG, "PixabayQueryUpdateEvent");
        notifyDataSetChanged();
        updatePosition();
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Tracking swipes here lets getCurrentPosition and getCurrentImage report the page the
        // user is actually looking at.
        this.currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
