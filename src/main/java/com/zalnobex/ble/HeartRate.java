package com.zalnobex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HeartRate extends PluginBase {
	private boolean mScanning;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private static final int REQUEST_ENABLE_BT = 1;
	
    private BluetoothAdapter mBluetoothAdapter;
	// Stops scanning after 10 seconds.
	private static final long SCAN_PERIOD = 10000;

	public void Init()
	{
		
		// mHandler is bound to the main looper from the start, so scanLeDevice below can post to
		// it from any thread; this posted runnable renews it on the UI thread.
		runSafelyOnUiThread(new Runnable() {
	    	public void run() {
				mHandler = new Handler();
	    	}
		});
		
		// Without the BLE system feature, Unity is told "0" and no adapter lookup or scan is
		// attempted.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			UnitySendMessage("IsBleEnabled", "0");
			return;
		}
		
		final BluetoothManager bluetoothManager =
	            (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		    // getAdapter can return null on devices without Bluetooth, which the next check
		    // handles.
		    mBluetoothAdapter = bluetoothManager.getAdapter();
		
	    // Checks if Bluetooth is supported on the device and switched on.
	    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			UnitySendMessage("IsBleEnabled", "0");
	        return;
	    } else {
			// Unity hears "1" before scanning begins, whether or not the scan then starts.
			UnitySendMessage("IsBleEnabled", "1");
			scanLeDevice(true);
	    }
	}
	
    /**
     * Found devices are only logged by name, on the UI thread; getName may be null, which
     * String.valueOf turns into "null".
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	runSafelyOnUiThread(new Runnable() {
		    	public void run() {
		        	Log.i(TAG, String.valueOf(device.getName()));
		    	}
			});
        }
    };	
	
	/**
	 * Starting a scan also schedules its stop SCAN_PERIOD (10000 ms) later; calling this twice
	 * schedules two stops.
	 */
	private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
	

}
