/*
 * setupChannel, which the base class runs from onStartTrack, checks the configured address and
 * starts a named thread that connects and then reads frames until the stream ends or fails. The
 * reader thread stores each parsed frame in a volatile field, which getSensorDataSet returns to
 * other threads. The state moves from CONNECTING to CONNECTED, to SENDING on each valid frame, and
 * to DISCONNECTED when the thread ends. onDestroy closes the socket from another thread, so the
 * blocking connect or read throws and the thread runs its cleanup.
 */
package nl.jalnedex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.bluetooth.Sensor.SensorDataSet;
import nl.jalnedex.core.bluetooth.Sensor.SensorState;

/**
 * Reads a classic Bluetooth sensor over a serial (RFCOMM) connection to the address in the
 * settings. The frames are decoded by the given MessageParser.
 */
public class BluetoothSensorManager extends SensorManager {
	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private final BaseApplication mApp;
	private final MessageParser mParser;
	private final BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set by the reader thread and cleared by closeSocket on either thread; it is volatile so that
	 * onDestroy sees a socket that is still connecting.
	 */
	private volatile BluetoothSocket mSocket;
	private volatile SensorDataSet mSensorDataSet = null;

	public BluetoothSensorManager(BaseApplication app, Context context, MessageParser parser) {
		mApp = app;
		mParser = parser;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public boolean isEnabled() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	@Override
	protected void setupChannel() {
		final String address = mApp.getSettings().getBluetoothSensorAddress();
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.i("BluetoothSensorManager", "No sensor address configured: " + address);
			setSensorState(SensorState.DISCONNECTED);
			return;
		}

		setSensorState(SensorState.CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(address);
			}
		}, "BluetoothSensorManager").start();
	}

	private void connectAndRead(String address) {
		try {
			BluetoothSocket socket = mBluetoothAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			// Stored before connect() so that onDestroy can close it and abort a connect that is
			// still blocking.
			mSocket = socket;
			// A running discovery slows the connection, so it is stopped first.
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			setSensorState(SensorState.CONNECTED);
			Log.i("BluetoothSensorManager", "Connected to " + address);
			readFrames(socket.getInputStream());
		} catch (IOException e) {
			Log.w("BluetoothSensorManager", "Sensor connection ended: " + e.getMessage());
		} finally {
			// Runs after an end of stream, a read error or a close from onDestroy alike, so the
			// state always ends up DISCONNECTED.
			closeSocket();
			setSensorState(SensorState.DISCONNECTED);
		}
	}

	/**
	 * Fills a frame-sized buffer; a valid frame is published, then the buffer moves on to the next
	 * alignment mark so a frame that starts mid-buffer is kept.
	 */
	private void readFrames(InputStream in) throws IOException {
		byte[] buffer = new byte[mParser.getFrameSize()];
		int filled = 0;

		while (true) {
			// Reads only into the gap after the bytes kept from the previous frame.
			int read = in.read(buffer, filled, buffer.length - filled);
			if (read < 0)
				throw new IOException("End of stream");
			filled += read;
			if (filled < buffer.length)
				continue;

			if (mParser.isValid(buffer)) {
				mSensorDataSet = mParser.parseBuffer(buffer);
				setSensorState(SensorState.SENDING);
			}

			// With the frame size of 16 and the next mark at 10, bytes 10 to 15 move to 0 to 5 and
			// filled becomes 6, so the next read asks for 10 bytes; with no mark (-1) the whole
			// buffer is dropped.
			int next = mParser.findNextAlignment(buffer);
			if (next > 0) {
				System.arraycopy(buffer, next, buffer, 0, buffer.length - next);
				filled = buffer.length - next;
			} else {
				filled = 0;
			}
		}
	}

	private void closeSocket() {
		// Read and cleared first, so a later call finds null and does nothing.
		BluetoothSocket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w("BluetoothSensorManager", "Closing the socket failed", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d("BluetoothSensorManager", "Disconnecting Bluetooth sensor.");
		// Closing the socket ends the reader thread.
		closeSocket();
	}

	@Override
	public SensorDataSet getSensorDataSet() {
		return mSensorDataSet;
	}
}
