/*
 * Runs GPS in short bursts: a repeating wakeup alarm broadcasts every 15 minutes, the receiver
 * asks the application's location manager to start listening, and the first location or signal
 * callback switches listening off again until the next alarm. init must run first, because it
 * stores the application, AlarmManager, PendingIntent and owner context that the other methods
 * use. startListening registers the receiver, schedules the alarm and subscribes this object as
 * the location listener. stopListening undoes all three.
 */
package nl.jalnedex.core.activity.gpstracking.batteryfriendly;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.interfaces.LocationUpdateListener;

public class LocationAlarmManager implements LocationUpdateListener {

    /**
     * The broadcast Intent built in init and the IntentFilter in startListening both use this
     * action string, so alarm broadcasts reach the receiver only while the two match.
     */
    private static final String INTENT_FILTER = "nl.jalnedex.locationalarm";
    private static final String TAG = "LocationAlarmManager";
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private BaseApplication mApp;
    private ContextWrapper mOwner;

    /**
     * Runs on each alarm broadcast; the null check skips that wakeup when the application has no
     * location manager.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received intent " + intent.toString());

            if (mApp.getLocationManager() != null)
                mApp.getLocationManager().tryStartListening(mOwner);
        }
    };

    public void init(BaseApplication application, ContextWrapper context) {
        Log.i(TAG, "init");
        mApp = application;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_FILTER), 0);
        mOwner = context;
    }

    public void startListening(Context context) {
        Log.i(TAG, "start listener");
        context.registerReceiver(receiver, new IntentFilter(INTENT_FILTER));
        // The first trigger time is the current elapsed time, so the alarm fires at once and then
        // every 900000 ms (15 × 60000). ELAPSED_REALTIME_WAKEUP wakes a sleeping device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), DateUtils.MINUTE_IN_MILLIS * 15, pendingIntent);
        mApp.getLocationManager().registerListener(this);
    }

    public void stopListening() {
        Log.i(TAG, "stop listener");
        alarmManager.cancel(pendingIntent);
        // Unregisters from the context stored by init; Android throws IllegalArgumentException if
        // the receiver was not registered on that context.
        mOwner.unregisterReceiver(receiver);
        mApp.getLocationManager().stopListening();
    }

    @Override
    public void onSignalReceived(Location location) {
        Log.i(TAG, "Signal received.");
        processLocation(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "Location changed.");
        processLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, "Status changed: " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "Provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "Provider disabled: " + provider);
    }

    private void processLocation(Location location) {

        // even niet meer luisteren

        mApp.getLocationManager().stopListening();


    }
}
