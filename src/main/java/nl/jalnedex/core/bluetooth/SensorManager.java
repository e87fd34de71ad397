package nl.jalnedex.core.bluetooth;

import nl.jalnedex.core.bluetooth.Sensor.SensorDataSet;
import nl.jalnedex.core.bluetooth.Sensor.SensorState;

/**
 * Base of the heart-rate and cadence sensor managers. A new manager is in state NONE until
 * onStartTrack opens its channel.
 */
public abstract class SensorManager {

	private volatile SensorState mSensorState = SensorState.NONE;

	public abstract boolean isEnabled();

	public boolean isConnecting() {
		return mSensorState == SensorState.CONNECTING;
	}

	public boolean isConnected() {
		return mSensorState == SensorState.CONNECTED || mSensorState == SensorState.SENDING;
	}

	public void onStartTrack() {
		setupChannel();
	}

	public void shutdown() {
		onDestroy();
	}

	public SensorState getSensorState() {
		return mSensorState;
	}

	public void setSensorState(SensorState sensorState) {
		mSensorState = sensorState;
	}

	/**
	 * Opens the connection to the sensor.
	 */
	protected abstract void setupChannel();

	public abstract void onDestroy();

	/**
	 * The last readings, or null before the first one.
	 */
	public abstract SensorDataSet getSensorDataSet();
}
