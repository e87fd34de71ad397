/*
 * Hosts a swipeable pager of child fragments with a page indicator, choosing its layout by the
 * type of the host activity. The host activity doubles as listener: it receives every raw touch on
 * the pager and, once FillViewPager has run, the page-change callbacks routed through the
 * indicator. The host must call FillViewPager after the view exists, and
 * setViewPagerToInfoFragment only after that, since it reads the adapter built there.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.event.ActivityRecordEventActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.ui.adapters.PagerWithTitleIndicatorAdapter;
import nl.sybelix.common.ui.CustomViewPager;
import nl.jalnedex.mmt.ui.controls.DepthPageTransformer;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivityPagerFragment extends BaseFragment
{
    private PagerWithTitleIndicatorAdapter mAdapter;
	private PageIndicator mViewPagerIndicator;
	/**
	 * Layout id picked in onAttach; it stays 0 if no activity is present then, and onCreateView
	 * inflates whatever it holds.
	 */
	private int mPagerLayoutResource;
	private pagerFragmentListener mPagerFragmentListener;

    public CustomViewPager mViewPager;

	
	/**
	 * onAttach casts the host activity to this type, so a host that does not implement it throws
	 * ClassCastException at attach.
	 */
	public interface pagerFragmentListener extends ViewPager.OnPageChangeListener {
		void onTouchEventFromPager(MotionEvent event);
	}

    @Override
    public void onAttach(Context context)
    {
    	super.onAttach(context);
		BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // The event-recording screen gets its own pager layout; every other BaseActivity gets
            // the default one.
            if (activity instanceof ActivityRecordEventActivity) {
                mPagerLayoutResource = R.layout.activity_event_pager_fragment;
            }
            else
            	mPagerLayoutResource = R.layout.activity_pager_fragment;

			mPagerFragmentListener = (pagerFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View mPagerView = inflater.inflate(mPagerLayoutResource, container, false);
    	AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_pager));
		mViewPager = (CustomViewPager) mPagerView.findViewById(R.id.activityPagerFragment);
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		// Keeps one page on each side of the current page alive, so with three pages all three
		// stay in memory while the middle one shows.
		mViewPager.setOffscreenPageLimit(1);
		// Returning false passes the touch on without consuming it, so the pager still handles
		// swipes itself after the listener has seen the event.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPagerFragmentListener.onTouchEventFromPager(event);
				return false;
			}
		});

		mViewPagerIndicator = (PageIndicator) mPagerView.findViewById(R.id.activity_pager_indicator);
		// The inflated layout decides which indicator type is present; only underline and title
		// indicators get a colour, and any other type keeps its defaults.
		if(mViewPagerIndicator instanceof UnderlinePageIndicator)
			((UnderlinePageIndicator)mViewPagerIndicator).setSelectedColor(getResources().getColor(R.color.brand_action_bar_background));
		else if(mViewPagerIndicator instanceof TitlePageIndicator)
			((TitlePageIndicator)mViewPagerIndicator).setFooterColor(getResources().getColor(R.color.app_white));

		return mPagerView;
    }

	public void FillViewPager(ArrayList<Fragment> fragments)
	{
		// Does nothing if called before onCreateView has created the pager.
		if(mViewPager != null)
		{
			// Title resources in page order setup, info, map, handed to the adapter together with
			// the fragment list.
			int[] titles = new int[]{R.string.activity_pager_setup, R.string.activity_pager_info, R.string.activity_pager_map};
			mAdapter = new PagerWithTitleIndicatorAdapter(mContext, getChildFragmentManager(), fragments, titles);
			mViewPager.setAdapter(mAdapter);
			// The page-change listener is set on the indicator rather than on the pager, so the
			// host gets page changes through the indicator.
			mViewPagerIndicator.setViewPager(mViewPager);
			mViewPagerIndicator.setOnPageChangeListener(mPagerFragmentListener);
		}
	}

	public void setViewPagerToInfoFragment(Fragment infoFragment)
	{
		// Moves to the page holding the given fragment instance, looked up through the adapter
		// built in FillViewPager.
		mViewPager.setCurrentItem(mAdapter.indexOf(infoFragment));
	}

	@Override
	public Toolbar getToolbar() {
		return null;
	}

	@Override
	public String getActionBarTitle() {
		return null;
	}

	@Override
	public int getActionBarConfig() {
		return 0;
	}

}
