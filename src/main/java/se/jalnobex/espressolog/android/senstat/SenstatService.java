/*
 * Runs a bound Android service that finds one BLE pressure sensor by its advertised service UUID,
 * connects to it, and turns its notifications and reads into values on the shared Senstat object,
 * announced over EventBus. Scan, GATT and adapter callbacks, plus EventBus commands, become
 * integer messages for handleMessage on a dedicated BleThread handler, so most connection state is
 * changed on that thread. After service discovery, initializeDevice sorts characteristics into a
 * settings-write queue, a notification queue and a read queue. The write, descriptor and read
 * completion callbacks then drain those queues in that order. onBind must run before initialize,
 * and initialize before any scan, because they create the handlers and set the device object and
 * UUID.
 */
package se.jalnobex.espressolog.android.senstat;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.DataChunker;
import se.jalnobex.espressolog.android.GattHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.StringHelper;

/**
 * Implementing Handler.Callback lets the service serve as the callback of mBleHandler, and
 * LocalBinder hands the service object itself to clients in the same process.
 */
public class SenstatService extends Service implements Handler.Callback {
	private static final String TAG = SenstatService.class.getSimpleName();
	/**
	 * Shared monitor for closing or replacing mBluetoothGatt, for the pauses before service
	 * discovery and reconnection, and for waitFor's timed waits; Object.wait releases it while
	 * waiting, so a pending waitFor does not hold off those blocks.
	 */
	private final Object mLock = new Object();
	
	private PreferenceHelper mPreferenceHelper;
	private BluetoothLeScanner mScanner;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;
	
	private Context mContext;
	private Handler mHandler;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * A single-thread pool that runs keepAlive at a fixed rate when initializeDevice asks for it;
	 * onDestroy shuts it down.
	 */
	private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	private CountDownTimer mShutDownTimer;
	/**
	 * Future of the keep-alive task, cancelled by setDisconnected.
	 */
	private ScheduledFuture<?> mKeepAliveHandler;
	/**
	 * Created in onBind on the BleThread_Senstat looper with this service as callback, so every
	 * integer message below is handled by handleMessage on that thread.
	 */
	private Handler mBleHandler;
	/**
	 * Main-looper handler for the delayed scan start and the scan timeout.
	 */
	private Handler mScanHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts on the main looper, but onBind replaces it with a BleThread handler, so the
	 * connection timeout runs on the BLE thread.
	 */
	private Handler mTimeoutHandler = new Handler(Looper.getMainLooper()); 
	/**
	 * True from connection (code 9) until the first notification arrives or the timeout fires.
	 */
	private boolean mConnectionTimeoutRunnableIsRunning = false;

	private boolean mScanning = false;
	private boolean mConnected = false;
	/**
	 * Set to 0 after a disconnect or a scanStop(true), 1 while scanning, 2 once a matching device
	 * is found and connect is called, and 3 once connected.
	 */
	private int mConnectionState = 0;
	private boolean mDeviceReady;
	
	/**
	 * Set by setModel; used both as the scan filter and to match the first advertised service in
	 * onScanResult.
	 */
	private String mUUID;

	private ArrayList<String> mInfoUUIDs;
	private ArrayList<String> mPipeUUIDs;
	private ArrayList<String> mDescriptorUUIDs;
	/**
	 * Slots aligned with mPipeUUIDs: index i holds the characteristic whose UUID is entry i of
	 * mPipeUUIDs, or null if none was found. Slot 1 receives settings and data-rate writes.
	 */
	private ArrayList<BluetoothGattCharacteristic> mDevicePipes = new ArrayList<>();	
	/**
	 * Characteristics whose notifications were switched on, so disconnect can switch them off
	 * again.
	 */
	private ArrayList<BluetoothGattCharacteristic> mNotifyingCharacteristics = new ArrayList<>();	
	/**
	 * The three work queues are filled by initializeDevice and advanced one item per completion
	 * callback: settings writes first, then notification descriptors, then reads.
	 */
	private Queue<BluetoothGattCharacteristic> mDescriptorQueue = new LinkedList<>();	
	private Queue<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
	private Queue<byte[]> mSettingsQueue = new LinkedList<>();
	private DataChunker mDataChunker;

	private Senstat mSenstatDevice;
	private int mGattStatus;
	private long mTimestampConnected;
	private long mTimestampLastKeepAlive;
	private long mTimestampLastDataUpdate;
	/**
	 * -1 means no shutdown timer is running; otherwise it holds the whole seconds left, updated
	 * only while connected.
	 */
	private long mSecondsUntilShutDown = -1;

	private String mFirmwareFile = null;

	private byte[] mFirmwareData = null;	
	/**
	 * Bytes from offset 10 of the header packet, kept until the closing packet arrives and the two
	 * are joined.
	 */
	private byte[] mTxDataHead;
	/**
	 * processElitechData state: 0 waits for a header packet, 1 expects the packet that ends the
	 * message.
	 */
	private int mTxState = 0;
	/**
	 * Type 3 to 6 chosen from the header packet, selecting the branch run when the closing packet
	 * arrives.
	 */
	private int mMsgType;
	
	/**
	 * EventBus delivers OnEvent here. Action 0 starts an 1800-second (30-minute) countdown whose
	 * finish calls disconnect, and action 1 cancels it; other actions are ignored.
	 */
	@Subscribe
	public void onEvent(ApplicationEvent.OnEvent event) {
		switch (event.getAction()) {
			case 0:
				// Start shut down timer
				cancelShutDownTimer();
				// Cancelling first means a repeated action 0 restarts the countdown instead of
				// leaving two timers running.
				mShutDownTimer = setShutDownTimer(1800).start();	
	
				break;	
			case 1:
				cancelShutDownTimer();
	
				break;
		}
	}
	
	/**
	 * Only targets 0 and 4 are handled. Action 1 starts a scan (if the device reports support),
	 * action 3 disconnects and actions 9 and 10 stop scanning.
	 */
	@Subscribe
	public void onEvent(ApplicationEvent.OnSensorEvent event) {
		// mSenstatDevice must already be set by initialize, because action 1 reads its support
		// flag. Work goes to mBleHandler as messages so it runs on the BLE thread, not on the
		// EventBus posting thread.
		if (event.getTarget() == 0x00 || event.getTarget() == 4) {
			switch (event.getAction()) {
				case 1:
					if (mSenstatDevice.getSupport()) {
						mBleHandler.sendEmptyMessage(7);
					}

					break;
				case 3:
					mBleHandler.sendEmptyMessage(12);
	
					break;
				case 10:
				case 9:	
					mBleHandler.sendEmptyMessage(3);
	
					break;			
			}
		}
	}	
		
	/**
	 * Central dispatcher on BleThread. Callbacks and commands arrive as message codes and are
	 * handled in arrival order. It returns true for every code, unknown ones included, except when
	 * closing the GATT in code 9 throws SecurityException.
	 */
	@Override
	public boolean handleMessage(Message msg) {		
		switch (msg.what) {
			case 0:			
				mDeviceReady = true;
	
				break;
			// Codes 2 and 5 are sent after a scan actually starts or stops and publish the new
			// scanning state.
			case 2:
				Log.i(TAG, "Scanning: ON");
				
				mScanning = true;
				mConnectionState = 1;
				EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 8));
									
				break;	
			// Code 3 resets the connection state to 0 while stopping the scan; code 4 stops it but
			// keeps the current state.
			case 3:
				scanStop(true);
	
				break;	
			case 4:
				scanStop(false);
				
				break;			
			case 5:
				Log.i(TAG, "Scanning: OFF");
	
				mScanning = false;				
				EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 11));
					
				break;	
			case 6:
				// The error code was packed by setMessageValue under the key for code 6.
				int errorCode = getMessageValue(msg, 6);
				Log.e(TAG, "Scan failed with error code: " + errorCode);
				
				break;	
			case 7:
				// 640 ms delay. scanInit ignores the request while connected, while already
				// scanning or with the adapter off.
				scanInit(640);
	
				break;	
			case 9:
				// Code 9 follows a CONNECTED callback. mBluetoothDevice is null here when
				// setDisconnected ran in between, so the stale GATT is refreshed and closed
				// instead of used.
				if (mBluetoothDevice == null) {
					Log.e(TAG, "Device received notification after disconnection.");
					if (refreshDeviceCache()) {
						Log.i(TAG, "Cache refreshed.");
					}			
					try {
						mBluetoothGatt.close();
					} catch (SecurityException e) {
						return false;
					}
				} else {					
					// The connection start time feeds the duration that setDisconnected logs.
					mTimestampConnected = System.currentTimeMillis();	
					mPreferenceHelper.putLong("pref_device_last_seen", mTimestampConnected);
					mConnected = true;
					mConnectionState = 3; // Connected
					try {
						mSenstatDevice.setName(mBluetoothDevice.getName());
					} catch (SecurityException e) {}
					mSenstatDevice.setAddress(mBluetoothDevice.getAddress());
					
					EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 2));
					
					// If no notification arrives within 5000 ms, mConnectionTimeoutRunnable drops
					// the link and rescans; the first code 15 cancels it.
					mTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, 5000);
					mConnectionTimeoutRunnableIsRunning = true;
							
					// The 600 ms pause holds mLock, so connect and close cannot close
					// mBluetoothGatt between the pause and discoverServices. It also blocks the
					// BLE thread for that time.
					synchronized (mLock) {  
						try {
							Log.i(TAG, "Sleep 600 ms...");	
							Thread.sleep(600);
						} catch (InterruptedException e) {}
					
						try {
							mBluetoothGatt.discoverServices();
						} catch (SecurityException e) {}
					}	
				}
	
				break;
			// Code 10 follows a successful service discovery; initializeDevice starts the setup
			// queues without keep-alive.
			case 10:	
				switch (mSenstatDevice.getModel()) {					
					case 11:
						initializeDevice(11, false, 3);
						
						break;
					case 12:
						initializeDevice(12, false, 3);

						break;			
				}

				break;			
			// Code 11 comes from every disconnect callback or an abrupt adapter shutdown and
			// clears local state only; code 13 also releases the GATT.
			case 11:
				setDisconnected();
				EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 4));	
			
				break;
			// Code 12 is sent when service discovery fails or an EventBus request asks for a
			// disconnect.
			case 12:
				switch (mSenstatDevice.getModel()) {
					case 11:
						disconnect();	
						
						break;
					case 12:
						disconnect();
	
						break;			
				}	
				
				break;			
			case 13:
				close();
				EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 4));	
	
				break;			
			case 14:
				int failure_code = getMessageValue(msg, 14);			
				Log.e(TAG, "Scan failed with error code: " + failure_code);
	
				break;
			case 15:
				// The characteristic only supplies the UUID. The value comes from the copy taken
				// in onCharacteristicChanged, because the characteristic's stored value may be
				// overwritten by a later notification before this message runs.
				BluetoothGattCharacteristic changed_characteristic = (BluetoothGattCharacteristic) msg.obj;
				final String change_uuid = changed_characteristic.getUuid().toString();
				final byte[] change_value = msg.getData().getByteArray("value_15");
				
				// Processing is posted back onto the same handler, so it runs after the messages
				// already queued.
				mBleHandler.post(new Runnable() {
					@Override
					public void run() {
						// The first notification shows the link delivers data, so the connection
						// timeout is cancelled.
						if (mConnectionTimeoutRunnableIsRunning) {
							mTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
							mConnectionTimeoutRunnableIsRunning = false;
						}
						
						// Dispatch by characteristic UUID to the parser for that sensor model;
						// notifications from other characteristics are dropped.
						if (change_uuid.equals(SenstatTypes.UUID_ELITECH_PGW_500_TX)) {
							processElitechData(change_uuid, change_value);
						}
						if (change_uuid.equals("f000ab31-0451-4000-b000-000000000000")) {
							processTessData(change_uuid, change_value);
						}			
					}
				});
	
				break;
			case 16:
				BluetoothGattCharacteristic read_characteristic = (BluetoothGattCharacteristic) msg.obj;
				final String read_uuid = read_characteristic.getUuid().toString();
				// The value is copied before posting, so the runnable sees this read's bytes even
				// though it runs later, after the next queued read has started.
				final byte[] read_value = new byte[read_characteristic.getValue().length];
				System.arraycopy(read_characteristic.getValue(), 0, read_value, 0, read_characteristic.getValue().length);
	
				mBleHandler.post(new Runnable() {
					@Override
					public void run() {
						// Each known UUID routes the bytes to one setter; the code-13 event is
						// posted after every read, whether or not a setter matched.
						if (read_uuid.equals(SenstatTypes.UUID_BLE_SERIAL)) {
							setSerial(read_value);
						}
						if (read_uuid.equals(SenstatTypes.UUID_BLE_FIRMWARE)) {
							setFirmware(read_value);
						}
						if (read_uuid.equals(SenstatTypes.UUID_BLE_BATTERY)) {
							setBattery(read_value);
						}				
						if (read_uuid.equals("f0002a19-0451-4000-b000-000000000000")) {
							setBattery(read_value);
						}	
						if (read_uuid.equals("f000ab32-0451-4000-b000-000000000000")) {
							processTessDataRate(read_value);
						}	
						
						EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(4, 13));		
					}
				});
				
				// Starts the next queued read. readCharacteristic then waits up to 250 ms, which
				// also delays the runnable posted above.
				if (!nextReadQueueItem()) {
					
					switch (mSenstatDevice.getModel()) {					
						case 11:
							
							break;
						case 12:

							break;			
					}
				}
				
				break;	
			case 17:
				BluetoothGattCharacteristic write_characteristic = (BluetoothGattCharacteristic) msg.obj;
				final String uuid = write_characteristic.getUuid().toString();
				final byte[] value = new byte[write_characteristic.getValue().length];
				System.arraycopy(write_characteristic.getValue(), 0, value, 0, write_characteristic.getValue().length);
				
				// Write completions drain every queued setting before the first notification
				// descriptor is written.
				if (!nextSettingsQueueItem()) {
					nextDescriptorQueueItem();
				}
					
				break;
			case 18:
				// Descriptor completions drain the notification queue, then start the read queue.
				if (!nextDescriptorQueueItem()) {
					nextReadQueueItem();
				}
	
				break;
			case 19:
				// The RSSI was packed by setMessageValue under the key for code 19.
				int rssi = getMessageValue(msg, 19);
				mSenstatDevice.setRSSI(rssi);
										
				break;
			default:
				break;
		}
	
		return true;
	}

	/**
	 * Registered in onBind and unregistered in onUnbind, for adapter on/off broadcasts.
	 */
	private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int state 			= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			final int previous_state 	= intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);	
	
			Log.i(TAG, "Adapter: " + stateToString(state));			
			
			switch (state) {
				case BluetoothAdapter.STATE_ON:
					// Turning the adapter back on restarts scanning if the sensor is marked as
					// supported.
					if (mSenstatDevice.getSupport()) {
						mBleHandler.sendEmptyMessage(7);
					}
					
					break;
				case BluetoothAdapter.STATE_OFF:	
					// Code 11 is sent only when the state reached OFF without passing through
					// TURNING_OFF; the usual TURNING_OFF to OFF change sends nothing here.
					if (previous_state != BluetoothAdapter.STATE_TURNING_OFF && previous_state != BluetoothAdapter.STATE_OFF) {
						mBleHandler.sendEmptyMessage(11);
					}
	
					break;				
			}
		}
	
		private String stateToString(int state) {	
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					return "OFF";
	
				case BluetoothAdapter.STATE_TURNING_ON:
					return "TURNING ON";
	
				case BluetoothAdapter.STATE_ON:
					return "ON";
	
				case BluetoothAdapter.STATE_TURNING_OFF:
					return "TURNING OFF";
				default:
					return "UNKNOWN (" + state + ")";
			}
		}
	};
	
	/**
	 * Each callback only forwards its data as a message to mBleHandler, so the handling happens in
	 * order on BleThread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int new_state) {
			switch (new_state) {
				case BluetoothProfile.STATE_DISCONNECTED:
					boolean disconnect = false;
					boolean restart = false;
	
					// Local state is cleared first for every disconnect status. The status then
					// decides whether the GATT is closed (code 13) and whether scanning restarts
					// (code 7).
					mBleHandler.sendEmptyMessage(11);
					
					mGattStatus = status;				
					// GATT_SUCCESS closes without rescanning, an HCI connection timeout rescans
					// without closing, internal errors and remote terminations do both, and any
					// other status does neither.
					switch (status) {
						case BluetoothGatt.GATT_SUCCESS:
							Log.w(TAG, "STATUS__GATT_SUCCESS"); 
							
							restart = false;
							disconnect = true;

							break;
						case SenstatTypes.STATUS__BLE_HCI_CONNECTION_TIMEOUT:
							Log.w(TAG, "STATUS__BLE_HCI_CONNECTION_TIMEOUT"); 
							
							restart = true;

							break;
						case SenstatTypes.STATUS__GATT_INTERNAL_ERROR:
							Log.w(TAG, "STATUS__GATT_INTERNAL_ERROR"); 
							
							restart = true;
							disconnect = true;
							
							break;
						case SenstatTypes.STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION:
							Log.w(TAG, "STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION"); 

							restart = true;
							disconnect = true;
							
							break;	
					}
					
					// Code 13 is queued before code 7, so the GATT is closed before the rescan is
					// handled.
					if (disconnect) {
						mBleHandler.sendEmptyMessage(13);
					}
	
					if (restart) {
						mBleHandler.sendEmptyMessage(7);
					}
										
					break;
				case BluetoothProfile.STATE_CONNECTED:
					mBleHandler.sendEmptyMessage(9);
					
					break;
				default:
					// Any other new state only reports its status through code 14.
					mBleHandler.sendMessage(setMessageValue(14, status));
					
					break;
			}
		}
	
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v(TAG, "status=" + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Success starts device setup (code 10); failure disconnects (code 12).
				mBleHandler.sendEmptyMessage(10);
			} else {
				mBleHandler.sendEmptyMessage(12);
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mBleHandler.sendEmptyMessage(18);
		}
	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mBleHandler.obtainMessage(17, characteristic).sendToTarget();
		}
	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status)
		{
			// Only successful reads are forwarded as code 16.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mBleHandler.obtainMessage(16, characteristic).sendToTarget();
			}
		}
	
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {
			Message message = mBleHandler.obtainMessage(15, characteristic);
			Bundle bundle = new Bundle();
			// clone() takes a snapshot of the notified bytes for the later handler message.
			bundle.putByteArray("value_15", characteristic.getValue().clone());
			message.setData(bundle);
			message.sendToTarget();
		}
	
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			mBleHandler.sendMessage(setMessageValue(19, rssi));
		}
	};

	/**
	 * Runs on BleThread through mTimeoutHandler. It resets the flag only after starting a new scan.
	 */
	private Runnable mConnectionTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// disconnect clears mConnected when a GATT exists, so scanInit's not-connected check
			// then passes.
			disconnect();
			scanInit(640);
			mConnectionTimeoutRunnableIsRunning = false;
		}
	};
	
	/**
	 * Posted by scan on mScanHandler for the scan duration; scanStop(true) also resets the
	 * connection state to 0.
	 */
	private Runnable mScanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {		
			scanStop(true);
		}
	}; 

	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanFailed(int errorCode) {
			// Only SCAN_FAILED_ALREADY_STARTED is reported as code 6; other failure codes produce
			// no message.
			if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
				mBleHandler.sendMessage(setMessageValue(6, errorCode));
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {					
			int rssi = result.getRssi();
			List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
			
			// Advertisements without any service UUIDs are skipped.
			if (services == null) {
				return;
			}
			
			// Only the first advertised service UUID is compared with mUUID, as a string.
			if (services.get(0).toString().equals(mUUID)) {
				BluetoothDevice device = result.getDevice();
				String address = device.getAddress();
					
				// A stored paired address restricts connections to that device.
				if (!getPairedDevice(address)) {
					return;
				}
				
				// A match ends scanning at once: the timeout is withdrawn, the scanner stopped and
				// code 5 queued before connecting.
				mScanHandler.removeCallbacks(mScanTimeoutRunnable);	
				
				try {
					mScanner.stopScan(mScanCallback);
					mBleHandler.sendEmptyMessage(5);
				} catch (SecurityException e) {}
	
				mConnectionState = 2;
				connect(device);				
			}
		}
	};

	/**
	 * Sets up the adapter receiver, the BleThread looper with its two handlers, preferences and
	 * the EventBus subscription; all of these must exist before initialize or any scan.
	 */
	public IBinder onBind(Intent intent) {	
		registerReceiver(mBluetoothAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
		HandlerThread bleThread = new HandlerThread("BleThread_Senstat");
		bleThread.start();
		mTimeoutHandler = new Handler(bleThread.getLooper());
		mBleHandler = new Handler(bleThread.getLooper(), this);	
		
		mPreferenceHelper = new PreferenceHelper(this);
	
		EventBus.getDefault().register(this);		
	
		return mBinder;
	}
	
	/**
	 * The close runnable is queued before quitSafely, which still runs messages already queued, so
	 * the GATT is released before the thread ends.
	 */
	public boolean onUnbind(Intent intent) {
		unregisterReceiver(mBluetoothAdapterStateReceiver);
		EventBus.getDefault().unregister(this);
		mBleHandler.post(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
		mBleHandler.getLooper().quitSafely();
		return super.onUnbind(intent);
	}
	
	/**
	 * shutdownNow stops the keep-alive task if it is still scheduled.
	 */
	@Override
	public void onDestroy() {
		mScheduler.shutdownNow();
		super.onDestroy();
	}
	
	public class LocalBinder extends Binder {
		public SenstatService getService() {
			return SenstatService.this;
		}
	}
	
	/**
	 * Chooses the scan service UUID from the model; models other than 0, 11 and 12 leave mUUID
	 * unchanged.
	 */
	public void setModel(int model) {
		switch(model) {
			case 0:
				mUUID = "00000000-0000-0000-0000-000000000000";
				break;
			case 11:
				mUUID = SenstatTypes.UUID_ELITECH_PGW_500;
				break;
			case 12:
				mUUID = "f0000000-0451-4000-b000-000000000000";
				break;
		}
	}
	
	/**
	 * Stores the device object, sets the UUID, then obtains manager, adapter and LE scanner,
	 * returning false at the first one that is missing. The manager is fetched once and reused;
	 * adapter and scanner are fetched on each call, and the scanner is null while the adapter is
	 * off.
	 */
	public boolean initialize(Context context, Senstat senstatDevice) {
		mHandler = new Handler(Looper.getMainLooper());
		mContext = context;
		mSenstatDevice = senstatDevice;
		
		setModel(senstatDevice.getModel());
		
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
	
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}		
				
		mScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (mScanner == null) {
			Log.e(TAG, "Unable to initialize BluetoothLeScanner.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs on BleThread for codes 3 and 4, and on the main thread from the scan timeout.
	 */
	private void scanStop(boolean disconnect) {
		Log.i(TAG, "[Scanner] scanning: OFF");		
		
		if (disconnect) {
			mConnectionState = 0;
		}
	
		// stopScan is tried only while the adapter is enabled and not turning off, but code 5 is
		// queued in every case so listeners see scanning end.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			int state = mBluetoothAdapter.getState();
			if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {
				if (mScanner != null) {				
					try {
						mScanner.stopScan(mScanCallback);
					} catch (SecurityException e) {}
				}
			}
		}
	
		mBleHandler.sendEmptyMessage(5);
	}
	
	/**
	 * Returns true when no paired data is stored or when the address equals element 1 of the
	 * stored array, compared case-insensitively by lowercasing both sides.
	 */
	private boolean getPairedDevice(String address) {
		String pairedAddress = null;
	
		String[] data = mPreferenceHelper.getStringArray("pref_paired_transducer_data");
		if(data != null) {
			pairedAddress = data[1].toLowerCase();
		}
		if(pairedAddress != null) {
			Log.i(TAG, "Device address: " + address.toLowerCase() + " == " + pairedAddress + " (paired)");
			
			if(!address.toLowerCase().equals(pairedAddress)) {
				return false;
			}
		}
	
		return true;
	}	
	
	/**
	 * duration is in seconds: scanInit passes 30, giving a 30 000 ms timeout. Any pending timeout
	 * is removed first so only one stays scheduled.
	 */
	public void scan(int duration) {
		mScanHandler.removeCallbacks(mScanTimeoutRunnable);
		mScanHandler.postDelayed(mScanTimeoutRunnable, duration * 1000);
		
		// Low-latency mode with all matches reports each matching advertisement promptly.
		ScanSettings scanSettings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
				.build();
	
		ParcelUuid uuid = ParcelUuid.fromString(mUUID);
		ScanFilter scanFilter = new ScanFilter.Builder()
				.setServiceUuid(uuid)
				.build();
	
		List<ScanFilter> scanFilters = new ArrayList<>();
		scanFilters.add(scanFilter);
		
		// The scanner is fetched again here if initialize found none.
		if (mScanner == null) {
			mScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		
		try {
			mScanner.startScan(scanFilters, scanSettings, mScanCallback);
			// Code 2 is queued only when startScan did not throw.
			mBleHandler.sendEmptyMessage(2);
		} catch (SecurityException e) {}
	}
	
	/**
	 * The delay is in milliseconds; scan itself runs on the main looper through mScanHandler.
	 */
	public void scanInit(int delay) {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mConnected && !mScanning) {	
			mScanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scan(15 * 2);
				}
			}, delay);
		}		
	}	
	
	/**
	 * Returns true once connectGatt was called without a SecurityException; the outcome arrives
	 * later in onConnectionStateChange.
	 */
	public boolean connect(BluetoothDevice device) {
		if (mBluetoothAdapter == null || device == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or BluetoothDevice is null.");
			return false;
		}
		
		synchronized (mLock) {
			// A previous GATT is closed and dropped, then a 250 ms pause runs under mLock before
			// the new connection opens.
			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.close();
				} catch (SecurityException e) {}
	
				mBluetoothGatt = null;
				
				try {
					Log.i(TAG, "Sleep 250 ms...");	
					Thread.sleep(250);
				} catch (InterruptedException e) {}						
			}
		}
		
		try {
			// mBluetoothDevice is set before connectGatt, because code 9 treats a null device as a
			// link that was already torn down.
			mBluetoothDevice = device;
			// autoConnect is false, so this is a direct connection attempt.
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);		
			return true;		
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean isScanning() {
		return mScanning;
	}	
		
	public boolean isConnected() {
		return mConnected;
	}
	
	public int getConnectionState() {
		return mConnectionState;
	}	
	
	public int getGattStatus() {
		return mGattStatus;		
	}
	
	/**
	 * Order matters: queues are emptied and notifications switched off, and model 12 writes a data
	 * rate of 4000, before setDisconnected, because the GATT helpers refuse to run once mConnected
	 * is false.
	 */
	public void disconnect() {
		cancelQueues();	
		disableNotifications();
				
		switch (mSenstatDevice.getModel()) {
			case 0:
				break;
			case 11:
				break;
			case 12:
				setDataRate(4000);
	
				break;			
		}
		
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.disconnect();
				// Local state is cleared right after requesting the disconnect, without waiting
				// for the callback.
				setDisconnected();
			} catch (SecurityException e) {}
		}
	}
		
	private void cancelQueues() {
		// Empties the queues so completion callbacks that arrive after a disconnect find no
		// further work.
		mDescriptorQueue.clear();
		mSettingsQueue.clear();
		mReadQueue.clear();
	}
	
	private void disableNotifications() {
		// Each characteristic is switched off through setCharacteristicNotification, then the list
		// is cleared.
		if (!mNotifyingCharacteristics.isEmpty()) {
			for (BluetoothGattCharacteristic characteristic : mNotifyingCharacteristics) {
				setCharacteristicNotification(characteristic, false);
			}
	
			mNotifyingCharacteristics.clear();
		}
	}
	
	/**
	 * Clears timers and connection flags; safe to call repeatedly, since the duration is logged
	 * only while mConnected is still true.
	 */
	private void setDisconnected() {
		if (mKeepAliveHandler != null) {
			mKeepAliveHandler.cancel(true);		
		}
		
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
		}
		
		if (mScanHandler != null) {
			mScanHandler.removeCallbacks(mScanTimeoutRunnable);
		}
		
		if (mConnected) {
			long timestampDisconnected = System.currentTimeMillis();	
			// Example: diff 125 000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05";
			// minutes are not wrapped, so 3 725 000 ms gives "62:05".
			long diff = timestampDisconnected - mTimestampConnected;
	
			String diffString = String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(diff),
				TimeUnit.MILLISECONDS.toSeconds(diff) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
				
			mPreferenceHelper.putLong("pref_device_last_seen", timestampDisconnected);
				
			Log.v(TAG, "BLE__CONNECTION_LENGTH: " + diffString);						
		}
		
		mSenstatDevice.reset();
		
		mConnected = false;
		mConnectionState = 0; // Disconnected
		mDeviceReady = false;		
		mBluetoothDevice = null;
	}
	
	private void close() {
		// The device cache is refreshed before close, while mBluetoothGatt is still set, because
		// refreshDeviceCache reads that field.
		synchronized (mLock) {
			if (refreshDeviceCache()) {
				Log.i(TAG, "Cache refreshed.");
			}
	
			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.close();
				} catch (SecurityException e) {}
	
				mBluetoothGatt = null;
			}
		}
	}
	
	/**
	 * Reads the int stored under "value_" plus the code, so the code must match the one used in
	 * setMessageValue; a missing key gives 0.
	 */
	private int getMessageValue(Message msg, int what) {
		Bundle bundle = msg.getData();
		
		String key = String.format("value_%d", what);
		
		return bundle.getInt(key);
	}	
	
	/**
	 * Example: setMessageValue(19, -60) stores -60 under "value_19". The message has no target, so
	 * it must go through a handler's sendMessage.
	 */
	private Message setMessageValue(int what, int value) {
		String key = String.format("value_%d", what);
		
		Bundle bundle = new Bundle();
		bundle.putInt(key, value);
		
		Message message = new Message();
		message.what = what;
		message.setData(bundle);
		
		return message;
	}
	
	/**
	 * Records when it ran and logs it; initializeDevice can run it at a fixed rate on mScheduler.
	 */
	public void keepAlive() {
		mTimestampLastKeepAlive = System.currentTimeMillis();	
		
		Log.w(TAG, "BLE__KEEP_ALIVE");
		
		switch (mSenstatDevice.getModel()) {	
			case 0:			

				break;
			case 11:

	
				break;
			case 12:


				
				break;			
		}
	}
		
	public long getShutDownTimer() {
		return mSecondsUntilShutDown;
	}	

	private CountDownTimer setShutDownTimer(int seconds) {
		// The product is computed in int before widening to long: 1800 s gives 1 800 000 ms.
		long milliseconds = seconds * 1000;

		CountDownTimer shutDownTimer = new CountDownTimer(milliseconds, 1000) {
			public void onTick(long millisUntilFinished) {
				if (mConnected) {
					// Whole seconds left, so 1 799 999 ms shows as 1799; a log line is written
					// when the count is a multiple of 10.
					mSecondsUntilShutDown = millisUntilFinished / 1000;	

					if (mSecondsUntilShutDown % 10 == 0) {
						Log.v(TAG, "BLE__TIME_UNTIL_SHUTDOWN " + mSecondsUntilShutDown);
					}
				}			
			}

			public void onFinish() {
				Log.w(TAG, "BLE_HALT");
				disconnect();
			}
		};

		return shutDownTimer;
	}
	
	private void cancelShutDownTimer() {
		if (mShutDownTimer != null) {
			mShutDownTimer.cancel();
			// Clearing the field and the -1 seconds lets getShutDownTimer report that no timer is
			// running.
			mShutDownTimer = null;
			mSecondsUntilShutDown = -1;
		}	
	}

	/**
	 * Loads the UUID lists and settings for the model, sorts the discovered characteristics into
	 * the queues, then starts the chain with the first setting or, if there are none, the first
	 * notification descriptor.
	 */
	public void initializeDevice(int model, boolean keepAlive, int keepAliveInterval) {
		switch(model) {
			case 11:
				mDescriptorUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.ELITECH_BGC_NOTIFYING));
				mPipeUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.ELITECH_BGC_PIPES));
				// One null slot per pipe UUID is appended so discoverCharacteristicsForService can
				// set each index.
				for (int i = 0; i<SenstatTypes.ELITECH_BGC_PIPES.length; i++) {
					mDevicePipes.add(null);
				}
				mInfoUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.ELITECH_BGC_INFO));
				mSettingsQueue = mSenstatDevice.getDeviceSettings(11);
				break;
			case 12:
				mDescriptorUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.TE_BGC_NOTIFYING));
				mPipeUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.TE_BGC_PIPES));
				for (int i = 0; i<SenstatTypes.TE_BGC_PIPES.length; i++) {
					mDevicePipes.add(null);
				}
				mInfoUUIDs = new ArrayList<String>(Arrays.asList(SenstatTypes.TE_BGC_INFO));
				mSettingsQueue = mSenstatDevice.getDeviceSettings(12);
				break;		
		}
	
		// Walks the services already found by the GATT; it does not start a new discovery.
		discoverServices();
	
		if (mSettingsQueue.isEmpty()) {
			nextDescriptorQueueItem();
		} else {			
			nextSettingsQueueItem();
		}	
	
		if (keepAlive) {
			Runnable keepAliveRunnable = new Runnable() {
				@Override
				public void run() {
					keepAlive();
				}
			};
	
			// Initial delay 0 runs keepAlive at once, then every keepAliveInterval seconds.
			mKeepAliveHandler = mScheduler.scheduleAtFixedRate(
				keepAliveRunnable, 
				0,
				keepAliveInterval,
				TimeUnit.SECONDS);
		}
	}

	private void startServiceDiscoveryWithDelay (long delay) {
		synchronized (mLock) {
			try {
				Log.i(TAG, "Sleep " + delay + "ms...");	
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			
			try {
				mBluetoothGatt.discoverServices();
			} catch (SecurityException e) {}
		}		
	}
	
	private void discoverServices() {	
		for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {	
			discoverCharacteristicsForService(gattService);
		}	
	}
	
	/**
	 * A characteristic can land in several groups if its UUID is in more than one list.
	 */
	private void discoverCharacteristicsForService(BluetoothGattService gattService) {	
		for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
			String uuid = gattCharacteristic.getUuid().toString();
	
			if (mDescriptorUUIDs.contains(uuid)) {
				mDescriptorQueue.add(gattCharacteristic);
			}	
			if (mPipeUUIDs.contains(uuid)) {
				int index = mPipeUUIDs.indexOf(uuid); 
				mDevicePipes.set(index, gattCharacteristic);
			}			
			if (mInfoUUIDs.contains(uuid)) {
				mReadQueue.add(gattCharacteristic);
			}			
		}
	}
	
	/**
	 * Each next*QueueItem takes one item off its queue and returns false when the queue is empty
	 * or the GATT call fails, letting the callers fall through to the next queue.
	 */
	private boolean nextDescriptorQueueItem() {
		BluetoothGattCharacteristic c = mDescriptorQueue.poll();
		if (c != null) {
			return setCharacteristicNotification(c, true);
		}
		return false;
	}
	
	private boolean nextSettingsQueueItem() {
		byte[] s = mSettingsQueue.poll();
		if (s != null) {
			Log.i(TAG, "Setting written, value: " + StringHelper.bytesToString(s, true));
			// Settings go to pipe slot 1.
			return writeCharacteristic(mDevicePipes.get(1) , s);
		}
		return false;
	}	
	
	private boolean nextReadQueueItem() {
		BluetoothGattCharacteristic c = mReadQueue.poll();
		if (c != null) {
			return readCharacteristic(c);
		}
		return false;
	}

	/**
	 * Returns false when there is no GATT, no characteristic or no connection. After issuing the
	 * read it waits up to 250 ms on mLock.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null || characteristic == null || !mConnected) {
			Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (1)");
			return false;
		}
	
		try {			
			mBluetoothGatt.readCharacteristic(characteristic);
			waitFor(250);
		} catch (SecurityException e) {
			return false;
		}
	
		return true;
	}
	
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mBluetoothGatt == null || characteristic == null || !mConnected) {
			Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (2)");
			return false;
		}
	
		try {	
			// The value is stored on the characteristic and then sent in one writeCharacteristic
			// call.
			characteristic.setValue(value);	
			mBluetoothGatt.writeCharacteristic(characteristic);
		} catch (SecurityException e) {
			return false;
		}
		
		return true;
	}
	
	public boolean readCharacteristic(String serviceUuid, String characteristicUuid) {
		if (mBluetoothGatt == null || characteristicUuid == null || !mConnected) {
			Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (3)");
			return false;
		}
		
		// Looks up the characteristic by service and characteristic UUID in the discovered
		// services.
		BluetoothGattCharacteristic characteristic =
			mBluetoothGatt
				.getService(UUID.fromString(serviceUuid))
				.getCharacteristic(UUID.fromString(characteristicUuid));
	
		try {	
			mBluetoothGatt.readCharacteristic(characteristic);
			waitFor(250);
		} catch (SecurityException e) {
			return false;
		}
		
		return true;
	}
	
	public boolean writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
		if (mBluetoothGatt == null || characteristicUuid == null || !mConnected) {
			Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (4)");
			return false;
		}
		
		BluetoothGattCharacteristic characteristic =
			mBluetoothGatt
				.getService(UUID.fromString(serviceUuid))
				.getCharacteristic(UUID.fromString(characteristicUuid));
	
		try {	
			characteristic.setValue(value);
			mBluetoothGatt.writeCharacteristic(characteristic);
		} catch (SecurityException e) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Chooses the descriptor value that enables updates: notification is preferred when both are
	 * offered, indication otherwise, and null when the characteristic offers neither.
	 */
	public byte[] getCharacteristicProperties(BluetoothGattCharacteristic characteristic) {
		int properties = characteristic.getProperties();
	
		if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		} else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
			return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
		} else {
			Log.e(TAG, "Characteristic does not have notify or indicate properties");
			return null;
		}
	}
	
	/**
	 * Switches local delivery first, then writes each Client Characteristic Configuration
	 * descriptor (0x2902) with the enable value or two zero bytes.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {		
		if (mBluetoothGatt == null || characteristic == null || !mConnected) {					
			Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (5)");		
			return false;
		}
	
		try {	
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		} catch (SecurityException e) {
			return false;
		}
				
		for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
			String uuid = descriptor.getUuid().toString();
			String cccd_uuid = GattHelper.uuidStringFromShortCode16("2902");
	
			if (uuid.equals(cccd_uuid)) {
				byte[] notifyBytes = getCharacteristicProperties(characteristic);
				byte[] disableBytes = {0x0, 0x0};
	
				try {
					byte[] writeBytes = disableBytes;
					if (enabled) {
						writeBytes = notifyBytes;
					}
					descriptor.setValue(writeBytes);
					mBluetoothGatt.writeDescriptor(descriptor);
				} catch (SecurityException e) {
					return false;
				}
	
				byte[] confirm = descriptor.getValue();
	
				if(confirm == notifyBytes) {
					mNotifyingCharacteristics.add(characteristic);
				}
				
				Log.i(TAG, "setCharacteristicNotification() - enabled=" + (enabled ? "yes" : "no") + " value=" + StringHelper.bytesToString(confirm, true)); 
		
				// A 100 ms wait after each descriptor write spaces the writes apart.
				waitFor(100);
			}
		}		
		
		return true;
	}
	
	/**
	 * Only model 12 has a data-rate read; the reply comes back through code 16 and
	 * processTessDataRate.
	 */
	public void getDataRate() {
		if (mBluetoothGatt != null && mConnected) {
			switch (mSenstatDevice.getModel()) {
			case 0:			
				break;
			case 11:
				break;
			case 12:	
				readCharacteristic(mDevicePipes.get(1));
				break;				
			}
		}		
	}
	
	public void setDataRate(int rate) {
		if (mBluetoothGatt != null && mConnected) {
			switch (mSenstatDevice.getModel()) {
				case 0:			
					break;
				case 11:
					break;
				case 12:
					// Only model 12 writes a data rate, to pipe slot 1, and the bytes are logged
					// as one hex string.
					byte[] value = ArrayHelper.intToByteReverseArray(rate);
					writeCharacteristic(mDevicePipes.get(1), value);
					
					Log.i(TAG, "/DATA_RATE /SET 0x" + StringHelper.bytesToString(value, false).replace(" ", ""));
					break;				
			}
		}
	}
	
	public void setBattery(byte[] data) {		
		// The first byte is stored as a signed byte.
		byte battery = data[0];	
		Log.i(TAG, "Battery = " + battery);		
		mSenstatDevice.setBattery(battery);
	}
	
	public void setSerial(byte[] data) {	
		// Each byte becomes two uppercase hex digits: {0x1A, 0x05} gives "1A05".
		StringBuilder serialBuilder = new StringBuilder(data.length);
		for (byte byteChar : data) {
			serialBuilder.append(String.format("%02X", byteChar));
		}
		String serial = serialBuilder.toString();
		Log.i(TAG, "Serial = " + serial);		
		mSenstatDevice.setSerial(serial);
	}	
	
	public void setFirmware(byte[] data) {	
		// The bytes are decoded as ASCII text.
		String firmware = new String(data, StandardCharsets.US_ASCII);	
		Log.i(TAG, "Firmware = " + firmware);		
		mSenstatDevice.setFirmware(firmware);
	}	
	
	/**
	 * Waits on mLock for up to ms milliseconds; the monitor is released during the wait, and an
	 * interrupt ends it early with a log line.
	 */
	protected void waitFor(int ms) {
		synchronized (mLock) {
			try {
				mLock.wait(ms);
			} catch (InterruptedException e) {
				Log.w(TAG, "Sleeping interrupted: " + e);
			}
		}
	}

	/**
	 * Calls a public no-argument method named refresh on the GATT object by reflection and returns
	 * its result; any exception or a missing GATT gives false.
	 */
	private boolean refreshDeviceCache() {
		try {
			BluetoothGatt localBluetoothGatt = mBluetoothGatt;
			if (localBluetoothGatt != null) {
				Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
				if (localMethod != null) {
					Log.i(TAG, "Refreshing device cache..."); 
					
					return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "An exception occurred while refreshing device");
		}
		
		return false;
	}
	
	public static String toBinaryString(byte value) {
		// Adding 256 before converting forces nine digits, and dropping the first gives an
		// eight-digit zero-padded string: byte 5 gives 261, "100000101", then "00000101".
		return Integer.toBinaryString(toUnsigned(value) + 256).substring(1);
	}
	
	public static int toInteger(String string, int radix) {
		return Integer.parseInt(string, radix);
	}

	/**
	 * Handles 14-byte notifications only: bytes 0-1 hold the temperature in hundredths of a
	 * degree, stored low byte first, followed by three pressure values.
	 */
	private void processTessData(String uuid, byte[] data) {
		int dataLength = data.length;
		if (dataLength == 14) {
			long timestampNow = System.currentTimeMillis();
			long timeDiff = timestampNow - mTimestampLastDataUpdate;
			mTimestampLastDataUpdate = timestampNow;

			// Example: data[0]=0x2E and data[1]=0x09 give 0x092E = 2350, which becomes 23.50 °C.
			int temperatureRaw = toUnsigned(data[1]) << 8 | toUnsigned(data[0]);

			Log.d(TAG, "RX_EVENT_PRESSURE: /BYTES " + StringHelper.bytesToString(data, true));
			
			// Three little-endian 32-bit pressure values in tenths of a pascal
			int pressureRaw = 0;
			pressureRaw = ByteBuffer.wrap(data, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// Example: a raw 900 000 becomes 90 000 Pa, which is 0.9 bar.
			double pressureBar = pascalsToBar(pressureRaw / 10.0);
			
			int pressureRaw2 = 0;
			pressureRaw2 = ByteBuffer.wrap(data, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			double pressureBar2 = pascalsToBar(pressureRaw2 / 10.0);
			
			int pressureRaw3 = 0;
			pressureRaw3 = ByteBuffer.wrap(data, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			double pressureBar3 = pascalsToBar(pressureRaw3 / 10.0);


			double temperatureCelsius = temperatureRaw / 100.0;
			
			// A temperature of 32767 or a first pressure of Integer.MAX_VALUE is treated as
			// invalid; without a valid pressure nothing is stored or posted.
			boolean validTemperature = temperatureRaw != 32767;
			boolean validPressure = pressureRaw != Integer.MAX_VALUE;
			
			if (validPressure) {
				mSenstatDevice.setPressure((float) pressureBar);
				
				if (validTemperature) {
					mSenstatDevice.setTemperature((float) temperatureCelsius);
				}	
				
				// The data rate is the time since the previous notification, in milliseconds.
				mSenstatDevice.mDataRate = (int) timeDiff;

				Log.d(TAG, "RX_EVENT_PRESSURE: /TD " + timeDiff + " ms /P " + 
						mSenstatDevice.getPressure() + " " + mSenstatDevice.getUnit() + " /T " + temperatureCelsius + " °C");

				EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(3, 5));		
			}					
		}
	}
	
	public void processTessDataRate(byte[] data) {
		// Only a 4-byte reply is used, read as a little-endian int.
		if (data.length == 4) {
			int value = 0;
			value = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			mSenstatDevice.mDataRate = value;			
			Log.i(TAG, "RX: /DATA_RATE " + value + " /BYTES " + StringHelper.bytesToString(data, true));
		}
	}	
	
	/**
	 * Joins a message split across two notifications: a header packet marked by a leading 0xFF,
	 * then a packet ending in the two footer bytes. The second packet returns the state to 0
	 * whether or not it is accepted.
	 */
	private void processElitechData(String uuid, byte[] data) {		
		int index = mDescriptorUUIDs.indexOf(uuid);
		int dataLength = data.length;
	    byte[] FOOTER_REQUEST_PRES = {85, -86};
	    
	    switch (mTxState) {
	    case 0:
			// Header packets shorter than 10 bytes or not starting with 0xFF are ignored.
			if (dataLength < 10 || data[0] != (byte) 255) {
				break;
			} else {
				if (data[2] == (byte) 65 || data[3] == (byte) 84 || data[4] == (byte) 43) {
					byte[] header = Arrays.copyOfRange(data, 5, 9);
	
					if (Arrays.equals(header, SenstatTypes.ELITECH_HEADER_PRES)) {
						mMsgType = 3;
					} if (Arrays.equals(header, SenstatTypes.ELITECH_HEADER_MARK)) {
						mMsgType = 4;
					} if (Arrays.equals(header, SenstatTypes.ELITECH_HEADER_SEND)) {
						mMsgType = 5;
					} if (Arrays.equals(header, SenstatTypes.ELITECH_HEADER_TIME)) {
						mMsgType = 6;
					}
	
					// Bytes from index 10 onward are kept as the first part of the payload.
					mTxDataHead = Arrays.copyOfRange(data, 10, data.length);
				    mTxState = 1;		    		    		    	    			    	
				} else {
					break;
				}
			}
	
	        break;
	    case 1:
	    	// Footer check
			if (dataLength >= 3 && data[dataLength - 2] == FOOTER_REQUEST_PRES[0] && data[dataLength - 1] == FOOTER_REQUEST_PRES[1]) {
				long timestampNow = System.currentTimeMillis();
				long timeDiff = timestampNow - mTimestampLastDataUpdate;
				mTimestampLastDataUpdate = timestampNow;
				
				// The last three bytes of the closing packet are left out: a 4-byte head plus a
				// 10-byte packet gives 4 + 10 - 3 = 11 payload bytes. Payloads under 6 bytes are
				// dropped.
				int length = mTxDataHead.length + data.length - 3;
				if (length < 6) {
					mTxState = 0;
					break;
				}
				byte[] payload = new byte[length];  
				System.arraycopy(mTxDataHead, 0, payload, 0, mTxDataHead.length);
				System.arraycopy(data, 0, payload, mTxDataHead.length, data.length - 3);
						
				byte firstByte 	 = payload[0];
				byte secondByte  = payload[1];
			    byte thirdByte   = payload[2];
			    byte fourthByte  = payload[3];
			    byte fifthByte 	 = payload[4];
			    byte sixthByte 	 = payload[5];
	
				Log.i(TAG, "/MSG " + mMsgType + " /PAYLOAD " + StringHelper.bytesToString(payload, true));
				
				switch (mMsgType) {
				case 3: {
					// Pressure messages
					if (payload.length < 11) {
						break;
					}
					byte b6	  = payload[6];
					byte b7	  = payload[7];
					byte[] pres_bytes = {payload[8], payload[9]};
					byte b10  = payload[10];
					
					int payloadType = b6;
					byte pressure_byte_sign = b7;
					int pres_reference = b10;
					
					// Bytes 8-9 form a big-endian magnitude; byte 7 equal to 45 negates it and 43
					// keeps it positive. Example: 0x01, 0x2C with byte 7 equal to 45 gives -300.
					float pressure_uint = toUnsigned(pres_bytes[0]) << 8 | toUnsigned(pres_bytes[1]);
					if (pressure_uint < 65535.0F) {							
						if (pressure_byte_sign == 45) {
							pressure_uint = 0.0F - pressure_uint;
						}
						else if (pressure_byte_sign == 43) {
							pressure_uint = 0.0F + pressure_uint;
						}
					}
		
					// Byte 10 selects unit and scale: with code 48, -300 becomes -30.0.
					float pressure = getPressure(pressure_uint, pres_reference);
					mSenstatDevice.setPressure(pressure);
						
					Log.d(TAG, "RX_EVENT_PRESSURE: /TD " + timeDiff + " ms /M " + getDeviceModel(payloadType) + 
							" /P " + mSenstatDevice.getPressure() + " " + mSenstatDevice.getUnit());
		
					EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(3, 5));		
		
					break;
				}
				case 4: {
					// Battery level message
					if (payload.length < 12) {
						break;
					}
					byte b6	  = payload[6];
					byte b7	  = payload[7];
					byte b8   = payload[8];
					byte b9   = payload[9];
					byte b10  = payload[10];
					byte b11  = payload[11];
					
					// Byte 6 of the payload is stored as the battery level.
					byte battery_level = b6;
													
					mSenstatDevice.setBattery(battery_level);
						
					Log.d(TAG, "/BATTERY " + mSenstatDevice.getBatteryInfo());
		
					break;
				}
				case 5:	
					// "Send" messages
					parseElitechSendData(uuid, payload);
					
					break;
				case 6:	
					// Time messages
					if (payload.length < 12) {
						break;
					}
					byte[] payload2 = new byte[6];  
					System.arraycopy(payload, 6, payload2, 0, 6);
					
					String tempDate = new String(payload2);
					if (tempDate.length() < 12) {
						break;
					}
			        
			        String year  = tempDate.substring(0, 2);
			        String month = tempDate.substring(2, 4);	
			        String day   = tempDate.substring(4, 6);	
			        String hour  = tempDate.substring(6, 8);	
			        String min   = tempDate.substring(8, 10);	
			        String sec   = tempDate.substring(10, 12);	

			        StringBuffer strCurDateTime = new StringBuffer();
			        strCurDateTime.append("20").append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(min).append(":").append(sec);
			        
			        Log.i(TAG, "/DATE " + strCurDateTime.toString());
					
					break;
				default:
					break;
				}
			} 
	        
	        mTxState = 0;
			break;
			default:
				break;
			}
	}
		

	/**
	 * Drops the last five bytes, then decodes each whole 7-byte record and logs it.
	 */
	public void parseElitechSendData(String uuid, byte[] data) {
		byte[] payload = Arrays.copyOfRange(data, 0, Math.max(0, data.length - 5));
		
		Log.i(TAG, "/SEND " + StringHelper.bytesToString(payload, false));
	
		// Each event is 7 bytes: packed date and time followed by a signed 16-bit pressure
		for (int offset = 0; offset + 7 <= payload.length; offset += 7) {
			// The year is the high nibble of byte 0 plus 2017, plus 16 times the top three bits of
			// byte 1; the month is the low nibble of byte 0 and the day the low five bits of byte
			// 1.
			String year  = String.valueOf(toInteger(toBinaryString(payload[offset]).substring(0, 4), 2) + 2017 + toInteger(toBinaryString(payload[offset + 1]).substring(0, 3), 2) * 16);
			
			int monthValue = toInteger(toBinaryString(payload[offset]).substring(4, 8), 2);
			String month = monthValue < 10 ? "0" + monthValue : String.valueOf(monthValue);
			
			int dayValue = toInteger(toBinaryString(payload[offset + 1]).substring(3, 8), 2);
			String day   = dayValue < 10 ? "0" + dayValue : String.valueOf(dayValue);
			
			int hourValue = toInteger(toBinaryString(payload[offset + 2]).substring(3, 8), 2);
			String hour  = hourValue < 10 ? "0" + hourValue : String.valueOf(hourValue);
			
			int minValue = toUnsigned(payload[offset + 3]);
			String min = minValue < 10 ? "0" + minValue : String.valueOf(minValue);
			
			int secValue = toUnsigned(payload[offset + 4]);
			String sec = secValue < 10 ? "0" + secValue : String.valueOf(secValue);
			
			// Bit 5 of byte 2 (value 0x20) is the sign and its low five bits are the hour.
			// Example: 0x2E gives "00101110", so a negative sign and hour 14; pressure bytes 0x00,
			// 0x64 then give -100.
			String plusMinus = toBinaryString(payload[offset + 2]).substring(2, 3);
			
			float pressure_uint = toUnsigned(payload[offset + 5]) << 8 | toUnsigned(payload[offset + 6]);
			float pressure = 0.0F;
			if (plusMinus.equals("1")) {
				pressure = 0.0F - pressure_uint;
			} else {
				pressure = 0.0F + pressure_uint;
			}
			
			StringBuffer strCurDateTime = new StringBuffer();
	        strCurDateTime.append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(min).append(":").append(sec);
	        
			Log.i(TAG, "/DATE " + strCurDateTime.toString() + " /PRESSURE " + pressure);
		}
	}
	
	/**
	 * The sensor code picks the unit passed to setUnit and the decimal scale. Codes 48, 50, 52 and
	 * 54 divide the rounded input by 10, 100, 100 and 1000; codes 49, 51 and 53 round only. An
	 * unknown code gives 0 and leaves the unit unchanged.
	 */
	public float getPressure(float input, int sensor) {		
	    float value = 0.0F;
	    
	    switch (sensor) {
	    case 50: 
	      mSenstatDevice.setUnit(2);
	      value = Math.round(input / 100.0F * 100.0F) / 100.0F;
	      
	      break;
	    case 53: 
	      mSenstatDevice.setUnit(5);
	      value = Math.round(input / 1.0F);

	      break;
	    case 52: 
	      mSenstatDevice.setUnit(4);
	      value = Math.round(input / 100.0F * 100.0F) / 100.0F;
	      
	      break;
	    case 51: 
	      mSenstatDevice.setUnit(3);
	      value = Math.round(input / 1.0F);
	      
	      break;
	    case 54: 
	      mSenstatDevice.setUnit(6);
	      value = Math.round(input / 1000.0F * 1000.0F) / 1000.0F;
	      
	      break;
	    case 48: 
	      mSenstatDevice.setUnit(0);
	      value = Math.round(input / 10.0F * 10.0F) / 10.0F;
	      
	      break;
	    case 49: 
	      mSenstatDevice.setUnit(1);
	      value = Math.round(input / 1.0F);
	      
	      break;
	    }
	    
	    return value;
	}
	
	public static int toUnsigned(byte b)
	{
	  // Masking with 0xFF reads a byte as 0 to 255: -1 gives 255.
	  return b & 0xFF;
	}
	
	/**
	 * Maps codes 48 to 52 to a display name for logging; any other code gives an empty string.
	 */
	public String getDeviceModel(int code)
	{
	  String deviceName = "";
	  switch (code)
	  {
	  case 48: 
	    deviceName = "PGW-500";
	    break;
	  case 49: 
	    deviceName = "PGW-800";
	    break;
	  case 50: 
	    deviceName = "PT-500";
	    break;
	  case 51: 
	    deviceName = "PT-800";
	    break;
	  case 52: 
	    deviceName = "VGW-760";
	    break;
	  }
	  return deviceName;
	}
	
	private double pascalsToPsi(double pascals) 
	{ 
		double result = pascals / 68947.5729;
		return result; 
	} 
	
	/**
	 * One psi is 0.0689475729 bar: 10 psi gives about 0.689 bar.
	 */
	public double psiToBar(double psi) 
	{ 
		double result = psi * 0.0689475729; 
		return result; 
	} 
	
	/**
	 * One bar is 100 000 Pa: 90 000 Pa gives 0.9 bar.
	 */
	private double pascalsToBar(double pascals) { 
		double result = pascals / 100000.0; 
		return result; 
	}
}
