package nl.jalnedex.core.bluetooth;

import nl.jalnedex.core.bluetooth.Sensor.SensorData;
import nl.jalnedex.core.bluetooth.Sensor.SensorDataSet;
import nl.jalnedex.core.bluetooth.Sensor.SensorState;

/**
 * Parses the frames of a Polar WearLink / iWL heart-rate sensor (classic Bluetooth):
 * byte 0 header 0xFE, byte 1 frame length, byte 2 check byte (0xFF - length), byte 3 sequence
 * number (0-15), byte 4 status, byte 5 heart rate, then the RR intervals.
 */
public class PolarMessageParser implements MessageParser {

	private static final int HEADER = 0xFE;
	private static final int MIN_FRAME_LENGTH = 6;
	private static final int FRAME_SIZE = 16;

	@Override
	public boolean isValid(byte[] buffer) {
		if (buffer.length < MIN_FRAME_LENGTH || !isAlignmentMark(buffer, 0))
			return false;

		int length = buffer[1] & 0xFF;
		return length >= MIN_FRAME_LENGTH && length <= buffer.length && (buffer[3] & 0xFF) < 16;
	}

	@Override
	public int getFrameSize() {
		return FRAME_SIZE;
	}

	/**
	 * The index after 0 where the next frame may start, or -1 when there is none.
	 */
	@Override
	public int findNextAlignment(byte[] buffer) {
		for (int i = 1; i < buffer.length; i++) {
			if (isAlignmentMark(buffer, i))
				return i;
		}
		return -1;
	}

	@Override
	public SensorDataSet parseBuffer(byte[] buffer) {
		SensorData.Builder heartRate = SensorData.newBuilder().setValue(buffer[5] & 0xFF).setState(SensorState.SENDING);
		return SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis()).setHeartRate(heartRate).build();
	}

	/**
	 * A header byte whose check byte fits the length byte. Near the end of the buffer, where these
	 * bytes are not read yet, the header alone counts.
	 */
	private boolean isAlignmentMark(byte[] buffer, int i) {
		if ((buffer[i] & 0xFF) != HEADER)
			return false;
		if (i + 2 >= buffer.length)
			return true;
		return (buffer[i + 2] & 0xFF) == 0xFF - (buffer[i + 1] & 0xFF);
	}
}
