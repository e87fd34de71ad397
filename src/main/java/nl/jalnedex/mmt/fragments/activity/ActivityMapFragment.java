/*
 * Shows the activity on a map by forwarding fragment lifecycle events to an ActivityMapView.
 * onCreate initializes the maps library. onCreateView then creates the map view from saved state
 * and centers it on the event's configured latitude and longitude. Map-view calls that are not
 * part of the lifecycle tolerate a missing map view.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;

public class ActivityMapFragment extends Fragment {

	private ActivityMapView mMapView;
	private Context mContext;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			// Maps is initialized before super.onCreate. Any exception is only printed, and the
			// fragment carries on.
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.activity_map_fragment, container, false);
		AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_map));

		final MmtApplication app = (MmtApplication) getActivity().getApplication();

		mMapView = (ActivityMapView) v.findViewById(R.id.activityMapView);
		mMapView.create(savedInstanceState);

		double lat = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Latitude;
		double lng = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Longitude;

		mMapView.init(app, new LatLng(lat, lng));

		// The 50 dp bottom padding, converted to pixels, is applied once the map is ready.
		mMapView.getMapView().getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap gmap) {
				// The bottom padding moves the map's own controls and centering up by 50 dp.
				gmap.setPadding(0, 0, 0, DpConverter.dpToPx(50.0F));
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		// Each lifecycle event is passed to the map view before the fragment's own handling. These
		// calls expect onCreateView to have created mMapView.
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		mMapView.lowMemory();
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		mMapView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.resume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		mMapView.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	public void clearAndRemoveAllSessionData() {
		// Does nothing if the view has not been created yet.
		if (mMapView != null) {
			mMapView.clearAndRemoveAllSessionData();
		}
	}

	public void prepareTraining() {
		if (mMapView != null) {
			mMapView.prepareTraining();
		}
	}

	public void updateDisplay() {
		if (mMapView != null) {
			mMapView.updateDisplay();
		}
	}

	public void createMapPin(final IntervalBucket intervalBucket) {
		// Posting to the main looper lets this be called from any thread. The map view is looked
		// up when the runnable runs, not when it is posted.
		final Handler h = new Handler(mContext.getMainLooper());
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				if (mMapView != null) {
					mMapView.createMapPin(intervalBucket);
				}
			}
		};
		h.post(r);
	}
}
