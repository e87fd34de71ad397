package nl.jalnedex.core.bluetooth;

import nl.jalnedex.core.bluetooth.Sensor.SensorDataSet;

/**
 * An interface for parsing raw (streaming) data into a SensorData set.
 */
public interface MessageParser {
	/**
	 * Check whether the buffer contains valid information.
	 */
	public boolean isValid(byte[] buffer);
	
	/**
	 * The size of each frame (package) in bytes.
	 */
	public int getFrameSize();
	
	/**
	 * The index of the next alignment mark, i.e. where the first known byte is.
	 */
	public int findNextAlignment(byte[] buffer);
	
	/**
	 * Parse a buffer (with the right size) into a set of numbers (sensor data).
	 */
	public SensorDataSet parseBuffer(byte[] buffer);
}
