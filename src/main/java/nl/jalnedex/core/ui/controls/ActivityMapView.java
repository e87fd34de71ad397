package nl.jalnedex.core.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.GhostRunCalculator;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.core.maps.MarkerUtil;
import nl.jalnedex.core.session.SpeedColorizator;
import nl.sybelix.common.converters.DpConverter;

/**
 * Wraps a MapView in a FrameLayout. The host must forward its lifecycle calls to create, resume,
 * pause, destroy, saveInstanceState and lowMemory. init registers this view for location updates,
 * and destroy unregisters it.
 */
public class ActivityMapView extends FrameLayout implements LocationUpdateListener {
    private MapView mMapView;
    private GoogleMap mMap;
    private Context mContext;
    private List<Marker> mMarkerList;
    private GhostRunCalculator ghostRunner;

    public ActivityMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mMarkerList = new ArrayList<Marker>();

        if(mMapView == null) {
            mMapView = new MapView(mContext);
        }

        // Add MapView as a child view so it can be used like a normal view
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(params);

        this.addView(mMapView);
    }

    public void saveInstanceState(final Bundle instanceState) {
        if(mMapView != null) {
            mMapView.onSaveInstanceState(instanceState);
        }
    }

    public void create(Bundle savedInstanceState) {
        if(mMapView != null) {
            mMapView.onCreate(savedInstanceState);
        }
    }

    public void destroy() {
        if(mMapView != null) {
            mMapView.onDestroy();
        }

        if(mApp.getLocationManager() != null) {
            mApp.getLocationManager().unregisterListener(this);
        }
    }

    public void lowMemory() {
        if(mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    public void pause() {
        if(mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * Clearing redraws the stored route, interval pins, planned route and hexagon after the map
     * comes back.
     */
    public void resume() {
        if(mMapView != null) {
            mMapView.onResume();
        }

        // clear all previous session data
        clearAndRemoveAllSessionData();

        if(mMap != null) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                Log.e("LocationException", "No permissions to enable location in ActivityMapView!!!", ex);
            }
        }

        if(ghostRunner != null) {
            ghostRunner.prepareGhostRun();
        }

        // Needs init to have set mApp before the first resume.
        if(mApp.getRunData().shouldRefreshInschrijving) {
            tryShowGeplandeRoute();
        }
    }

    private BaseApplication mApp;
    public void init(final BaseApplication app, final LatLng currentLatLng) {
        mApp = app;

        if(mApp.getLocationManager() != null) {
            mApp.getLocationManager().registerListener(this);
        }

        // Until the map is ready it stays blank, and ghostRunner stays null.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                initMap(app, currentLatLng);
                // resume() has usually run before the map came: draw what it would have drawn.
                clearAndRemoveAllSessionData();
            }
        });
    }

    private void initMap(BaseApplication app, LatLng currentLatLng) {
        if(mMap != null) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                Log.e("LocationException", "No permissions to enable location in ActivityMapView!!!", ex);
            }

            CameraUpdate startCameraUpdate;

            if(currentLatLng != null) {
                startCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(currentLatLng).zoom(6).build());
            } else {
                // just setting a default position to display something
                startCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(51.877256, 5.167700)).zoom(9).build());
            }

            // Animate over 750 ms. Zoom 6 around a known location, or zoom 9 around a fixed
            // fallback point.
            mMap.animateCamera(startCameraUpdate, 750, null);

            // One-shot listener: the first own-location fix zooms in to 16, then it removes itself
            // so later fixes do not move the camera.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location lastKnownLocation) {
                    CameraUpdate myLoc = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                            .zoom(16).build());

                    mMap.moveCamera(myLoc);
                    // unregister the location change listener - so the camera does not keep jumping to our own location
                    mMap.setOnMyLocationChangeListener(null);
                }
            });


            // given the current location -> we can initialize the ghost Calculator
            ghostRunner = new GhostRunCalculator(app, mMap, R.drawable.marker_ghost);
        }
    }

    public void updateDisplay() {
        if(ghostRunner != null) {
            ghostRunner.updatePosition();
        }
    }

    @Override
    public void onSignalReceived(Location location) {

    }

    /**
     * Without a map yet there is no ghostRunner; the map's arrival prepares the run then.
     */
    public void prepareTraining() {
        if(mApp.getRunData().shouldRefreshInschrijving) {
            if(ghostRunner != null)
                ghostRunner.prepareGhostRun();
            tryShowGeplandeRoute();
        }
    }

    /*** START LocationUpdateListener implementation ****/
    @Override
    public void onLocationChanged(Location location) {
        if(mMap != null) {
            // draw the segment from the previous data point to the latest one
            DataPoint toDataPoint = DataPointSafe.getLatestDataPoint();
            // After a full refresh with fewer than two stored points fromDataPoint is null, so
            // this update only records the start point.
            if (fromDataPoint != null && toDataPoint != null) {
                addRouteLineSegment(fromDataPoint, toDataPoint);
            }

            // follow the current location while the user cannot scroll the map
            if (!mMap.getUiSettings().isScrollGesturesEnabled()) {
                // move the camera to the current location (with some zoom)
                CameraUpdate myLoc = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(13).build());

                mMap.moveCamera(myLoc);
            }

            // update vars
            fromLocation = location;
            // Done before the refresh check, which resets fromDataPoint again when it redraws.
            fromDataPoint = toDataPoint;

            // redraw the complete route overlay now and then
            if (shouldRefreshRoute()) {
                refreshMapAndShowRoute();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * START drawing route line overlay related stuff
     */
    private Polyline _routePolyline;
    /**
     * A null fromDataPoint means there is no previous point to draw a segment from.
     */
    protected Location fromLocation = null;
    protected DataPoint fromDataPoint = null;
    /**
     * -1 means no full redraw has set the average yet.
     */
    private double speedOverlayAvg = -1;

    private void addRouteLineSegment(DataPoint fromPoint, DataPoint toPoint) {
        boolean useSpeedOverlay = mApp.getSettings().getRouteDisplay() == 1;
        if(useSpeedOverlay) {
            // Each speed segment is its own polyline and is not kept; only mMap.clear() removes
            // them.
            mMap.addPolyline(getSpeedOverlay(fromPoint, toPoint));
        } else if(_routePolyline == null) {
            _routePolyline = mMap.addPolyline(getSpeedOverlay(fromPoint, toPoint));
        } else {
            // extend the single-colour route line with the new point
            List<LatLng> points = _routePolyline.getPoints();
            points.add(new LatLng(toPoint.latitude, toPoint.longitude));
            _routePolyline.setPoints(points);
        }
    }

    private PolylineOptions getSpeedOverlay(DataPoint fromPoint, DataPoint toPoint) {
        PolylineOptions polySegmentLine;
        boolean useFancyRibbon = mApp.getSettings().getRouteDisplay() == 1;

        if (!useFancyRibbon) // default route overlay is just a red line, fancy ribbon is something else...
        {
            polySegmentLine = createLineOptions(fromPoint, toPoint, Color.RED);
        } else {
            RunData data = mApp.getRunData();

            // speedOverlayAvg is fixed at the last full redraw so all segments share one colour
            // scale until the next refresh. At 0 or below it falls back to the live average.
            double speedAvg = (speedOverlayAvg <= 0 ? data.getAverageSpeed() : speedOverlayAvg);

            // The colour range spans half the average on each side, e.g. an average of 10 gives
            // min 5 and max 15.
            double speedMax = speedAvg + (speedAvg / 2.0f);
            double speedMin = speedAvg - (speedAvg / 2.0f);

            int fromColour = SpeedColorizator.colorFromSpeed(fromPoint.speed, speedMax, speedMin, speedAvg);
            int toColour = SpeedColorizator.colorFromSpeed(toPoint.speed, speedMax, speedMin, speedAvg);

            polySegmentLine = createLineOptions(fromPoint, toPoint, toColour);
        }
        return polySegmentLine;
    }

    private PolylineOptions createLineOptions(DataPoint fromPoint, DataPoint toPoint, int polylineColour)
    {
        LatLng fromLatLng = new LatLng(fromPoint.latitude, fromPoint.longitude);
        LatLng toLatLng = new LatLng(toPoint.latitude, toPoint.longitude);

        return new PolylineOptions()
                .add(fromLatLng, toLatLng)
                .width(7.0f)
                .color(polylineColour);
    }

    private PolylineOptions createLineOptions(List<LatLng> points, int polylineColour)
    {
        return new PolylineOptions()
                .addAll(points)
                .width(7.0f)
                .color(polylineColour);
    }

    /**
     * mMap.clear() also removes the planned route and hexagon, so shouldRefreshInschrijving is set
     * to true here to make tryShowGeplandeRoute draw them again. fromDataPoint is reset first so
     * no segment joins the old route to the redrawn one.
     */
    private void refreshMapAndShowRoute()
    {
        // clear all previous/older overlay items on the map
        if(mMap != null)
        {
            Log.i("TijdMetenRouteFragmentBase", "Refresh route completely.");

            // since we did a full refresh -> we need a fresh startLocation as well
            fromLocation = null;
            fromDataPoint = null;

            // clear all the "old" overlay
            clearAllOverlays();
            _routePolyline = null;

            mApp.getRunData().shouldRefreshInschrijving = true;

            // remove existing pins
            for (Marker marker : mMarkerList) {
                marker.remove();
            }
            // Start a new list so it only holds the pins added during this refresh.
            mMarkerList = new ArrayList<Marker>();

            // show a pin for each finished interval or split time
            for (IntervalBucket bucket : 	DataPointSafe.getCopyOfIntervals() ) {
                // Only split-time buckets and completed buckets get a pin.
                if(bucket.isTussentijd || bucket.voltooid) {
                    this.createMapPin(bucket);
                }
            }

            addRouteOverlay();

            // do the same with the planned route
            tryShowGeplandeRoute();
        }
    }

    private void addRouteOverlay() {
        // remember the average speed used to colour the route segments
        speedOverlayAvg = mApp.getRunData().getAverageSpeed();
        // flag indicating whether we should use a speed overlay or single colour overlay
        boolean useSpeedRouteOverlay = mApp.getSettings().getRouteDisplay() == 1; // single colour or fancy ribbon overlay

        List<DataPoint> dataPoints = DataPointSafe.getCopyOfDataPoints();
        DataPoint previousDataPoint;
        List<LatLng> path2 = new ArrayList<LatLng>();

        if(dataPoints.size() > 1) {
            // In speed mode the first point is taken off so every loop pass draws a segment from
            // the previous point; the single-colour path keeps it so path2 also starts at the
            // first point.
            previousDataPoint = useSpeedRouteOverlay?dataPoints.remove(0):dataPoints.get(0);
            DataPoint currentDataPoint;
            // loop all points and create class collections
            for (DataPoint dpi : dataPoints) {
                currentDataPoint = dpi;

                if (useSpeedRouteOverlay) {
                    addRouteLineSegment(previousDataPoint, currentDataPoint);
                } else {
                    path2.add(new LatLng(currentDataPoint.latitude, currentDataPoint.longitude));
                }
                previousDataPoint = currentDataPoint;
            }

            // Continue live drawing from the last stored point, so the next onLocationChanged
            // joins onto the redrawn route.
            fromLocation = previousDataPoint.toLocation();
            fromDataPoint = previousDataPoint;

            // just a simple single-colour polyline
            if (!useSpeedRouteOverlay) {
                // This path is not kept in _routePolyline, so the next live segment starts a new
                // polyline from fromDataPoint.
                mMap.addPolyline(createLineOptions(path2, Color.RED));
            }
        }
    }

    public String getIntervalValueForDisplay(IntervalBucket data)
    {
        String displayValue;

        // interval type 0: interval is expressed in minutes
        if(mApp.getRunData().getIntervalCalculator().getIntervalType() == 0)
        {
            // Integer division truncates, e.g. 330 gives 5.
            displayValue = "" + (data.startTime + data.timeInBucket) / 60L;
        }
        else
        {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            DecimalFormat decimalFormat = null;

            // An interval of 500 needs one decimal so half values are not rounded away.
            if(mApp.getRunData().getIntervalCalculator().getIntervalValue() == 500)
            {
                decimalFormat = new DecimalFormat("#.#", decimalFormatSymbols);
            } else {
                decimalFormat = new DecimalFormat("#", decimalFormatSymbols);
            }

            // Round down to whole intervals, e.g. 2730 with an interval of 1000 gives i = 2 and
            // shows the value for 2000.
            int i = (int) Math.floor((data.startDistance + data.distanceInBucket) / mApp.getRunData().getIntervalCalculator().getIntervalValue());
            displayValue = RunDataFormatter.getFormattedDistanceInKmOrMile(mApp.getRunData().getIntervalCalculator().getIntervalValue() * i, false, decimalFormat);
        }

        return displayValue;
    }

    public String getIntervalUnitForDisplay()
    {
        String displayValue;

        if(mApp.getRunData().getIntervalCalculator().getIntervalType() == 0)
        {
            displayValue = mApp.getString(R.string.minutes_short);
        }
        else
        {
            // The unit follows the metric setting: kilometres or miles.
            displayValue = mApp.getSettings().speedUnitIsMetric()?mApp.getString(R.string.kilometers_short):mApp.getString(R.string.miles_short);
        }

        return displayValue;
    }

    private void clearAllOverlays()
    {
        if(mMap != null)
        {
            mMap.clear();
        }
    }

    private boolean shouldRefreshRoute()
    {
        boolean shouldPaint = false;

            // only when we have the correct route display -> we should be able to update this page
        boolean isDetailedRouteOverlayVisible = mApp.getSettings().getRouteDisplay() == 1;

        if (isDetailedRouteOverlayVisible) {
            int size = DataPointSafe.getListSize();

            // Refreshes get sparser as the route grows: every 5 points below 50, every 10 below
            // 100, every 15 below 250, every 30 below 500, and never from 500 on. A size can also
            // match a coarser rule, so 75 refreshes through the 15 rule.
            if(size < 50 && (size % 5) == 0) {
                shouldPaint = true;
            } else if(size < 100 && (size % 10) == 0) {
                shouldPaint = true;
            } else if(size < 250 && (size % 15) == 0) {
                shouldPaint = true;
            } else  if(size < 500 && (size % 30) == 0) {
                shouldPaint = true;
            }
        }

        return shouldPaint;
    }

    public void tryShowGeplandeRoute() {
        if(mMap != null) {
            // The flag is cleared at the end even when there is no route or hexagon, so nothing is
            // drawn again until a full refresh sets it.
            if(mApp.getRunData().shouldRefreshInschrijving) {
                // show the planned route if the registration has one
                if(mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasRoute()) {
                    List<LatLng> inschrijvingPath = PolylineUtil.decodePoly(mApp.getRunData().getInschrijving().RoutePathEncoded);
                    // Routes with two or fewer decoded points are not drawn and get no ghost
                    // track.
                    if(inschrijvingPath.size() > 2) {
                        ghostRunner.prepareGhostTrack(inschrijvingPath);

                        // make the route stand out on the map by adding a "background" white line
                        mMap.addPolyline(new PolylineOptions()
                                .addAll(inschrijvingPath)
                                .color(Color.argb(200, 255, 255, 255))
                                .width(10.0f));

                        // add the actual colored path on top of the "background" line
                        mMap.addPolyline(new PolylineOptions()
                            .addAll(inschrijvingPath)
                            .color(Color.argb(200, 0x0F, 0x7E, 0xCC))
                            .width(7.0f));
                    }
                }

                // if hexagon is available -> show this as well
                if(mApp.getHardloopspelManager().getCurrentHexagonState() != null) {
                    HexagonTile aHexagon = mApp.getHardloopspelManager().getCurrentHexagonState().getHexagon();
                    addHexagonToMap(aHexagon);
                }

                mApp.getRunData().shouldRefreshInschrijving = false;
            }
        }
    }

    private void addHexagonToMap(HexagonTile aTile) {
        // Same orange for fill and stroke: the fill at alpha 50 and the stroke opaque, 3 dp
        // converted to pixels.
        PolygonOptions polyHexagon = new PolygonOptions()
                .fillColor(Color.argb(50, 0xff, 0x91, 0x03))
                .strokeColor(Color.argb(255, 0xff, 0x91, 0x03))
                .strokeWidth(DpConverter.dpToPx(3.0f));
        for (Coordinate aCoord : aTile.getVertices()) {
            polyHexagon.add(new LatLng(aCoord.Latitude, aCoord.Longitude));
        }

        mMap.addPolygon(polyHexagon);
    }

    // exposes the wrapped Android MapView object
    public MapView getMapView() {
        return mMapView;
    }

    /**
     * The ghost run is cleared and prepared again before the map is rebuilt.
     */
    public void clearAndRemoveAllSessionData() {
        if(ghostRunner != null) {
            ghostRunner.clear();
            ghostRunner.prepareGhostRun();
        }

        // reset the overlay
        refreshMapAndShowRoute();
    }

    /**
     * Pins are kept in mMarkerList so a full refresh can remove them.
     */
    public void createMapPin(IntervalBucket data)
    {
        if(mMap != null) {
            String intervalValue = getIntervalValueForDisplay(data);
            String intervalUnit = getIntervalUnitForDisplay();

            // marker icon with the interval value and unit written on it
            BitmapDescriptor bmpDescr = BitmapDescriptorFactory.fromBitmap(MarkerUtil.writeOnDrawable(mContext,
                    getResources().getDrawable(R.drawable.ic_action_ic_marker_interval_template), intervalValue, intervalUnit));

            // create new pin on the specified location
            mMarkerList.add(mMap.addMarker(new MarkerOptions().
                    position(new LatLng(data.latitude, data.longitude)).icon(bmpDescr)));

            Log.i("TijdMetenRouteFragmentBase#createMapPin", "Adding new pin " + intervalValue + " " + intervalUnit + " @ lat: " + data.latitude + ", lon: " + data.longitude);
        }
    }
}
