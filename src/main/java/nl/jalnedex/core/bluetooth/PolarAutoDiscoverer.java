/*
 * Lists devices through BluetoothDeviceUtils and writes the address of each one named "polar iwl"
 * (any case) into the application's Bluetooth sensor setting. When several match, the last one
 * listed is kept. The method always returns null, so the result exists only in the settings.
 */
package nl.jalnedex.core.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;

/**
 * Finds a Polar device, if any, and stores it in the application's settings.
 */
public class PolarAutoDiscoverer {
	
	public static String autoDiscoverPolarDevice(BaseApplication app, Context context) {
        List<String> deviceNames = new ArrayList<String>();
        List<String> deviceAddresses = new ArrayList<String>();
        
        BluetoothDeviceUtils.getInstance().populateDeviceLists(deviceNames, deviceAddresses);
        
        for (int i = 0; i < deviceNames.size(); i++) {
			Log.i("Hartslag", deviceAddresses.get(i) + ": " + deviceNames.get(i));
			
			if ("polar iwl".equalsIgnoreCase(deviceNames.get(i))) {
				Log.i("Hartslag", "Found a Polar device at address: " + deviceAddresses.get(i) + " (" + deviceNames.get(i) + ")");
				app.getSettings().setBluetoothSensor(deviceAddresses.get(i));
			}
		}
        
        return null;
	}
	
}
