package nl.jalnedex.core.activity;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.mmt.AppTestCase;

import static org.junit.Assert.*;

/** GPS fixes filtered into the run's distance, and the run's track correction. */
public class LocationManagerWrapperTest extends AppTestCase {

    private static final double NORTH = 1 / 111320.0; // degrees latitude per metre
    private RunData run;

    @Before
    public void startRun() {
        run = app().getRunData();
        run.start();
    }

    private void correction(String level) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("errorCorrectionLevel", level).commit();
    }

    private static Location fix(double metres, double seconds, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.09 + metres * NORTH);
        l.setLongitude(5.12);
        l.setAccuracy(accuracy);
        l.setTime(1_000_000L + (long) (seconds * 1000));
        return l;
    }

    @Test
    public void keepsPlausibleFixesOnly() {
        correction("off");
        LocationManagerWrapper gps = new LocationManagerWrapper();
        gps.init(Robolectric.buildActivity(Activity.class).get());
        gps.onLocationChanged(fix(0, 0, 5));       // the first fix only starts the track
        gps.onLocationChanged(fix(10, 2, 5));
        assertEquals(10, run.getDistance(), 1);
        gps.onLocationChanged(fix(20, 2.5, 5));    // under 900 ms after the last one used
        gps.onLocationChanged(fix(25, 4, -1));     // no accuracy
        gps.onLocationChanged(fix(25, 5, 5));      // same place as the last fix
        gps.onLocationChanged(fix(30, 6, 5));
        assertEquals(30, run.getDistance(), 1);
        gps.onLocationChanged(fix(1000, 8, 5));    // a jump far beyond its accuracy
        assertEquals(30, run.getDistance(), 1);
        assertTrue(gps.hasSignal());
    }

    @Test
    public void everyTenthPointRebuildsDistanceFromRealPoints() {
        correction("normal");
        run.increaseDistance(500); // drift gathered from noisy fixes
        for (int i = 1; i <= 10; i++) {
            DataPoint p = new DataPoint(52.09 + (i == 5 ? 0.01 : i * 10 * NORTH), 5.12, 0, 5, i * 4, i * 10, 2.5);
            p.isFake = i == 5; // a made-up point off the course is left out
            run.addDataPoint(p);
            if (i < 10) assertEquals(500, run.getDistance());
        }
        assertEquals(90, run.getDistance(), 1);
    }
}
