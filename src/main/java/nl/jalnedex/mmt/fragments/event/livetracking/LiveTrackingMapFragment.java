/*
 * Hosts a Google Maps MapView for live race tracking and draws participants in one of two modes:
 * updateMarker follows a single participant with one marker and a short path, and updateMarkers
 * keeps one marker and path per participant, keyed by ExternalId. The map arrives asynchronously
 * through configureMap. mMap and the shared marker options are only set in that callback, so both
 * update methods do nothing until it has run. The callback also installs a new MapCourseHelper on
 * the application's live tracking manager, and course drawing, location and lifecycle calls all go
 * through that helper. mCurrentFragment records which update method ran last, and the marker and
 * info window click handlers act on it. An info window click in multi mode posts a
 * ParticipantToDisplayEvent on the default EventBus.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.mmt.MapCourseHelper;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.raceDisplayModel;
import nl.jalnedex.mmt.interfaces.events.live.ParticipantToDisplayEvent;
import nl.jalnedex.mmt.util.MapUtil;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.LiveRacePosition;
import nl.sybelix.common.converters.DpConverter;

public class LiveTrackingMapFragment extends Fragment {

    private Context mContext;
    /**
     * Taken from the hosting activity's Application in onAttach; it stays null if no activity is
     * attached at that point.
     */
    private MmtApplication mApp;

    /**
     * Stays null until onMapReady runs. The null checks in updateMarker, updateMarkers and
     * setUserVisibleHint depend on this.
     */
    private GoogleMap mMap = null;
    private MapView mMapView = null;
    /**
     * One generator is shared by the single-mode icon (full name) and the multi-mode icons
     * (initials). setColor changes its state, so the colour is set right before each makeIcon.
     */
    private IconGenerator mGenerator;

    //Map (single)participant components
    private Marker mMarker;
    /**
     * mMarker and mPolyline belong only to single-participant mode. Multi mode keeps its own pairs
     * in mMapItemsHashMap.
     */
    private Polyline mPolyline;
    /**
     * Built on the first updateMarker that gets this far and then reused. Later name or colour
     * changes do not rebuild it.
     */
    private BitmapDescriptor mMarkerIcon;
    /**
     * One MarkerOptions instance reused for every addMarker. Its setters change this same
     * instance, so title, position and icon from an earlier call stay set until overwritten.
     */
    private MarkerOptions mBaseMarkerOptions;
    /**
     * Square bitmap with the marker_dot drawable painted into it, created in onMapReady.
     */
    private Bitmap mDotMarkerBitmap;

    private MapStatusListener mMapStatusListener;

    //Map (multiple) participants components;
    private HashMap<String, Pair <Marker, Polyline> > mMapItemsHashMap = new HashMap<>();
    // 0: not yet displaying, 1: multiple participants, 2: single participant
    private int mCurrentFragment = 0;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        final Activity activity = getActivity();

        mContext = context;

        if (activity != null)
            mApp = (MmtApplication)activity.getApplication();

        mGenerator = new IconGenerator(mContext);
        mGenerator.setTextAppearance(R.style.WhiteText);

        try {
            // Initialising the Maps SDK here lets BitmapDescriptorFactory and map objects be used
            // before the map view is ready. Failures are only logged, and attaching continues.
            MapsInitializer.initialize(mContext);
        } catch(final Exception e) {
            Log.d("LiveMapFragment", e.getMessage());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.live_tracking_detail_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before anything else touches mMapView, since this is where the view is looked
        // up and given its onCreate.
        configureMap(view, savedInstanceState);

        final ImageView customLocationButton = (ImageView)view.findViewById(R.id.live_tracking_detail_map_fragment_custom_location_button);

        // The my-location icon is shown up front only if GPS permission is already granted;
        // otherwise the layout's icon stays until the first tap.
        if(PermissionsManager.hasGPSPermissions(mContext))
            customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));

        customLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper only exists after onMapReady, so taps before the map has loaded do
                // nothing.
                if (mApp != null && mApp.getLiveTrackingManager() != null && mApp.getLiveTrackingManager().getMapCourseHelper() != null) {
                    final MapCourseHelper mHelper = mApp.getLiveTrackingManager().getMapCourseHelper();

                    // If location is already on, the map is re-centred; otherwise the icon is
                    // switched and enabling location is requested.
                    if (mHelper.isLocationEnabled()) {
                        mHelper.moveMapToCurrentLocation();
                    } else {
                        customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));
                        mHelper.tryEnableLocation(true);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // MapView needs the host's lifecycle calls forwarded to it, and so does the course helper.
        if (mMapView != null)
            mMapView.onResume();

        if (mApp.getLiveTrackingManager().getMapCourseHelper() != null)
            mApp.getLiveTrackingManager().getMapCourseHelper().onResume();

        super.onResume();
    }

    @Override
    public void onPause() {

        if (mMapView != null)
            mMapView.onPause();

        if (mApp != null && mApp.getLiveTrackingManager() != null && mApp.getLiveTrackingManager().getMapCourseHelper() != null)
            mApp.getLiveTrackingManager().getMapCourseHelper().onPause();

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null)
            mMapView.onLowMemory();
        super.onLowMemory();
        // After forwarding the low-memory signal, the application is restarted through mApp.
        mApp.restart();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();

        super.onDestroy();
    }

    /*
    Handles the MapView saveInstanceState when the layout has already been created
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The map view writes into a separate bundle, copied from outState, which is nested under
        // "mapViewSaveState". configureMap reads that key back on recreation.
        Bundle mapViewSaveState = new Bundle(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    /*
        Configures the MapView before the map is fully loaded
         */
    private void configureMap(final View v, final Bundle savedInstanceState) {
        mMapView = (MapView)v.findViewById(R.id.track_racer_detail_map_view);
        // Only the nested map bundle is passed to the MapView, not the fragment's whole saved
        // state.
        Bundle mapViewSaveState = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mMapView.onCreate(mapViewSaveState);
        // The callback runs later, once the map is ready, so the code after this call cannot rely
        // on mMap being set.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mMap = googleMap;

                if (mMap != null) {
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // Each ready map gets a new helper, which replaces any earlier one on the
                    // manager. Everything else in this fragment reaches the helper through the
                    // manager.
                    mApp.getLiveTrackingManager().setMapCourseHelper(new MapCourseHelper(mContext, mMapView, mMap, getActivity()));
                    mApp.getLiveTrackingManager().getMapCourseHelper().tryEnableLocation(true);
                    mApp.getLiveTrackingManager().getMapCourseHelper().getRaceCourse(101, true);
                    mApp.getLiveTrackingManager().getMapCourseHelper().moveCameraToEvent();

                    // The listener is told only after the helper exists and the course and camera
                    // calls have been made, so it can rely on the helper being present.
                    if (mMapStatusListener != null && mMap != null)
                        mMapStatusListener.onMapInitialized();

                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            // In multi mode a tap centres the camera on the marker and opens its
                            // info window. In single mode nothing extra happens.
                            if (mCurrentFragment == 1) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)));
                                marker.showInfoWindow();
                            } else if (mCurrentFragment == 2) {
                            }

                            // Returning false keeps the default marker click behaviour
                            return false;
                        }
                    });

                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (mCurrentFragment == 1) {
                                // The ExternalId is found by scanning every map entry for the
                                // tapped marker. If no entry matches, no event is posted.
                                String externalId = null;

                                for (HashMap.Entry<String, Pair<Marker, Polyline>> markerPolylineEntry : mMapItemsHashMap.entrySet()) {
                                    if (marker.equals(markerPolylineEntry.getValue().first))
                                        externalId = markerPolylineEntry.getKey();
                                }

                                if (externalId != null) {
                                    // The first tracked registration with that ExternalId is sent,
                                    // identified by its chip code and ExternalId, with the third
                                    // argument null.
                                    for (final Registration mParticipant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                                        if (mParticipant.ExternalId.equals(externalId)) {
                                            EventBus.getDefault().post(new ParticipantToDisplayEvent(mParticipant.Chipcode, mParticipant.ExternalId, null));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // w is 24 dp converted to pixels and gives both the width and the height of
                    // the dot bitmap.
                    final int w = DpConverter.dpToPx(24);
                    mDotMarkerBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mDotMarkerBitmap);
                    Drawable shape = getResources().getDrawable(R.drawable.marker_dot);
                    shape.setBounds(0, 0, mDotMarkerBitmap.getWidth(), mDotMarkerBitmap.getHeight());
                    shape.draw(canvas);

                    mBaseMarkerOptions = new MarkerOptions()
                            .anchor(0.5f, 1f); //Places bottom of marker at coordinate
                }
            }
        });

        // Because getMapAsync delivers the map later, this check only sees a map assigned by an
        // earlier run of the callback.
        if (mMap == null)
            Log.e("LiveMapFragment", "mMap is null in configureMap");
    }

    /*
    Sets the listener that is notified when the map has been fully initialized
     */
    public void setMapStatusListener(final MapStatusListener mapStatusListener) {
        this.mMapStatusListener = mapStatusListener;
    }

    /**
     * Follows one participant. It looks the registration up by chip code, skips placeholder names,
     * (0,0) fixes and a missing helper, then draws the part of the course the accuracy allows. It
     * shows that race's course if hidden, creates or moves the marker and path, and recentres the
     * camera at the current zoom.
     */
    public void updateMarker(final LiveRacePosition positionModel) {
        if (mMap != null && positionModel != null && positionModel.EstimatedPosition != null) {
            // The mode is set before any early return, so even a skipped update switches the click
            // handlers to single mode.
            mCurrentFragment = 2;

            Registration participantSummary = null;

            for (final Registration participant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if (participant.Chipcode != null && participant.Chipcode.equals(positionModel.ChipCode)) {
                    participantSummary = participant;
                    break;
                }
            }

            if (participantSummary == null || participantSummary.DisplayName.equals(mApp.getResources().getString(R.string.loading))) return;

            final String name = participantSummary.DisplayName;
            final LatLng position = new LatLng(positionModel.EstimatedPosition.Latitude, positionModel.EstimatedPosition.Longitude);

            // A fix is ignored only when both coordinates are exactly zero.
            if(position.longitude == 0 && position.latitude == 0) return;
            if (mApp.getLiveTrackingManager().getMapCourseHelper() == null) return;

            List<Coordinate> coordinateList = mApp.getLiveTrackingManager().getMapCourseHelper().getTrackCourse(participantSummary.RaceId);
            List<Coordinate> currentPolyLintList = null;

            //create path only if course is available
            if(coordinateList != null)
                currentPolyLintList = CoordinateUtil.pathBetweenDistances(coordinateList, positionModel.EstimatedPosition.DistanceFromStartInM - positionModel.EstimatedPosition.AccuracyInM, positionModel.EstimatedPosition.DistanceFromStartInM + positionModel.EstimatedPosition.AccuracyInM);

            if (!mApp.getLiveTrackingManager().getMapCourseHelper().isRaceVisible(participantSummary.RaceId)) {

                // Make sure tracking marker gets removed
                if (mMarker != null) {
                    // Removing the marker while that race's course is hidden means the block below
                    // adds a fresh marker after the course is shown.
                    mMarker.remove();
                    mMarker = null;
                }

                mApp.getLiveTrackingManager().getMapCourseHelper().displaySingleCourse(participantSummary.RaceId, false);
            }

            // A NaN latitude leaves the marker and path as they were.
            if(!Double.isNaN(position.latitude)) {

                if (mMarkerIcon == null)
                    mMarkerIcon = createBitmapDescriptor(participantSummary.getStyleColor(), name);

                if (mMarker == null)
                    mMarker = mMap.addMarker(mBaseMarkerOptions.title(name).position(position).icon(mMarkerIcon));

                // Keep updating marker
                mMarker.setTitle(name);
                mMarker.setPosition(position);
                mMarker.setIcon(mMarkerIcon);

                // The polyline is added only once, and only when a path exists. After that its
                // points are replaced on each call.
                if (mPolyline == null) {
                    if (currentPolyLintList != null)
                        mPolyline = mMap.addPolyline(new PolylineOptions()
                                .addAll(CoordinateUtil.convertCoordinateToLatLng(currentPolyLintList))
                                .color(participantSummary.getStyleColor())
                                .width(15)
                                .zIndex(500.0f));
                }
                else
                    mPolyline.setPoints(CoordinateUtil.convertCoordinateToLatLng(currentPolyLintList));

                // Casting the zoom to int drops the fraction, so a zoom of 14.7 becomes 14.
                MapUtil.tryMoveCamera(mMapView, position, (int)mMap.getCameraPosition().zoom, true);
            }
        }
    }

    /**
     * Sets the shared generator's colour and renders the name into a bubble bitmap. The colour
     * stays on the generator for later icons.
     */
    private BitmapDescriptor createBitmapDescriptor(final int color, final String name) {
        mGenerator.setColor(color);
        final Bitmap markerIcon = mGenerator.makeIcon(name);
        final BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);

        return markerDescriptor;
    }

    /**
     * Multi-participant mode. Positions are looked up by each registration's chip code, while map
     * items are kept by ExternalId. The method creates or moves a marker and path per participant,
     * shows or clears each race's course, and drops items whose ids the manager no longer tracks.
     */
    public void updateMarkers(final HashMap<String, LiveRacePosition> listOfPositions, final java.util.List<Registration> participants) {
        if (mMap != null) {
            mCurrentFragment = 1;

            if (mApp.getLiveTrackingManager().getMapCourseHelper() == null) {
                // Without a helper the map is set up again from the current view and nothing is
                // drawn; a later call after onMapReady does the drawing.
                configureMap(getView(), null);
                return;
            }

            for (final Registration participantSummary : participants) {
                final LiveRacePosition positionModel = listOfPositions.get(participantSummary.Chipcode);

                if (positionModel == null) continue;
                if(positionModel.EstimatedPosition == null) continue;
                // Unlike updateMarker, a participant is skipped here if either coordinate is zero.
                if(positionModel.EstimatedPosition.Longitude ==0 || positionModel.EstimatedPosition.Latitude ==0) continue;
                if (participantSummary.DisplayName.equals(mApp.getResources().getString(R.string.loading))) continue;

                final LatLng position = new LatLng(positionModel.EstimatedPosition.Latitude, positionModel.EstimatedPosition.Longitude);
                Pair<Marker, Polyline> markerPolylineEntry = mMapItemsHashMap.get(participantSummary.ExternalId);
                final List<Coordinate> coordinateList = mApp.getLiveTrackingManager().getMapCourseHelper().getTrackCourse(participantSummary.RaceId);

                if (markerPolylineEntry == null) {
                    if(shouldAddToMap(positionModel)) {
                        List<Coordinate> currentPolyLintList = null;

                        //create Polyline only if course is  available
                        if(coordinateList != null)
                            currentPolyLintList = CoordinateUtil.pathBetweenDistances(coordinateList,
                                        positionModel.EstimatedPosition.DistanceFromStartInM - positionModel.EstimatedPosition.AccuracyInM,
                                        positionModel.EstimatedPosition.DistanceFromStartInM + positionModel.EstimatedPosition.AccuracyInM);

                        // The marker is labelled with the participant's initials in their style
                        // colour and anchored at its bottom centre.
                        final Marker newMarker = mMap.addMarker(mBaseMarkerOptions.title(participantSummary.DisplayName).position(position));
                        mGenerator.setColor(participantSummary.getStyleColor());
                        newMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mGenerator.makeIcon(participantSummary.Initials)));
                        newMarker.setAnchor(0.5f, 1f);

                        // An empty coloured polyline is always created, so every pair has a
                        // polyline that later calls can update with setPoints. It is swapped for a
                        // full one when a path is available.
                        Polyline newPoly = mMap.addPolyline(new PolylineOptions().color(participantSummary.getStyleColor()));

                        if(currentPolyLintList != null && currentPolyLintList.size() > 0) {
                            newPoly.remove();
                            newPoly = mMap.addPolyline(new PolylineOptions()
                                    .addAll(CoordinateUtil.convertCoordinateToLatLng(currentPolyLintList))
                                    .color(participantSummary.getStyleColor())
                                    .width(15)
                                    .zIndex(500.0f));
                        }

                        final Pair<Marker, Polyline> polygonEntry = new Pair<>(newMarker, newPoly);
                        mMapItemsHashMap.put(participantSummary.ExternalId, polygonEntry);
                    }
                } else {
                    if(shouldAddToMap(positionModel)) {
                        // A NaN coordinate leaves the marker at its last position.
                        if (!Double.isNaN(position.latitude) && !Double.isNaN(position.longitude))
                            markerPolylineEntry.first.setPosition(position);

                        List<Coordinate> currentPolyLintList = null;

                        //create Polyline only if course is  available
                        if(coordinateList != null)
                            currentPolyLintList = CoordinateUtil.pathBetweenDistances(coordinateList,
                                        positionModel.EstimatedPosition.DistanceFromStartInM - positionModel.EstimatedPosition.AccuracyInM,
                                        positionModel.EstimatedPosition.DistanceFromStartInM + positionModel.EstimatedPosition.AccuracyInM);

                        // Points are replaced only for a non-empty path that is not a single NaN
                        // point; otherwise the previous path stays.
                        if(currentPolyLintList != null && currentPolyLintList.size() > 0 && !(currentPolyLintList.size() == 1 && Double.isNaN(currentPolyLintList.get(0).Latitude)))
                            markerPolylineEntry.second.setPoints(CoordinateUtil.convertCoordinateToLatLng(currentPolyLintList));
                    }
                }
            }

            // A race's course is drawn if any participant in this update is in it, and cleared
            // otherwise. For example, with races 3, 5 and 7 for display and participants only in 3
            // and 5, race 7 is cleared.
            for (final raceDisplayModel race : mApp.getLiveTrackingManager().getMapCourseHelper().mRacesForDisplay.values()) {
                boolean trackAmongRacers = false;

                for (final Registration participant : participants) {
                    if (participant.RaceId == race.raceId) {
                        trackAmongRacers = true;
                        break;
                    }
                }

                if (trackAmongRacers)
                    mApp.getLiveTrackingManager().getMapCourseHelper().displaySingleCourse(race.raceId, false);
                else
                    mApp.getLiveTrackingManager().getMapCourseHelper().clearDrawnRoute(race.raceId);
            }

            // Remove trackers that are no longer tracked
            Iterator<Map.Entry<String,Pair<Marker, Polyline>>> iterator = mMapItemsHashMap.entrySet().iterator();
            // Entries are removed through the iterator so the map can shrink while it is walked.
            // Being tracked is checked with the manager, not with this call's participants list.
            while(iterator.hasNext()) {
                Map.Entry<String,Pair<Marker, Polyline>> entry = iterator.next();
                final String externalId = entry.getKey();
                if (!mApp.getLiveTrackingManager().isBeingTracked(externalId)) {
                    entry.getValue().first.remove();
                    entry.getValue().second.remove();
                    iterator.remove();
                }
            }
        }
    }

    /*
    Checks if participant's location should be added to the map
     */
    private boolean shouldAddToMap(final LiveRacePosition positionModel) {
        // Checks only that an estimate exists, not its coordinates.
        return positionModel != null && positionModel.EstimatedPosition != null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs on every visibility change, shown or hidden. The camera jumps to the single-mode
        // marker at zoom 15 only when map, helper, marker and the CENTER_MARKER argument are all
        // present.
        if(mApp != null && mApp.getLiveTrackingManager().getMapCourseHelper() != null && mMap != null && shouldCenterMarker()) {
            MapUtil.tryMoveCamera(mMapView, mMarker.getPosition(), 15, false);
        }
    }

    private boolean shouldCenterMarker() {
        // getBoolean returns false when CENTER_MARKER is absent, so centring must be requested
        // explicitly in the arguments.
        return getArguments() != null && getArguments().getBoolean("CENTER_MARKER") && mMarker != null;
    }

    /*
    Moves the map to the specified position
     */
    public void moveCameraTo(final LatLng position) {
        // Always uses zoom 16, whatever the current zoom is.
        MapUtil.tryMoveCamera(mMapView, position, 16, true);
    }

    /*
    Used for callback to notify that the map is fully initialized
     */
    public interface MapStatusListener {
        /**
         * Called from the map-ready callback, after the course helper has been set up.
         */
        abstract void onMapInitialized();
    }
}
