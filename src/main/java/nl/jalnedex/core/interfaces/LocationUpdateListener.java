/*
 * An Android LocationListener that also takes an onSignalReceived callback per location.
 */
package nl.jalnedex.core.interfaces;

import android.location.Location;
import android.location.LocationListener;

public interface LocationUpdateListener extends LocationListener
{
    public void onSignalReceived(Location location);
}
