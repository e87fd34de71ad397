package nl.jalnedex.mmt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.core.api.models.EventRacesModel.PointOfInterestSummary;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.api.models.raceDisplayModel;
import nl.jalnedex.mmt.interfaces.MapHelperListener;
import nl.jalnedex.mmt.util.MapPoiUtil;
import nl.jalnedex.mmt.util.MapUtil;
import nl.jalnedex.core.maps.MarkerUtil;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.converters.DpConverter;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main helper class for the event maps. Displays the race courses, center, exit, control and other points of interest. The possibility to follow and show the users current location.
 *
 **/
public class MapCourseHelper implements ActivityCompat.OnRequestPermissionsResultCallback {

  private final String TAG = "MapCourseHelper";

  private final MmtApplication mApp;
  private final Context mContext;
  private final MapView mMapView;
  private final GoogleMap mMap;
  private final FragmentActivity mActivity;
  private final MarkerOptions mBaseMarkerOptions;
  private int mWidth, mHeight;
  // A reference of all EventRaceSummaries received from the backend.
  private EventRacesModel mEventRacesModel;
  @Nullable
  private LatLng mEventLocation;

  private Integer mPoiTypesToDisplay;

  private boolean mShowDistanceIndicators = false;

  // Keep track of the races currently on the map.
  private List<Integer> mVisibleRaces = new ArrayList<>();
  //Keep track of all races *ever* on the map.
  public final HashMap<Integer, raceDisplayModel> mRacesForDisplay;

  private float mDisplayedDistance;
  private HashMap<Integer, Boolean> mMarkersEnabledByFilterDictionary;

  private MapHelperListener mListener;

  // Requested location state, applied again once the permission is granted.
  private boolean mEnableLocation = false;

  private int mCurrentlyDisplayedTrack;

  public Handler mMemoryCheckHandler = new Handler();

  public MapCourseHelper(Context context, MapView mapView, GoogleMap googleMap, FragmentActivity activity) {
    mContext = context;
    mMapView = mapView;
    mMap = googleMap;
    mActivity = activity;
    mApp = (MmtApplication) activity.getApplication();
    // Both can be 0 before layout; setCameraToDrawnRoutes measures them again.
    this.mHeight = mapView.getHeight();
    this.mWidth = mapView.getWidth();

    mBaseMarkerOptions = new MarkerOptions();
    mRacesForDisplay = new LinkedHashMap<>();

    MapsInitializer.initialize(mActivity);

    double lat = 0;
    double lng = 0;
    if (mApp.ConfigurationFactory() != null && mApp.ConfigurationFactory().getEventConfigurationModel() != null) {
      lat = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Latitude;
      lng = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Longitude;
    }

    // Zero on either axis counts as no configured position. The camera then stays where it is, and
    // moveCameraToEvent does nothing.
    if (lat != 0 && lng != 0) {
      // Move the camera to the event position.
      mEventLocation = new LatLng(lat, lng);
      MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
    }

    // Starts the memory check loop; onPause stops it and onResume starts it again.
    mMemoryCheckHandler.post(checkMemoryRunnable);
  }

  /**
   * Sets the map in a state in which the users location is displayed.
   */
  public void tryEnableLocation(boolean enable) {
    // The requested state is stored so onRequestPermissionsResult can apply it once permission is
    // granted.
    mEnableLocation = enable;
    if (mMap != null) {
      if (!PermissionsManager.hasGPSPermissions(mContext)) {
        PermissionsManager.requestGPSPermissions(mActivity);
      } else {
        try {
          mMap.setMyLocationEnabled(enable);
        } catch (Exception e) {
          Crashlytics.logException(e);
        }
        // Map listeners, including zoom-based POI filtering and marker clicks, are attached only
        // here, once location permission is present. Each call replaces the previous listeners.
        setMapListeners();
      }
    }
  }

  /**
   * Moves the camera to the users current location
   */
  public void moveMapToCurrentLocation() {
    Location currentLocation = mMap.getMyLocation();
    if (currentLocation != null) {
      LatLng userLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
      mMap.animateCamera(CameraUpdateFactory.newLatLng(userLatLng));
    }
  }

  /**
   * @return True when the users location is displayed.
   */
  public boolean isLocationEnabled() {
    return mMap.isMyLocationEnabled();
  }


  @Nullable
  public List<Coordinate> getTrackCourse(int trackId) {
    String temp = null;

    if (mEventRacesModel != null) {
      for (EventRacesModel.EventRaceSummary raceSummary : mEventRacesModel.Races) {
        if (raceSummary.Id == trackId) temp = raceSummary.PathEncoded;
      }
    }
    // Returns null when races are not loaded yet, when the Id is unknown, or when the race has no
    // encoded path. With duplicate Ids the last match wins.
    return temp != null ? CoordinateUtil.convertLatLngToCoordinate(PolylineUtil.decodePoly(temp)) : null;
  }

  public void getRaceCourse(Integer trackId, Integer poiTypeToDisplay, boolean showDistanceIndicators) {
    mPoiTypesToDisplay = poiTypeToDisplay;
    mShowDistanceIndicators = showDistanceIndicators;
    getRaceCourse(trackId);
  }


  /**
   * Retrieves course info from the backend, a display variable tells this method how to display this info
   *
   **/
  public void getRaceCourse(Integer poiTypeToDisplay, boolean showDistanceIndicators) {
    mPoiTypesToDisplay = poiTypeToDisplay;
    mShowDistanceIndicators = showDistanceIndicators;

    // Default value of [0] will display the first track.
    getRaceCourse(0);
  }

  /**
   * A trackId of 0 selects the first race in the response.
   */
  private void getRaceCourse(final int trackId) {
    MmtRetrofitApiClient.getEventInfoService().GetEventTracks(mApp.getEventId(), new CancelableCallback<EventRacesModel>() {
      @Override
      public void onSuccess(EventRacesModel eventRacesModel, Response response) {
        if (mActivity != null) {
          mEventRacesModel = eventRacesModel;

          // Each fetch puts a new display model for every race Id. The LinkedHashMap keeps the
          // order in which the Ids were first inserted.
          for (EventRacesModel.EventRaceSummary raceSummary : mEventRacesModel.Races) {
            mRacesForDisplay.put(raceSummary.Id, new raceDisplayModel(raceSummary.Id));
          }

          if (mListener != null) mListener.setTracks(eventRacesModel);

          // Display the first track, iff there are any.
          if (eventRacesModel.Races.size() != 0) {
            if (trackId == 0) displaySingleCourse(eventRacesModel.Races.get(0).Id, false);
            else displaySingleCourse(trackId, false);
          }

        }
      }

      @Override
      public void onFailure(RetrofitError error) {
        if (mActivity != null) {

          if (error != null) {
            Log.e(TAG, error.toString(), error);
          }
          if (mListener != null) mListener.displayError(R.string.dialog_shared_network_error_message);
        }
      }
    });
  }

  /**
   * Displays one of possibly multiple courses from the backend.
   * Optionally removes all other visible routes.
   */
  public void displaySingleCourse(int trackId, boolean removeVisibleRoutes) {
    // Clearing the map removes every polyline and marker, so hasBeenDrawn is reset for all races.
    // Otherwise they would be skipped below as already drawn.
    if (removeVisibleRoutes) {
      RemovePois();
      mVisibleRaces.clear();
      for (raceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
        raceDisplayModel.hasBeenDrawn = false;
      }
      mMap.clear();
    }

    // Start displaying distance indicators if the zoom level is sufficient enough.
    // Avoid cases in which the camera isnt fully prepared yet.
    if (mShowDistanceIndicators && mMap.getCameraPosition().zoom > 14f) {
      // Distance markers need a drawn routeLine. For a route that is first drawn further down in
      // this call, none appear until the next camera change above zoom 14.
      addDistanceMarkers(trackId);
    }


    // Display the requested race.
    if (mEventRacesModel != null) {
      for (EventRacesModel.EventRaceSummary eventRaceSummary : mEventRacesModel.Races) {
        if (eventRaceSummary.Id == trackId) {
          mCurrentlyDisplayedTrack = trackId;
          if ((!mRacesForDisplay.containsKey(trackId)) || !mRacesForDisplay.get(trackId).hasBeenDrawn) {
            DrawRoute(eventRaceSummary);
            mRacesForDisplay.get(trackId).hasBeenDrawn = true;
          }

          if (mListener != null) {
            mListener.setPois(eventRaceSummary.PointsOfInterest);
          }
          addPoisToInterface(eventRaceSummary.Id, true);
        }
      }
    }
  }

  /**
   * Adds markers every kilometer (or mile)
   *
   * @param trackId The current track drawn to the interface
   */
  private void addDistanceMarkers(int trackId) {
    if (mEventRacesModel != null) {

      // Acquire the current route that's drawn to the interface.
      raceDisplayModel displayModel = mRacesForDisplay.get(trackId);

      if (displayModel != null) {
        if (displayModel.routeLine != null && displayModel.hasBeenDrawn) {

          // Old markers are removed before the list is replaced, because this runs on every camera
          // change above zoom 14 and would otherwise stack markers.
          if (displayModel.mDistanceMarkers != null && displayModel.mDistanceMarkers.size() != 0) {
            // Remove all markers.
            for (Marker marker : displayModel.mDistanceMarkers) {
              marker.remove();
            }
          }

          // Acquire the lat lng points of the drawn route.
          List<LatLng> points = displayModel.routeLine.getPoints();
          // Convert them to the desired Coordinate format
          List<Coordinate> coordinates = CoordinateUtil.convertLatLngToCoordinate(points);

          // Marker spacing follows the speed unit setting: 1000 m for metric, 1609.3439 m (one
          // mile) otherwise. Labels count from 1, so the first marker reads "1 km" or "1 miles".
          List<Coordinate> distanceMarkCoords = CoordinateUtil.coordinatesWithDistanceInBetween(coordinates, (mApp.getSettings().speedUnitIsMetric()) ? 1000.0 : 1609.3439);
          displayModel.mDistanceMarkers = new ArrayList<>();
          GradientDrawable dot = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.marker_dot);
          dot.setColor(displayModel.raceColor);


          for (int i = 0; i < distanceMarkCoords.size(); i++) {
            Coordinate coord = distanceMarkCoords.get(i);
            LatLng coordinatePoint = new LatLng(coord.Latitude, coord.Longitude);
            // The shared mBaseMarkerOptions is reused. Each call overwrites position, anchor,
            // title and icon, and the 0.5 anchor centres the dot on the route.
            displayModel.mDistanceMarkers.add(
                    mMap.addMarker(mBaseMarkerOptions.position(coordinatePoint)
                            .anchor(0.5f, 0.5f)
                            .title(String.valueOf(i + 1) + " " + ((mApp.getSettings().speedUnitIsMetric()) ? mContext.getString(R.string.kilometers) : mContext.getString(R.string.miles)))
                            .icon(BitmapDescriptorFactory.fromBitmap(MarkerUtil.createDistanceBitmap(mContext, dot, String.valueOf(i + 1), displayModel.raceColor))))
            );
          }
        }
      }
    }
  }

  /**
   * If the start and finish markers where included in the EventPois use those.
   * If no POI's are defined use the automatically selected markers.
   *
   * @param displayModel The displaymodel to add the POIs to.
   */
  private void tryAddStartAndFinishPois(raceDisplayModel displayModel) {
    if (displayModel.filteredPois != null) {
      //If there are no POI's
      if (displayModel.filteredPois.size() == 0) {
        EventRacesModel.PointOfInterestSummary startPoi = MapPoiUtil.createStartPoi(mApp, mEventRacesModel, displayModel);
        EventRacesModel.PointOfInterestSummary finishPoi = MapPoiUtil.createFinishPoi(mApp, mEventRacesModel, displayModel);
        // A generated start or finish POI is added only when category 1 or 2 is explicitly
        // enabled. Before filterPoisForDisplay has run, none are added.
        if (startPoi != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(1) != null && mMarkersEnabledByFilterDictionary.get(1)) {
          displayModel.filteredPois.add(startPoi);
        }
        if (finishPoi != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(2) != null && mMarkersEnabledByFilterDictionary.get(2)) {
          displayModel.filteredPois.add(MapPoiUtil.createFinishPoi(mApp, mEventRacesModel, displayModel));
        }
      } else {
        // A first POI of type 1 already counts as the start, and a last POI of type 2 as the
        // finish. Otherwise a generated start is inserted at the front and a generated finish is
        // appended at the end.
        EventRacesModel.PointOfInterestSummary startPoi = displayModel.filteredPois.get(0);
        EventRacesModel.PointOfInterestSummary finishPoi = displayModel.filteredPois.get(displayModel.filteredPois.size() - 1);

        if (startPoi != null && startPoi.Type != 1) {
          // Only fetch the start POI if it needs to be displayed.
          EventRacesModel.PointOfInterestSummary start = MapPoiUtil.createStartPoi(mApp, mEventRacesModel, displayModel);
          if (start != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(1) != null && mMarkersEnabledByFilterDictionary.get(1))
            displayModel.filteredPois.add(0, start);
        }
        if (finishPoi != null && finishPoi.Type != 2) {
          EventRacesModel.PointOfInterestSummary finish = MapPoiUtil.createFinishPoi(mApp, mEventRacesModel, displayModel);
          if (finish != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(2) != null && mMarkersEnabledByFilterDictionary.get(2)) {
            displayModel.filteredPois.add(finish);
          }
        }
      }
    }
  }

  /**
   * Builds the filtered POI list of the current track from the categories that are enabled.
   *
   * @param markersenabledDictionary Enabled state per POI category.
   */
  public void filterPoisForDisplay(HashMap<Integer, Boolean> markersenabledDictionary) {
    if (markersenabledDictionary != null) {
      // This must run before filteredPois is replaced below. RemovePois only finds markers through
      // filteredPois, so markers held by the old list would stay on the map with nothing left to
      // remove them.
      RemovePois();

      mMarkersEnabledByFilterDictionary = markersenabledDictionary;

      raceDisplayModel current = null;
      if (mRacesForDisplay.containsKey(mCurrentlyDisplayedTrack)) {
        current = mRacesForDisplay.get(mCurrentlyDisplayedTrack);
      }

      if (current != null) {
        current.filteredPois = new ArrayList<>();
        for (EventRacesModel.PointOfInterestSummary eventPoi : current.allPoisForTrack) {
          // Filter everything that isn't needed
          if (eventPoi.Type != 101 && eventPoi.Type != 201 && eventPoi.Type != 202) {
            Boolean isEnabled = markersenabledDictionary.get(eventPoi.Type);

            if (isEnabled !=null) {
              if (isEnabled) { // Add the POI iff the corresponding category needs to be displayed.
                current.filteredPois.add(eventPoi);
              }
            }
          }
        }
        if (mListener != null) mListener.setPois(current.filteredPois);

        // Passing false keeps the list just built instead of resetting it to all POIs.
        addPoisToInterface(current.raceId, false);
      }
    }
  }

  /**
   * With empty set to true, filteredPois is reset to all POIs of the track; with false, the
   * current filter is kept. Markers of all races are removed first so they are never doubled, and
   * only races in mVisibleRaces get new markers.
   */
  private void addPoisToInterface(int poiForRaceId, boolean empty) {
    RemovePois();
    raceDisplayModel model = mRacesForDisplay.get(poiForRaceId);
    if (model != null) {
      // POIs are copied from the race summary only when both lists are still empty.
      if ((model.filteredPois == null || model.filteredPois.size() == 0) && (model.allPoisForTrack == null || model.allPoisForTrack.size() == 0)) {
        for (EventRacesModel.EventRaceSummary eventRaceSummary : mEventRacesModel.Races) {
          if (eventRaceSummary.Id == poiForRaceId) {
            model.allPoisForTrack = eventRaceSummary.PointsOfInterest;
          }
        }
      }

      if (isRaceVisible(poiForRaceId)) {
        if (empty) {
          model.filteredPois = model.allPoisForTrack;
        }
        tryAddStartAndFinishPois(model);
        // Display modes: -1 shows nothing; -2 shows all types except 101 and 202; -3 shows only
        // types 10, 11, 13, 101 and 201. Type 201 is drawn as a start zone polyline, every other
        // type as a marker. In both modes a POI also has to pass showPoiByDistance for the
        // currently visible distance.
        if (mPoiTypesToDisplay != -1) {

          if (mPoiTypesToDisplay == -2) {
            for (EventRacesModel.PointOfInterestSummary poi : model.filteredPois) {
              if (poi.Type != 101 && poi.Type != 202) {

                if (poi.Type == 201) {
                  // Create the StartZone polyline
                  if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                    drawStartZone(poi);
                  }
                } else {
                  if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi))
                    poi.Marker = mMap.addMarker(
                            new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude))
                                    .title(poi.Name)
                                    .icon(BitmapDescriptorFactory.fromResource(poi.getIconId()))
                    );
                }
              }
            }
          } else if (mPoiTypesToDisplay == -3) {
            for (EventRacesModel.PointOfInterestSummary poi : model.filteredPois) {
              if (poi.Type == 10 || poi.Type == 11 || poi.Type == 201 || poi.Type == 101 || poi.Type == 13) {
                if (poi.Type == 201) {
                  if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi))
                    drawStartZone(poi);
                } else {
                  if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi))
                    poi.Marker = mMap.addMarker(
                            new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude))
                                    .title(poi.Name)
                                    .icon(BitmapDescriptorFactory.fromResource(poi.getIconId()))
                    );

                }
              }
            }
          } else if (mPoiTypesToDisplay == 101) {
            for (EventRacesModel.PointOfInterestSummary poi : model.filteredPois) {
              // Matching is by icon id, so any type that shares an icon with the requested type,
              // with type 1 or with type 2 is shown.
              if (poi.getIconId() == poi.getIconId(mPoiTypesToDisplay) || poi.getIconId() == poi.getIconId(1) || poi.getIconId() == poi.getIconId(2)) {

                // Names are compared exactly and case-sensitively.
                if ((poi.getIconId() == poi.getIconId(101) && poi.Name.equals("finish")) || poi.Name.equals("start")) {
                  // Do not display this marker at all, start and finish should be invisible
                } else {
                  poi.Marker = mMap.addMarker(
                          new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude))
                                  .title(poi.Name)
                                  .icon(BitmapDescriptorFactory.fromResource(poi.getIconId()))
                  );
                }
              }
            }
          } else {
            for (EventRacesModel.PointOfInterestSummary poi : model.filteredPois) {
              if ((poi.getIconId() == poi.getIconId(mPoiTypesToDisplay) || poi.getIconId() == poi.getIconId(1) || poi.getIconId() == poi.getIconId(2))) {
                poi.Marker = mMap.addMarker(
                        new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude))
                                .title(poi.Name)
                                .icon(BitmapDescriptorFactory.fromResource(poi.getIconId()))
                );
              }
            }
          }
        }
      }
    }
  }

  private void drawStartZone(EventRacesModel.PointOfInterestSummary poi) {
    if (poi != null && poi.PolylineEncoded != null && poi.ColorHex != null) {
      List<LatLng> points = PolylineUtil.decodePoly(poi.PolylineEncoded);
      PolylineOptions plOptions = new PolylineOptions();

      // ColorHex must be in a format Color.parseColor accepts, such as #RRGGBB. Otherwise it
      // throws IllegalArgumentException.
      int polylineColor = Color.parseColor(poi.ColorHex);
      plOptions.color(polylineColor);

      for (LatLng point : points) {
        plOptions.add(point);
      }

      poi.mStartZone = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(7f)));
    }
  }

  /**
   * Every race is scanned because a race that is no longer shown can still hold markers in its
   * filteredPois. References are set to null so a second call skips them.
   */
  private void RemovePois() {
      // Remove all markers of all raceModels. Slightly expensive but predictable.
      for (raceDisplayModel model : mRacesForDisplay.values()) {
        if (model.filteredPois != null) {
          if (model.filteredPois.size() != 0) {
            for (EventRacesModel.PointOfInterestSummary poi : model.filteredPois) {
              if (poi.Marker != null) {
                poi.Marker.remove();
                poi.Marker = null;
              }
              if (poi.mStartZone != null) {
                poi.mStartZone.remove();
                poi.mStartZone = null;
              }
              if (poi.mStartZoneMarker != null) {
                poi.mStartZoneMarker.remove();
                poi.mStartZoneMarker = null;
              }
            }
          }
        }
      }
  }

  public boolean isRaceVisible(int raceId) {
    return mVisibleRaces.contains(raceId);
  }

  private void DrawRoute(EventRacesModel.EventRaceSummary eventRaceSummary) {

    raceDisplayModel raceDisplayModel = mRacesForDisplay.get(eventRaceSummary.Id);
    // The race is marked visible even when it has no encoded path, so its POIs can still be shown.
    // Drawing it again adds the same Id to mVisibleRaces a second time, which isRaceVisible does
    // not mind.
    if (raceDisplayModel != null) {
      // If the current route is being redrawn remove both the fill line and outline. Invisible to the user.
      if (raceDisplayModel.routeLine != null && raceDisplayModel.routeOutline != null) {
        raceDisplayModel.routeLine.remove();
        raceDisplayModel.routeOutline.remove();
      }

      // Mark this race as visible
      mVisibleRaces.add(eventRaceSummary.Id);

      // Decode the path
      if (eventRaceSummary.PathEncoded == null) {
        Toast.makeText(mActivity, mApp.getString(R.string.event_course_map_no_route_found), Toast.LENGTH_SHORT).show();
      } else {

        List<LatLng> points = PolylineUtil.decodePoly(eventRaceSummary.PathEncoded);
        // Both polylines are built from this one options object. Width, color and zIndex are
        // overwritten before the second addPolyline, so the 6dp outline at zIndex 1 lies under the
        // 4dp line at zIndex 2, leaving a 1dp border on each side.
        PolylineOptions plOptions = new PolylineOptions();

        for (LatLng point : points) {
          plOptions.add(point);
        }

        // Colors must be assigned before the polylines below read raceColor, otherwise the route
        // would be drawn with color 0.
        setColors();

        // Draw route outline // Layer 1
        raceDisplayModel.routeOutline = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(6))
                .color(mApp.getResources().getColor(R.color.app_transparant_white))
                .zIndex(1));

        // DRAW ROUTE // Layer 2
        raceDisplayModel.routeLine = mMap.addPolyline(plOptions.width(DpConverter.dpToPx(4))
                .color(raceDisplayModel.raceColor)
                .zIndex(2));

        raceDisplayModel.hasBeenDrawn = true;

        setCameraToDrawnRoutes();
      }
    }
  }

  /**
   * Moves the camera to the points that are present on the interface
   */
  private void setCameraToDrawnRoutes() {

    // Accumulate all lat lng points from currently drawn races.
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    for (raceDisplayModel rdm : mRacesForDisplay.values()) {
      if (rdm.routeLine != null && rdm.hasBeenDrawn) {
        for (LatLng point : rdm.routeLine.getPoints()) {
          bounds.include(point);
        }
      }
    }

    // Measure the mapView width + height.
    if (mWidth == 0 && mMapView != null) {
      mWidth = mMapView.getWidth();
    }
    if (mHeight == 0 && mMapView != null) {
      mHeight = mMapView.getHeight();
    }

    try {
      if (mMap != null) {
        // The MapView size is still 0 before layout, so the screen size in pixels is used instead,
        // with a padding of 20.
        if (mHeight == 0 || mWidth == 0)
          MapUtil.tryMoveCameraToBounds(mMap, bounds.build(), mApp.getResources().getDisplayMetrics().widthPixels, mApp.getResources().getDisplayMetrics().heightPixels, 20);
        else
          MapUtil.tryMoveCameraToBounds(mMap, bounds.build(), mWidth, mHeight, 20);
      }
    } catch (Exception e) {
      // Ignored: the camera can't always be moved, e.g. when there are no bounds yet.
    }
  }

  /**
   * Assigns a color from the palette to each race that has none yet.
   */
  private void setColors() {
    // A raceColor of 0 means no color has been assigned yet. Every race in mRacesForDisplay
    // without a color gets one, not only the race being drawn. The index starts at 0 on each call
    // and wraps at the end of the palette: with a palette of 3 and 5 uncolored races the indices
    // are 0, 1, 2, 0, 1.
    int nextColor = 0;

    for (raceDisplayModel model : mRacesForDisplay.values()) {
      //If the route was just drawn and has no colorcode selected yet.
      if (model.raceColor == 0) {
        // Start over at the beginning of the palette.
        if (nextColor > raceDisplayModel.colors.size() - 1) nextColor = 0;
        model.raceColor = raceDisplayModel.colors.get(nextColor);
        nextColor++;
      }
    }
  }

  private void setMapListeners() {
    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      // Keep track of the last zoomlevel, so that we can filter the ranges in which the POI will be displayed.
      float mLastZoomlevel;

      @Override
      public void onCameraChange(CameraPosition cameraPosition) {
        // Above zoom 14, distance markers of every race are rebuilt on each camera change, pans
        // included. At or below 14 they are removed, but the marker lists are kept.
        if (cameraPosition.zoom > 14) {
          // Change the distance marker scale
          for (raceDisplayModel model : mRacesForDisplay.values()) {
            // Redraw the markers as the scale can be large.
            addDistanceMarkers(model.raceId);
          }
        } else {
          for (raceDisplayModel model : mRacesForDisplay.values()) {
            if (model.mDistanceMarkers != null && model.hasBeenDrawn) {
              // Remove all markers.
              for (Marker marker : model.mDistanceMarkers) {
                marker.remove();
              }
            }
          }
        }

        // POIs are filtered again only when the zoom changes, not on a pan. mLastZoomlevel starts
        // at 0, so the first callback at any other zoom always recomputes.
        if (mLastZoomlevel != cameraPosition.zoom) {
          mLastZoomlevel = cameraPosition.zoom;
          LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
          mDisplayedDistance = MapUtil.getMeasuredDistance(bounds);

          addPoisToInterface(mCurrentlyDisplayedTrack, false);
        }
      }
    });

    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        for (raceDisplayModel model : mRacesForDisplay.values()) {
          if (model.raceId == mCurrentlyDisplayedTrack) {
            for (PointOfInterestSummary poiModel : model.filteredPois) {
              if (poiModel != null && poiModel.Marker != null && poiModel.Marker.equals(marker)) {
                if (mListener != null) mListener.onMarkerClicked(poiModel);
                // Returning true consumes the click, so the map skips its default marker handling.
                // Any other marker returns false and keeps it.
                return true;
              }
            }
          }
        }
        return false;
      }
    });

    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(Marker markerClicked) {
        for (raceDisplayModel model : mRacesForDisplay.values()) {
          for (PointOfInterestSummary poiModel : model.filteredPois) {
            if (markerClicked.equals(poiModel.Marker) && mListener != null)
              mListener.onInfoWindowClicked(poiModel);
          }
        }
      }
    });

    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        // Display a marker on the starting zone if it is tapped.
        showStartZoneMarker(latLng);
      }
    });
  }

  /**
   * To keep it simple, the starting line marker is always placed in the center of the line.
   *
   * @param clickLatLng The clicked position on the map, match it to the LatLng points on the startline.
   */
  private void showStartZoneMarker(LatLng clickLatLng) {

    // 50000 is only a starting value above any accepted distance; a pin is placed only for values
    // below 65.
    float distance = 50000; // A clicked map coordinate distance to a startline location.
    PointOfInterestSummary poi = null; //The startline currently marked as the closest
    LatLng center = null; // The midpoint of this particular start line

    for (raceDisplayModel model : mRacesForDisplay.values()) {
      for (PointOfInterestSummary modelPoi : model.filteredPois) {
        if (modelPoi.Type == 201) {
          if (modelPoi.mStartZone != null) {
            List<LatLng> latLngs = modelPoi.mStartZone.getPoints();

            for (LatLng startLineLatLng : latLngs) {
              float tempDistance = PolylineUtil.distance(clickLatLng, startLineLatLng);
              // We have discovered a new, more accurate point.
              if (tempDistance < distance) {
                distance = tempDistance;
                poi = modelPoi;
                // Each time a closer point is found, the center is recomputed for that line. With
                // 4 points the center lies halfway between indices 1 and 2; with 5 points index 2
                // is used as is.
                if (latLngs.size() % 2 == 0) {
                  // Calculate the coordinate halfway between the two points that are in the center
                  LatLng c1 = modelPoi.mStartZone.getPoints().get((modelPoi.mStartZone.getPoints().size() / 2) - 1);
                  LatLng c2 = modelPoi.mStartZone.getPoints().get(modelPoi.mStartZone.getPoints().size() / 2);

                  Coordinate temp = CoordinateUtil.coordinateAtDistance(Arrays.asList(new Coordinate(c1.latitude, c1.longitude),
                          new Coordinate(c2.latitude, c2.longitude)), (PolylineUtil.distance(c1, c2)) / 2);

                  center = new LatLng(temp.Latitude, temp.Longitude);
                } else {
                  center = modelPoi.mStartZone.getPoints().get((int) Math.floor(modelPoi.mStartZone.getPoints().size() / 2));
                }
              }
            }
          }
        }
      }
    }

    // If the closest start line point lies within 65 meters, mark the center of that line with a pin.
    if (poi != null && center != null && distance < 65) {
      if (poi.mStartZoneMarker != null) {
        poi.mStartZoneMarker.remove();
      }
      poi.mStartZoneMarker = mMap.addMarker(new MarkerOptions()
              .position(center)
              .title(poi.Name)
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_marker_27)));
      poi.mStartZoneMarker.showInfoWindow();
      mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
    }
  }

  public void showMapPin(int poiId) {
    for (raceDisplayModel model : mRacesForDisplay.values()) {
      for (PointOfInterestSummary poi : model.filteredPois) {
        // The first POI with a matching Id across all races is used. The camera moves even when
        // that POI has no marker.
        if (poi.Id == poiId) {
          if (poi.Marker != null) {
            poi.Marker.showInfoWindow();
          }
          mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(poi.Latitude, poi.Longitude)));
          return;
        }
      }
    }
  }

  public void moveCameraToEvent() {
    if (mEventLocation != null) MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
  }

  public void setListener(MapHelperListener l) {
    mListener = l;
  }

  public ArrayList<EventRacesModel.PointOfInterestSummary> getAllPoisForCurrentTrack() {
    raceDisplayModel model = mRacesForDisplay.get(mCurrentlyDisplayedTrack);
    ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForCurrentTrack;
    // Returns the model's own list, not a copy. It can be null if the POIs were never loaded.
    if (model != null) allPoisForCurrentTrack = model.allPoisForTrack;
    else allPoisForCurrentTrack = new ArrayList<>();
    return allPoisForCurrentTrack;
  }

  // Used for inspecting memory leaks
  private Runnable checkMemoryRunnable = new Runnable() {
    @Override
    public void run() {
      final double MEGABYTE = 1024d * 1024d;
      Double usedHeapCurrent = new Double(Debug.getNativeHeapAllocatedSize()) / MEGABYTE;
      Double availableHeapCurrent = new Double(Debug.getNativeHeapSize()) / MEGABYTE;
      Double freeHeapCurrent = new Double(Debug.getNativeHeapFreeSize()) / MEGABYTE;

      DecimalFormat df = new DecimalFormat();
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);

      // The restart threshold is 90% of the maximum heap. With a maxMemory of 256 MB, the app
      // restarts once totalMemory reaches 230.4 MB. The check repeats every 5 seconds.
      if (Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory() * 0.9) {
        Log.d("debug", " =================================");
        Log.d("debug", "heap native: allocated " + df.format(usedHeapCurrent) + "MB of " + df.format(availableHeapCurrent) + "MB (" + df.format(freeHeapCurrent) + "MB free)");
        Log.d("debug", "memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

        Log.d("debug", "RESTARTING APP DUE TO LOW REMAINING HEAP SPACE");
        mApp.restart();
      }

      // Repeat this same runnable code block again in 5 seconds
      mMemoryCheckHandler.postDelayed(checkMemoryRunnable, 5000);

    }
  };

  public void onResume() {
    mMemoryCheckHandler.post(checkMemoryRunnable);
  }

  public void onPause() {
    // onResume does not turn the location layer back on; tryEnableLocation has to be called again.
    mMap.setMyLocationEnabled(false);
    // Passing null removes every pending callback and message on this handler, including the
    // memory check.
    mMemoryCheckHandler.removeCallbacksAndMessages(null);
  }

  public void clearDrawnRoute(int trackId) {
    for (raceDisplayModel model : mRacesForDisplay.values()) {
      if (model.raceId == trackId) {
        // Resetting this makes the next displaySingleCourse draw the route again. The race stays
        // in mVisibleRaces.
        model.hasBeenDrawn = false;
        if(model.routeLine != null && model.routeOutline != null) {
          model.routeLine.remove();
          model.routeOutline.remove();
        }
        for (Marker m : model.mDistanceMarkers) {
          m.remove();
        }
        for (PointOfInterestSummary poi : model.filteredPois) {
          if (poi != null && poi.Marker != null) {
            poi.Marker.remove();
          }
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case 202: {
        // grantResults is empty when the request is interrupted. On a grant, the last requested
        // location state is applied again. Only request code 202 is handled.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          tryEnableLocation(mEnableLocation);
        } else {
          Log.d(TAG, "Permission for accessing the location denied");
        }
      }
    }

  }
}
