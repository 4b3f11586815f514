/*
 * Checks HeartRate.Init: it answers Unity with IsBleEnabled(1) or IsBleEnabled(0) and, when the LE
 * feature is present and the adapter on, scans for 10 s, logging each found device's name under
 * the tag Ble_Device. Each test clears the shared message list, sets the activity, and sets the
 * feature and adapter state itself.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

	private Activity activity;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void initScansTenSecondsAndLogsNames() throws InterruptedException {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Unity calls plugins from its own thread, not the UI thread.
		Thread unity = new Thread(new Runnable() {
			public void run() {
				new HeartRate().Init();
			}
		});
		unity.start();
		// Join the thread, then idle the main looper, so all Init posted there has run before the
		// checks.
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("Ble_Plugin.IsBleEnabled(1)"), UnityPlayer.messages);

		BluetoothDevice strap = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(strap).setName("Strap");
		// With an empty scan record, the name is still logged.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(strap, -60, new byte[0]);
		assertEquals("Strap", ShadowLog.getLogsForTag("Ble_Device").get(0).msg);

		// After 10 s of looper time the scan callback is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void initWithoutBleFeatureOrBluetoothOnAnswersZero() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		new HeartRate().Init();
		// Without the LE feature, Init answers 0.
		assertEquals(Collections.singletonList("Ble_Plugin.IsBleEnabled(0)"), UnityPlayer.messages);

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		new HeartRate().Init();
		// With the feature present but the adapter off, Init answers 0 again.
		assertEquals(Arrays.asList("Ble_Plugin.IsBleEnabled(0)", "Ble_Plugin.IsBleEnabled(0)"), UnityPlayer.messages);
		// Neither failed Init started a scan.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
