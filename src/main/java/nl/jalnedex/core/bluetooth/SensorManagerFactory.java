package nl.jalnedex.core.bluetooth;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;

public class SensorManagerFactory {

    /**
     * Get a sensor manager for the current phone and configured sensor type.
     *
     * @return A SensorManager for the current device, or null when bluetooth sensors are
     *         disabled or not supported
     */
    public static SensorManager getSensorManager(BaseApplication baseApplication, Context context) {
        // Managers get the application context, so they never keep a shorter-lived context such as
        // an Activity alive.
        Context applicationContext = context.getApplicationContext();
        SensorManager sm = null;

        if (applicationContext.getResources().getBoolean(R.bool.bluetooth_sensors_enabled)) {
            if (BluetoothDeviceUtils.isBluetoothMethodSupported() == false) {
                Log.i("JalneDex", "Nothing to do, BT support: " + BluetoothDeviceUtils.isBluetoothMethodSupported());
            } else {
                // Any sensor type other than "bluetooth_smart", or "bluetooth_smart" below API 18
                // where the Bluetooth Low Energy APIs don't exist, falls back to the Polar
                // manager.
                String sensortype = baseApplication.getSettings().getSensorType();

                // Decide if we should initialize the bluetooth smart sensor manager or the polar sensor manager
                if (Build.VERSION.SDK_INT >= 18 && sensortype.equals("bluetooth_smart")) {
                    sm = new BluetoothSmartSensorManager(baseApplication, applicationContext);
                } else {
                    // This is the default
                    sm = new PolarSensorManager(baseApplication, applicationContext);
                }
            }
        }

        // Null when the resource flag is off or the Bluetooth method is unsupported.
        return sm;
    }
}
