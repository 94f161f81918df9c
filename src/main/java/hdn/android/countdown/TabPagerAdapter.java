/*
 * titles and fragments are parallel lists filled together by addTab, so one position indexes the
 * same tab in both. getCount uses the fragment list.
 */
package hdn.android.countdown;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the older skin editors: one fragment per tab, titled in the order added.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<String> titles = new ArrayList<String>();
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * This method does not call notifyDataSetChanged, so tabs are expected to be added before the
     * pager reads the count.
     */
    public void addTab(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
