/*
 * Receives raw GPS fixes from the Android location service, drops implausible ones and turns the
 * rest into distance, speed and data points for the current run. init prepares the application,
 * helper managers, Kalman filter and location service. tryStartListening checks permissions before
 * registering for updates, and stopListening unregisters and clears the service so the next start
 * runs init again. In onLocationChanged every fix updates a raw-speed average and then passes a
 * chain of checks. An accepted fix, while the run is running, is recorded in RunData and passed on
 * to the game manager, the live track manager, registered listeners and the waypoint manager.
 */
package nl.jalnedex.core.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.gis.correction.KalmanLatLongFilter;
import nl.jalnedex.core.interfaces.LocationUpdateListener;

public class LocationManagerWrapper implements LocationListener {
    /**
     * Created once in init and kept across stop and restart.
     */
    private LiveTrackManager _liveTrackManager;
    private WaypointManager _waypointManager;
    BaseApplication app;

    private AutoPauseListener autoPauseListener;
    final Random random = new Random();

    /**
     * Weak references, so registered activities and services are not kept alive by this wrapper.
     * Cleared entries are skipped during delivery but never removed from the list.
     */
    List<WeakReference<LocationUpdateListener>> listeners = new ArrayList<WeakReference<LocationUpdateListener>>();
    /**
     * lastLocation is replaced by every incoming fix, accepted or not, and holds the smoothed fix
     * when Kalman smoothing applies. lastUsedLocation changes only when a fix is accepted and is
     * the reference for distance and speed.
     */
    Location lastLocation, lastUsedLocation;
    double lastUsedSpeed = 0;

    LocationManager locationManager;
    double _speedAvg = 0;
    /**
     * _hasAcceptedMeasurement stays false until a fix first passes the outlier checks; until then
     * the 100 m jump guard applies.
     */
    boolean _hasSignal = false, _hasAcceptedMeasurement = false;
    KalmanLatLongFilter _kalmanFilter;
    final static public int GPS_NONE = 0,GPS_VERYBAD=1, GPS_BAD=2, GPS_OK=3, GPS_GOOD=4, GPS_VERYGOOD=5;

    /**
     * Five-sample ring of computed speeds in km/h. The counter grows to 5 during warm-up and then
     * cycles through 5 to 9, so its remainder by 5 gives the next slot.
     */
    double[] speedList = new double[5];
    int speedListIterator = 0;

    boolean isStarted = false;

    /**
     * Same ring layout, holding the speed reported by each fix; it is fed by every fix, including
     * rejected ones.
     */
    double[] rawSpeedList = new double[5];
    int rawSpeedListIterator = 0;
    /**
     * Latest valid raw average. Computed km/h speeds are divided by 3.6 before being compared with
     * it.
     */
    double rawSpeedCurrent = 0;

    final public static int WARM_UP_TIME_S = 20;

    /**
     * Initializes this wrapper class
     * @param contextWrapper An activity or service
     */
    public void init(ContextWrapper contextWrapper) {
        // The casts below assume the context is an Activity or a Service whose application is a
        // BaseApplication; any other context throws ClassCastException.
        autoPauseListener = new AutoPauseListener(contextWrapper);

        if (contextWrapper instanceof Activity) {
            app = (BaseApplication) ((Activity)contextWrapper).getApplication();
        } else {
            app = (BaseApplication) ((Service)contextWrapper).getApplication();
        }

        if (_waypointManager == null) {
            _waypointManager = new WaypointManager(app);
        }
        if (_liveTrackManager == null) {
            _liveTrackManager = new LiveTrackManager(app);
        }

        // The maximum acceptable speed is converted from km/h to m/s. The filter is recreated on
        // every init, so its earlier state is dropped.
        _kalmanFilter = new KalmanLatLongFilter(app.getMaxAcceptableSpeed() / 3.6f);


        // A context that is itself a listener is registered only once, even when init runs again
        // after a stop.
        if (contextWrapper instanceof LocationUpdateListener && !isRegistered(contextWrapper)) {
            listeners.add(new WeakReference<LocationUpdateListener>((LocationUpdateListener)contextWrapper));
        }
        // stopListening clears locationManager, so the next tryStartListening runs init again.
        // Existing managers and listener registrations are kept.
        if (locationManager == null) {
            locationManager = (LocationManager) contextWrapper.getSystemService(ContextWrapper.LOCATION_SERVICE);
        }

        Log.i("GPS", "Initializing");
    }

    /**
     * Compares by identity, not equals.
     */
    private boolean isRegistered(Object listener) {
        for (WeakReference<LocationUpdateListener> ref : listeners) {
            if (ref.get() == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Register a new listener to receive location updates
     */
    public void registerListener(LocationUpdateListener listener) {
        // Adds without the identity check that init uses, so registering the same listener twice
        // leads to double delivery.
        listeners.add(new WeakReference<LocationUpdateListener>(listener));
    }

    /**
     * Stops the location updates to a listener
     */
    public void unregisterListener(LocationUpdateListener listener) {
        // Removes every entry that points at this listener through the iterator, which avoids a
        // ConcurrentModificationException while the list is being walked.
        for (Iterator<WeakReference<LocationUpdateListener>> it = listeners.iterator(); it.hasNext(); ) {
            if (it.next().get() == listener) {
                it.remove();
            }
        }
    }

    /**
     * Tries to start listening to GPS signals asynchronously
     */
    public void tryStartListening(ContextWrapper contextWrapper) {
        // When already started, init and the permission check are skipped and startListening runs
        // again.
        if (!isStarted) {
            if (locationManager == null) {
                init(contextWrapper);
            }

            Log.i("GPS", "START");

            // Without permission nothing starts and isStarted stays false. Only an Activity can
            // show the request, so a Service simply returns.
            if (!PermissionsManager.hasGPSPermissions(app)) {
                if (contextWrapper instanceof Activity) {
                    PermissionsManager.requestGPSPermissions((Activity)contextWrapper);
                }
                return;
            }
        }

        startListening();
    }

    /**
     * start GPS listening, started via tryStartListening
     */
    private void startListening() {
        try {
            // A minimum time and distance of zero deliver every fix; all throttling happens in
            // onLocationChanged and isTimeAcceptable.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException ex) {
            Log.e("permissions", "Could not remove update listener", ex);
        }
        isStarted = true;
    }

    /**
     * Stops GPS listening and reset state of the location manager
     */
    public void stopListening() {
        if (isStarted) {
            Log.i("GPS", "STOP");

            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                Log.e("permissions", "Could not remove update listener", ex);
            }
            // Clearing the asked flag lets the next start show the permission request again. A
            // null locationManager forces init on the next tryStartListening, and a null
            // lastLocation makes the next fix seed the Kalman filter instead of being measured.
            PermissionsManager.resetAskingForPermissions();
            locationManager = null;
            lastLocation = null;
            isStarted = false;
        }
    }

    /**
     * Checks availability of the GPS service
     * @return boolean of availability
     */
    public boolean isServiceEnabled() {
        // False before init and after stopListening.
        return locationManager == null ? false : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * For testing, pretends a location has been acquired
     */
    public void pushTestLocation(){
        final boolean useRandomOutliers = false;

        Location l =  new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.08545);
        l.setLongitude(5.16851);
        l.setLatitude(52.101014);
        l.setLongitude(5.185547);
        l.setAltitude(100);

        // After the first fix, each test location steps away from the previous one, so the fixes
        // form a path.
        if (lastLocation != null)
            l = new Location(lastLocation);

        float factor = 20.85f;
        if (app.getSettings().getActiviteit() == 2) {
            factor = 1.5f;
        }

        if (useRandomOutliers && random.nextInt(100) < 5) {
            factor = 1500.0f;
        }

        // Subtracting 0.3 and 0.2 from a value in [0,1) biases each step north-east. With factor
        // 20.85, the longitude step lies between about -0.00125 and 0.00292 degrees and the
        // latitude step between -0.00033 and 0.00133.
        l.setLongitude(l.getLongitude() + factor * 0.0002f * (random.nextDouble() - 0.3f));
        l.setLatitude(l.getLatitude() + factor * 0.00008f * (random.nextDouble() - 0.2f));
        l.setAltitude(l.getAltitude() + factor * 1f * (random.nextDouble() - 0.45f));

        l.setTime(new Date().getTime());

        l.setAccuracy((float) (random.nextDouble() * 20));

        if (lastLocation!=null) {
            // Speed here is in km/h: metres divided by elapsed milliseconds times 0.001, then
            // multiplied by 3.6.
            l.setSpeed((float) (3.6*((l.distanceTo(lastLocation)) / (0.001* (l.getTime() - lastLocation.getTime())))));
        }

        // Goes through the same filtering as a real fix.
        onLocationChanged(l);
    }

    /**
     * Determines current GPS strength based on the available location data
     */
    public int getGpsStrength() {
        // nextInt(5) yields 0 to 4, so the emulator never reports GPS_VERYGOOD.
        if (app.isEmulator()) {
            Random rand = new Random();
            return rand.nextInt(5);
        }
        else if (lastLocation != null) {
            float secondsSinceLastLocation = (new Date().getTime() - lastLocation.getTime()) / 1000.0f;
            float acc = lastLocation.getAccuracy();

            // The absolute value also covers fix timestamps that are ahead of the device clock.
            // Example: a fix 15 s old with 20 m accuracy misses VERYGOOD on age and lands on GOOD.
            secondsSinceLastLocation = Math.abs(secondsSinceLastLocation);
            if (secondsSinceLastLocation < 10 && acc < 10) {
                return GPS_VERYGOOD;
            } else if (secondsSinceLastLocation < 20 && acc < 25) {
                return GPS_GOOD;
            } else if (secondsSinceLastLocation < 30 && acc < 50) {
                return GPS_OK;
            } else if (secondsSinceLastLocation < 60 && acc < 100) {
                return GPS_BAD;
            } else {
                return GPS_VERYBAD;
            }
        } else {
            return GPS_NONE;
        }
    }

    public boolean isGpsStrengthOk() {
        int signal = getGpsStrength();
        return signal >= GPS_OK;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs before any check, so rejected fixes also feed the raw-speed average used by later
        // comparisons.
        updateMovingAverageRawSpeed(location.getSpeed());

        if (lastLocation != null){

            // Distance and time are measured from the last accepted fix, falling back to the last
            // raw fix until one is accepted.
            final Location lastLocationToUse = lastUsedLocation == null ? lastLocation : lastUsedLocation;

            // Each early rejection still stores the fix as lastLocation, so the
            // identical-coordinate test compares against the newest fix rather than the newest
            // accepted one.
            if (location.getAccuracy() < 0) {
                logGpsEvent("acc<0 | ");
                lastLocation = location;
                return;
            }

            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                logGpsEvent("lat==lng==0 | ");
                lastLocation = location;
                return;
            }

            if (location.getLatitude() == lastLocation.getLatitude() && location.getLongitude() == lastLocation.getLongitude()) {
                logGpsEvent("identical latlng | ");
                lastLocation = location;
                return;
            }

            // At correction level 2 or higher, the smoothed fix replaces the raw one for all later
            // steps, including what is stored as lastLocation.
            if (app.getSettings().getPreferenceErrorCorrectionLevel() >= 2) {
                location = _kalmanFilter.Process(location);
            }

            float distanceFromLast = location.distanceTo(lastLocationToUse);

            // Until a fix has passed these checks once, any jump of more than 100 m from the
            // reference is discarded.
            if (!_hasAcceptedMeasurement && distanceFromLast > 100) {
                logGpsEvent("too jumpie |");
                lastLocation = location;
                return;
            }

            // Example: 50 m in 10 s gives 5 m/s, which is 18 km/h. Two fixes with equal timestamps
            // at the same spot give 0/0, which is NaN and is reset to 0 below.
            float elapsedSeconds = Math.abs(((float) (location.getTime() - lastLocationToUse.getTime())) / 1000.0f);
            double newSpeed = (distanceFromLast / elapsedSeconds) * 3.6;
            newSpeed = Math.max(newSpeed, 0);

            if (Double.isNaN(newSpeed))
                newSpeed = 0;

            // Maximum reasonable speed in m/s, floored at 1 so the division below never divides by
            // zero.
            float currentSpeedMs = Math.max(1.0f, app.getMaxReasonableSpeed() / 3.6f);

            // Example: with a 36 km/h maximum (10 m/s), a 300 m jump from the previous raw fix
            // with 20 m accuracy gives 30 > 20. Such a fix is dropped when under 60 s have
            // elapsed, or when its speed is more than 1.25 times the raw average.
            if (location.distanceTo(lastLocation) / currentSpeedMs > location.getAccuracy()) {
                if (elapsedSeconds < 60 || Math.abs(newSpeed / 3.6 / rawSpeedCurrent) > 1.25) {
                    logGpsEvent("dist>acc (" + newSpeed + ") | ");
                    lastLocation = location;
                    return;
                }
            }

            // A fix that reaches this point counts as a signal if under a minute passed since its
            // reference. Listeners are told even if the acceptance test below then rejects the
            // fix.
            _hasSignal = elapsedSeconds < 60;
            _hasAcceptedMeasurement = true;

            if (_hasSignal && listeners != null)
            {
                for (WeakReference<LocationUpdateListener> listener : listeners) {
                    LocationUpdateListener impl = listener.get();
                    if (impl != null) {
                        impl.onSignalReceived(location);
                    }
                }
            }

            // Auto-pause sees every fix that got this far, whether or not the run is running or
            // the fix is accepted.
            autoPauseListener.handleLocationChanged(location, newSpeed);
            RunData runData = app.getRunData();

            // A fix is accepted when it lies away from (0,0) and either 10 s or more passed since
            // the reference, or at least 900 ms passed and the speed passes isSpeedOk.
            if (isPositionAcceptable(location) && (isLongTimeNoData(elapsedSeconds) || (isTimeAcceptable(location) && isSpeedOk(newSpeed, runData.getRunningTime(), elapsedSeconds)))) {
                // Calculate new data
                if (runData.isRunning()) {
                    double avgSpeed = updateMovingAverageSpeed(newSpeed);
                    // Computed from the distance before increaseDistance and stored in the data
                    // point as its cumulative distance.
                    float newTotalDistance = runData.getDistance() + distanceFromLast;

                    // Update rundata
                    runData.increaseDistance(distanceFromLast);

                    runData.setSpeed(avgSpeed);
                    // The data point carries the smoothed average speed, not newSpeed.
                    DataPoint dataPoint = new DataPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), runData.getRunningTime(), newTotalDistance, runData.getSpeed());
                    runData.addDataPoint(dataPoint);
                    app.getHardloopspelManager().handleNewDataPoint(dataPoint, distanceFromLast);

                    // Runs after distance and speed are updated, so the live update sends the new
                    // totals.
                    _liveTrackManager.handleLocationUpdate(location, dataPoint);

                    if (listeners != null)
                    {
                        for (WeakReference<LocationUpdateListener> listener : listeners) {
                            LocationUpdateListener impl = listener.get();
                            if (impl != null) {
                                impl.onLocationChanged(location);
                            }
                        }
                    }

                    _waypointManager.handleLocationUpdate(dataPoint);
                }
                // Advances even when the run is not running, so after a resume the distance is
                // measured from the last fix seen while paused.
                lastUsedLocation = location;
                lastUsedSpeed = newSpeed;
            }
            else  if (!isTimeAcceptable(location)) {
                // Rejections caused by position alone are not logged; only time and speed reasons
                // are.
                logGpsEvent("time not ok |");
                Log.v("LocationManagerWrapper", "Location rejected due to time (" + location.getTime() +  " vs. " + lastLocationToUse.getTime() + ").");
            } else if (!isSpeedOk(newSpeed, runData.getRunningTime(), elapsedSeconds)) {
                logGpsEvent("speed not ok |");
                Log.v("LocationManagerWrapper", "Location rejected due to speed (" + newSpeed + ").");
            }
        }
        else {
            // The first fix after a start only seeds the Kalman filter; no distance or speed comes
            // from it.
            _kalmanFilter.SetState(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        }

        lastLocation = location;
    }

    private void logGpsEvent(String s) {
        app.getRunData().appendDebugLogToComments(s);
    }

    private boolean isPositionAcceptable(Location location) {
        // Rejects anything within half a degree of latitude and longitude around (0,0). This is a
        // box, wider than the exact zero point caught earlier.
        return !( (location.getLatitude() <= 0.5 && location.getLatitude() >= -0.5) && (location.getLongitude() <= 0.5 && location.getLongitude() >= -0.5));
    }

    private boolean isLongTimeNoData(float elapsedSeconds) {
        // A gap of ten seconds or more between fixes lets a fix bypass the time and speed tests.
        return elapsedSeconds >= 10;
    }

    /**
     * Tests the new speed against the last know used speed
     */
    private boolean isSpeedOk(double speed, long activityTimeInS, float elapsedSeconds) {
        // Passes if any of these holds: no speed accepted yet, at or below the reasonable maximum
        // from settings, under half the raw average, below 1.5 times the last accepted speed, or a
        // gap of 10 s or more. Example: last used 10 km/h and new 14 km/h passes, since 14 < 15.
        return (lastUsedSpeed == 0 ||
                speed <= app.getSettings().getMaxReasonableSpeed()
                || Math.abs(speed / 3.6 / rawSpeedCurrent) < 0.5 || speed < (lastUsedSpeed * 1.5)
                || isLongTimeNoData(elapsedSeconds));
    }

    /**
     * Reset the states managed by this wrapper
     */
    public void reset() {
        // Resetting the raw counter restarts that average from a single sample, because warm-up
        // sums only the slots up to the counter. The computed-speed ring and its counter are left
        // as they are.
        lastUsedLocation = null;
        lastUsedSpeed = 0;
        _speedAvg = 0;

        rawSpeedListIterator = 0;
        rawSpeedCurrent = 0;
    }


    /**
     * Prevent accepting new location too often
     */
    private boolean isTimeAcceptable(Location location) {
        // Don't allow update more than once every 900 ms
        return lastUsedLocation == null || location.getTime() - lastUsedLocation.getTime() >= 900;
    }

    /**
     * Calculate new moving average speed
     */
    private double updateMovingAverageSpeed(double currentSpeed) {
        double s = 0;

        // During warm-up only the samples so far are averaged, so 10 then 20 gives 10 and then 15.
        // Once the ring is full, all five slots are averaged. A counter of 7 writes slot 2 and
        // becomes 5 + 8 % 5 = 8, so slot 3 is next.
        speedList[speedListIterator % speedList.length] = currentSpeed;

        if (speedListIterator < speedList.length) {
            for (int i = 0; i <= speedListIterator; i++) {
                s += speedList[i];
            }
            s /= (speedListIterator + 1);

            speedListIterator++;
        } else {
            for (int i = 0; i < speedList.length; i++) {
                s += speedList[i];
            }
            s /= (speedList.length);
            speedListIterator = speedList.length + ((speedListIterator + 1) % speedList.length);
        }

        // Invalid averages are reported as 0 and leave the stored average untouched
        if (s < 0 || s > 1000 || Double.isNaN(s) || Double.isInfinite(s))
            s = 0;
        else
            _speedAvg = s;

        return s;
    }

    private double getMovingAverageSpeed() {
        return _speedAvg;
    }

    /**
     * Calculates new moving average speed based on the raw GPS speed
     * This speed is not filtered by time or distance between the last two location updates
     */
    private double updateMovingAverageRawSpeed(double rawSpeed) {
        double s = 0;

        // Same scheme as updateMovingAverageSpeed but with a 150 bound. A zero average makes the
        // ratio tests in onLocationChanged and isSpeedOk infinite, or NaN when the speed is also
        // 0, and NaN fails every comparison.
        rawSpeedList[rawSpeedListIterator % rawSpeedList.length] = rawSpeed;

        if (rawSpeedListIterator < rawSpeedList.length) {
            for (int i = 0; i <= rawSpeedListIterator; i++) {
                s += rawSpeedList[i];
            }
            s /= (rawSpeedListIterator + 1);

            rawSpeedListIterator++;
        } else {
            for (int i = 0; i < rawSpeedList.length; i++) {
                s += rawSpeedList[i];
            }
            s /= (rawSpeedList.length);
            rawSpeedListIterator = rawSpeedList.length + ((rawSpeedListIterator + 1) % rawSpeedList.length);
        }

        // Invalid averages are reported as 0 and leave the stored average untouched
        if (s < 0 || s > 150 || Double.isNaN(s) || Double.isInfinite(s))
            s = 0;
        else
            rawSpeedCurrent = s;

        return s;
    }

    /**
     * Provider changes are not tracked here; isServiceEnabled asks the location service when it is
     * called.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Reflects only the latest fix that passed the outlier checks; it is not cleared when fixes
     * stop arriving.
     */
    public boolean hasSignal() {
        return _hasSignal;
    }

    public Location getLastKnownLocation(String provider) {
        // Null without location permission, before init, or after stopListening.
        return PermissionsManager.hasGPSPermissions(app) && locationManager != null ? locationManager.getLastKnownLocation(provider) : null;
    }
}
