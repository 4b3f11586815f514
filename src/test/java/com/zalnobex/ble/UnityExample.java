/*
 * Plays one session the way Unity would: initialise, check Bluetooth, scan for 180d, connect to
 * the address taken from the report, take two heart-rate readings and disconnect. It asserts
 * nothing; what it shows are the lines UnityPlayer prints, so it reads as a runnable example of
 * the call order.
 */
package com.zalnobex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * The start: does Unity's part against the plugin, with a heart-rate strap played by Robolectric's
 * Bluetooth shadows. Run with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void heartRateStrap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The LE feature and the adapter are both on before the plugin is first used.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		UnityPlayer.currentActivity = activity;

		// Unity's part
		Ble_Device plugin = Ble_Device.instance();
		// InitPlugin comes before every other call, as in BleDeviceTest's setUp.
		plugin.InitPlugin(true);
		System.out.println("IsBleFeatured: " + plugin.IsBleFeatured());
		System.out.println("IsBluetoothAvailable: " + plugin.IsBluetoothAvailable());
		System.out.println("IsBluetoothTurnedOn: " + plugin.IsBluetoothTurnedOn());
		plugin.Scan("180d", 10);

		// The strap advertises the heart-rate service 180d
		BluetoothDevice strap = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(strap).setName("Strap");
		// Flags AD structure (2, 1, 6), then length 3, type 3, the list of 16-bit service UUIDs,
		// with 0x180d little-endian as 0x0d, 0x18.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
				.onLeScan(strap, -60, new byte[] {2, 1, 6, 3, 3, 0x0d, 0x18});

		// Unity connects to the address that was reported
		String found = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		// The last message is the scan report,
		// "Ble_Plugin.ReportMacadressFound(<address>,1,Strap)"; the text between '(' and the first
		// ',' is the address.
		plugin.Connect(found.substring(found.indexOf('(') + 1, found.indexOf(',')));

		// The strap's GATT: service 180d, characteristic 2a37 with its 2902 descriptor
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
				UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(Ble_Device.CLIENT_CHARACTERISTIC_CONFIG, 0));
		service.addCharacteristic(measurement);
		// The GATT that the plugin opened on the strap through Connect.
		BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		// Once connected, the plugin looks through the discoverable service and sets up
		// notifications, so the readings below reach it.
		shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		// Two readings: 58 bpm in 8 bits, 300 bpm in 16 bits
		measurement.setValue(new byte[] {0x00, 0x3a});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		// Flags bit 0 set selects a 16-bit little-endian value: 0x2c, 0x01 is 0x012c = 300.
		measurement.setValue(new byte[] {0x01, 0x2c, 0x01});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);

		// The app-side Disconnect reports ReportDisconnect(8).
		plugin.Disconnect();
	}
}
