/*
 * Serves a fixed list of fragments to a ViewPager. Each page's title is the string resource at the
 * same index in the titles array.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fragments, each with the title string at the same index, which the page indicator
 * shows.
 */
public class PagerWithTitleIndicatorAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final ArrayList<Fragment> mFragments;
    /**
     * These are string resource ids, one per fragment. A shorter array makes getPageTitle throw
     * for the pages past its end.
     */
    private final int[] mTitles;

    public PagerWithTitleIndicatorAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments, int[] titles) {
        super(fm);
        mContext = context;
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTitles[position]);
    }

    /**
     * Returns -1 when the fragment is not one of the pages.
     */
    public int indexOf(Fragment fragment) {
        return mFragments.indexOf(fragment);
    }
}
