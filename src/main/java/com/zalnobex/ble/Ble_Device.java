/*
 * Drives Bluetooth LE scanning, connection and notification handling for a plugin whose public
 * methods are called from a Unity application, with results returned as UnitySendMessage strings.
 * Scan fills ScanServices with wanted 16-bit service ids, the scan callback stores matching
 * devices in mDevices, and Connect opens a GATT link whose callbacks discover services, cache
 * known characteristics and write notification descriptors. Notifications are collected in
 * allbytes by AddData and flushed as hex text by SendAllData, either at once, when a record ends,
 * or after a one-second quiet period on mHandler. InitPlugin and IsBluetoothAvailable must run
 * first, because they create mHandler and mBluetoothAdapter.
 */
package com.zalnobex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * getActivity, runSafelyOnUiThread and UnitySendMessage are inherited from PluginBase and used
 * throughout.
 */
public class Ble_Device extends PluginBase {

	/**
	 * Request code that EnableBluetooth passes to startActivityForResult.
	 */
	private static final int 			REQUEST_ENABLE_BT 	= 1;

	// Stops scanning after 60 seconds.
	private long 						SCAN_PERIOD = 60000;
	private BluetoothAdapter 			mBluetoothAdapter;
	/**
	 * Null whenever no link is open; the command and subscribe methods use it without a null
	 * check, so they assume a connection exists.
	 */
	private BluetoothGatt 				mBluetoothGatt;

	/**
	 * Address given to Connect, reused for reconnects and sent with ReportConnect.
	 */
	protected String 					mDeviceAddress;
	/**
	 * Devices from the current scan keyed by address, so repeated advertisements overwrite one
	 * entry; scanLeDevice(true) sets it to null and the scan callback recreates it on the first
	 * match.
	 */
	private Map<String, BluetoothDevice> 		mDevices;
	/**
	 * Keeps service discovery from starting twice on one link; cleared by disconnect, Connect,
	 * manual Disconnect and scan timeout.
	 */
	private boolean 					connected = false;
	/**
	 * Set by a failed descriptor write and read on the next disconnect to choose between
	 * reconnecting and reporting reason 5.
	 */
	private boolean 					descriptorError = false;
	/**
	 * Set by a failed service discovery and read on the next disconnect to choose between
	 * reconnecting and reporting reason 9.
	 */
	private boolean 					discServError = false;
	/**
	 * Retry counter shared by reconnects and pedometer command resends; both retry only while it
	 * is below 2, so each gives up on the third failure.
	 */
	private int maxTry;

	/**
	 * True from scan start until stop or timeout; the timeout runnable acts only while it is still
	 * true.
	 */
	private boolean 					mScanning;
	/**
	 * Three-byte entries built by Scan: the two service-id bytes, high byte first, then a device
	 * type number reported with each match.
	 */
	private ArrayList<byte []> 			ScanServices 	= new ArrayList<byte []>();
	/**
	 * Holds the scan timeout and the flush and resend timers; removeCallbacksAndMessages(null)
	 * clears all of them together.
	 */
	private Handler 					mHandler;

	private boolean 					Logging;
	private static final String  		TAG = "Ble_Device.jar";

	/**
	 * Record being assembled; null means empty, AddData grows it and SendAllData or a resend
	 * resets it.
	 */
	private byte[] 						allbytes;
	/**
	 * Last pedometer command, kept so the timeout and length checks can write it again.
	 */
	private byte[] 						commando_byte;
	/**
	 * Measurement packets in the current batch, written as the second token when SendAllData is
	 * asked to include it.
	 */
	private int					 		i_DataRecordCount = 0;

	/**
	 * Expected total bytes of a finished pedometer transfer; any other total is retried.
	 */
	private static final int 			DATA_RECORD_LENGTH 		= 1536;
	/**
	 * Milliseconds without a new packet before a batch is flushed or a pedometer command is
	 * resent.
	 */
	private static final int 			DATA_RECORD_END_TIMEOUT 	= 1000;

	private static final UUID 			UUID_HEART_RATE_SERV 		= UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_HEART_RATE_MEASUREMENT_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	public final static UUID 			UUID_PEDOMETER_SERV 		= UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public final static UUID 			UUID_PEDOMETER_MEASUREMENT_TX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public final static UUID 			UUID_PEDOMETER_MEASUREMENT_RX = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

	private static final UUID			UUID_WEIGHTSCALE_SERV		= UUID.fromString("000078b2-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_WEIGHTSCALE_FEATURE 	= UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_WEIGHTSCALE_MEASUREMENT = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_WEIGHTSCALE_APPMEASUREMENT = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_WEIGHTSCALE_DEVICEUPLOAD = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_WEIGHTSCALE_DEVICEDOWNLOAD = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");

	private static final UUID			UUID_BLOODPRESSURE_SERV		= UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_BLOODPRESSURE_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
	private static final UUID 			UUID_BLOODPRESSURE_FEATURE 	= UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");

	/**
	 * Handles filled during service discovery and used by the command and subscribe methods; they
	 * keep values from earlier links until rediscovery replaces them.
	 */
	public static  BluetoothGattCharacteristic Pedo_Characteristic_RX;
	public static BluetoothGattCharacteristic Pedo_Characteristic_TX;
	public static BluetoothGattCharacteristic WS_Characteristic_Measurement;
	public static  BluetoothGattCharacteristic WS_Characteristic_AppMeasurement;
	public static BluetoothGattCharacteristic WS_Characteristic_Feature;
	public static BluetoothGattCharacteristic WS_Characteristic_DeviceUpload;
	public static BluetoothGattCharacteristic WS_Characteristic_Download;

	public static BluetoothGattCharacteristic BPM_Characteristic_Feature;
	public static BluetoothGattCharacteristic BPM_Characteristic_Measurement;

	/**
	 * Characteristic of the most recent descriptor write, used by onDescriptorWrite to pick the
	 * next step.
	 */
	public static BluetoothGattCharacteristic DescriptorChara;

	public final static UUID 			CLIENT_CHARACTERISTIC_CONFIG	= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Reason codes passed as the argument of ReportScan and ReportDisconnect.
	 */
	private final static String 		STATUS_BTLE_REASON_SCAN_TIMEOUT 		= "4";
	private final static String 		STATUS_BTLE_REASON_DESCRIPTOR 			= "5";
	private final static String 		STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE	= "6";
	private final static String 		STATUS_BTLE_REASON_DEVICE_DISCONNECTED 	= "7";
	private final static String 		STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT = "8";
	private final static String 		STATUS_BTLE_REASON_SERVICE 				= "9";

	// Scan results received here. Devices advertising a selected service are stored and reported
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Runs for each advertisement, so a device that keeps advertising is reported again each
		// time while the map keeps one entry for it.
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			// 16-bit service UUID from the advertisement record, high byte first
			if (scanRecord == null || scanRecord.length < 7) {
				// Records shorter than seven bytes have no index 6 and are dropped.
				return;
			}
			// With the 1810 filter, a record holding 0x10 at index 5 and 0x18 at index 6 gives
			// {0x18, 0x10} and matches; only this fixed position is checked.
			byte[] TestbyteArray = {scanRecord[6], scanRecord[5]};
			for (final byte[] ScanBytes : ScanServices)
			{
				if (TestbyteArray[0] == ScanBytes[0] && TestbyteArray[1] == ScanBytes[1]) {
					// The map update and report are passed to runSafelyOnUiThread instead of
					// running on the scan callback thread.
					runSafelyOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mDevices == null) {
								mDevices = new HashMap<String, BluetoothDevice>();
							}

							mDevices.put(device.getAddress(), device);
							// Third filter byte as a decimal string, e.g. 0x04 becomes "4"; the
							// message is address, type and name separated by commas.
							String s_deviceType = String.format("%d",ScanBytes[2]);

							if (Logging)
							{
								Log.i(TAG, "ReportMacadressFound with: " + device.getAddress() + "," +s_deviceType + "," + device.getName());
							}
							UnitySendMessage("ReportMacadressFound", device.getAddress() + "," +s_deviceType + "," + device.getName());
						}
					});
				}
			}
		}
	};

	// Implements callback methods for GATT events that the app cares about
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Handled through runSafelyOnUiThread like the other callbacks that touch mBluetoothGatt
		// and the flags.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			runSafelyOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (newState == BluetoothProfile.STATE_CONNECTED		&& connected == false) {
						connected = true;
						// Connecting ends scanning; scanLeDevice(false) also removes every pending
						// mHandler runnable, including the scan timeout.
						if (mScanning == true)scanLeDevice(false);
						// The connected flag keeps service discovery from being started twice.
						mBluetoothGatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						connected = false;
						Log.i(TAG, "disconnected from GATT server");

						if (mScanning == true)scanLeDevice(false);

						// Manual Disconnect and the scan timeout close and null the link
						// themselves, so a later disconnect event stops here without a second
						// report.
						if (mBluetoothGatt == null) {
							Log.i(TAG, "mBluetoothGatt = null, returning");
							return;
						}
						// nullify GATT
						mBluetoothGatt.close();
						// Closed and nulled before any reconnect, so connectGatt hands back a
						// fresh object.
						mBluetoothGatt = null;

						// On descriptor or discovery errors, reconnect up to two times.
						if (descriptorError == true) {
							// maxTry values 0 and 1 reconnect, so two reconnects happen before
							// reason 5; the device comes from mDevices, still filled by the last
							// scan.
							if (maxTry < 2) {
								Log.i(TAG, "Error setting descriptor, trying to reconnect");
								mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(), false,mGattCallback);
								maxTry = maxTry + 1;
							} else {
								Log.i(TAG, "Error setting descriptor, sending disconnect");
								UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DESCRIPTOR);
								descriptorError = false;
							}
						} else if (discServError == true) {
							if (maxTry < 2) {
								Log.i(TAG, "Error on discovering service, trying to reconnect");
								mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(), false,mGattCallback);
								maxTry = maxTry + 1;
							} else {
								Log.i(TAG, "Error on discovering service, sending disconnect");
								UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_SERVICE);
								discServError = false;
							}
						} else {
							UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_DISCONNECTED);
						}
					}
				}
			});
		}

		// Failure only sets the flag; the retry logic runs once the link later drops.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (Logging)Log.i(TAG, "onServiceDiscovered status: " + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				discServError = true;
			} else {
				discServError = false;
				// A good discovery resets the shared counter, so later pedometer resends start
				// from zero as well.
				maxTry = 0;
				runSafelyOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<BluetoothGattService> gattservicelist = gatt.getServices();
						// store the characteristics of known services and subscribe where needed
						List<BluetoothGattCharacteristic> gattcharalist;
						// Each known service is handled on its own, so a device offering several
						// starts several subscriptions back to back.
						for(BluetoothGattService gattservice : gattservicelist) {

							if (gattservice.getUuid().equals(UUID_HEART_RATE_SERV)) {
								gattcharalist = gattservice.getCharacteristics();
								for (BluetoothGattCharacteristic chara : gattcharalist) {
									if (chara.getUuid().equals(UUID_HEART_RATE_MEASUREMENT_CHAR)) {
										// Subscribe to notifications
										SubscribeToCharacteristic(chara, false);
									}
								}
								// Heart rate reports the connection right away; its descriptor
								// callback ends in the unknown branch and reports nothing.
								UnitySendMessage("ReportConnect", mDeviceAddress);
							}

							// The pedometer reports its connection only after the RX descriptor
							// write succeeds; TX is kept for PedoCommand.
							if (gattservice.getUuid().equals(UUID_PEDOMETER_SERV)) {
								gattcharalist = gattservice.getCharacteristics();
								for (BluetoothGattCharacteristic chara : gattcharalist) {
									Log.i(TAG, "cha" + chara.getUuid().toString());
									if (chara.getUuid().equals(UUID_PEDOMETER_MEASUREMENT_RX)) {
										Pedo_Characteristic_RX = chara;
										// Subscribe to notifications
										SubscribeToCharacteristic(chara, true);

									} else if (chara.getUuid().equals(UUID_PEDOMETER_MEASUREMENT_TX)) {
										Pedo_Characteristic_TX = chara;
									}
								}
							}

							// Only AppMeasurement is subscribed here; its descriptor success
							// starts the Feature read, and Measurement and DeviceUpload are
							// subscribed later through gotFeatures and onDescriptorWrite.
							if (gattservice.getUuid().equals(UUID_WEIGHTSCALE_SERV)) {
								gattcharalist = gattservice.getCharacteristics();
								for (BluetoothGattCharacteristic chara : gattcharalist) {
									if (chara.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT)) {
										WS_Characteristic_Measurement = chara;
									} else if (chara.getUuid().equals(UUID_WEIGHTSCALE_APPMEASUREMENT)) {
										WS_Characteristic_AppMeasurement = chara;
										// Subscribe to notifications
										SubscribeToCharacteristic(chara, true);
									} else if (chara.getUuid().equals(UUID_WEIGHTSCALE_DEVICEUPLOAD)) {
										WS_Characteristic_DeviceUpload = chara;
									} else if (chara.getUuid().equals(UUID_WEIGHTSCALE_DEVICEDOWNLOAD)) {
										WS_Characteristic_Download = chara;
									}else if (chara.getUuid().equals(UUID_WEIGHTSCALE_FEATURE)) {
										WS_Characteristic_Feature = chara;
									}
								}
							}

							// Blood pressure reports its connection as soon as the measurement
							// characteristic is found; its notifications are turned on later by
							// gotFeatures("bloodpressure").
							if (gattservice.getUuid().equals(UUID_BLOODPRESSURE_SERV)) {
								gattcharalist = gattservice.getCharacteristics();
								for (BluetoothGattCharacteristic chara : gattcharalist) {
									if (chara.getUuid().equals(UUID_BLOODPRESSURE_MEASUREMENT)) {
										BPM_Characteristic_Measurement = chara;
										UnitySendMessage("ReportConnect", mDeviceAddress);
									} else if (chara.getUuid().equals(UUID_BLOODPRESSURE_FEATURE)) {
										BPM_Characteristic_Feature = chara;
									}
								}
							}
						}

						// connected, stop scanning
						scanLeDevice(false);

					}
				});
			}
		}

		// characteristic read callback
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic,
				int status) {

			// Successful reads go through SendData, so the weight-scale Feature read started in
			// onDescriptorWrite is sent with prefix 8a20; failed reads are dropped.
			runSafelyOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						SendData(characteristic);
					}
				}
			});
		};

		// Runs directly, without runSafelyOnUiThread. Success advances the chain picked by
		// DescriptorChara: AppMeasurement leads to the Feature read, Measurement to the
		// DeviceUpload subscription, DeviceUpload or pedometer RX to ReportConnect.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {

			// Check if request was successful, if not, flag the error for the reconnect on disconnect
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// DescriptorChara holds only the characteristic from the last
				// SubscribeToCharacteristic call, so this chain relies on one descriptor write
				// being in flight at a time.
				if (DescriptorChara.equals(WS_Characteristic_AppMeasurement)) {
					// descriptor write was succesful, now read the WeightScaleFeature
					if (Logging)Log.i(TAG, "onDescriptorWrite for WeightScaleAppMeasurement succesful, reading value for Feature, setting i_DataRecordCount = 0");
					// Count reset so the first batch after subscribing starts at record 1.
					i_DataRecordCount = 0;
					mBluetoothGatt.readCharacteristic(WS_Characteristic_Feature);
					} else if (DescriptorChara.equals(WS_Characteristic_Measurement) ) {
						// descriptor on measurement succesful. proceed to device upload
						SubscribeToCharacteristic(WS_Characteristic_DeviceUpload, true);
					} else if (DescriptorChara.equals(WS_Characteristic_DeviceUpload)) {
						if (Logging)Log.i(TAG, "onDescriptorWrite for WeightScaleDeviceUpload succesful, sending ReprotConnect with MAC-Adress to Unity");
						UnitySendMessage("ReportConnect", mDeviceAddress);
					} else if (DescriptorChara.equals(BPM_Characteristic_Measurement )) {
							if (Logging)Log.i(TAG, "onDescriptorWrite for BloodPressureCharacteristi_Measurement succesful, setting i_DataRecordCount = 0");
							i_DataRecordCount = 0;

						} else if (DescriptorChara.equals(Pedo_Characteristic_RX )) {
							if (Logging)Log.i(TAG, "onDescriptiorWrite for PedometerCharacteristicRX succesful, sending ReprotConnect with MAC-Adress to Unity");
							descriptorError = false;
							UnitySendMessage("ReportConnect", mDeviceAddress);
						} else {
							Log.i(TAG, "onDescriptionWrite for unknown succesful");
						}
			} else {
				// The link stays open; descriptorError matters only once a disconnect arrives.
				Log.i(TAG, "Callback: Error writing onDescriptorWrite: " + status);
				descriptorError = true;
			}
		}

		//data callback

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {

			// Show values on the logcat
			if (Logging)
			{
				// Hex dump, e.g. bytes 0x07 0xA1 are logged as "07 A1 ".
				byte[] allChardata = characteristic.getValue();
				if ( allChardata != null && allChardata.length > 0) {
					final StringBuilder stringBuilder = new StringBuilder( allChardata.length);
					for(byte byteChar : allChardata)
						stringBuilder.append(String.format("%02X ", byteChar));
					Log.i(TAG, "received value via onNotify: " + stringBuilder.toString());
				}
			}

			runSafelyOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pedometer packets are dispatched on the first byte: 67 continues a
					// multi-packet transfer, 7 is a single-packet record, anything else goes to
					// SendData; a null or empty value is ignored.
					if (characteristic.getUuid().equals(UUID_PEDOMETER_MEASUREMENT_RX)) {
						byte[] data = characteristic.getValue();
					if (data != null && data.length > 0)
						if (data[0] == (byte)67) {
							// data transfer ongoing
							mHandler.removeCallbacksAndMessages(null);
							// Every 67 packet restarts a 1000 ms timer; without a following packet
							// the partial transfer is dropped and the command resent, under the
							// same two-retry limit as the length check.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (maxTry < 2) {
										Log.i(TAG, "timeout reached, sending commando again");
										allbytes = null;
										try {
											// 150 ms pause before rewriting the command; it blocks
											// the thread running the handler.
											Thread.sleep(150);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										Pedo_Characteristic_TX.setValue(commando_byte);
										mBluetoothGatt.writeCharacteristic(Pedo_Characteristic_TX);
										maxTry = maxTry + 1;
									} else {
										Log.i(TAG, "maximum tries reached, sending error");
										// Fixed error record sent in place of data once retries
										// run out.
										UnitySendMessage("LogAndroid", "C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3");
										allbytes = null;
									}
								}
							}, DATA_RECORD_END_TIMEOUT);

							AddData(data);
							// A sixth byte of 95 marks the last packet, appended first so the
							// length check counts it: a 1536-byte total is sent, a wrong total
							// with maxTry 0 or 1 is resent, and a wrong total with maxTry 2 gives
							// the error record.
							if (data.length > 5 && data[5] == (byte)95) {
								if (allbytes.length != DATA_RECORD_LENGTH  && maxTry < 2) {
									if (Logging)
										Log.i(TAG, "killing timer");
									mHandler.removeCallbacksAndMessages(null);
									// record length is wrong, send the command again
									Log.i(TAG, "received bytelength incorrect, sending command again " + allbytes.length);
									allbytes = null;
									try {
										Thread.sleep(150);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									Pedo_Characteristic_TX.setValue(commando_byte);
									mBluetoothGatt.writeCharacteristic(Pedo_Characteristic_TX);
									maxTry = maxTry + 1;
								}else if (allbytes.length == DATA_RECORD_LENGTH) {
									if (Logging)
										Log.i(TAG, "Data record ok, killing timer");
									mHandler.removeCallbacksAndMessages(null);
									maxTry = 0;
									// Empty prefix and no count, so the message is just the
									// transfer's hex bytes.
									SendAllData("",false);
								}else {
									if (Logging)
										Log.i(TAG, "maximum tries reached, sending error");
									mHandler.removeCallbacksAndMessages(null);
									UnitySendMessage("LogAndroid", "C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3");
									allbytes = null;
								}
							}

						} else if (data[0] == (byte)7) {
							// forward this record as it is
							AddData(data);
							SendAllData("",false);
						} else {
							SendData(characteristic);
						}
					} else if (characteristic.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT) 
							|| characteristic.getUuid().equals(UUID_WEIGHTSCALE_APPMEASUREMENT)) { 
						// data record received, kill the pending timer
						if (Logging)Log.i(TAG, "Data record for WeightScale-Measurement/AppMeasurement, killing timer");
						// Each new weight-scale packet cancels the pending flush, so the batch
						// goes out only after 1000 ms without another packet.
						mHandler.removeCallbacksAndMessages(null);

						byte[] data = characteristic.getValue();
						if (data != null) {

							byte MeasurementMarker[] = new byte[1];

							if(characteristic.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT)) {
								i_DataRecordCount = i_DataRecordCount + 1;
								// Marker 33 (hex 21) precedes each Measurement packet and 34 (hex
								// 22) each AppMeasurement packet, so the concatenated batch can be
								// split; only Measurement packets are counted.
								MeasurementMarker[0]= 33;
							} else {
								MeasurementMarker[0]= 34;
							}
							AddData(MeasurementMarker);
							AddData(data);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Two 3-byte Measurement packets flush as "8a21 2 21 ..." with
									// 8 hex bytes after the count; AppMeasurement batches use the
									// 8a21 prefix too.
									SendAllData("8a21",true);
								}
							}, DATA_RECORD_END_TIMEOUT);
						}
					}  else if (characteristic.getUuid().equals(UUID_BLOODPRESSURE_MEASUREMENT)) {
						if (Logging)Log.i(TAG, "killing timer");
						// Same debounce as the weight scale without markers; each packet raises
						// the count and the batch goes out 1000 ms after the last one with prefix
						// 2a35.
						mHandler.removeCallbacksAndMessages(null);
						byte[] data = characteristic.getValue();
						if (data != null) {
							i_DataRecordCount = i_DataRecordCount + 1;
							AddData(data);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									SendAllData("2a35",true);
								}
							}, DATA_RECORD_END_TIMEOUT);
						}
					} else { 
						// Any other characteristic, such as heart rate, is sent per notification
						// through SendData.
						SendData(characteristic);
					}

				}
			});
		}
	};

	//Initializes the plugin from Unity, just created a handler
	public void InitPlugin(boolean b_Logging){

		// mHandler is created inside the runnable given to runSafelyOnUiThread, so it exists only
		// once that has run; scanning and data handling need it.
		Logging = b_Logging;
		runSafelyOnUiThread(new Runnable() {

			@Override
			public void run() {
				mHandler = new Handler();
			}
		});

		Log.i(TAG,"Initializing");
	}

	//Called from the Unity application
	//Asks the Android-platform wether Bluetooth LE is featured
	public boolean IsBleFeatured(){

		if (Logging)Log.i(TAG,"returning Feature");
		// Reports only the system feature flag, not whether an adapter exists or is on.
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	//Called from the Unity application
	//Returns true if this device has Bluetooth or false if its is not available
	public boolean IsBluetoothAvailable(){

		if (Logging)Log.i(TAG,"returning Availibility");
		// Adapter fetched once and cached; IsBluetoothTurnedOn and scanning read the cached field,
		// so this call must come first.
		if (mBluetoothAdapter == null) {
			final BluetoothManager bluetoothManager =(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return (mBluetoothAdapter!=null);
	}

	//Called from the Unity application
	//Returns true if this device's Bluetooth is turned on or false if it is off
	public boolean IsBluetoothTurnedOn(){

		if (Logging)Log.i(TAG,"returning Power");
		// Uses the adapter cached by IsBluetoothAvailable without a null check.
		return mBluetoothAdapter.isEnabled();
	}

	//Called from the Unity application
	//Enables the Bluetooth module
	public void EnableBluetooth(){
		if (Logging)Log.i(TAG,"enabling Bluetooth");
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Shows the system enable request; this method does not return its outcome.
		getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	//Called from the UnityApplication
	//initializes a scan
	public void Scan(String ScanForDevice, int  SecondsToScan) {

		// Seconds to milliseconds, e.g. 30 becomes 30000; the product is formed in int before
		// widening, so it fits only up to 2147483 seconds.
		SCAN_PERIOD = SecondsToScan * 1000;
		// Filters from an earlier scan are dropped, so only services named in this call match.
		ScanServices.clear();

		if (Logging)Log.i(TAG,"Scantime: " + SecondsToScan + " seconds");
		if (Logging)Log.i(TAG,"ScanForDevice: " + ScanForDevice);

		// Matching is by substring, so one string such as "fff0,1810" selects several services;
		// the third byte, 2 here, is the type sent with each match.
		if (ScanForDevice.contains("fff0")) {
			byte[] BleserviceUUID = new byte[3];
			BleserviceUUID[0] = (byte) 0xff;
			BleserviceUUID[1] = (byte) 0xf0;
			BleserviceUUID[2] = (byte) 0x02;
			Log.i(TAG,"Pedometer-service selcted");
			ScanServices.add(BleserviceUUID);
		}

		if (ScanForDevice.contains("180d")) {
			byte[] BleserviceUUID = new byte[3];
			BleserviceUUID[0] = (byte) 0x18;
			BleserviceUUID[1] = (byte) 0x0d;
			BleserviceUUID[2] = (byte) 0x01;
			Log.i(TAG,"HeartRate-service selcted");
			ScanServices.add(BleserviceUUID);
		}

		if (ScanForDevice.contains("78b2")) {
			byte[] BleserviceUUID = new byte[3];
			BleserviceUUID[0] = (byte) 0x78;
			BleserviceUUID[1] = (byte) 0xb2;
			BleserviceUUID[2] = (byte) 0x03;
			Log.i(TAG,"WeightScale-service selcted");
			ScanServices.add(BleserviceUUID);
		}

		if (ScanForDevice.contains("1810")) {
			byte[] BleserviceUUID = new byte[3];
			BleserviceUUID[0] = (byte) 0x18;
			BleserviceUUID[1] = (byte) 0x10;
			BleserviceUUID[2] = (byte) 0x04;
			Log.i(TAG,"BloodPressure-service selcted");
			ScanServices.add(BleserviceUUID);
		}

		scanLeDevice(true);
	}

	//Called from the UnityApplication
	//closes the GATT connection, or stops the scan if nothing is connected
	public void Disconnect() {
		// Both branches report reason 8; with no link the scan is stopped instead, which also
		// clears every mHandler timer.
		if (mBluetoothGatt == null) {
			Log.i(TAG, "Disconnect called but no Device connected yet, stopping scan");
			UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT);
			scanLeDevice(false);
		} else {
			connected = false;
			// Closing and nulling here makes a later disconnect callback for this link return
			// early without a second report.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			if (Logging)Log.i(TAG, "Device disconnect, reporting Disconnect");
			UnitySendMessage("ReportDisconnect",STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT);
		}
	}

	// Called from UnityApplication
	// Connects to the specified address
	public void Connect(String macadress) {
		// Fresh retry counter and discovery guard for each new connection.
		maxTry = 0;
		connected = false;
		// Only devices from the last scan can be connected; a new scan empties the map, so a stale
		// address gets reason 6.
		if (mDevices != null && mDevices.containsKey(macadress))
		{
			mDeviceAddress = macadress;
			if (Logging)Log.i(TAG, "connecting: " + macadress);
			// autoConnect is false; the result arrives in onConnectionStateChange.
			mBluetoothGatt = mDevices.get(macadress).connectGatt(getActivity(), false, mGattCallback);
		} else {
			UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE );
		}
	}

	// handles scanning
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			if (mDevices != null)
				mDevices.clear();
			// Until the new scan finds a match, Connect fails with reason 6.
			mDevices = null;

			// If scanning is still on after SCAN_PERIOD, stop it, report reason 4 and close any
			// half-open link; in the normal case scanLeDevice(false) removes this runnable first.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (mScanning == true) {
						mScanning = false;
						Log.i(TAG, "timeout (>" + (SCAN_PERIOD * 0.001F) + "sec). Stopping scan and sending ReportScan, " + STATUS_BTLE_REASON_SCAN_TIMEOUT);
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						connected = false;
						UnitySendMessage("ReportScan", STATUS_BTLE_REASON_SCAN_TIMEOUT );

						if (mBluetoothGatt == null) {
							Log.i(TAG, "Device not yet connected, no need to close GATT");
						}
						else {
							// close GATT server
							mBluetoothGatt.close();
							mBluetoothGatt = null;
						}
					}

				}
			}, SCAN_PERIOD);

			mScanning = true;
			if (Logging) {
				Log.i(TAG, "starting scan");
			}
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			if (Logging) {
				Log.i(TAG, "killing timer");
			}
			// Removes every pending runnable on mHandler, so flush and resend timers are cancelled
			// along with the scan timeout.
			mHandler.removeCallbacksAndMessages(null);
			mScanning = false;

			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	//writes commando to pedometer
	public void PedoCommand(byte[] data) {
		// A new command resets retries and later discards any partial transfer before writing.
		maxTry = 0;
		// keep the commando for resending
		commando_byte = data;
		if (Logging) {
			// we are debugging, write the commando bytes to a logstring
			if (commando_byte != null && commando_byte.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(commando_byte.length);
				for(byte byteChar : commando_byte)
					stringBuilder.append(String.format("%02X ", byteChar));
				Log.i(TAG, "received commando: " + stringBuilder.toString());
			}
		}

		allbytes = null;
		// Needs a connected pedometer: TX is set during discovery and the write goes through
		// mBluetoothGatt directly.
		Pedo_Characteristic_TX.setValue(data);
		mBluetoothGatt.writeCharacteristic(Pedo_Characteristic_TX);

	}

	//writes commando to weightscale
	public void WeightScaleCommand(byte[] utc) {
		if (Logging)Log.i(TAG, "setting UTC on WeightScale");
		// Writes the given bytes unchanged to the weight-scale download characteristic.
		WS_Characteristic_Download.setValue(utc);
		mBluetoothGatt.writeCharacteristic(WS_Characteristic_Download);
	}

	//adds datarecord to allbytes
	private void AddData( byte[] data) {
		// see if global allbytes has been assigned yet, if not just take data. If it's
		// there, append with data.
		if (allbytes == null) {
			// Copies instead of keeping data, so later changes to the value array leave the record
			// alone; 3 stored bytes plus 2 new ones give a new 5-byte array with the new bytes at
			// indexes 3 and 4.
			allbytes = new byte[data.length];
			System.arraycopy(data, 0, allbytes, 0, data.length );
		} else {
			byte[] newbytes = new byte[allbytes.length + data.length];
			System.arraycopy(allbytes, 0, newbytes, 0, allbytes.length );
			System.arraycopy(data, 0, newbytes, allbytes.length, data.length );
			allbytes = newbytes;
		}
	}

	// sends datarecord to unity
	private void SendAllData(String prefix, boolean includerecord) {
		// allbytes must be non-null here. Output is prefix, optional count, then lowercase hex
		// bytes each followed by a space; prefix 8a20 without count and bytes 0x01 0xAB give "8a20
		// 01 ab ".
		final StringBuilder ss = new StringBuilder( allbytes.length);
		if (!prefix.isEmpty()) ss.append(prefix + " ");
		if (includerecord) ss.append(i_DataRecordCount + " ");
		for(byte mychar : allbytes)
			ss.append(String.format("%02x ", mychar));

		UnitySendMessage("LogAndroid", ss.toString());
		// Reset after sending so the next record starts empty and counts from zero.
		allbytes = null;
		i_DataRecordCount = 0;
	}

	//Enables notifications on the characteristic
	private void SubscribeToCharacteristic(BluetoothGattCharacteristic chara, boolean setDescriptor) {

		if (Logging)Log.i(TAG, "Android: Setting notifier for " + chara.getUuid().toString());

		// remember the characteristic so onDescriptorWrite knows which one completed
		DescriptorChara = chara;

		// DescriptorChara is overwritten by each call, so a second subscribe before the first
		// write completes changes which branch onDescriptorWrite takes.
		mBluetoothGatt.setCharacteristicNotification(chara, true);
		// Enabling notifications locally doesnt tell the endpoint to send them,
		// the client configuration descriptor has to be written as well.

		BluetoothGattDescriptor descriptor = chara.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// The configuration descriptor is expected on the characteristic; the write result arrives
		// in onDescriptorWrite.
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);

	}

	public void gotFeatures(String DeviceService) {
		// Clears leftovers such as the Feature bytes before subscribing; any other service name
		// does nothing.
		allbytes = null;
		if (DeviceService.equals("weightscale")) {
			// Its descriptor success subscribes DeviceUpload, whose success sends ReportConnect.
			SubscribeToCharacteristic(WS_Characteristic_Measurement,true);
		} else if (DeviceService.equals("bloodpressure")) {
			SubscribeToCharacteristic(BPM_Characteristic_Measurement, true);
		}
	}

	//Formats the characteristic value and sends it to Unity
	private void SendData(BluetoothGattCharacteristic c) {
		if (Logging) Log.i(TAG,"Handling SendData");

		if (UUID_HEART_RATE_MEASUREMENT_CHAR.equals(c.getUuid())) {
			int format;
			// Bit 0 of the flags byte picks the width: clear means an 8-bit value at offset 1, so
			// bytes 00 48 give 72; set means 16 bits, little-endian, at offsets 1 and 2.
			if ((c.getValue()[0] & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
			}
			final Integer heartRateValue = c.getIntValue(format, 1);
			// getIntValue gives null when the value is too short for the chosen format, and then
			// nothing is sent.
			if (heartRateValue == null) {
				return;
			}
			UnitySendMessage("LogAndroid", String.valueOf(heartRateValue));
		} else if (UUID_WEIGHTSCALE_FEATURE.equals(c.getUuid())) {
			AddData(c.getValue());
			// Feature and DeviceUpload values each go out alone with their own prefix; anything
			// else is sent as bare hex.
			SendAllData("8a20", false);
		} else if (UUID_WEIGHTSCALE_DEVICEUPLOAD.equals(c.getUuid())) {
			AddData(c.getValue());
			SendAllData("8a82", false);
		} else {
			AddData(c.getValue());
			SendAllData("", false);
		}
	}
}
