package nl.jalnedex.core.gis;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import nl.jalnedex.core.activity.PermissionsManager;

/**
 * Guesses where the user is without waiting for a fix: the most recent last known location of
 * any enabled provider.
 */
public class CoarseLocationGuesser {

    /**
     * Null without location permission or when no provider knows a location yet.
     */
    public Location getCoarseLocation(Activity activity) {
        if (!PermissionsManager.hasGPSPermissions(activity)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
