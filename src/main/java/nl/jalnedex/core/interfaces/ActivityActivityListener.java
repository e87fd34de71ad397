/*
 * Callback contract for a screen tracking an activity: refresh display, live tab and GPS signal,
 * pause and resume, place a map pin per interval bucket, take location fixes, clear session data
 * and prepare training.
 */
package nl.jalnedex.core.interfaces;

import android.app.Activity;
import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.IntervalBucket;

public interface ActivityActivityListener
{
    public void updateDisplay();
    public void updateLiveTab();
    public void updateGpsSignal(BaseApplication application);
    public void pause();
    public void resume();
    public void onStatusMessageChanged();
    public void createMapPin(IntervalBucket interval);
    public void locationChanged(Location location);
    public void pushTestData(Activity activity, String test);
    void onSignalReceived(Location location);
    void clearAndRemoveAllSessionData();

    void prepareTraining();
}
