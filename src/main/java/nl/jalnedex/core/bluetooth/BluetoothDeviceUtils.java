package nl.jalnedex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Access to the paired (classic) Bluetooth devices.
 */
public class BluetoothDeviceUtils {

	private static final BluetoothDeviceUtils INSTANCE = new BluetoothDeviceUtils();

	public static BluetoothDeviceUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * True when the device has a Bluetooth adapter.
	 */
	public static boolean isBluetoothMethodSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * Adds the name and address of each paired device, at the same index of both lists.
	 */
	public void populateDeviceLists(List<String> deviceNames, List<String> deviceAddresses) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return;

		for (BluetoothDevice device : adapter.getBondedDevices()) {
			deviceNames.add(device.getName());
			deviceAddresses.add(device.getAddress());
		}
	}
}
