package nl.jalnedex.core.bluetooth;

import android.content.Context;

import nl.jalnedex.core.BaseApplication;

/**
 * Note: this class does not do the actual communication, all it really does is
 * use the BluetoothSensorManager class with the correct MessageParser.
 */
public class PolarSensorManager extends BluetoothSensorManager {

	/**
	 * All Polar-specific decoding comes from the PolarMessageParser given to the base class.
	 */
	public PolarSensorManager(BaseApplication app, Context context) {
		super(app, context, new PolarMessageParser());
	}
	
}
