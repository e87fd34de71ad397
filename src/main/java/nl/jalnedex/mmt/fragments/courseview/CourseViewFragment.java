/*
 * Shows a race course on a Google map with two linked pagers of points of interest: a full-width
 * pager and a small carousel. Map lifecycle calls are forwarded to the MapView. configureMap
 * builds a MapCourseHelper once the map exists and registers this fragment as its listener, so
 * results come back through setTracks, setPois, onMarkerClicked, onInfoWindowClicked and
 * displayError. setPois rebuilds both pager adapters from the tour points. Marker taps and page
 * changes in either pager go through showPoi, which pins the map and moves the other pager;
 * mSettingUi stops the resulting page callbacks from re-entering it.
 */
package nl.jalnedex.mmt.fragments.courseview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.MapHelperListener;
import nl.jalnedex.mmt.ui.adapters.CourseViewPagerAdapter;
import nl.jalnedex.mmt.ui.adapters.SharedSpinnerAdapter;
import nl.jalnedex.mmt.ui.controls.ScalePageTransformer;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.ui.CustomViewPager;
import nl.sybelix.common.util.ScreenUtil;

public class CourseViewFragment extends BaseFragment implements CourseViewFilterDialogFragment.FilterDialogInterface, MapHelperListener, CourseViewPagerAdapter.CourseViewFragmentListener {

    /**
     * Host activity cast in onAttach; used to swap in the detail fragment for a point of interest.
     */
    private FragmentListener mFragmentListener;
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Full-width and small adapters are built from the same list in addPoisToInterface, so an
     * index means the same point in both pagers.
     */
    private CourseViewPagerAdapter mPagerAdapter = null;
    private CourseViewPagerAdapter mSmallPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Last complete list from setPois, including points left out of the tour. It is kept so their
     * map markers can be removed before the next list replaces it.
     */
    private List<EventRacesModel.PointOfInterestSummary> filteredPois;
    private CustomViewPager mSmallViewPager;
    /**
     * True only while showPoi runs. setCurrentItem fires onPageSelected synchronously, and that
     * callback's own showPoi call returns early instead of recursing.
     */
    private boolean mSettingUi;
    private MapCourseHelper mMapHelper;
    private ProgressBar mProgressBar;
    /**
     * Null until the filter dialog is first dismissed. It is passed back into the dialog so it
     * reopens with the previous choices.
     */
    private HashMap<Integer, Boolean> mFilteredHashMap;
    private LinearLayout loadingPanel;
    private LinearLayout errorPanel;

    @Override
    public Toolbar getToolbar() {
        View v = getView();

        // Null before the view is created or after it is destroyed.
        return v != null ? (Toolbar) v.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.course_map);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException if the host activity lacks either interface;
        // mActionBarFragmentListener is an inherited field.
        Activity activity = getActivity();

        if(activity != null) {
            mFragmentListener = (FragmentListener) activity;
            mActionBarFragmentListener = (ActionBarFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.course_view_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_course_view));
        setHasOptionsMenu(true);
        mMapView = ((MapView) root.findViewById(R.id.course_view_map_view));

        // On first creation there is no saved state and the MapView gets null; on recreation it
        // gets the nested bundle written by onSaveInstanceState.
        Bundle mapViewSaveState = null;

        if(savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }

        mMapView.onCreate(mapViewSaveState);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // onResume configures the map when it is there; one that comes later is set up now.
                if (isResumed()) configureMap();
            }
        });

        mProgressBar = (ProgressBar) root.findViewById(R.id.shared_progress_bar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);

        mViewPager = (ViewPager) root.findViewById(R.id.course_view_viewpager);
        mViewPager.setOnPageChangeListener(new mViewPagerOnPageChangeListener());

        mSmallViewPager = (CustomViewPager) root.findViewById(R.id.course_view_small_viewpager);
        // The small pager gets a negative page margin equal to the screen width divided by a float
        // resource. This pulls neighbouring pages into view. Example: 1080 px wide with a factor
        // of 1.5 gives 720, so the margin is -720.
        float marginFactor;

        TypedValue outValue = new TypedValue();
        // The float is read through TypedValue with references resolved, because the dimen
        // resource holds a plain float, not a size.
        getResources().getValue(R.dimen.courseview_smallviewpager_margin, outValue, true);
        marginFactor = outValue.getFloat();
        int offset = (int) ((float) ScreenUtil.getScreenSize(mContext).x / marginFactor);
        offset = 0 - offset;
        Log.i("offset", "" + offset);
        mSmallViewPager.setPageMargin(offset);
        // Keeps up to six pages on each side built, so the neighbours shown by the negative margin
        // are laid out.
        mSmallViewPager.setOffscreenPageLimit(6);
        mSmallViewPager.setOnPageChangeListener(new mSmallViewPagerOnPageChangeListener());
        mSmallViewPager.setPageTransformer(true, new ScalePageTransformer());
        mSmallViewPager.setOnTouchListener(new smallViewPagerOnInterceptTouchEvent());
        // Neither pager saves its own position; their content comes from adapters rebuilt on every
        // setPois.
        mViewPager.setSaveEnabled(false);
        mSmallViewPager.setSaveEnabled(false);
        loadingPanel = (LinearLayout) root.findViewById(R.id.course_view_loading_panel);
        errorPanel = (LinearLayout) root.findViewById(R.id.course_view_error_panel);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The copy starts with outState's current entries; the MapView then adds its own, and the
        // result is nested under the key that onCreateView reads.
        Bundle mapViewSaveState = new Bundle(outState);

        if(mMapView != null) {
            mMapView.onSaveInstanceState(mapViewSaveState);
        }

        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every resume and again when the map arrives late. Each run with a map builds a new
     * helper that replaces the previous one. The busy state stays on until setPois or displayError
     * changes the panels, even when mMap is still null and nothing is requested.
     */
    private void configureMap() {
        setBusyIndicator(true);

        if (mMap != null) {
            mMapHelper = new MapCourseHelper(mContext, mMapView, mMap, getActivity());
            // The listener is set after the course request, so the request must not report back
            // synchronously.
            mMapHelper.getRaceCourse(Integer.valueOf(-2), true);
            mMapHelper.setListener(this);
            // Reserves 150 dp at the bottom of the map; displayError and addPoisToInterface reset
            // or restore this same padding.
            mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded because a MapView needs its host to pass on low-memory events.
        if (mMapView != null)
            mMapView.onLowMemory();
        mApp.restart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // The helper is paused along with the map it draws on.
        if (mMapHelper != null) {
            mMapHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMapView != null) {
            mMapView.onResume();
        }

        if (mMapHelper != null) {
            mMapHelper.onResume();
        }

        // Called after forwarding onResume, so the helper that onResume just resumed is replaced
        // by a fresh one.
        configureMap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.coursemap_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter opens only after configureMap has built a helper. It gets the previous
        // choices and every point of interest on the current track.
        if (item.getItemId() == R.id.action_filter && mMapHelper != null) {
            CourseViewFilterDialogFragment filterDialog = new CourseViewFilterDialogFragment();
            filterDialog.occupyList(this, mContext, mFilteredHashMap, mMapHelper.getAllPoisForCurrentTrack());
            // The target fragment lets the dialog report back through onFilterDialogDismissed.
            filterDialog.setTargetFragment(this, 0);
            filterDialog.show(getFragmentManager(), filterDialog.getTag());

            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_course_map_view_filter));
        }
        // Always falls through to super, even when the filter was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        Log.i("CourseViewFragment", "Detach called");
        super.onDetach();
    }

    @Override
    public void setTracks(EventRacesModel result) {
        addTracksToNavList(result);
    }

    @Override
    public void onMarkerClicked(EventRacesModel.PointOfInterestSummary filteredPoi) {
        showPoi(filteredPoi, true, true);
    }

    @Override
    public void setPois(List<EventRacesModel.PointOfInterestSummary> result) {
        setBusyIndicator(false);
        addPoisToInterface(result);
    }

    @Override
    public void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary pointOfInterestSummary) {
        showDetailFragment(pointOfInterestSummary, null);
    }

    /**
     * A messageId of 0 means there is nothing to show: the pager, error panel and bottom padding
     * go, leaving the map full height. Any other id is shown as error text with the padding kept.
     * Both branches need mMap to be set.
     */
    @Override
    public void displayError(int messageId) {
        loadingPanel.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        if (messageId == 0) {
            mMap.setPadding(0, 0, 0, 0);
            errorPanel.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150));
            errorPanel.setVisibility(View.VISIBLE);
            ((TextView) errorPanel.findViewById(R.id.course_view_error_panel_text_view)).setText(messageId);
        }
    }

    private void showDetailFragment(EventRacesModel.PointOfInterestSummary summary, View view) {
        // Detail opens only for a summary that has an image URL or a description; otherwise the
        // call does nothing.
        if (summary != null && (summary.ImageUrl != null || summary.Description != null)) {
            mFragmentListener.replaceFragment(R.id.main_activity_container, CourseViewDetailFragment.newInstance(summary));
        }
    }

    /**
     * Removes markers of the previously shown list from the map; entries with no marker are
     * skipped.
     */
    private void RemovePois() {
        if (filteredPois != null && filteredPois.size() != 0) {
            for (EventRacesModel.PointOfInterestSummary filteredPoi : filteredPois) {
                if (filteredPoi.Marker != null)
                    filteredPoi.Marker.remove();
            }
        }
    }

    /**
     * Does nothing when the view is gone or there are no races. Spinner positions follow the order
     * of Races, so a selected position indexes straight back into Races to show that course.
     */
    private void addTracksToNavList(EventRacesModel mEventRacesModel) {
        View v = getView();

        if (v != null) {
            Spinner spinner = (Spinner) v.findViewById(R.id.course_view_spinner);

            if (mEventRacesModel != null && mEventRacesModel.Races != null && mEventRacesModel.Races.size() != 0 && spinner != null) {
                ArrayList<String> nameList = new ArrayList<>();

                for (EventRacesModel.EventRaceSummary race : mEventRacesModel.Races) {
                    nameList.add(race.Name);
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Uses the helper current when the item is selected, which may be newer
                        // than the one that delivered the tracks.
                        mMapHelper.displaySingleCourse(mEventRacesModel.Races.get(position).Id, true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                SharedSpinnerAdapter adapter = new SharedSpinnerAdapter(mContext, nameList, R.layout.course_view_spinner_item, R.layout.shared_spinner_dropdown_item);

                spinner.setAdapter(adapter);
            }
        }
    }

    /**
     * pois must be non-null because it is iterated. Only points with IncludeInTour reach the
     * pagers; the others keep their markers but get no page.
     */
    private void addPoisToInterface(List<EventRacesModel.PointOfInterestSummary> pois) {
        RemovePois();
        filteredPois = pois;
        List<EventRacesModel.PointOfInterestSummary> filteredIncludedInTourPois = new ArrayList<>();

        for (EventRacesModel.PointOfInterestSummary poi : filteredPois) {
            if (poi.IncludeInTour) {
                filteredIncludedInTourPois.add(poi);
            }
        }

        // With no tour points, displayError(0) hides the empty pager and drops the bottom padding.
        // Otherwise the padding is restored in case an earlier empty result removed it.
        if (filteredIncludedInTourPois.size() == 0) {
            displayError(0);
        } else {
            mMap.setPadding(0, 0, 0, DpConverter.dpToPx(150));
        }

        mPagerAdapter = new CourseViewPagerAdapter(mContext, this, filteredIncludedInTourPois, false);
        mViewPager.setAdapter(mPagerAdapter);

        mSmallPagerAdapter = new CourseViewPagerAdapter(mContext, this, filteredIncludedInTourPois, true);
        mSmallViewPager.setAdapter(mSmallPagerAdapter);
    }

    /**
     * Points outside the tour are not in either adapter, so for them only the map pin moves.
     * Example: a marker tap passes true for both pagers, and the small pager's onPageSelected then
     * returns early because the flag is set.
     */
    private void showPoi(EventRacesModel.PointOfInterestSummary pointOfInterestSummary, boolean showSmallViewPager, boolean showViewPager) {
        if (mSettingUi) {
            return;
        }

        Log.i("CourseViewFragment", "Showing poi with id " + pointOfInterestSummary);

        mSettingUi = true;

        mMapHelper.showMapPin(pointOfInterestSummary.Id);

        if (showSmallViewPager && pointOfInterestSummary.IncludeInTour) {
            mSmallViewPager.setCurrentItem(mSmallPagerAdapter.getIndexOfItem(pointOfInterestSummary.Id));
        }

        if (showViewPager && pointOfInterestSummary.IncludeInTour) {
            mViewPager.setCurrentItem(mPagerAdapter.getIndexOfItem(pointOfInterestSummary.Id));
        }

        mSettingUi = false;
    }

    /**
     * Every call hides the error panel, so a new load clears an earlier error.
     */
    private void setBusyIndicator(boolean isBusy) {
        mProgressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        errorPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(isBusy ? View.GONE : View.VISIBLE);
    }

    //Click on the Big viewPager
    @Override
    public void pagerViewClicked(View view) {
        // Opens the point under the big pager's current page, not necessarily the view that was
        // clicked.
        showDetailFragment(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), view);
    }

    @Override
    public void onFilterDialogDismissed(HashMap<Integer, Boolean> filteredMarkersEnabledDictionary) {
        this.mFilteredHashMap = filteredMarkersEnabledDictionary;
        // Stores the choices for the next time the dialog opens, then has the helper re-filter the
        // markers it shows.
        mMapHelper.filterPoisForDisplay(filteredMarkersEnabledDictionary);
    }

    /**
     * Turns quick taps on the small carousel into jumps to the tapped item. Taps that land on the
     * centre item open its detail instead.
     */
    private class smallViewPagerOnInterceptTouchEvent implements View.OnTouchListener {
        /**
         * Every overridden gesture answers true except fling, so a fling release is not treated as
         * a tap here.
         */
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        };

        private final GestureDetector gestureScanner = new GestureDetector(simpleOnGestureListener);

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (gestureScanner.onTouchEvent(event)) {
                // Only a release within 500 ms of the press counts as a tap.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 500) {
                    int screenWidthInPix = ScreenUtil.getScreenSize(mContext).x;
                    int x = (int) event.getX();
                    int amountOnDisplay = getResources().getInteger(R.integer.courseview_smallviewpager_amount_on_display);
                    int center;

                    // The centre slot is 2 for five visible items and 3 for any other count, which
                    // matches a seven-item carousel.
                    if (amountOnDisplay == 5) {
                        center = 2;
                    } else {
                        center = 3;
                    }

                    // The tap's x is mapped to one of amountOnDisplay equal slots. Example: 1080
                    // px screen, 5 slots, tap at x=900 gives 900*5/1080 = 4; with centre 2, the
                    // pager moves forward two pages.
                    x = x * amountOnDisplay / screenWidthInPix;
                    mSmallViewPager.setCurrentItem(mSmallViewPager.getCurrentItem() + x - center, true);

                    // A tap on the centre slot (delta 0) does not move the pager; it opens the
                    // detail of the big pager's current point instead.
                    if (x - center == 0) {
                        showDetailFragment(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), v);
                    }

                    // Consuming the tap stops the pager from handling it. Other events return
                    // false, so the pager still scrolls normally.
                    return true;
                }
            }

            return false;
        }
    }

    private class mSmallViewPagerOnPageChangeListener implements CustomViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // A small-pager selection moves only the big pager, because the small one is already
            // there.
            showPoi(mSmallPagerAdapter.getCurrentItem(position), false, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class mViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // A big-pager selection moves only the small pager. It reads the pager's current item
            // rather than position, and the two match once a page is selected.
            showPoi(mPagerAdapter.getCurrentItem(mViewPager.getCurrentItem()), true, false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }
}
