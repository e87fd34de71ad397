/*
 * Moves a ghost marker on a Google map along a route at a constant average speed, so a runner can
 * compare their progress against that pace. prepareGhostRun decides whether the current
 * registration qualifies, and prepareGhostTrack then places the marker and precomputes cumulative
 * distance and expected time for each route point. updatePosition places the marker according to
 * the elapsed time of the latest recorded data point. Calls must come in that order. clear
 * switches the ghost off until prepareGhostRun is called again.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.gis.LatLngWithTimeAndDistance;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.sybelix.common.util.MathUtils;

public class GhostRunCalculator
{
    private static final String TAG = "GhostRunner";

    private final BaseApplication app;
    private final List<LatLngWithTimeAndDistance> locationData;
    Marker marker;
    GoogleMap googleMap;
    boolean enabledForTraining = false;
    final int markerResourceId;
    /**
     * A separate switch from enabledForTraining, and the ghost is active only while both are true.
     */
    boolean enabled = true;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        Log.i(TAG, "enabled: " + enabled);
    }

    public GhostRunCalculator(BaseApplication app, GoogleMap googleMap, int markerResourceId)
    {
        this.locationData = new LinkedList<LatLngWithTimeAndDistance>();
        this.app = app;
        this.googleMap = googleMap;
        this.markerResourceId = markerResourceId;
    }

    public void prepareGhostRun()
    {
        // Qualifies only with a map, a registration that has a goal equal to 5, and a route.
        enabledForTraining = googleMap!=null && app.getRunData().hasInschrijving()
                && app.getRunData().getInschrijving().hasDoel() && app.getRunData().getInschrijving().getDoel() == 5
                && app.getRunData().getInschrijving().hasRoute();

        Log.i(TAG, "enabledForTraining: " + enabledForTraining);
    }

    public void prepareGhostTrack(List<LatLng> pointsOfTraining)
    {
        if (enabled && enabledForTraining)
        {
            Log.i(TAG, "Preparing ghost run...");
            int totalTraveled = 0;

            // The point list must be non-empty. The first point is both the marker's start and the
            // previous point for the first pass, so the first entry has distance 0.
            LatLng last = pointsOfTraining.get(0);

            // add marker
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(last)
                    .icon(BitmapDescriptorFactory.fromResource(markerResourceId)));

            // convert to locations
            float speed =app.getRunData().getInschrijving().getAverageSpeed();
            for (int i = 0; i < pointsOfTraining.size(); i++)
            {
                LatLng detection = pointsOfTraining.get(i);

                // Distance is accumulated in whole meters, one rounded segment at a time.
                totalTraveled = totalTraveled + MathUtils.round(PolylineUtil.distance(last, detection));

                float timeInSeconds = RunData.calculateTimeFromDistanceAndSpeed(totalTraveled, speed);
                Log.i(TAG, "Preparing ghost run: " + i + " = " + totalTraveled +  " @ " + timeInSeconds);

                // Entries are appended to whatever locationData already holds.
                locationData.add(new LatLngWithTimeAndDistance(detection, totalTraveled, timeInSeconds));

                last = detection;
            }
            Log.i(TAG, "Prepared.");
        }
    }

    public void updatePosition()
    {
        if (enabledForTraining && enabled && locationData.size() > 0)
        {
            DataPoint dataPoint = DataPointSafe.getLatestDataPoint();
            if (dataPoint != null)
            {
                // zoek het segment waarin het tijdstip van het laatste dataPoint valt
                LatLngWithTimeAndDistance last = locationData.get(0);
                for (LatLngWithTimeAndDistance lwt : locationData)
                {
                    // Picks the first point whose expected time is at or after the runner's
                    // elapsed time and interpolates from the previous point. For example, with a
                    // previous point at 100 s, this point at 120 s and an elapsed time of 110 s,
                    // the fraction is 10/20 = 0.5, so the marker sits halfway. When the first
                    // entry matches, both ends are the same, the fraction is 0 and the marker sits
                    // on that point. Past the last point nothing matches and the marker stays put.
                    if (lwt.getTime() >= dataPoint.tijdInSecondes)
                    {
                        float fullInterval = lwt.getTime() - last.getTime();
                        float partialInterval = dataPoint.tijdInSecondes - last.getTime();

                        float percentage = fullInterval > 0 ? partialInterval / fullInterval : 0;
                        LatLng position = PolylineUtil.interpolate(last.getLatLng(), lwt.getLatLng(), percentage);

                        marker.setPosition(position);
                        break;
                    }
                    last = lwt;
                }
            }
        }
    }

    /**
     * Only the flag is reset. The prepared track and the marker are kept.
     */
    public void clear()
    {
        enabledForTraining = false;
    }
}
