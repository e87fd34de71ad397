/*
 * Shows the live event map. onCreateView sets up an ActivityMapView centred on the event's
 * configured latitude and longitude, and once its GoogleMap is ready a MapCourseHelper is built to
 * draw race courses. Race summaries arrive over the default EventBus between onStart and onStop.
 * The last summary is kept, so its course is loaded when both a summary and the helper exist,
 * whichever comes first. Lifecycle calls are forwarded to the map view, as MapView-based views
 * require; pause and resume also go to the helper once it exists.
 */
package nl.jalnedex.mmt.fragments.activity.event;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;

public class ActivityMapEventFragment extends BaseFragment {
    private ActivityMapView mMapView;
    private MapCourseHelper mMapCourseHelper;
    /**
     * The last summary received; onMapReady replays it when the event arrived before the map was
     * ready.
     */
    private EventRacesModel.EventRaceSummary mRaceSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so map factories work before any map is shown; a failure is
        // only printed and creation goes on.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_map_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_gps_live_tracking_map));

        final MmtApplication app = (MmtApplication) getActivity().getApplication();
        mMapView = (ActivityMapView) v.findViewById(R.id.activityMapView);

        // Setup map view
        mMapView.create(savedInstanceState);

        // The event configuration supplies the starting centre of the map.
        final double lat = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Latitude;
        final double lon = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Longitude;


        mMapView.init(app, new LatLng(lat, lon));

        // Keep the map controls clear of the bottom 50dp
        mMapView.getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // dpToPx turns 50 dp into pixels for the screen density, for example 150 px at
                // density 3.
                map.setPadding(0, 0, 0, DpConverter.dpToPx(50.0f));
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus finds onEvent by its name. Pairing register here with unregister in onStop
        // means no summary is delivered while the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created once the map of the map view that onCreateView set up is ready.
        mMapView.getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Built only here, so mMapCourseHelper stays null until the map is ready; mContext
                // comes from BaseFragment.
                mMapCourseHelper = new MapCourseHelper(mContext, mMapView.getMapView(), map, getActivity());
                if (mRaceSummary != null)
                    onEvent(mRaceSummary);
            }
        });
    }

    @Override
    public void onLowMemory() {
        // Forwarded so the map view can release memory.
        mMapView.lowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.pause();
        }
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onPause();
        }

    }

    @Override
    public void onDestroy() {
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Null until the map is ready; the helper starts itself when it is created.
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onResume();
        }
        // The map view is resumed before super.onResume, even when the helper does not exist yet.
        mMapView.resume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This bundle is what create receives in onCreateView when the fragment is recreated.
        mMapView.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Make the map not track any data
     */
    public void clearAndRemoveAllSessionData() {
        mMapView.clearAndRemoveAllSessionData();
    }

    /**
     * Request a 'precache' of the map
     */
    public void prepareTraining() {
        mMapView.prepareTraining();
    }

    public void updateDisplay() {
        // The map view may not have been created yet
        if (mMapView != null) {
            mMapView.updateDisplay();
        }
    }

    /**
     * Add a pin to the map
     *
     * @param interval the interval to mark on the map
     */
    public void createMapPin(final IntervalBucket interval) {
        // Posting to the main looper lets any thread call this; the pin is created later on the UI
        // thread, not before this method returns.
        final Handler handler = new Handler(mContext.getMainLooper());
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mMapView.createMapPin(interval);
            }
        };
        handler.post(r);
    }

    public void onEvent(EventRacesModel.EventRaceSummary model) {
        // Loads the course of the race in the summary, or once the map is ready. Runs only while
        // registered, between onStart and onStop.
        mRaceSummary = model;
        // Without a helper the summary is only stored and loaded later from onMapReady; the Id,
        // the value -3 and true are passed on unchanged.
        if (mMapCourseHelper != null)
            mMapCourseHelper.getRaceCourse(model.Id, Integer.valueOf(-3), true);
    }

    /**
     * No toolbar, title or action bar configuration is supplied for this fragment.
     */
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
