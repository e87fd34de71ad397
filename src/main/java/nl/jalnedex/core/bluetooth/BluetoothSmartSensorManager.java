/*
 * Connects to one Bluetooth Low Energy sensor, subscribes to its heart rate or cadence
 * measurements and keeps the latest decoded reading. setupChannel starts an LE scan with a
 * 35-second timeout. The first named device not on the skip list stops the scan, and a GATT
 * connection is opened on the main looper. After service discovery, matching characteristics are
 * subscribed through a serialized descriptor-write queue, and a device offering none is skipped by
 * name while scanning resumes. Notifications flow into handleGattUpdate; GATT failures restart the
 * adapter, which is disabled here and re-enabled by the broadcast receiver once it reports off.
 */
package nl.jalnedex.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.bluetooth.Sensor.SensorData;
import nl.jalnedex.core.bluetooth.Sensor.SensorDataSet;
import nl.jalnedex.core.bluetooth.Sensor.SensorState;

@SuppressLint("NewApi")
public class BluetoothSmartSensorManager extends SensorManager {
	// GATT
	public final static UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public final static UUID CYCLING_CADENCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
	public final static UUID RUNNING_CADENCE_SERVICE = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
	public final static UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	/**
	 * UUID.fromString and UUID.equals compare by value, so the upper-case hex digits here still
	 * match the lower-case UUIDs reported by devices.
	 */
	public final static UUID CYCLING_CADENCE_MEASUREMENT = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
	public final static UUID RUNNING_CADENCE_MEASUREMENT = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");
	/**
	 * Notifications are switched on by writing ENABLE_NOTIFICATION_VALUE into this descriptor of a
	 * measurement characteristic.
	 */
	public final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private BluetoothAdapter _bluetoothAdapter;
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the manager; the scan timeout runs there.
	 */
	private Handler mHandler = new Handler();
	private boolean _isScanning;
	/**
	 * _isScanning lets scan results through; _isConnecting covers the gap from a chosen device
	 * until the first connection-state callback, so isConnecting() stays true across both phases.
	 */
	private boolean _isConnecting;

	/**
	 * Store the cadence that's currently in use, for application use.
	 */
	private int mCurrentCadence = 0;
	/**
	 * Object that keeps track of the cadence.
	 */
	private CadenceCounter mCadenceCounter = new CadenceCounter();
	
	private Context _context;
	private BaseApplication mApp;
	
	/**
	 * Assigned asynchronously from the main-looper post in the scan callback, and cleared only
	 * when a device is ignored or in onDestroy.
	 */
	protected BluetoothGatt _bluetoothGatt;
	/**
	 * Set by restartAdapter and consumed by the receiver on STATE_OFF, which turns the adapter
	 * back on.
	 */
	private boolean _requestingBluetoothRestart;
	/**
	 * The last sensor dataset.
	 */
	private SensorDataSet _sensorDataSet = null;
	
	/**
	 * Only looks up the adapter; nothing is scanned until setupChannel runs.
	 */
	public BluetoothSmartSensorManager(BaseApplication app, Context context) {
		_context = context;
		mApp = app;
		
		_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!isEnabled())
			Log.d("BluetoothSmartSensorManager", "Sensor is disabled");
	}
	
	public int getCadence() {
		return mCurrentCadence;
	}
	
	@Override
	public boolean isConnecting() {
		return _isScanning || _isConnecting;
	}

	@Override
	public boolean isEnabled() {
		return _bluetoothAdapter != null && _bluetoothAdapter.isEnabled();
	}

	@Override
	protected void setupChannel() {
		scanLeDevice(true);
	}
	
	private void cancelScan()
	{
		Log.d("BluetoothSmartSensorManager", "Scanning is now OFF.");
		
		_isScanning = false;
	}
	
	/**
	 * The state receiver is registered only on this path, so adapter restarts are observed only
	 * after a scan has been started. The timeout is posted before scanning begins.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			Log.d("BluetoothSmartSensorManager", "Scanning is now ON.");
			_isScanning = true;
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			_context.registerReceiver(mReceiver, filter);
			setSensorState(SensorState.CONNECTING);
			
			mHandler.postDelayed(_cancelScanOnTimeoutRunnable, 35000);
			_bluetoothAdapter.startLeScan(_leScanCallback);
			Log.d("BluetoothSmartSensorManager", "Scanning for LE bluetooth devices now...");
		} else {
			setSensorState(SensorState.DISCONNECTED);
			cancelScan();
			_bluetoothAdapter.stopLeScan(_leScanCallback);
			Log.d("BluetoothSmartSensorManager", "Stopped LE bluetooth devices scan.");
		}
	}
	
	/**
	 * Holds device names, not addresses, so every device sharing a skipped name is ignored as
	 * well.
	 */
	public ArrayList<String> _skipList = new ArrayList<>();
	
	private BluetoothAdapter.LeScanCallback _leScanCallback = new BluetoothAdapter.LeScanCallback() {
		 @Override
		 public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			 if (_skipList.contains(device.getName()))
			 {
				 Log.d("BluetoothSmartSensorManager", "Skipping LE device: " + device.getName() + ".");
				 return;
			 }
			 
			 // Results still arriving after the scan was stopped, or from unnamed devices, are
			 // dropped; only the first accepted result leads to a connection.
			 if (!_isScanning || device.getName() == null)
			 {
				 Log.d("BluetoothSmartSensorManager", "Found LE device: " + device.getName() + " but skipping for now to prevent duplicate connections.");
				 return;
			 }
					 
             Log.d("BluetoothSmartSensorManager", "Found LE device: " + device + " (" + device.getName() + ")");
             
             // Set before _isScanning is cleared, so isConnecting() does not briefly report false.
             _isConnecting = true;
             
         	_bluetoothAdapter.stopLeScan(_leScanCallback);
         	cancelScan();
         	
         	// connectGatt is posted to the main looper, so _bluetoothGatt is still null or stale
         	// for a short time after this callback returns.
         	new Handler(_context.getMainLooper()).post(new Runnable() {

     			@Override
     			public void run() {
     				_bluetoothGatt = device.connectGatt(_context, false, _gattCallback);
     			}            		
             });
		 }
	};
		
	private final Runnable _cancelScanOnTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// Only downgrades the state while still connecting, so a sensor that connected in the
			// meantime keeps CONNECTED.
			if (getSensorState() == SensorState.CONNECTING)
				setSensorState(SensorState.DISCONNECTED);
			cancelScan();

        	_bluetoothAdapter.stopLeScan(_leScanCallback);

			Log.d("BluetoothSmartSensorManager", "Timeout for LE bluetooth devices scan.");
		}
	};
	
	private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any state change ends the connecting phase, whether or not the link came up.
			_isConnecting = false;
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setSensorState(SensorState.CONNECTED);

				Log.i("BluetoothSmartSensorManager", "Connected to GATT server, attempting to start service discovery.");
				
				// The timeout is cancelled so it cannot stop a scan later restarted for an ignored
				// device.
				mHandler.removeCallbacks(_cancelScanOnTimeoutRunnable);
				_bluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// No reconnect is attempted, and the GATT object is left open until onDestroy.
				setSensorState(SensorState.DISCONNECTED);
				
				Log.i("BluetoothSmartSensorManager", "Disconnected from GATT server.");
			} else {
				// Intermediate states such as connecting or disconnecting are treated as a fault
				// and trigger an adapter restart.
				Log.i("BluetoothSmartSensorManager", "Unknonw GATT server state, restarting adapter now.");
				restartAdapter();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("BluetoothSmartSensorManager", "GATT is discoverd.");
				// Clearing first keeps descriptors from an earlier discovery from blocking the
				// first write of this round.
				_descriptorQueue.clear();
				
				boolean hr = false;
				boolean cadence = false;
				
				for (BluetoothGattService service: _bluetoothGatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
							Log.i("BluetoothSmartSensorManager", "GATT HR found!");
							subscribeToCharacteristic(characteristic);
							hr = true;
						}
						if (CYCLING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
							Log.i("BluetoothSmartSensorManager", "GATT Cycling Cadence found!");
							subscribeToCharacteristic(characteristic);
							cadence = true;
						}
						if (RUNNING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
							Log.i("BluetoothSmartSensorManager", "GATT Running Cadence found!");
							subscribeToCharacteristic(characteristic);
							cadence = true;
						}
					}
				}

				// A device with neither heart rate nor cadence data is skipped by name from now
				// on. Its connection is closed and the scan is started again so a later scan
				// result can be taken.
				if (!hr && !cadence)
				{
					_skipList.add(_bluetoothGatt.getDevice().getName());
					Log.d("BluetoothSmartSensorManager", "Scanning is now back ON.");
					_isScanning = true;
					Log.i("BluetoothSmartSensorManager", "Ignoring device: " + _bluetoothGatt.getDevice().getName());
					_bluetoothGatt.close();
					_bluetoothGatt = null;
					setSensorState(SensorState.CONNECTING);
					// A fresh timeout is needed because the previous one was removed when the
					// connection came up.
					mHandler.postDelayed(_cancelScanOnTimeoutRunnable, 35000);
					_bluetoothAdapter.startLeScan(_leScanCallback);
				}
			} else {
				Log.w("BluetoothSmartSensorManager", "onServicesDiscovered received: " + status);
				// A failed discovery is handled by cycling the Bluetooth adapter rather than
				// retrying discovery.
				restartAdapter();
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleGattUpdate(characteristic);
			} else {
				Log.i("BluetoothSmartSensorManager", "GATT data received: " + status);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			handleGattUpdate(characteristic);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// GATT allows one pending write at a time, so each completion drops the head and
			// writes the next. Status is not checked, so a failed write still advances the queue.
			// Example: heart rate plus cycling cadence queue two descriptors; the first is written
			// at once, the second here.
			if (!_descriptorQueue.isEmpty())
				_descriptorQueue.remove(0);
			if (!_descriptorQueue.isEmpty())
				Log.i("BluetoothSmartSensorManager", "GATT descriptor written: " + gatt.writeDescriptor(_descriptorQueue.get(0)));
		}
	};
	
	private final ArrayList<BluetoothGattDescriptor> _descriptorQueue = new ArrayList<>();
	
	/**
	 * setCharacteristicNotification enables delivery on this side; the descriptor write enables
	 * sending on the sensor. Only a descriptor entering an empty queue is written immediately.
	 */
	private void subscribeToCharacteristic(BluetoothGattCharacteristic characteristic) {
		Log.i("BluetoothSmartSensorManager", "GATT notification created: " + _bluetoothGatt.setCharacteristicNotification(characteristic, true));
		
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		_descriptorQueue.add(descriptor);
		if (_descriptorQueue.size() == 1)
			Log.i("BluetoothSmartSensorManager", "GATT descriptor written: " + _bluetoothGatt.writeDescriptor(descriptor));	
	}
	
	/**
	 * A last crank time of 0 means no reference sample yet; both values are compared against each
	 * new crank sample.
	 */
	private int mLastCrankEventTimeInS = 0, mLastCrankRevolutions = 0;
	private Date mLastCrankEventTime = null;
	
	private void handleGattUpdate(BluetoothGattCharacteristic characteristic) {
		
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Heart Rate Measurement flags bit 0 selects an 8- or 16-bit value right after the
            // flags byte; bytes 0x00 0x48 give 72.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            
            int result = characteristic.getIntValue(format, 1);
            Log.d("BluetoothSmartSensorManager", "Received heart rate: " +  result);
            
            SensorData.Builder data = SensorData.newBuilder().setValue((int) result).setState(SensorState.SENDING);
			// The new set carries only heart rate and replaces any earlier set, including a
			// running cadence.
			_sensorDataSet = SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis()).setHeartRate(data).build();
        }
        
        if (CYCLING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);

            Log.d("BluetoothSmartSensorManager", "getIntValue flag: " +  flag);

            // In a Cycling Speed and Cadence measurement, wheel data takes 6 bytes (4-byte
            // revolutions, 2-byte time), so crank fields start at offset+1 past the flags byte.
            boolean wheelRevPresent = ((flag & 0x01) != 0);
            boolean crankRevPresent = ((flag>>1) & 0x01) != 0;
            
            int offset = 0;
            
            if(wheelRevPresent) {
            	offset = 6;
            }

            Log.d("BluetoothSmartSensorManager", "Received cadance: wheel? " +  wheelRevPresent + "; crank? " + crankRevPresent);
            
            if(crankRevPresent) {
				// get Crank data
	            int cumWheelRev = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset+1);
	            // cumWheelRev holds the crank revolution count. The crank time is in 1/1024 s and
	            // is rounded to whole seconds: 5120 gives 5, 5632 gives 6.
	            int timeStamp = (int)Math.round((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset+1 + 2))/1024.0);

// A reading is computed only when time and count did not go backwards and a reference exists. The
// 16-bit time wraps near 64 s (65535/1024), and then the else branch resets. Example: t=3 revs=10
// initialises; t=4 revs=11 yields a cadence.
if(timeStamp >= mLastCrankEventTimeInS && cumWheelRev >= mLastCrankRevolutions && mLastCrankEventTimeInS != 0)
	{
				// Cycling cadence only updates mCurrentCadence, read through getCadence;
				// _sensorDataSet is left untouched.
				mCurrentCadence = mCadenceCounter.getEventsPerMinute(cumWheelRev, timeStamp*1000);
				Log.d("BluetoothSmartSensorManager", "Current cadence = " +  mCurrentCadence);
				Log.d("BluetoothSmartSensorManager", "lastCrankEventTimeInS: " +  timeStamp);

				mLastCrankEventTimeInS = timeStamp;
	        	mLastCrankRevolutions = cumWheelRev;
	        	
	        	mLastCrankEventTime = new Date();
				}
else {
	mLastCrankEventTimeInS = timeStamp;
    mLastCrankRevolutions = cumWheelRev;
	mLastCrankEventTime = new Date();
	// A fresh counter and a cadence of 0 restart the measurement from this sample.
	mCadenceCounter = new CadenceCounter();
	mCurrentCadence = 0;
	Log.d("BluetoothSmartSensorManager", "Cadance crank init: t=" + timeStamp + "s; spins=" + cumWheelRev);
}
            }
	        
        }

        
		if (RUNNING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
			int flags = characteristic.getProperties();
			int speedFormat = BluetoothGattCharacteristic.FORMAT_UINT16;
			// Fixed offsets are read whatever the flags say: a 16-bit value at byte 1 and the
			// cadence byte after it at byte 3.
			int speed = characteristic.getIntValue(speedFormat, 1);
			int cadenceFormat = BluetoothGattCharacteristic.FORMAT_UINT8;
			int cadence = characteristic.getIntValue(cadenceFormat, 1 + 2);
			Log.d("Bluetooth", "Received cadance (running): " + cadence);

			// Like heart rate, this replaces the whole data set, here with a cadence-only set.
			_sensorDataSet = SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis()).setCadence(SensorData.newBuilder().setValue(cadence)).build();
		}
	}
	
	/**
	 * Only the disable step happens here; re-enabling waits for the STATE_OFF broadcast. If the
	 * adapter is already off, the flag stays set until the next off event.
	 */
	private void restartAdapter() {
		cancelScan();
		_requestingBluetoothRestart = true;
		if (_bluetoothAdapter != null && _bluetoothAdapter.isEnabled())
			_bluetoothAdapter.disable();
	}
		
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) { 
				// After re-enabling, scanning is not restarted from here.
				case BluetoothAdapter.STATE_OFF:
					cancelScan();
					Log.i("BluetoothSmartSensorManager", "Bluetooth off");
					if (_requestingBluetoothRestart) {
						Log.i("BluetoothSmartSensorManager", "Requesting bluetooth restart now");
						// start ble later, after we are offed
						_bluetoothAdapter.enable();
						_requestingBluetoothRestart = false;
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.i("BluetoothSmartSensorManager", "Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.i("BluetoothSmartSensorManager", "Bluetooth on");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.i("BluetoothSmartSensorManager", "Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.d("BluetoothSmartSensorManager", "Disconnection Bluetooth Smart (and unregistering receiver.");
		// unregisterReceiver throws if the receiver was never registered, which happens when no
		// scan was ever started.
		try {
			_context.unregisterReceiver(mReceiver);
		} catch (Exception ex) {}
		
		cancelScan();
		// Removing the timeout keeps it from touching the adapter after teardown.
		mHandler.removeCallbacks(_cancelScanOnTimeoutRunnable);
		if (_bluetoothAdapter != null)
			_bluetoothAdapter.stopLeScan(_leScanCallback);
		
		if (_bluetoothGatt != null) {
			_bluetoothGatt.close();
			_bluetoothGatt = null;
		}
	}

	/**
	 * Null until the first heart rate or running cadence reading; after that, the latest such
	 * reading is kept.
	 */
	@Override
	public SensorDataSet getSensorDataSet() {
		return _sensorDataSet;
	}
}
