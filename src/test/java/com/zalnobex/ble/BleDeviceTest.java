/*
 * Drives Ble_Device through the calls Unity makes and checks the exact lines UnityPlayer records,
 * in order. Robolectric's adapter, device and GATT shadows feed scan results, connection changes
 * and characteristic notifications straight into the plugin's callbacks. The main looper's clock
 * is advanced by hand, so scan timeouts, resend timers and batching delays fire at exact
 * millisecond boundaries. The helpers build on each other: advertise feeds the plugin's scan
 * callback, connect scans, advertises, connects and offers a GATT service, and notify pushes a
 * value through the GATT callback. UnityPlayer.messages is static and shared by all tests, so
 * setUp clears it first.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/** Each job as Unity calls it, with Robolectric's Bluetooth shadows playing the devices. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

	/**
	 * The one device address that connect uses; every message that reports the device embeds it
	 * verbatim.
	 */
	private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	/**
	 * Expected by both pedometer failure tests as the only message once the plugin stops
	 * resending.
	 */
	private static final String C3_ERROR = "Ble_Plugin.LogAndroid(C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3)";

	private Activity activity;
	private Ble_Device plugin;
	/**
	 * Set by connect and assertReconnectsTwiceThenReports, so a test can later simulate link
	 * changes on the same device.
	 */
	private BluetoothDevice device;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before new Ble_Device(), because the plugin looks its activity up through
		// UnityPlayer.
		UnityPlayer.currentActivity = activity;
		plugin = new Ble_Device();
		// Each test starts after InitPlugin(true) and an availability check, the order
		// UnityExample follows before it scans.
		plugin.InitPlugin(true);
		plugin.IsBluetoothAvailable();
	}

	private static UUID uuid(int uuid16) {
		// Expands a 16-bit number into the Bluetooth base UUID: 0x2a37 gives
		// 00002a37-0000-1000-8000-00805f9b34fb, and %04x keeps four lowercase digits.
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid16));
	}

	private static BluetoothGattCharacteristic chara(int uuid16, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid16), properties, 0);
		// Every characteristic gets the client characteristic configuration descriptor, so the
		// plugin finds one to write when it enables notifications.
		c.addDescriptor(new BluetoothGattDescriptor(Ble_Device.CLIENT_CHARACTERISTIC_CONFIG, 0));
		return c;
	}

	private static BluetoothAdapter.LeScanCallback scanCallback() {
		// The LE scan callback on the default adapter, the one the plugin's Scan installed.
		return shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
	}

	private static BluetoothDevice advertise(String address, int uuid16) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName("Dev");
		// Two AD structures: length 2, type 1 (flags), value 6; then length 3, type 3 (complete
		// list of 16-bit service UUIDs), little-endian, so 0x180d goes out as 0x0d, 0x18.
		scanCallback().onLeScan(d, -60, new byte[] {2, 1, 6, 3, 3, (byte) uuid16, (byte) (uuid16 >> 8)});
		return d;
	}

	/** Scans for the service, connects to the device advertising it and lets it offer its GATT. */
	private BluetoothGatt connect(int uuid16, BluetoothGattCharacteristic... charas) {
		// The filter goes in as four hex digits, 0x180d as "180d"; the timeout is in seconds, as
		// the 5 s scan test shows.
		plugin.Scan(String.format("%04x", uuid16), 10);
		device = advertise(ADDRESS, uuid16);
		// Called after the scan reported the address; called before any scan, Connect reports
		// ReportDisconnect(6) instead, as connectionErrorsAreReported shows.
		plugin.Connect(ADDRESS);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(uuid(uuid16), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : charas)
			service.addCharacteristic(c);
		// Registered before the connection change, so service discovery after it can find the
		// service.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}

	private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte... value) {
		// The value is set first, because the callback passes only the characteristic and the
		// plugin reads the bytes from it.
		c.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
	}

	private static void idle(long millis) {
		// Runs every delayed task due within millis; the tests split waits as 999 + 1 or 4999 + 1
		// to pin each timer to its exact boundary.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void assertMessages(String... expected) {
		// Compares the whole list in order, so extra, missing or reordered lines all fail; with no
		// arguments it checks that nothing was sent.
		assertEquals(Arrays.asList(expected), UnityPlayer.messages);
	}

	@Test
	public void bluetoothChecksAnswerFromFeatureAndAdapter() {
		// Toggling the feature between calls shows that each IsBleFeatured call follows the
		// current package manager state.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(plugin.IsBleFeatured());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(plugin.IsBleFeatured());
		assertTrue(plugin.IsBluetoothAvailable());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(plugin.IsBluetoothTurnedOn());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(plugin.IsBluetoothTurnedOn());
	}

	@Test
	public void enableBluetoothAsksForResult() {
		plugin.EnableBluetooth();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
		// Whatever handles the activity result has to match request code 1.
		assertEquals(1, started.requestCode);
	}

	@Test
	public void scanReportsSelectedServicesWithTypeThenTimesOut() {
		plugin.Scan("180d,78b2", 5);
		advertise("00:00:00:00:00:01", 0x180d);
		// fff0 is not in the filter, so this device is not reported.
		advertise("00:00:00:00:00:02", 0xfff0);
		advertise("00:00:00:00:00:03", 0x78b2);
		// A truncated record whose UUID list claims two bytes but holds only 0x0d, from a device
		// with no name; it is not reported either.
		scanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:00:00:00:00:04"), -60, new byte[] {2, 1, 6, 3, 3, 0x0d});
		idle(4999);
		// The number after the address is the matched service's type: 1 for 180d, 3 for 78b2.
		assertMessages("Ble_Plugin.ReportMacadressFound(00:00:00:00:00:01,1,Dev)",
				"Ble_Plugin.ReportMacadressFound(00:00:00:00:00:03,3,Dev)");
		// At exactly 5000 ms the timeout sends ReportScan(4) and removes the scan callback.
		idle(1);
		assertEquals("Ble_Plugin.ReportScan(4)", UnityPlayer.messages.get(2));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void heartRateStrapReportsBpm() {
		BluetoothGattCharacteristic measurement = chara(0x2a37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGatt gatt = connect(0x180d, measurement);
		// Flags bit 0 clear means an 8-bit rate, so 0x3a logs 58.
		notify(gatt, measurement, (byte) 0x00, (byte) 0x3a);
		// Flags bit 0 set means a 16-bit little-endian rate: 0x2c, 0x01 is 0x012c = 300.
		notify(gatt, measurement, (byte) 0x01, (byte) 0x2c, (byte) 0x01);
		plugin.Disconnect();
		// An app-side Disconnect ends with ReportDisconnect(8).
		assertMessages("Ble_Plugin.ReportMacadressFound(" + ADDRESS + ",1,Dev)", "Ble_Plugin.ReportConnect(" + ADDRESS + ")",
				"Ble_Plugin.LogAndroid(58)", "Ble_Plugin.LogAndroid(300)", "Ble_Plugin.ReportDisconnect(8)");
	}

	private static final byte[] COMMAND = {0x43, 0x01};
	private BluetoothGattCharacteristic pedoRx;
	private BluetoothGattCharacteristic pedoTx;

	/** Connects the pedometer, which reports once RX's descriptor is written, and sends it COMMAND. */
	private BluetoothGatt startPedometer() {
		pedoRx = chara(0xfff7, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		pedoTx = chara(0xfff6, BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGatt gatt = connect(0xfff0, pedoRx, pedoTx);
		// Index 1, because index 0 is the ReportMacadressFound line from the scan.
		assertEquals("Ble_Plugin.ReportConnect(" + ADDRESS + ")", UnityPlayer.messages.get(1));
		plugin.PedoCommand(COMMAND);
		assertArrayEquals(COMMAND, shadowOf(gatt).getLatestWrittenBytes());
		// Cleared so that the test sees only messages from the transfer.
		UnityPlayer.messages.clear();
		return gatt;
	}

	/** Writes something else to TX, so that the next check sees whether the command went again. */
	private void markWritten(BluetoothGatt gatt) {
		pedoTx.setValue(new byte[] {0});
		// {0} is never the command, so finding COMMAND as the latest write afterwards proves a
		// resend.
		shadowOf(gatt).writeIncomingCharacteristic(pedoTx);
	}

	@Test
	public void pedometerTransfersRecord() {
		BluetoothGatt gatt = startPedometer();
		StringBuilder hex = new StringBuilder();
		// 24 packets of 64 bytes, 1536 in all, each starting with 67; only the last has 95 at
		// index 5, and the record is logged after it.
		for (int p = 0; p < 24; p++) {
			byte[] packet = new byte[64];
			packet[0] = 67;
			packet[5] = (byte) (p == 23 ? 95 : 0);
			for (byte b : packet)
				hex.append(String.format("%02x ", b));
			notify(gatt, pedoRx, packet);
		}
		// Short notifications after a complete record are logged one line each.
		notify(gatt, pedoRx, (byte) 7, (byte) 1);
		notify(gatt, pedoRx, (byte) 5, (byte) 9);
		// Two seconds of silence after a complete record bring no further message.
		idle(2000);
		assertMessages("Ble_Plugin.LogAndroid(" + hex + ")", "Ble_Plugin.LogAndroid(07 01 )", "Ble_Plugin.LogAndroid(05 09 )");
	}

	@Test
	public void pedometerAsksTwiceForWrongLengthThenFails() {
		BluetoothGatt gatt = startPedometer();
		for (int i = 0; i < 3; i++) {
			markWritten(gatt);
			// A six-byte packet already carrying 95 at index 5 ends a record far shorter than the
			// 1536 bytes above.
			notify(gatt, pedoRx, (byte) 67, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 95);
			// Rounds 0 and 1 get COMMAND again; in round 2 the write stays {0} and C3_ERROR is
			// sent.
			assertArrayEquals(i < 2 ? COMMAND : new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
		}
		assertMessages(C3_ERROR);
	}

	@Test
	public void pedometerSilenceWritesCommandAgain() {
		BluetoothGatt gatt = startPedometer();
		for (int i = 0; i < 3; i++) {
			markWritten(gatt);
			// Starts a record, then the device goes silent.
			notify(gatt, pedoRx, (byte) 67, (byte) 0);
			// Nothing is resent at 999 ms; at 1000 ms COMMAND is written again, for the first two
			// silences only.
			idle(999);
			assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
			idle(1);
			assertArrayEquals(i < 2 ? COMMAND : new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
		}
		assertMessages(C3_ERROR);
	}

	@Test
	public void weightScaleConnectsAndBatchesRecords() {
		BluetoothGattCharacteristic feature = chara(0x8a20, BluetoothGattCharacteristic.PROPERTY_READ);
		BluetoothGattCharacteristic appMeasurement = chara(0x8a22, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic measurement = chara(0x8a21, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic upload = chara(0x8a82, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic download = chara(0x8a81, BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGatt gatt = connect(0x78b2, feature, appMeasurement, measurement, upload, download);
		// This drops the scan report; unlike the other devices, the scale has sent no
		// ReportConnect yet.
		UnityPlayer.messages.clear();

		feature.setValue(new byte[] {0x0a, (byte) 0xff});
		// The plugin logs the read as uuid then hex bytes: "8a20 0a ff ".
		shadowOf(gatt).readIncomingCharacteristic(feature);
		// ReportConnect comes only once Unity answers with gotFeatures("weightscale").
		plugin.gotFeatures("weightscale");
		assertMessages("Ble_Plugin.LogAndroid(8a20 0a ff )", "Ble_Plugin.ReportConnect(" + ADDRESS + ")");
		byte[] utc = {1, 2, 3, 4};
		plugin.WeightScaleCommand(utc);
		assertArrayEquals(utc, shadowOf(gatt).getLatestWrittenBytes());
		UnityPlayer.messages.clear();

		notify(gatt, measurement, (byte) 1, (byte) 2);
		// The measurement arrives at 0 ms and the app measurement at 999; nothing is out by 1998,
		// and at 1999, 1000 ms after the last, both leave in one line, so each notification
		// restarts the wait.
		idle(999);
		notify(gatt, appMeasurement, (byte) 3);
		idle(999);
		assertMessages();
		idle(1);
		// An upload notification is logged at once as "8a82 09 ", outside the batch.
		notify(gatt, upload, (byte) 9);
		assertMessages("Ble_Plugin.LogAndroid(8a21 1 21 01 02 22 03 )", "Ble_Plugin.LogAndroid(8a82 09 )");
	}

	@Test
	public void bloodPressureConnectsAndBatchesRecords() {
		BluetoothGattCharacteristic measurement = chara(0x2a35, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGatt gatt = connect(0x1810, measurement, chara(0x2a49, BluetoothGattCharacteristic.PROPERTY_READ));
		// Here ReportConnect comes right after connecting, before gotFeatures.
		assertEquals("Ble_Plugin.ReportConnect(" + ADDRESS + ")", UnityPlayer.messages.get(1));
		plugin.gotFeatures("bloodpressure");
		// After gotFeatures("bloodpressure") the plugin's latest write is the notification-enable
		// value.
		assertSame(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		UnityPlayer.messages.clear();
		notify(gatt, measurement, (byte) 1, (byte) 2);
		notify(gatt, measurement, (byte) 3);
		idle(999);
		assertMessages();
		idle(1);
		// Both notifications, sent at 0 ms, leave together at 1000 ms as uuid, 2, then their
		// bytes.
		assertMessages("Ble_Plugin.LogAndroid(2a35 2 01 02 03 )");
	}

	@Test
	public void connectionErrorsAreReported() {
		// Connect before any scan reports ReportDisconnect(6).
		plugin.Connect(ADDRESS);
		plugin.Scan("180d", 10);
		// Disconnect while scanning stops the scan and reports ReportDisconnect(8).
		plugin.Disconnect();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		connect(0x180d, chara(0x2a37, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		// The device dropping the link reports ReportDisconnect(7).
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertMessages("Ble_Plugin.ReportDisconnect(6)", "Ble_Plugin.ReportDisconnect(8)",
				"Ble_Plugin.ReportMacadressFound(" + ADDRESS + ",1,Dev)", "Ble_Plugin.ReportConnect(" + ADDRESS + ")",
				"Ble_Plugin.ReportDisconnect(7)");
	}

	/** The device fails, drops the link, and the plugin reconnects twice before it reports. */
	private void assertReconnectsTwiceThenReports(boolean failDescriptor, String reason) {
		plugin.Scan("180d", 10);
		device = advertise(ADDRESS, 0x180d);
		plugin.Connect(ADDRESS);
		UnityPlayer.messages.clear();
		for (int i = 0; i < 3; i++) {
			// GATT 0 comes from Connect, 1 and 2 from the plugin's reconnects.
			BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(i);
			BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
			if (failDescriptor)
				callback.onDescriptorWrite(gatt, null, BluetoothGatt.GATT_FAILURE);
			else
				callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
			callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		}
		// Three GATTs: the first plus two reconnects, and none after the third drop.
		assertEquals(3, shadowOf(device).getBluetoothGatts().size());
		assertMessages("Ble_Plugin.ReportDisconnect(" + reason + ")");
	}

	@Test
	public void failedDiscoveryAndDescriptorReconnectTwice() {
		// A failed discovery reports reason 9, a failed descriptor write reason 5.
		assertReconnectsTwiceThenReports(false, "9");
		assertReconnectsTwiceThenReports(true, "5");
	}

	@Test
	public void withoutUnityMessagesBecomeToasts() throws Exception {
		Ble_Device alone = new Ble_Device();
		// With these PluginBase fields null, the plugin has no path to UnitySendMessage.
		for (String name : new String[] {"_unityPlayerClass", "_unityPlayerActivityField", "_unitySendMessageMethod"}) {
			Field f = PluginBase.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(alone, null);
		}
		// Set directly, as the plugin cannot look the activity up through UnityPlayer now.
		alone._activity = activity;
		alone.Connect(ADDRESS);
		// The same ReportDisconnect(6) shows as a toast, is logged under the tag Ble_Device, and
		// never reaches UnityPlayer.
		assertEquals("UnitySendMessage:\nReportDisconnect\n6", ShadowToast.getTextOfLatestToast());
		assertEquals("UnitySendMessage: Ble_Plugin, ReportDisconnect, 6", ShadowLog.getLogsForTag("Ble_Device").get(0).msg);
		assertMessages();
	}
}
