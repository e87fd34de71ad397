/*
 * One recorded GPS sample with its position, elapsed time, distance covered, accuracy, speed, and
 * optional heart rate and cadence. Points can be sorted by distance and turned back into an
 * Android Location.
 */
package nl.jalnedex.core.activity;

import android.location.Location;

/**
 * compareTo orders points by afstandInMeters, ascending. Equal distances return 0.
 */
public class DataPoint implements Comparable<DataPoint>
{
    public static final int NO_DATA = -1;
    
    /**
     * Distance and accuracy are truncated to int, so a distance of 12.9 is stored as 12.
     */
    public DataPoint(double latitude, double longitude, double altitude, float accuracy, float tijdInSecondes, float afstandInMeters, double speed)
    {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.tijdInSecondes = tijdInSecondes;
        this.afstandInMeters = (int) afstandInMeters;
        this.accuracy = (int) accuracy;
        this.speed = speed;
    }

    public double   latitude;     
    public double   longitude;
    public double   altitude;
    public float    tijdInSecondes;
    public int      afstandInMeters;
    public int      accuracy;
    public double   speed;

    public int compareTo(DataPoint another)
    {
        return (another.afstandInMeters > afstandInMeters) ? -1 : (another.afstandInMeters == afstandInMeters ? 0 : 1);
    }

    public Location toLocation()
    {
        Location loc = new Location("gps");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAltitude(altitude);
        loc.setAccuracy(accuracy);
        loc.setSpeed((float)speed);
        // Seconds become milliseconds, so 12.5 s gives a time of 12500. Accuracy comes back as the
        // truncated whole number.
        loc.setTime((long)(tijdInSecondes * 1000));
        return loc;
    }
    /**
     * Heart rate and cadence default to -1, the same value as NO_DATA, until set.
     */
    public int      hartslag = -1;
    public int      cadence = -1;
    public boolean  isFake;
}
