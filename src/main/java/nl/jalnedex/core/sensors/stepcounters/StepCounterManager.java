/*
 * Listens to the platform step-detector sensor. While a run is recording for the user named
 * "demo_runner", it appends the milliseconds between consecutive steps to the run's comments as
 * "duration|" entries. init resolves the sensor once, lazily from start. start resets the step
 * count and previous timestamp before registering, and stop unregisters. When the sensor is
 * unavailable, the manager and sensor stay null, so start and stop do nothing.
 */
package nl.jalnedex.core.sensors.stepcounters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;

public class StepCounterManager {

    private final Context mContext;
    private final BaseApplication mApp;

    private SensorManager mSensorManager;
    private Sensor mStepDetector;
    /**
     * Set after the first init whether or not a sensor was found, so availability is checked only
     * once per instance.
     */
    private boolean mInitialized = false;
    private long mPreviousTimestamp = 0L;
    private int mStepCount = 0;

    public StepCounterManager(BaseApplication app) {
        mApp = app;
        mContext = app;
    }

    private void init() {
        if (!mInitialized) {
            if(isAvailable()) {
                mSensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
                mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                Log.i("StepCounter", "Init: step counter is enabled");
            } else {
                mSensorManager = null;
                mStepDetector = null;
                Log.i("StepCounter", "Skip init: step counter is not available.");
            }

            mInitialized = true;
        }
    }

    public void start() {
        init();
        if(mSensorManager != null && mStepDetector != null) {
            // Reset so the first step after each start has no previous timestamp and logs no
            // duration.
            mStepCount = 0;
            mPreviousTimestamp = 0L;
            mSensorManager.registerListener(_sensorListener, mStepDetector,
                    SensorManager.SENSOR_DELAY_FASTEST);
            Log.i("StepCounter", "Started.");
        }
    }

    public void stop() {
        if(mSensorManager != null && mStepDetector != null) {
            mSensorManager.unregisterListener(_sensorListener);
            Log.i("StepCounter", "Stopped.");
        }
    }

    /**
     * Requires API level 19 or higher, the step-detector hardware feature, and the user name
     * "demo_runner" compared ignoring case.
     */
    public boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
                && "demo_runner".equalsIgnoreCase(mApp.getUserName());
    }

    private final SensorEventListener _sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                // Event timestamp is in nanoseconds; convert to milliseconds
                final long timestamp = sensorEvent.timestamp / 1000000L;
                // A zero previous timestamp marks the first step since start, which only records
                // its time; steps at 1000 and 1450 ms then append "450|".
                if(mPreviousTimestamp != 0) {
                    final long duration = timestamp - mPreviousTimestamp;
                    if(mApp.getRunData().isRunning() && "demo_runner".equalsIgnoreCase(mApp.getUserName())) {
                        mApp.getRunData().appendDebugLogToComments(duration + "|");
                    }
                    Log.i("StepCounter", "Step taken.");
                }
                mPreviousTimestamp = timestamp;
                mStepCount += sensorEvent.values.length;
            }
        }
    };
}
