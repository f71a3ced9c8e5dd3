/*
 * Runs a bound Android service that finds one BLE thermometer by its model's service UUID,
 * connects to it, configures it and turns its notifications into values on a shared Thermometer
 * object, announcing changes over EventBus. Most GATT callbacks, the adapter-state receiver and
 * the EventBus handlers only post numbered messages to a Handler on a dedicated HandlerThread, and
 * handleMessage then runs the matching step one at a time. After services are discovered, three
 * queues (settings writes, notification descriptors, info reads) are drained one item per write,
 * descriptor or read callback, while a scheduled task reads two pipes every few seconds. A client
 * must bind first, which starts the BLE thread, and then call initialize with a Thermometer before
 * any scan can start. A firmware path streams chunks through the same write callback and ends with
 * a single command byte.
 */
package se.jalnobex.espressolog.android.thermometer;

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
import se.jalnobex.espressolog.android.DataChunker;
import se.jalnobex.espressolog.android.GattHelper;
import se.jalnobex.espressolog.android.NativeHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.StringHelper;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a Thermometer BLE device.
 */

@SuppressWarnings("MissingPermission")
public class ThermometerService extends Service implements Handler.Callback {

    private static final String TAG           = "ThermometerService";
    /**
     * Monitor for the fixed sleeps in connect and message 9, for close(), and for waitFor. It is
     * private and this class never calls notify on it, so a wait always runs its full time unless
     * interrupted.
     */
    private final Object        mLock         = new Object();
    private final IBinder       mBinder       = new LocalBinder();
    private Handler             mHandler;
    /**
     * Created in onBind on the BleThread_Thermometer looper with this service as its callback.
     * Every BLE step goes through it, so handleMessage runs the steps in arrival order on that one
     * thread.
     */
    private Handler             mBleHandler;
    private Context             mContext;
    private PreferenceHelper    mPreferenceHelper;
    private DataChunker         mDataChunker;
    // Tracking
    private long mTimestampConnected;               // Connection started
    private long mTimestampLastKeepAlive;           // Last BLE__KEEP_ALIVE
    // Scheduling
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Future of the repeating keepAlive task that initializeDevice schedules. setDisconnected and
     * keepAlive cancel it, and onDestroy stops the whole scheduler.
     */
    private ScheduledFuture<?> mKeepAliveHandler;
    /**
     * Main-looper handler that holds the delayed scan start from scanInit and the scan timeout
     * from scan.
     */
    private Handler            mScanHandler = new Handler(Looper.getMainLooper());
    // Scanning
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothLeScanner mScanner;
    /**
     * Set by setModel. It is the scan filter in scan and the value onScanResult compares against.
     */
    private String mUUID;           // Service UUID (model specific)
    /**
     * Only setModel for model 1 assigns this. processData passes it to the temperature conversion.
     */
    private float[] mCoefficients;  // NTC coefficients (model specific)
    private boolean mScanning  = false;
    private boolean mConnected = false;
    /**
     * 0 after a reset (scanStop(true), setDisconnected), 1 once message 2 reports the scan
     * started, 2 when onScanResult finds a match, 3 when message 9 handles the connection.
     */
    private int mConnectionState = 0;
    // Bluetooth GATT server
    private BluetoothDevice  mBluetoothDevice;
    private BluetoothGatt    mBluetoothGatt;
    // Features
    private boolean          mDeviceReady;
    /**
     * The position in each list matters. The index in mDescriptorUUIDs picks the processData
     * branch and the log label. The index in mPipeUUIDs picks the slot in mDevicePipes: slot 1
     * takes writes, and slots 0 and 2 are read by keepAlive.
     */
    private ArrayList<String> mDescriptorUUIDs; // Notifying characteristics
    private ArrayList<String> mPipeUUIDs;       // Pipe characteristics
    private ArrayList<BluetoothGattCharacteristic> mDevicePipes;
    private ArrayList<String> mInfoUUIDs;
    /**
     * initializeDevice replaces this with the device's own settings queue. cancelQueues empties
     * it.
     */
    private Queue<byte[]> mSettingsQueue = new LinkedList<>();
    private Queue<BluetoothGattCharacteristic> mDescriptorQueue = new LinkedList<>();
    private Queue<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
    /**
     * Filled by setCharacteristicNotification. disableNotifications walks and clears it on
     * disconnect.
     */
    private ArrayList<BluetoothGattCharacteristic> mNotifyingCharacteristics;
    // Firmware
    private String mFirmwareFile = null;
    private byte[] mFirmwareData = null;
    // Timing
    private long         mLastDisconnectTimerReset;
    private long         mTimestampLastDataUpdate;
    /**
     * -1 whenever no shut-down countdown is running, as reset by cancelShutDownTimer.
     */
    private long         mSecondsUntilShutDown = -1;
    private CountDownTimer mShutDownTimer;
    // Current thermometer of session, with BLE characteristics
    private Thermometer       mTempDevice;

    /**
     * The two lists are created here so that disableNotifications and the pipe lookups work before
     * any device has been set up.
     */
    public ThermometerService() {
        mDevicePipes = new ArrayList<>();
        mNotifyingCharacteristics = new ArrayList<>();
    }

    /**
     * Cancelling before action 0 starts the timer keeps only one countdown alive when the action
     * arrives repeatedly. Any other action is ignored.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnEvent event) {
        switch (event.getAction()) {
            case 0:
                // Start 30 minute inactivity shut down timer by default
                cancelShutDownTimer();
                mShutDownTimer = setShutDownTimer(1800);
                mShutDownTimer.start();
                break;

            case 1:
                cancelShutDownTimer();
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        // For targets 0 and 2: action 1 scans when the device is supported, 3 disconnects, and 9
        // and 10 stop the scan and reset the state.
        switch (event.getTarget()) {
            case 0:
            case 2:
                switch (event.getAction()) {
                    case 1:
                        // mTempDevice is only set by initialize, so this handler relies on
                        // initialize having run before the event arrives.
                        if (mTempDevice.getSupport())
                            mBleHandler.sendEmptyMessage(7);
                        break;
                    case 3:
                        mBleHandler.sendEmptyMessage(12);
                        break;
                    case 10:
                    case 9:
                        mBleHandler.sendEmptyMessage(3);
                        break;
                }
                break;
        }
    }

    /**
     * The close is posted before quitSafely, so it is already due when the looper is told to stop.
     * quitSafely still delivers due messages and drops only delayed ones, so the GATT is closed
     * before the BLE thread ends.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(mBluetoothAdapterStateReceiver);
        EventBus.getDefault().unregister(this);
        mBleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) close();
            }
        });
        mBleHandler.getLooper().quitSafely();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running keepAlive and stops all future runs of it.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Registration of the receiver and EventBus, and the new BLE thread, are undone in
        // onUnbind, so the two methods must stay paired.
        registerReceiver(mBluetoothAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        HandlerThread thr = new HandlerThread("BleThread_Thermometer");
        thr.start();
        mBleHandler = new Handler(thr.getLooper(), this);
        mPreferenceHelper = new PreferenceHelper(this);
        EventBus.getDefault().register(this);
        return mBinder;
    }

    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example,connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // On disconnect, message 11 is sent first so that setDisconnected clears mConnected before
        // a queued 7 reaches scanInit, which refuses to scan while connected. The status decides
        // the rest: GATT_SUCCESS closes without retrying, a connection timeout retries without
        // closing, peer termination and internal error both close and retry, and any other status
        // does neither. Because 13 is queued before 7, the old GATT is closed before the rescan is
        // asked for.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {

                case BluetoothProfile.STATE_CONNECTED:
                    mBleHandler.sendEmptyMessage(9);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mBleHandler.sendEmptyMessage(11);
                    boolean doClose = false;
                    boolean retry   = true;

                    switch (status) {
                        case BluetoothGatt.GATT_SUCCESS:
                            Log.w(TAG, "STATUS__GATT_SUCCESS");
                            doClose = true;
                            retry   = false;
                            break;
                        case ThermometerTypes.STATUS__BLE_HCI_CONNECTION_TIMEOUT: // BluetoothGatt.GATT_CONN_TIMEOUT
                            Log.w(TAG, "STATUS__BLE_HCI_CONNECTION_TIMEOUT");
                            break;
                        case ThermometerTypes.STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION: // BluetoothGatt.GATT_CONN_TERMINATE_PEER_USER
                            Log.w(TAG, "STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION");
                            doClose = true;
                            break;
                        case ThermometerTypes.STATUS__GATT_INTERNAL_ERROR:
                            Log.w(TAG, "STATUS__GATT_INTERNAL_ERROR");
                            doClose = true;
                            break;
                        default:
                            retry = false;
                            break;
                    }
                    if (doClose) {
                        mBleHandler.sendEmptyMessage(13);
                    }

                    if (retry) {
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;

                default:
                    // Other states are sent as message 14 with the status. handleMessage has no
                    // case for 14, so they are consumed without effect.
                    mBleHandler.sendMessage(createMessage(14, status));
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success leads to initializeDevice through message 10. Any failure disconnects
            // through message 12.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.sendEmptyMessage(10);
            } else {
                mBleHandler.sendEmptyMessage(12);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // The status is not checked. Every completion advances the descriptor chain, and then
            // the read chain, through message 18.
            mBleHandler.sendEmptyMessage(18);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Each completed write lets message 17 send the next setting. Once the settings run
            // out, the same message starts the descriptor chain and the next firmware chunk.
            mBleHandler.sendEmptyMessage(17);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // A failed read sends no message, so nextReadQueueItem is not called for it and the
            // remaining info reads wait in the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.obtainMessage(16, characteristic).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The characteristic goes along as obj so that the handler can take its UUID. The
            // value bytes travel separately in the bundle.
            Message message = mBleHandler.obtainMessage(15, characteristic);
            Bundle bundle = new Bundle();
            bundle.putByteArray("value_15", characteristic.getValue().clone());
            message.setData(bundle);
            message.sendToTarget();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // The RSSI travels in the integer_value bundle entry that message 19 reads.
            mBleHandler.sendMessage(createMessage(19, rssi));
        }
    };

    private Runnable mScanTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the main looper once the scan time set in scan has passed. Passing true also
            // resets mConnectionState to 0.
            scanStop(true);
        }

    };

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            // Only SCAN_FAILED_ALREADY_STARTED reaches message 6, which just logs it. Every other
            // error code is dropped here.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                mBleHandler.sendMessage(createMessage(6, errorCode));
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan filter already asks for mUUID, but only the first advertised service UUID
            // is compared, so a device listing it in a later position is passed over. On a match,
            // the timeout is cancelled, scanning stops, the state becomes 2, and connect runs here
            // on the scan callback thread rather than through mBleHandler.
            int rssi = result.getRssi();
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids == null) return;

            if (uuids.get(0).toString().equals(mUUID)) {
                mScanHandler.removeCallbacks(mScanTimeoutRunnable);
                try {
                    mScanner.stopScan(mScanCallback);
                    mBleHandler.sendEmptyMessage(5);
                } catch (SecurityException e) { }
                mConnectionState = 2;
                BluetoothDevice device = result.getDevice();
                connect(device);
            }
        }
    };

    private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing previous state defaults to STATE_OFF, which makes an OFF broadcast without
            // that extra do nothing.
            int state     = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Log.i(TAG, "Adapter: " + stateToString(state));

            switch (state) {
                case BluetoothAdapter.STATE_OFF:    // Turned off, shutting down
                    // Message 11 is sent only when OFF follows some state other than TURNING_OFF
                    // or OFF, such as a direct jump from ON. The usual ON to TURNING_OFF to OFF
                    // sequence sends nothing here.
                    if (prevState == BluetoothAdapter.STATE_TURNING_OFF
                            || prevState == BluetoothAdapter.STATE_OFF) {
                        break;
                    }
                    mBleHandler.sendEmptyMessage(11);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:     // Just turned on
                    // When the adapter comes back on, a scan is requested again, but only for a
                    // supported device. scanInit still checks that the adapter is enabled.
                    if (mTempDevice.getSupport()) {
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;
            }
        }

        private String stateToString(int state) {
            // Values without a case keep the default text. For example, 99 becomes "UNKNOWN (99)".
            String name = "UNKNOWN (" + state + ")";
            switch (state) {
                case BluetoothAdapter.STATE_ON:         name = "ON"; break;
                case BluetoothAdapter.STATE_OFF:        name = "OFF"; break;
                case BluetoothAdapter.STATE_TURNING_ON: name = "TURNING ON"; break;
                case BluetoothAdapter.STATE_TURNING_OFF: name = "TURNING OFF"; break;
            }
            return name;
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the BLE thread. The numbers are shared with the callbacks above: 2 and 5 report
        // scan start and stop, 3, 4 and 7 control scanning, 9 to 13 cover the connection, and 15
        // to 19 carry GATT results. A number with no case, such as 14, is still consumed by
        // returning true.
        switch (msg.what) {
            case 0: // Device ready
                mDeviceReady = true;
                break;
            case 2: // Scan started
                Log.i(TAG, "Scanning: ON");
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 8));
                mScanning = true;
                mConnectionState = 1;
                break;
            case 3: // Pause scan
                // Both 3 and 4 stop the scanner and send 5. Only 3 also resets mConnectionState to
                // 0.
                scanStop(true);
                break;
            case 4: // Resume scan
                scanStop(false);
                break;
            case 5: // Scan stopped
            {
                Log.i(TAG, "Scanning: OFF");
                mScanning = false;
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 11));
                break;
            }
            case 6: // Scan error
                int error = msg.getData().getInt("integer_value");
                Log.e(TAG, "Scan failed with error code: " + error);
                break;
            case 7: // Start scan
                // A fresh scan starts 640 ms later on the main looper and then runs for 30
                // seconds.
                scanInit(640);
                break;
            case 9: // Connected
            {
                // A null device means setDisconnected ran after connect had started. The late GATT
                // is refreshed and closed instead of being used.
                if (mBluetoothDevice == null) {
                    Log.e(TAG, "Device received notification after disconnection.");
                    if (refreshDeviceCache()) Log.i(TAG, "Cache refreshed.");
                    try { mBluetoothGatt.close(); } catch (SecurityException e) { return false; }
                    return true;
                }
                mTimestampConnected = System.currentTimeMillis();
                // The last-seen time is stored here at connect and again by setDisconnected at
                // disconnect.
                mPreferenceHelper.putLong("pref_device_last_seen", mTimestampConnected);
                mConnected = true;
                mConnectionState = 3;
                try {
                    String name = mBluetoothDevice.getName();
                    mTempDevice.setName(name);
                } catch (SecurityException e) { }
                mTempDevice.setAddress(mBluetoothDevice.getAddress());
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 2));
                // The 600 ms sleep holds mLock and blocks the BLE thread. No other queued message
                // runs, and any waitFor caller stalls, until discoverServices has been requested.
                synchronized (mLock) {
                    try {
                        Log.i(TAG, "Sleep 600 ms...");
                        Thread.sleep(600);
                    } catch (InterruptedException ignore) { }
                    try { mBluetoothGatt.discoverServices(); } catch (SecurityException e) { }
                }
                break;
            }
            case 10: // Services discovered
                // Passes a 3-second keep-alive period to initializeDevice.
                initializeDevice(true, 3);
                break;
            case 11: // Disconnected
                setDisconnected();
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 4));
                break;
            case 12: // Disconnect
                disconnect();
                break;
            case 13: // Close
                close();
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 4));
                break;
            case 15: { // Characteristic changed
                final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                // The copy was taken in onCharacteristicChanged, so it keeps the bytes of this
                // notification even if a later one changes the characteristic's value meanwhile.
                final byte[] value = msg.getData().getByteArray("value_15");
                // Processing is queued as a Runnable behind the messages already waiting, rather
                // than run inline.
                mBleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String uuid = characteristic.getUuid().toString();
                        processData(uuid, value);
                    }
                });
                break;
            }
            case 16: { // Characteristic read
                final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                final String uuid = characteristic.getUuid().toString();
                // The value is copied when this message is handled, before the Runnable runs, so a
                // later read of the same characteristic does not change these bytes.
                final byte[] value = new byte[characteristic.getValue().length];
                System.arraycopy(characteristic.getValue(), 0, value, 0, characteristic.getValue().length);
                mBleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each branch matches the read characteristic by its UUID string. A read
                        // that matches none of them still posts the update event below.
                        if (uuid.equals("758f06e6-4e70-11e9-8646-d663bd873d93")) {
                            Log.w(TAG, "BLE__KEEP_ALIVE");
                        }
                        if (uuid.equals(ThermometerTypes.UUID_BLE_SERIAL)) {
                            setSerial(value);
                        }
                        if (uuid.equals(ThermometerTypes.UUID_BLE_FIRMWARE)) {
                            setFirmware(value);
                        }
                        if (uuid.equals("8cc66e54-d2cd-11e8-a8d5-f2801f1b9fd1")) {
                            setBattery(value);
                        }
                        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 13));
                    }
                });
                // The next info read is requested at once, while the Runnable above waits in the
                // queue behind it.
                nextReadQueueItem(); // Trigger next read (if any).
                break;
            }
            case 17: // Characteristic written
                // A true result means another setting write was sent. Only an empty settings
                // queue, or a refused write, moves on to the descriptor chain and the firmware
                // chunk, so all settings go out before notifications are enabled.
                if (!nextSettingsQueueItem()) {
                    nextDescriptorQueueItem();
                    nextFirmwareDataChunk();
                }
                break;
            case 18: // Descriptor written
                // Once no descriptor is left, the info reads begin, which gives the order
                // settings, then descriptors, then reads.
                if (!nextDescriptorQueueItem()) {
                    nextReadQueueItem();
                }
                break;
            case 19: { // RSSI read
                int rssi = msg.getData().getInt("integer_value");
                mTempDevice.setRSSI(rssi);
                break;
            }
        }
        return true;
    }

    public void setModel(int model) {
        // Model numbers other than 0 and 1 change nothing. Only model 1 loads thermistor
        // coefficients from the device.
        switch (model) {
            case 0:
                mUUID = "00000000-0000-0000-0000-000000000000";
                break;
            case 1:
                mUUID = "03b4c08e-c01c-11e8-a355-529269fb1459";
                mCoefficients = mTempDevice.getCoefficients();
                Log.v(TAG, "getCoefficients() - model="
                        + mTempDevice.getThermistorModel()
                        + " coeff=" + Arrays.toString(mCoefficients));
                break;
        }
    }

    /**
     * Must run after onBind and before any scan, because it sets mTempDevice, which the event
     * handlers and the receiver use, and sets mUUID through setModel. It returns false at the
     * first missing piece (manager, adapter, LE scanner) and leaves the later fields unset. The LE
     * scanner is null while Bluetooth is off, so initialize fails in that state.
     */
    public boolean initialize(final Context context, Thermometer device) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mTempDevice = device;
        setModel(device.getModel());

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
     * Stops scanning for BLE devices if BLE is turned on.
     *
     * @param reset Reset connection state to 'disconnected'.
     */
    private void scanStop(boolean reset) {
        Log.i(TAG, "[Scanner] scanning: OFF");
        // The adapter checks only guard the stopScan call. Message 5 is sent in every case, so
        // mScanning becomes false and the stop event is posted even when nothing was scanning.
        if (reset) {
            mConnectionState = 0;
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            int state = mBluetoothAdapter.getState();
            if (state != BluetoothAdapter.STATE_TURNING_OFF
                    && state != BluetoothAdapter.STATE_OFF) {
                if (mScanner != null) {
                    try {
                        mScanner.stopScan(mScanCallback);
                    } catch (SecurityException e) { }
                }
            }
        }
        mBleHandler.sendEmptyMessage(5);
    }

    /**
     * Each call restarts the timeout. With seconds = 30, the stop is posted 30000 ms after the
     * call. Message 2, which sets mScanning and state 1, is sent only when startScan does not
     * throw a SecurityException. The scanner is fetched again if initialize left it null.
     */
    public void scan(int seconds) {
        // Reset the scan timeout.
        mScanHandler.removeCallbacks(mScanTimeoutRunnable);
        // Stop scanning after a few seconds.
        mScanHandler.postDelayed(mScanTimeoutRunnable, seconds * 1000);
        // Build list of scan filters.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        ParcelUuid serviceUUID = ParcelUuid.fromString(mUUID);
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(serviceUUID).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        // Start scan.
        if (mScanner == null) {
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        try {
            mScanner.startScan(filters, settings, mScanCallback);
            mBleHandler.sendEmptyMessage(2);
        } catch (SecurityException e) { }
    }

    /**
     * Scans for devices after an optional delay. Checks if BLE is enabled
     * before issuing a new scan request.
     *
     * @param delay Amount of time to wait.
     */
    public void scanInit(final int delay) {
        // The guard is checked when scanInit is called, not when the delayed Runnable fires. The
        // scan length is fixed at 30 seconds.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || mConnected || mScanning) return;
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scan(30);
            }
        }, delay);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device Device to connect to.
     * @return Return true if the connection is initiated successfully. The
     *         connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or BluetoothDevice is null.");
            return false;
        }

        // Any earlier GATT is closed and dropped under mLock, with a 250 ms pause before the new
        // connectGatt call.
        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                try { mBluetoothGatt.close(); } catch (SecurityException e) { }
                mBluetoothGatt = null;
                try {
                    Log.i(TAG, "Sleep 250 ms...");
                    Thread.sleep(250);
                } catch (InterruptedException ignore) { }
            }
        }

        // We want to directly connect to the device, so we are setting the
        // auto-connect parameter to false.
        try {
            // The device is stored before connecting, so that message 9 finds it non-null. A true
            // result only means the connect request was issued.
            mBluetoothDevice = device;
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            return true;
        } catch (SecurityException e) { }
        return false;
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

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Flush all queues
        cancelQueues();
        disableNotifications();
        // Close connection.
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                setDisconnected();
            } catch (SecurityException e) { }
        }
    }

    private void cancelQueues() {
        mDescriptorQueue.clear();
        mSettingsQueue.clear();
        mReadQueue.clear();
    }

    private void disableNotifications() {
        // Each recorded characteristic gets its descriptor written with zeros, and then the list
        // is emptied.
        if (!mNotifyingCharacteristics.isEmpty()) {
            for (BluetoothGattCharacteristic c : mNotifyingCharacteristics) {
                setCharacteristicNotification(c, false);
            }
            mNotifyingCharacteristics.clear();
        }
    }

    /**
     * Safe to call twice: the second call skips the duration block because mConnected is already
     * false. For example, a 125000 ms connection gives toMinutes 2 and 125 - 120 = 5 seconds,
     * logged as "02:05". cancel(true) interrupts a keepAlive that is running.
     */
    private void setDisconnected() {
        if (mKeepAliveHandler != null) mKeepAliveHandler.cancel(true);
        if (mScanHandler != null) mScanHandler.removeCallbacks(mScanTimeoutRunnable);
        if (mConnected) {
            long timestampNow = System.currentTimeMillis();
            long lengthMs = timestampNow - mTimestampConnected;
            String lengthText = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(lengthMs),
                    TimeUnit.MILLISECONDS.toSeconds(lengthMs) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(lengthMs)));
            mPreferenceHelper.putLong("pref_device_last_seen", timestampNow);
            Log.v(TAG, "BLE__CONNECTION_LENGTH: " + lengthText);
        }
        mTempDevice.setName(null);
        mTempDevice.setAddress(null);
        mConnected = false;
        mConnectionState = 0;
        mDeviceReady = false;
        mBluetoothDevice = null;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    private void close() {
        // Expects mBluetoothGatt to be non-null, as onUnbind checks before posting it. The cache
        // refresh runs before close because it calls through the live GATT object.
        synchronized (mLock) {
            if (refreshDeviceCache()) Log.i(TAG, "Cache refreshed.");
            try { mBluetoothGatt.close(); } catch (SecurityException e) { }
            mBluetoothGatt = null;
        }
    }

    /**
     * The integer goes under "integer_value", the key that messages 6 and 19 read back.
     */
    private Message createMessage(int what, int integer) {
        Bundle bundle = new Bundle();
        bundle.putInt("integer_value", integer);
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        return msg;
    }

    /**
     * Reads pipes 0 and 2 to keep the connection alive.
     */
    public void keepAlive() {
        // Runs on the scheduler thread, not the BLE thread. Each read blocks for 250 ms in
        // waitFor, so the read of pipe 2 follows about 250 ms after the read of pipe 0. When the
        // first read is refused, for example after a disconnect, the task cancels itself until the
        // next initializeDevice.
        mTimestampLastKeepAlive = System.currentTimeMillis();
        Log.w(TAG, "BLE__KEEP_ALIVE");
        if (readCharacteristic(mDevicePipes.get(0))) {
            readCharacteristic(mDevicePipes.get(2));
        } else {
            // Early out.
            mKeepAliveHandler.cancel(true);
        }
    }

    public long getShutDownTimer() {
        // Returns -1 when no timer is running, and otherwise the seconds left as of the last tick
        // while connected.
        return mSecondsUntilShutDown;
    }

    /**
     * Setup a timer that counts to inactivity shut down.
     */
    private CountDownTimer setShutDownTimer(final int seconds) {
        // 1800 seconds gives 1,800,000 ms with a tick every 1000 ms. A tick at 1,230,400 ms stores
        // 1230, which is divisible by 10 and so is logged. onFinish disconnects whether or not a
        // device is connected.
        return new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (mConnected) {
                    mSecondsUntilShutDown = millisUntilFinished / 1000;
                    if (mSecondsUntilShutDown % 10 == 0) {
                        Log.v(TAG, "BLE__TIME_UNTIL_SHUTDOWN " + mSecondsUntilShutDown);
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.w(TAG, "BLE_HALT");
                disconnect();
            }
        };
    }

    private void cancelShutDownTimer() {
        // The guard makes a second cancel a no-op. The -1 marks that no countdown is active.
        if (mShutDownTimer != null) {
            mShutDownTimer.cancel();
            mShutDownTimer = null;
            mSecondsUntilShutDown = -1;
        }
    }

    /**
     * The order matters. The UUID lists and the settings queue must exist before discoverServices
     * sorts the characteristics into the queues and pipe slots, and the first setting write then
     * starts the callback chain. mDevicePipes is padded with one null per pipe UUID so that
     * set(idx) has a slot. Pipes missing on the device stay null, and the read and write helpers
     * refuse null. With keepAliveFlag, keepAlive starts at once and then repeats every
     * keepAliveInterval seconds, alongside the queues.
     */
    public void initializeDevice(boolean keepAliveFlag, int keepAliveInterval) {
        // Notifying, pipe and info characteristic UUIDs.
        mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ThermometerTypes.ETEMP_BGC_NOTIFYING));
        mPipeUUIDs = new ArrayList<>(Arrays.asList(ThermometerTypes.ETEMP_BGC_PIPES));
        for (int x = 0; x < ThermometerTypes.ETEMP_BGC_PIPES.length; x++) {
            mDevicePipes.add(null);
        }
        mInfoUUIDs = new ArrayList<>(Arrays.asList(ThermometerTypes.ETEMP_BGC_INFO));
        // Device settings queue.
        mSettingsQueue = mTempDevice.getDeviceSettings();
        // Activate descriptors, pipes and info UUIDs.
        discoverServices();
        // Write settings queue.
        nextSettingsQueueItem();
        // Set up scheduled tasks.
        if (keepAliveFlag) {
            Runnable keepAlive = new Runnable() {
                @Override
                public void run() {
                    keepAlive();
                }
            };
            mKeepAliveHandler = mScheduler.scheduleAtFixedRate(keepAlive, 0, keepAliveInterval, TimeUnit.SECONDS);
        }
    }

    private void discoverServices() {
        // Walks the services cached from the last discovery. It issues no new discovery request.
        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        for (BluetoothGattService service : services) {
            discoverCharacteristicsForService(service);
        }
    }

    private void discoverCharacteristicsForService(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        // A characteristic whose UUID appears in more than one list is added to each matching
        // collection.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            String uuid = characteristic.getUuid().toString();
            // Add notifying characteristics to descriptor queue:
            if (mDescriptorUUIDs.contains(uuid)) {
                mDescriptorQueue.add(characteristic);
            }
            // Add device pipe characteristics.
            if (mPipeUUIDs.contains(uuid)) {
                int idx = mPipeUUIDs.indexOf(uuid);
                mDevicePipes.set(idx, characteristic);
            }
            // Add characteristics to read queue.
            if (mInfoUUIDs.contains(uuid)) {
                mReadQueue.add(characteristic);
            }
        }
    }

    private boolean nextDescriptorQueueItem() {
        // True means a notification update was issued. False, when the queue is empty or the write
        // is refused, tells the message handlers to move to the next stage.
        BluetoothGattCharacteristic c = mDescriptorQueue.poll();
        if (c != null) {
            return setCharacteristicNotification(c, true);
        } else {
            return false;
        }
    }

    private boolean nextSettingsQueueItem() {
        byte[] setting = mSettingsQueue.poll();
        if (setting != null) {
            Log.i(TAG, "Setting written, value: " + StringHelper.bytesToString(setting, true));
            // Every setting goes to pipe 1. A true result means a write is pending, and its
            // callback (message 17) will pull the next setting.
            return writeCharacteristic(mDevicePipes.get(1), setting);
        } else {
            return false;
        }
    }

    private boolean nextReadQueueItem() {
        // Returns true when a read was issued. Its callback (message 16) then pulls the next item.
        BluetoothGattCharacteristic c = mReadQueue.poll();
        if (c != null) {
            return readCharacteristic(c);
        } else {
            return false;
        }
    }

    public void writeCommand(byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || mDevicePipes.get(1) == null) {
            Log.w(TAG, "BluetoothAdapter not initialized, Gatt is null or Pipe is null");
            return;
        }

        Log.i(TAG, "Writing device command: " + StringHelper.bytesToString(value, true));
        // Uses the same pipe 1 as the settings. Its write callback also sends message 17, so it
        // advances whatever queue is pending.
        writeCharacteristic(mDevicePipes.get(1), value);
    }

    /**
     * True only means the request call returned without a SecurityException, not that the stack
     * accepted the read. The caller then blocks for 250 ms.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        }

        try {
            mBluetoothGatt.readCharacteristic(characteristic);
            waitFor(250);
            return true;
        } catch (SecurityException e) { }
        return false;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothGatt == null || characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        }

        // Unlike the reads, a write returns without waiting. Completion arrives through
        // onCharacteristicWrite.
        try {
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
            return true;
        } catch (SecurityException e) { }
        return false;
    }

    public boolean readCharacteristic(String service, String characteristic) {
        if (mBluetoothGatt == null || characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        }

        // The service must be among the discovered services, because its characteristic is looked
        // up directly on the result.
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(service));
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        try {
            mBluetoothGatt.readCharacteristic(gattCharacteristic);
            waitFor(250);
            return true;
        } catch (SecurityException e) { }
        return false;
    }

    public boolean writeCharacteristic(String service, String characteristic, byte[] value) {
        if (mBluetoothGatt == null || characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        }

        // As with the string-based read, the service must already be discovered before the
        // characteristic lookup.
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(service));
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        try {
            gattCharacteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(gattCharacteristic);
            return true;
        } catch (SecurityException e) { }
        return false;
    }

    /**
     * Enable or disable notifications/indications for a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled
     *            If true, enable notification. False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // When the guard fails this returns true without doing anything. False comes back only
        // from a SecurityException.
        if (mBluetoothGatt == null || characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return true;
        }

        try {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        } catch (SecurityException e) { return false; }

        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            // Only the standard Client Characteristic Configuration descriptor (0x2902) is
            // written. {0x03, 0x00} sets both the notification and the indication bits, and all
            // zeros turns them off.
            if (descriptor.getUuid().toString().equals(GattHelper.uuidStringFromShortCode16("2902"))) {
                byte[] indicationDefault = new byte[] { 0x03, 0x00 };
                byte[] disableDefault    = new byte[] { 0x00, 0x00 };
                byte[] defaultDescriptor = enabled ? indicationDefault : disableDefault;
                try {
                    descriptor.setValue(defaultDescriptor);
                    mBluetoothGatt.writeDescriptor(descriptor);
                } catch (SecurityException e) { return false; }
                byte[] descriptorValue = descriptor.getValue();
                // The characteristic is recorded for later disabling only when the descriptor
                // holds that same enable array. Each descriptor written adds a 100 ms wait.
                if (descriptorValue == indicationDefault) {
                    mNotifyingCharacteristics.add(characteristic);
                }
                Log.i(TAG, "Descriptor updated, new value: " + StringHelper.bytesToString(descriptorValue, true));
                waitFor(100);
            }
        }
        return true;
    }

    public void setSerial(byte[] data) {
        // Each byte becomes two uppercase hex digits. For example, {0x01, 0xAB} gives "01AB",
        // because %02X formats a Byte as unsigned.
        final StringBuilder stringBuilder = new StringBuilder(data.length);

        for(byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar));
        String serialNumber = stringBuilder.toString();
        Log.i(TAG, "Serial = " + serialNumber);
        mTempDevice.setSerial(serialNumber);
    }

    public void setFirmware(byte[] data) {
        // The bytes are decoded as US-ASCII and stored as they are, with no trimming.
        String firmware = new String(data, StandardCharsets.US_ASCII);
        Log.i(TAG, "Firmware = " + firmware);
        mTempDevice.setFirmware(firmware);
    }

    public void setBattery(byte[] data) {
        // Index 0 of the result is taken as charge and index 1 as voltage.
        float[] batteryValues = NativeHelper.processBatteryData(data);
        float batteryCharge = batteryValues[0];
        float batteryVoltage = batteryValues[1];

        mTempDevice.setBatteryCharge(batteryCharge);
        mTempDevice.setBatteryVoltage(batteryVoltage);
        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 3, 5));
    }

    /**
     * Sleeps the currently running thread for a given amount of time or until
     * notified. Synchronized.
     *
     * @param milliseconds The time interval to wait.
     */
    protected void waitFor(int milliseconds) {
        // Any thread calling this also waits while another holds mLock, for example during the 600
        // ms sleep of message 9 or the 250 ms sleep in connect.
        synchronized (mLock) {
            try {
                mLock.wait(milliseconds);
            } catch (InterruptedException e) {
                Log.w(TAG, "Sleeping interrupted: " + e);
            }
        }
    }

    /**
     * Clears services cached from the peer device.
     *
     * Use reflection to call BluetoothGatt.refresh().
     */
    private boolean refreshDeviceCache(){
        // Reflection is used because refresh is not part of the public BluetoothGatt API.
        // getMethod throws when the method is absent, and the catch turns that, or any invoke
        // failure, into false.
        try {
            BluetoothGatt localBluetoothGatt = mBluetoothGatt;
            if (localBluetoothGatt != null) {
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    Log.i(TAG, "Refreshing device cache...");
                    return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                }
            }
        } catch (Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * CHARACTERISTIC_CHANGED: Process new sensor data.
     */
    private void processData(String characteristic, byte[] value) {

        // The index in mDescriptorUUIDs picks the branch: 0 for tap, 1 for temperature, 2 for
        // accelerometer.
        int characteristicIdx = mDescriptorUUIDs.indexOf(characteristic);

        long time_now = System.currentTimeMillis();
        // One timestamp is shared by all characteristics. A temperature update at 1000 ms followed
        // by an accelerometer update at 1040 ms logs 40 ms for the accelerometer.
        long interval = time_now - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = time_now;

        switch (characteristicIdx) {
            case 0: { // Tap
                NativeHelper.getTapDirection(value);
                String direction = NativeHelper.getTapDirectionDescription(value);
                Log.i(TAG, "Detected tap: " + direction);
                break;
            }
            case 1: { // Temperature
                // The coefficients come from setModel. Index 0 of the result is stored as
                // temperature and index 1 as resistance.
                float[] tempValues = NativeHelper.processTemperatureData(value, mCoefficients);
                float temperature = tempValues[0];
                float resistance = tempValues[1];
                mTempDevice.setTemperature(temperature);
                mTempDevice.setResistance(resistance);
                break;
            }
            case 2: { // Accelerometer
                float[] accelerometerValues = NativeHelper.processAccelerometerData(value);
                float angleX = accelerometerValues[0];
                float angleY = accelerometerValues[1];
                float angleZ = accelerometerValues[2];
                break;
            }
        }

        // Log update time.
        Log.v(TAG, ThermometerTypes.ETEMP_BGC_NOTIFYING_LABEL[characteristicIdx]
                + ": "
                + interval
                + " ms, "
                + StringHelper.bytesToString(value, true));
        // The update event is posted for every notification, whichever branch ran.
        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(2, 5));
    }

    /**
     * The whole file is loaded at once and handed to a DataChunker built with 16. After the delay,
     * on the main looper, a read of pipe 0 and a 500 ms wait come first. The queues are then
     * cleared and notifications disabled, and the first chunk is written. Because the settings
     * queue is now empty, each later write callback (message 17) reaches nextFirmwareDataChunk and
     * sends the next chunk.
     */
    private void startFirmwareUpdate(String firmwareFile, int delay) {
        byte[] data = FirmwareHelper.fileToByteArray(getApplicationContext(), firmwareFile);
        mDataChunker = new DataChunker(data, 16);

        // Send the first chunk after the given delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dummy read.
                readCharacteristic(mDevicePipes.get(0));
                waitFor(500);
                cancelQueues();
                disableNotifications();
                byte[] next = mDataChunker.next();
                writeFirmwareData(next);
            }
        }, delay);
    }

    public void writeFirmwareData(byte[] value) {
        // The service is looked up before the null checks below, so it must already be among the
        // discovered services.
        BluetoothGattCharacteristic c =
                mBluetoothGatt.getService(UUID.fromString("b0388778-275b-11e8-b467-0ed5f89f718b")).getCharacteristic(UUID.fromString("b0388b2e-275b-11e8-b467-0ed5f89f718b"));
        if (mBluetoothAdapter == null || mBluetoothGatt == null || c == null) {
            Log.w(TAG, "BluetoothAdapter not initialized, Gatt is null or Pipe is null");
            return;
        }

        Log.i(TAG, "Writing firmware data (chunk): " + StringHelper.bytesToString(value, true));
        try {
            c.setValue(value);
            mBluetoothGatt.writeCharacteristic(c);
        } catch (SecurityException e) { }
    }

    private void finalizeFirmwareUpdate() {
        BluetoothGattCharacteristic c =
                mBluetoothGatt.getService(UUID.fromString("b0388778-275b-11e8-b467-0ed5f89f718b")).getCharacteristic(UUID.fromString("b0388e30-275b-11e8-b467-0ed5f89f718b"));
        if (mBluetoothAdapter == null || mBluetoothGatt == null || c == null) {
            Log.w(TAG, "BluetoothAdapter not initialized, Gatt is null or Pipe is null");
            return;
        }
        // Writes the single byte 3 to a second characteristic of the same service that carries the
        // chunks.
        byte[] value = new byte[] { 3 };
        try {
            c.setValue(value);
            mBluetoothGatt.writeCharacteristic(c);
        } catch (SecurityException e) { }
    }

    private void nextFirmwareDataChunk() {
        // Without a chunker this returns at once, so ordinary settings writes pass through message
        // 17 without effect here.
        if (mDataChunker == null) return;

        if (mDataChunker.hasNext()) {
            byte[] chunk = mDataChunker.next();
            writeFirmwareData(chunk);
            // For example, chunk 5 of 20 gives 5 / 20.0 * 100 = 25.0. With a dataLength of 1000
            // and 920 remaining, 80 is reported as written.
            float progress = mDataChunker.currentChunk / (float)mDataChunker.totalChunks * 100;
            float updateLength = mDataChunker.dataLength - mDataChunker.remainingLength;
            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(new Object[] {
                    12,
                    progress,
                    updateLength }));
        } else {
            // Once the chunks run out, the outcome is either a 100 percent event followed by the
            // reset and finalize write, or a -1/-1 event. The firmware fields are cleared in both
            // cases.
            if (mDataChunker.isDone()) {
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(new Object[] {
                        12,
                        100,
                        mDataChunker.dataLength }));
                // Finalize (reset) & terminate update process
                mDataChunker.reset();
                finalizeFirmwareUpdate();
            } else {
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(new Object[] {
                        12,
                        -1,
                        -1 }));
            }
            mFirmwareFile = null;
            mFirmwareData = null;
        }
    }

    /**
     * Lets clients in the same process cast the returned binder and call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public ThermometerService getService() {
            return ThermometerService.this;
        }
    }

}
