/*
 * Tests two sensor managers on Robolectric's Bluetooth shadows. The smart-sensor test walks
 * through a whole connection: starting the track begins a low-energy scan, a scan result makes the
 * manager open a GATT, a shadow heart-rate service is discovered, and raw notification bytes are
 * pushed straight into the GATT callback. A second test lets the scan run out on the looper's
 * clock. The serial manager is fed framed bytes through an RFCOMM socket's input stream, and the
 * test polls in real time until its values show.
 */
package nl.jalnedex.core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.bluetooth.Sensor.SensorState;

import static nl.jalnedex.core.bluetooth.BluetoothSmartSensorManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The heart-rate and cadence sensors as the workout reads them, on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {

    private BaseApplication app;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Adds the client characteristic configuration descriptor, which the BLE standard uses to
     * switch notifications on. The properties argument lets a test set extra bits.
     */
    private static BluetoothGattCharacteristic measurement(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Takes ints so that bytes above 127, such as 0xFE, can be written plainly, then calls the
     * manager's callback as a notification would.
     */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    @Test
    public void smartSensorConnectsAndReadsHeartRateAndCadence() {
        BluetoothSmartSensorManager m = new BluetoothSmartSensorManager(app, app);
        assertEquals(SensorState.NONE, m.getSensorState());
        m.onStartTrack();
        assertTrue(m.isConnecting());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("HRM-Run");
        // One scanned device with RSSI -60 and an empty advertisement. Idling the looper lets the
        // manager act on it, after which the device holds the GATT that it opened.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A characteristic that may also broadcast: property bit 0 is no heart-rate format flag.
        BluetoothGattCharacteristic hr = measurement(service, HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_BROADCAST);
        BluetoothGattCharacteristic cycling = measurement(service, CYCLING_CADENCE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic running = measurement(service, RUNNING_CADENCE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(SensorState.CONNECTED, m.getSensorState());
        assertFalse(m.isConnecting());

        // The value's first byte says 8 or 16 bits; an RR interval follows the 8-bit value.
        notify(gatt, hr, 0x00, 72, 0x05, 0x03);
        assertEquals(72, m.getSensorDataSet().getHeartRate().getValue());
        // Flags 0x01 select a 16-bit little-endian value: 0x2C + 0x01 × 256 = 300.
        notify(gatt, hr, 0x01, 0x2C, 0x01);
        assertEquals(300, m.getSensorDataSet().getHeartRate().getValue());

        // Crank revolutions and time (1/1024 s), the second sample after 6 bytes of wheel data.
        notify(gatt, cycling, 0x02, 10, 0, 0x00, 0x14);
        // Flags 0x03 put 6 bytes of wheel data first, so the crank fields are read after them: 12
        // revolutions at time 0x1800.
        notify(gatt, cycling, 0x03, 1, 0, 0, 0, 0, 0, 12, 0, 0x00, 0x18);
        assertEquals(0, m.getCadence());
        notify(gatt, cycling, 0x02, 14, 0, 0x00, 0x1C);
        // From 12 to 14 revolutions in 0x1C00 − 0x1800 = 1024 units, which is one second, gives 2
        // × 60 = 120 per minute.
        assertEquals(120, m.getCadence());

        // Flags 0x00, then a 16-bit speed of 0x0100, which is 1 m/s in 1/256 units, then the
        // cadence byte 170.
        notify(gatt, running, 0x00, 0x00, 0x01, 170);
        assertEquals(170, m.getSensorDataSet().getCadence().getValue());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(SensorState.DISCONNECTED, m.getSensorState());
    }

    @Test
    public void smartSensorScanGivesUpAfter35Seconds() {
        BluetoothSmartSensorManager m = new BluetoothSmartSensorManager(app, app);
        m.onStartTrack();
        // This advances the looper's clock, not real time. At 34 s the scan is still running; one
        // more second crosses the 35 s limit and connecting stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertEquals(SensorState.CONNECTING, m.getSensorState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SensorState.DISCONNECTED, m.getSensorState());
        assertFalse(m.isConnecting());
    }

    /**
     * Polls every 20 ms for up to 5 s of real time. The condition is checked first, so one that is
     * already true returns at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test
    public void polarSensorReadsFramesFromTheSerialStream() throws Exception {
        PolarSensorManager m = new PolarSensorManager(app, app);
        m.onStartTrack();
        assertEquals("no sensor chosen", SensorState.DISCONNECTED, m.getSensorState());

        String address = "00:22:D0:12:34:56";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BluetoothSensorLooptijden", address).commit();
        // The random UUID only reaches the shadow socket for this address. Its feeder is the
        // stream the manager reads once the saved address is in place.
        OutputStream sensor = shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        m.onStartTrack();
        // Two stray bytes, then frames of 8: header, length, check byte, sequence, status, heart rate, RR.
        sensor.write(new byte[]{0x00, 0x11,
                (byte) 0xFE, 8, (byte) 0xF7, 1, (byte) 0xF1, 75, 3, 0x20,
                (byte) 0xFE, 8, (byte) 0xF7, 2, (byte) 0xF1, 80, 3, 0x10,
                (byte) 0xFE, 8, (byte) 0xF7, 3, (byte) 0xF1, 82, 3, 0x08});
        sensor.flush();
        // Waiting for 80 rather than 75 means at least two frames were parsed after the two stray
        // bytes.
        await(() -> m.getSensorDataSet() != null && m.getSensorDataSet().getHeartRate().getValue() == 80);
        assertEquals(SensorState.SENDING, m.getSensorState());
        assertTrue(m.isConnected());

        // Closing the feeder ends the stream, and the state should then fall back to DISCONNECTED.
        sensor.close();
        await(() -> m.getSensorState() == SensorState.DISCONNECTED);
    }
}
