/*
 * Runs a bound Android service that finds a refractometer over Bluetooth LE, connects to it,
 * configures it and turns its data frames into EventBus sensor events. A scan filtered by the
 * model's service UUID leads to connect. Each GATT and adapter callback becomes a numbered message
 * for a private handler thread, and handleMessage drives service discovery and then a chain of
 * settings writes, notification descriptor writes and info reads, where each later step is started
 * by the callback of the one before. Frames from model 16 are AES-decrypted with a key that a
 * bundled JavaScript, run through Rhino, derives from an info frame; frames from model 18 are
 * parsed as plain bytes. onBind must run first, since it creates the handler thread and preference
 * helper, and initialize must run before scanning or connecting.
 */
package se.jalnobex.espressolog.android.refractometer;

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
import android.bluetooth.le.ScanRecord;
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

import com.faendir.rhino_android.RhinoAndroidHelper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.GattHelper;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.StringHelper;

import static android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED;
import static android.bluetooth.BluetoothAdapter.EXTRA_PREVIOUS_STATE;
import static android.bluetooth.BluetoothAdapter.EXTRA_STATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static se.jalnobex.espressolog.android.refractometer.RefractometerTypes.*;

/**
 * Implements Handler.Callback so that handleMessage runs on the looper of mBleHandler; the GATT
 * callbacks, the adapter receiver and the EventBus subscribers mostly forward work there, which
 * keeps connection state changes on one thread.
 */
public class RefractometerService extends Service implements Handler.Callback {

    private final static String TAG = RefractometerService.class.getSimpleName();

    /**
     * Monitor held around the pauses in connect, in message 9 and in
     * startServiceDiscoveryWithDelay, and waited on by waitFor. wait() releases it while waiting,
     * but Thread.sleep does not, so a sleeping holder blocks the others for the whole pause.
     */
    private final Object mLock = new Object();
    private final IBinder mBinder = new LocalBinder();

    private Context mContext;
    private Handler mHandler, mBleHandler;
    private PreferenceHelper mPreferenceHelper;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Single-thread executor that runs the keep-alive task when automatic measurement is on. It is
     * shut down in onDestroy and never recreated.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> mKeepAliveHandler;
    /**
     * Both handlers post to the main looper, so scan timeouts and connection timeouts run on the
     * main thread, not on the BLE handler thread.
     */
    private Handler mScanHandler = new Handler(Looper.getMainLooper());
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared when the connection timeout runs, or when a notification arrives and removes the
     * pending timeout.
     */
    private boolean mConnectionTimeoutRunnableIsRunning = false;

    /**
     * Set to true only by message 2 and to false by message 5, so it changes only after those
     * messages are handled on the BLE thread, not at the moment startScan or stopScan returns.
     */
    private boolean mScanning = false;
    /**
     * Set to true by message 9 and to false in setDisconnected; the read, write and notification
     * helpers refuse to act while it is false.
     */
    private boolean mConnected = false;
    // 0 = idle, 1 = scanning, 2 = connecting, 3 = connected
    private int mConnectionState = 0;

    private Refractometer mRefractometerDevice;
    /**
     * Filled per model in initializeDevice. discoverCharacteristicsForService sorts each
     * discovered characteristic against these three lists.
     */
    private ArrayList<String> mDescriptorUUIDs;//DFT_TDJ_NOTIFYING, DFT_R2_NOTIFYING
    private ArrayList<String> mPipeUUIDs;//DFT_TDJ_BGC_PIPES, DFT_R2_BGC_PIPES
    private ArrayList<String> mInfoUUIDs;//DFT_TDJ_BGC_INFO, DFT_R2_BGC_INFO
    /**
     * mTimestampConnected is set on message 9 and used by setDisconnected to log how long the link
     * lasted.
     */
    private long mTimestampConnected, mTimestampLastKeepAlive, mTimestampLastDataUpdate;

    private String mUUID, mLastErrorCode;
    /**
     * mLastCommand is set by sendCommand and chooses the failure text when an error frame arrives
     * on TX_6; mLastError holds the last error code from either model.
     */
    private int mLastError, mLastCommand;
    /**
     * Only mDeviceCalibrating has an explicit initializer; mDeviceReady starts false as a field
     * default.
     */
    private boolean mDeviceReady, mDeviceCalibrating = false;
    /**
     * The settings queue is drained first, each value written to pipe 1, then the descriptor
     * queue, then the read queue; each item is issued from the callback of the previous one
     * (messages 17, 18 and 16).
     */
    private Queue<byte[]> mSettingsQueue = new LinkedList<>();
    private Queue<BluetoothGattCharacteristic> mDescriptorQueue = new LinkedList<>();
    private Queue<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
    /**
     * Positional list: index i holds the characteristic whose UUID sits at position i of
     * mPipeUUIDs, or null until discovery finds it.
     */
    private ArrayList<BluetoothGattCharacteristic> mDevicePipes = new ArrayList<>();
    private ArrayList<BluetoothGattCharacteristic> mNotifyingCharacteristics = new ArrayList<>();
    private CountDownTimer mShutDownTimer;
    /**
     * -1 means no shutdown timer is running; otherwise the seconds left, updated only while
     * connected.
     */
    private long mSecondsUntilShutDown = -1;
    /**
     * mMeasTimes is the number of readings asked for by measure; mMeasCount is the 1-based number
     * of the current reading.
     */
    private int mMeasTimes=1, mMeasCount=1;
    /**
     * processData fills index 1 with prism temperature, 2 with refractive index and 3 with TDS;
     * measure replaces the array before each run.
     */
    private float[] mMeasResponse= new float[4];

    /**
     * Set from a TX_3 info frame through the script's getKey; decrypt of TX_1 frames fails until
     * it is set.
     */
    private byte[] mDeviceEncKey;
    private org.mozilla.javascript.Context mRhinoContext;
    private Scriptable mRhinoScope;
    private Function mJsGetKey, mJsGetHardwareRev, mJsGetModel, mJsGetFormula;

    /**
     * Action 0 restarts a 1800-second countdown (30 minutes) after which the device is
     * disconnected; action 1 stops it. Cancelling first keeps only one timer alive.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnEvent event) {
        switch (event.getAction()) {
            case 0:
                cancelShutDownTimer();
                mShutDownTimer = setShutDownTimer(1800).start();
                break;
            case 1:
                cancelShutDownTimer();
                break;
        }
    }

    /**
     * Runs on the thread that posted the event. Target 0 or 5 is accepted: action 22 connects to
     * the address in the message, 3 sends message 12, 1 restarts scanning when the device reports
     * support, and 9 or 10 send message 3, which stops the scan and resets the state.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        switch(event.getTarget()) {
            case 0:
            case 5:
                switch(event.getAction()) {
                    case 22:
                        String address = event.getMessage();
                        Log.v(TAG, "address=" + address);
                        // A bonded device is preferred; getRemoteDevice builds a handle for an
                        // address that is not bonded.
                        BluetoothDevice device = getBondedDeviceByAddress(address);
                        if(device == null) device = mBluetoothAdapter.getRemoteDevice(address);
                        // Stopping with false keeps the connection state so the next line can set
                        // it to connecting.
                        if(mScanning) scanStop(false);
                        mConnectionState = 2;
                        connect(device);
                        break;
                    case 3:
                        mBleHandler.sendEmptyMessage(12);
                        break;
                    case 1:
                        if(mRefractometerDevice.getSupport()) {
                            mBleHandler.sendEmptyMessage(7);
                        }
                        break;
                    case 10:
                    case 9:
                        mBleHandler.sendEmptyMessage(3);
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Returned from onBind so a client in the same process can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public RefractometerService getService() {
            return RefractometerService.this;
        }
    }

    /**
     * Chooses the service UUID that scan filters on and onScanResult compares against. A model
     * other than 16, 18 or 0 leaves mUUID as it was.
     */
    public void setModel(int model) {
        Log.v(TAG, "model=" + model);
        switch(model) {
            case 16:
                mUUID = RefractometerTypes.UUID_DFT_TDJ_ADV;
                break;
            case 18:
                mUUID =  RefractometerTypes.UUID_DFT_R2;
                break;
            case 0:
                mUUID = "00000000-0000-0000-0000-000000000000";
                break;
        }
    }

    /**
     * Stores the context and device, sets the scan UUID from the device model, and fetches the
     * Bluetooth manager, adapter and LE scanner, returning false at the first one that is missing.
     * The manager is fetched only once across calls; the adapter and scanner are fetched on each
     * call.
     */
    public boolean initialize(Context context, Refractometer device) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mRefractometerDevice = device;
        setModel(device.getModel());

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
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
     * Stops the scan and, when asked, returns the state to idle. The stopScan call is skipped
     * while the adapter is off or turning off, but message 5 is sent in every case, so mScanning
     * is cleared and the stop event posted either way.
     */
    private void scanStop(boolean resetConnectionState) {
        Log.i(TAG, "[Scanner] scanning: " + "OFF");

        if(resetConnectionState) {
            mConnectionState = 0;
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            int state = mBluetoothAdapter.getState();
            if (state != BluetoothAdapter.STATE_TURNING_OFF &&
                    state != BluetoothAdapter.STATE_OFF) {
                if(mScanner != null) {
                    try {
                        mScanner.stopScan(mScanCallback);
                    } catch(SecurityException ignored) {}
                }
            }
        }
        mBleHandler.sendEmptyMessage(5);
    }

    /**
     * Returns the first bonded device whose address contains the given text, so a partial address
     * can match. It returns null when nothing matches or when permission is missing.
     */
    private BluetoothDevice getBondedDeviceByAddress(String address) {
        try {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().contains(address)) {
                        String deviceName = device.getName();
                        Log.i(TAG, "getBondedDevice() - device=" + deviceName + " address=" + address);
                        return device;
                    }
                }
            }
        } catch(SecurityException ignored) {}
        return null;
    }

    /**
     * Accepts any device when no paired refractometer is stored. Otherwise it compares the
     * address, ignoring case, with the second element of the stored array, and returns true only
     * on a match.
     */
    private boolean getPairedDevice(String address) {
        String[] paired = mPreferenceHelper.getStringArray("pref_paired_refractometer_data");
        String pairedAddress = paired != null ? paired[1].toLowerCase() : null;
        if (pairedAddress != null) {
            Log.i(TAG, "Device address: " + address.toLowerCase() + " == " + pairedAddress + " (paired)");
            if(address.toLowerCase().equals(pairedAddress)) return true;
            return false;
        }
        return true;
    }

    /**
     * period is in seconds: scan(30) posts the timeout 30000 ms ahead, and when it fires it calls
     * scanStop(true). Any earlier timeout is removed first so only one is pending.
     */
    public void scan(final int period) {
        mScanHandler.removeCallbacks(mScanTimeoutRunnable);
        mScanHandler.postDelayed(mScanTimeoutRunnable, period * 1000);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

        // mUUID must already be set by setModel, since the scan filter only reports devices that
        // advertise this service UUID.
        ParcelUuid parcelUuid = ParcelUuid.fromString(mUUID);
        Log.v(TAG, "/UUID " + parcelUuid);
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);

        if(mScanner == null) mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        try {
            // Message 2 is sent only if startScan does not throw, so a permission failure leaves
            // the scanning state unchanged.
            mScanner.startScan(filters, settings, mScanCallback);
            mBleHandler.sendEmptyMessage(2);
        } catch(SecurityException ignored) {}
    }

    /**
     * Reads up to three advertising structures in a fixed order: type 0x01, then 0x09, then 0xFF,
     * which is -1 as a signed byte. Each structure starts with a length byte that counts the type
     * byte plus the payload, so each payload loop runs len - 1 times from i = 1. For example, 05
     * 09 41 42 43 44 gives the name "ABCD". The idx bounds checks stop reading at the end of
     * truncated data.
     */
    private Object[] parseAdvertisementData(byte[] data) {
        StringBuilder name = new StringBuilder();
        byte[] manufacturerSpecificData = null;
        int idx = 0;
        int serviceUUIDs = 0;
        byte len = idx < data.length ? data[idx++] : 0;
        if(len > 0 && idx < data.length && data[idx++] == 0x01) {
            for(int i=1; i < len && idx < data.length; i++) {
                serviceUUIDs |= ((data[idx++] << 8));
            }
        }
        len = idx < data.length ? data[idx++] : 0;
        if(len > 0 && idx < data.length && data[idx++] == 0x09) {
            for(int i=1; i < len && idx < data.length; i++) {
                name.append(Character.toString((char) data[idx++]));
            }
        }
        len = idx < data.length ? data[idx++] : 0;
        if(len > 0 && idx < data.length && data[idx++] == -1) {
            // The array gets len bytes but only len - 1 are copied, so its last byte stays zero.
            manufacturerSpecificData = new byte[len];
            for(int i=1; i < len && idx < data.length; i++) {
                manufacturerSpecificData[i-1] = data[idx++];
            }
        }
        return new Object[] { serviceUUIDs, name.toString(), manufacturerSpecificData };
    }

    /**
     * Ends a scan that found nothing in time and returns the connection state to idle.
     */
    private Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            scanStop(true);
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();
            ScanRecord scanRecord = result.getScanRecord();
            List<ParcelUuid> uuids = scanRecord.getServiceUuids();

            if(uuids != null) {
                String uuid = uuids.get(0).toString();
                Log.v(TAG, "Advertised RSSI: " + rssi + ", UUID: " + uuid);
                if(uuid.equals(mUUID)) {
                    BluetoothDevice device = result.getDevice();
                    String address = device.getAddress();

                    // Returning here leaves the scan running so another matching device can still
                    // be found.
                    if(!getPairedDevice(address)) return;

                    // The timeout is removed before stopping so it cannot reset the state to idle
                    // after the connect has begun.
                    mScanHandler.removeCallbacks(mScanTimeoutRunnable);

                    try {
                        mScanner.stopScan(mScanCallback);
                        mBleHandler.sendEmptyMessage(5);
                    } catch(SecurityException ignored) {}

                    mConnectionState = 2;

                    RefractometerService.this.connect(device);
                }
            } else {
                byte[] scanData = scanRecord.getBytes();
                Object[] scanDataParsed = parseAdvertisementData(scanData);

                String deviceName = (String) scanDataParsed[1];
                byte[] manufacturerSpecificData = (byte[]) scanDataParsed[2];

                StringBuilder str = new StringBuilder();
                str.append("Advertised ");
                str.append("RSSI: ").append(rssi);
                str.append(", localName: ").append(deviceName);
                str.append(", manufacturerData: ").append(
                        StringHelper.bytesToString(manufacturerSpecificData, true));
                Log.v(TAG, str.toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            // Every failure is forwarded to the handler, where it is logged. Failures other than
            // already-started also end the scan.
            if(errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                mBleHandler.sendMessage(setMessageValue(6, errorCode));
            } else {
                mBleHandler.sendMessage(setMessageValue(6, errorCode));
                mScanHandler.removeCallbacks(mScanTimeoutRunnable);
                scanStop(true);
            }
        }
    };

    /**
     * Checks the adapter and state when called, then starts a 30-second scan after initialDelay
     * milliseconds. The checks are not repeated when the delayed task runs.
     */
    public void scanInit(final int initialDelay) {
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mConnected && !mScanning) {
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scan(30);
                }
            }, initialDelay);
        }
    }

    /**
     * These callbacks run on a Binder thread. Each one only posts a message to mBleHandler, so the
     * real work runs in order on the BLE handler thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    mBleHandler.sendEmptyMessage(9);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                    mBleHandler.sendMessage(setMessageValue(14, status));
                    break;
                // Message 11 (clear state, post event) is queued before any close (13) or rescan
                // (7). GATT_SUCCESS closes without a rescan; remote termination and internal error
                // close and rescan; a connection timeout rescans without closing; any other status
                // does neither.
                case BluetoothProfile.STATE_DISCONNECTED:
                    mBleHandler.sendEmptyMessage(11);

                    boolean shouldCloseGatt = false;
                    boolean shouldRestartScanner = true;
                    switch(status) {
                        case BluetoothGatt.GATT_SUCCESS:
                            Log.w(TAG, "STATUS__GATT_SUCCESS");
                            shouldCloseGatt = true;
                            shouldRestartScanner = false;
                            break;
                        case RefractometerTypes.STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION: // BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION
                            Log.w(TAG, "STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION");
                            shouldCloseGatt = true;
                            break;
                        case RefractometerTypes.STATUS__BLE_HCI_CONNECTION_TIMEOUT: // BLE_HCI_CONNECTION_TIMEOUT
                            Log.w(TAG, "STATUS__BLE_HCI_CONNECTION_TIMEOUT");
                            break;
                        case RefractometerTypes.STATUS__GATT_INTERNAL_ERROR: // default Gatt error
                            Log.w(TAG, "STATUS__GATT_INTERNAL_ERROR");
                            shouldCloseGatt = true;
                            break;
                        default:
                            shouldRestartScanner = false;
                            break;
                    }
                    if(shouldCloseGatt) {
                        mBleHandler.sendEmptyMessage(13);
                    }
                    if(shouldRestartScanner) {
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.sendEmptyMessage(10);
            }
            else {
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
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.obtainMessage(16, characteristic).sendToTarget();
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Message message = mBleHandler.obtainMessage(15, characteristic);
            Bundle bundle = new Bundle();
            // The value is copied now because the characteristic object is reused, and its value
            // can change before the handler thread reads it.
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
     * Closes any previous GATT client under the lock and pauses 250 ms before opening a new one
     * with autoConnect false, which asks for a direct connection. It returns false only when the
     * adapter or device is missing; the outcome of connectGatt is reported later through
     * mGattCallback.
     */
    public boolean connect(final BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or BluetoothDevice is null.");
            return false;
        }
        synchronized (mLock) {
            if(mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.close();
                } catch(SecurityException ignored) {}
                mBluetoothGatt = null;
                try {
                    Log.i(TAG, "Sleep " + 250 + " ms...");
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {}
            }
        }
        try {
            mBluetoothDevice = device;
            mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
        } catch(SecurityException ignored) {}
        return true;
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
     * Order matters: notifications are disabled while mConnected is still true, because
     * setCharacteristicNotification refuses to act once setDisconnected has cleared it. Local
     * state is reset right after disconnect() without waiting for the disconnected callback.
     */
    public void disconnect() {
        cancelQueues();
        disableNotifications();
        mRefractometerDevice.getModel();
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                setDisconnected();
            } catch(SecurityException ignored) {}
        }
    }

    private void cancelQueues() {
        mDescriptorQueue.clear();
        mSettingsQueue.clear();
        mReadQueue.clear();
    }

    /**
     * Turns off each recorded characteristic and then forgets them all, so a later disconnect does
     * not try again.
     */
    private void disableNotifications() {
        if(!mNotifyingCharacteristics.isEmpty()) {
            for (BluetoothGattCharacteristic c : mNotifyingCharacteristics) {
                setCharacteristicNotification(c, false);
            }
            mNotifyingCharacteristics.clear();
        }
    }

    /**
     * Cancels the keep-alive task, the connection timeout and the scan timeout, then resets the
     * device and the flags. When a link was up it stores the last-seen time and logs its length as
     * mm:ss; for example 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05".
     */
    private void setDisconnected() {
        if(mKeepAliveHandler != null) mKeepAliveHandler.cancel(true);
        if(mTimeoutHandler != null) mTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
        if(mScanHandler != null) mScanHandler.removeCallbacks(mScanTimeoutRunnable);
        if (mConnected) {
            long now = System.currentTimeMillis();
            long diff = now - mTimestampConnected;
            String hms = String.format("%02d:%02d",
                    MILLISECONDS.toMinutes(diff),
                    MILLISECONDS.toSeconds(diff) - MINUTES.toSeconds(MILLISECONDS.toMinutes(diff))
            );
            mPreferenceHelper.putLong("pref_device_last_seen", now);
            Log.v(TAG, "BLE__CONNECTION_LENGTH: " + hms);
        }
        mRefractometerDevice.reset();
        mConnected = false;
        mConnectionState = 0;
        mDeviceReady = false;
        // Clearing the device lets message 9 recognise a connect callback that arrives after a
        // disconnect.
        mBluetoothDevice = null;
    }

    /**
     * Drops the connection and scans again 640 ms later.
     */
    private Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
            scanInit(640);
            mConnectionTimeoutRunnableIsRunning = false;
        }
    };

    /**
     * Refreshes the GATT cache through reflection before closing, so the next connection discovers
     * services anew. mBluetoothGatt must be non-null here.
     */
    private void close() {
        synchronized (mLock) {
            if (refreshDeviceCache()) Log.i(TAG, "Cache refreshed.");
            try {
                mBluetoothGatt.close();
            } catch(SecurityException ignored) {}
            mBluetoothGatt = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The BLE handler thread and EventBus registration exist only while bound. onUnbind
        // reverses the receiver, thread and EventBus steps.
        registerReceiver(mBluetoothAdapterStateReceiver,  new IntentFilter(ACTION_STATE_CHANGED));
        // A new handler thread is started on each bind; onUnbind quits its looper.
        HandlerThread handlerThread = new HandlerThread("BleThread_Refractometer");
        handlerThread.start();
        mBleHandler = new Handler(handlerThread.getLooper(), this);
        mPreferenceHelper = new PreferenceHelper(this);
        EventBus.getDefault().register(this);
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(mBluetoothAdapterStateReceiver);
        EventBus.getDefault().unregister(this);
        // The close is posted before quitSafely so it still runs: quitSafely delivers messages
        // that are already due and drops only those scheduled for later.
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
        // The executor cannot be restarted, so keep-alive scheduling stops working after this.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Reads the int stored under "value_<what>", for example "value_6" for message 6. It must be
     * given the same what that setMessageValue used, or it reads 0.
     */
    private int getMessageValue(Message msg, int what) {
        String key = String.format("value_%d", what);
        return msg.getData().getInt(key);
    }

    /**
     * Wraps one int in a bundle under a key built from the message code, for example what 19 gives
     * the key "value_19".
     */
    private Message setMessageValue(int what, int value) {
        String key = String.format("value_%d", what);
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        return msg;
    }

    /**
     * Runs on the BLE handler thread. It returns true for every message, which marks each one
     * handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 2:
                Log.i(TAG, "Scanning: " + "ON");
                mScanning = true;
                mConnectionState = 1;
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                        5,
                        8
                ));
                break;
            case 5:
                Log.i(TAG, "Scanning: " + "OFF");
                mScanning = false;
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                        5,
                        11
                ));
                break;
            // Rescans after a 640 ms delay, as long as scanInit's checks pass.
            case 7:
                scanInit(640);
                break;
            case 3:
                scanStop(true);
                break;
            case 6:
                int scanErrCode = getMessageValue(msg, 6);
                Log.e(TAG, "Scan failed with error code: " + scanErrCode);
                break;
            case 4:
                scanStop(false);
                break;
            // A null device means setDisconnected already ran, so this connect is stale and its
            // GATT client is closed. Otherwise the link is recorded, and discovery starts after a
            // 600 ms pause that blocks this thread and holds mLock.
            case 9:
                if(mBluetoothDevice == null) {
                    Log.e(TAG, "Device received notification after disconnection.");
                    if (refreshDeviceCache()) Log.i(TAG, "Cache refreshed.");
                    try {
                        mBluetoothGatt.close();
                    } catch(SecurityException ignored) {}
                }
                else {
                    mTimestampConnected = System.currentTimeMillis();
                    mPreferenceHelper.putLong("pref_device_last_seen", mTimestampConnected);
                    mConnected = true;
                    mConnectionState = 3;
                    try {
                        String deviceName = mBluetoothDevice.getName();
                        mRefractometerDevice.setName(deviceName);
                    } catch(SecurityException ignored) {}
                    mRefractometerDevice.setAddress(mBluetoothDevice.getAddress());
                    EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                            5, 2
                    ));
                    synchronized (mLock) {
                        try {
                            Log.i(TAG, "Sleep " + 600 + " ms...");
                            Thread.sleep(600);
                        } catch (InterruptedException ignored) {}

                        try {
                            mBluetoothGatt.discoverServices();
                        } catch(SecurityException ignored) {}
                    }
                }
                break;
            // Runs after service discovery succeeds. Model 16 loads the script first, because
            // frames from TX_3 need its functions. Both models start without automatic measurement
            // and with an interval of 3 seconds.
            case 10: {
                int model;
                model = mRefractometerDevice.getModel();
                switch (model) {
                    case 18:
                        initializeDevice(18, false, 3);
                        break;
                    case 16:
                        initRhino(null);
                        initializeDevice(16, false, 3);
                        break;
                }
                break;
            }
            case 0:
                mDeviceReady = true;
                break;
            // Carries the status from a connecting or disconnecting transition.
            case 14:
                int connectErrCode = getMessageValue(msg, 14);
                Log.e(TAG, "Scan failed with error code: " + connectErrCode);
                break;
            case 11:
                setDisconnected();
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                        5,
                        4
                ));
                break;
            case 12:
                // Models 16 and 18 disconnect on message 12 (a disconnect request or a failed
                // service discovery).
                if(mRefractometerDevice.getModel() == 16 || mRefractometerDevice.getModel() == 18) {
                    disconnect();
                }
                break;
            // Sent after a disconnect whose status calls for releasing the GATT client.
            case 13:
                close();
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                        5,
                        4
                ));
                break;
            // Handles a notification using the byte copy taken in the callback. The work is posted
            // back to this same thread, so it runs after the messages already queued. A pending
            // connection timeout is cancelled, then the UUID chooses encrypted (model 16 lists and
            // TX_3) or plain (model 18 list) parsing.
            case 15: {
                BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) msg.obj;
                final String uuid = chara.getUuid().toString();
                final byte[] value = msg.getData().getByteArray("value_15");

                Log.v(TAG, uuid + ": " + StringHelper.bytesToString(value, true));

                mBleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnectionTimeoutRunnableIsRunning) {
                            mTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
                            mConnectionTimeoutRunnableIsRunning = false;
                        }

                        if(Arrays.asList(DFT_TDJ_NOTIFYING).contains(uuid) || uuid.equals(UUID_DFT_TDJ_TX_3)) {
                            processEncryptedData(uuid, value);
                        }
                        if(Arrays.asList(DFT_R2_NOTIFYING).contains(uuid)) {
                            processData(uuid, value);
                        }
                    }
                });
                break;
            }
            // Handles a read result. The value is copied before the work is deferred, and the next
            // queued read is issued at once, so info reads go one at a time, each after the
            // previous result.
            case 16: {
                BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) msg.obj;
                final String uuid = chara.getUuid().toString();
                final byte[] value = new byte[chara.getValue().length];
                System.arraycopy(chara.getValue(), 0, value, 0, chara.getValue().length);

                mBleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(uuid.equals(UUID_BLE_SERIAL)) setSerial(value);
                        if(uuid.equals(UUID_BLE_FIRMWARE)) setFirmware(value);
                        if(uuid.equals(UUID_BLE_BATTERY)) setBattery(value);
                        if(Arrays.asList(DFT_TDJ_NOTIFYING).contains(uuid) || uuid.equals(UUID_DFT_TDJ_TX_3)) {
                            processEncryptedData(uuid, value);
                        }
                        if(Arrays.asList(DFT_R2_NOTIFYING).contains(uuid)) {
                            processData(uuid, value);
                        }
                        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                                5,
                                13
                        ));
                    }
                });

                if(!nextReadQueueItem()) {
                    mRefractometerDevice.getModel();
                }
                break;
            }
            // Any finished write, including a command written by sendCommand, pulls the next
            // settings value. Once that queue is empty it moves on to enabling notifications.
            case 17: {
                BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) msg.obj;
                if(!nextSettingsQueueItem()) nextDescriptorQueueItem();
                break;
            }
            // After each descriptor write the next one follows; when none are left the info reads
            // begin.
            case 18: {
                if(!nextDescriptorQueueItem()) nextReadQueueItem();
                break;
            }
            // Stores the RSSI value carried in the bundle.
            case 19: {
                int rssiValue = getMessageValue(msg, 19);
                mRefractometerDevice.setRSSI(rssiValue);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Adapter state changes: reaching OFF directly from a state other than TURNING_OFF or OFF is
     * treated as a disconnect, so the normal ON, TURNING_OFF, OFF path does not send message 11
     * here. Turning ON restarts scanning if the device reports support. Missing extras default to
     * OFF.
     */
    private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int prevState = intent.getIntExtra(EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Log.i(TAG, "Adapter: " + stateToString(state));
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    if(prevState != BluetoothAdapter.STATE_TURNING_OFF &&
                            prevState != BluetoothAdapter.STATE_OFF) {
                        mBleHandler.sendEmptyMessage(11);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if(mRefractometerDevice.getSupport()) {
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;
                default:
                    break;
            }
        }

        // Gives a log label, and for any other state its number, such as "UNKNOWN (42)".
        private String stateToString(int state) {
            switch(state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
            }
            return "UNKNOWN (" + state + ")";
        }
    };

    /**
     * Runs on the scheduler thread at the rate set in initializeDevice; it records the time and
     * logs.
     */
    public void keepAlive() {
        mTimestampLastKeepAlive = System.currentTimeMillis();
        Log.w(TAG, "BLE__KEEP_ALIVE");
        mRefractometerDevice.getModel();
    }

    public long getShutDownTimer() {
        return mSecondsUntilShutDown;
    }
    /**
     * Returns an unstarted timer that ticks once a second; seconds = 1800 gives 1800000 ms. While
     * connected it records the seconds left and logs each multiple of ten. When it ends it
     * disconnects.
     */
    private CountDownTimer setShutDownTimer(int seconds) {
        return new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mConnected) {
                    mSecondsUntilShutDown = millisUntilFinished / 1000;
                    if(mSecondsUntilShutDown % 10 == 0) {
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
    /**
     * Also resets the remaining time to -1, which getShutDownTimer returns while no timer runs.
     */
    private void cancelShutDownTimer() {
        if(mShutDownTimer != null) {
            mShutDownTimer.cancel();
            mShutDownTimer = null;
            mSecondsUntilShutDown = -1;
        }
    }

    /**
     * Pauses the given number of milliseconds while holding mLock, then asks the GATT client to
     * discover services.
     */
    private void startServiceDiscoveryWithDelay(long waitTime) {
        synchronized (mLock) {
            try {
                Log.i(TAG, "Sleep " + waitTime + "ms...");
                Thread.sleep(waitTime);
            } catch (InterruptedException ignored) {}
            try {
                mBluetoothGatt.discoverServices();
            } catch(SecurityException ignored) {}
        }
    }

    /**
     * Picks the UUID lists and settings queue for model 16 or 18 and sorts the characteristics
     * that were discovered. It then starts the chain: the first setting when there are settings,
     * otherwise the first descriptor. With automaticMeasurement true, keepAlive runs at once and
     * then every connectionInterval seconds.
     */
    public void initializeDevice(int model, boolean automaticMeasurement, int connectionInterval) {
        switch (model) {
            case 16:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(DFT_TDJ_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(DFT_TDJ_BGC_PIPES));
                // Null placeholders give the list the size that
                // discoverCharacteristicsForService's set(idx, ...) needs; set on an index past
                // the end would throw.
                for (int i = 0; i < DFT_TDJ_BGC_PIPES.length; i++) mDevicePipes.add(null);
                mInfoUUIDs = new ArrayList<>(Arrays.asList(DFT_TDJ_BGC_INFO));
                mSettingsQueue = mRefractometerDevice.getDeviceSettings(16);
                break;
            case 18:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(DFT_R2_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(DFT_R2_BGC_PIPES));
                for (int i = 0; i < DFT_R2_BGC_PIPES.length; i++) mDevicePipes.add(null);
                mInfoUUIDs = new ArrayList<>(Arrays.asList(DFT_R2_BGC_INFO));
                mSettingsQueue = mRefractometerDevice.getDeviceSettings(18);
                break;
        }

        discoverServices();

        if(mSettingsQueue.isEmpty()) {
            nextDescriptorQueueItem();
        }
        else {
            nextSettingsQueueItem();
        }
        if (automaticMeasurement) {
            Runnable keepAliveRunnable = new Runnable() {
                @Override
                public void run() {
                    keepAlive();
                }
            };
            mKeepAliveHandler = mScheduler.scheduleAtFixedRate(
                    keepAliveRunnable,
                    0,
                    connectionInterval,
                    TimeUnit.SECONDS
            );
        }
    }

    /**
     * Walks the services cached by the finished discovery; it does not issue a new GATT request.
     */
    private void discoverServices() {
        for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
            discoverCharacteristicsForService(gattService);
        }
    }

    /**
     * One characteristic can join several groups: the descriptor queue, the pipe slot matching its
     * position in mPipeUUIDs, and the read queue.
     */
    private void discoverCharacteristicsForService(BluetoothGattService gattService) {
        for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
            String uuid = chara.getUuid().toString();
            if (mDescriptorUUIDs.contains(uuid)) mDescriptorQueue.add(chara);
            if (mPipeUUIDs.contains(uuid)) {
                int idx = mPipeUUIDs.indexOf(uuid);
                mDevicePipes.set(idx, chara);
            }
            if (mInfoUUIDs.contains(uuid)) mReadQueue.add(chara);
        }
    }
    /**
     * Returns false when the queue is empty or enabling fails, which lets the caller move on to
     * the read queue.
     */
    private boolean nextDescriptorQueueItem() {
        BluetoothGattCharacteristic chara = mDescriptorQueue.poll();
        return chara != null && setCharacteristicNotification(chara, true);
    }

    /**
     * Settings always go to pipe 1, which must have been found during discovery. It returns false
     * when no settings are left.
     */
    private boolean nextSettingsQueueItem() {
        byte[] value = mSettingsQueue.poll();
        if(value != null) {
            Log.i(TAG, "Setting written, value: " + StringHelper.bytesToString(value, true));
            BluetoothGattCharacteristic pipe = mDevicePipes.get(1);
            return writeCharacteristic(pipe, value);
        }
        return false;
    }

    /**
     * Returns false when no reads are left or the read could not be issued.
     */
    private boolean nextReadQueueItem() {
        BluetoothGattCharacteristic chara = mReadQueue.poll();
        return chara != null && readCharacteristic(chara);
    }

    /**
     * Issues the read and then blocks this thread 250 ms; the value arrives later through
     * onCharacteristicRead as message 16. It returns false when not connected, when the
     * characteristic is null, or when permission is missing.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic chara) {
        if (mBluetoothGatt == null || chara == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (1)");
            return false;
        }
        try {
            mBluetoothGatt.readCharacteristic(chara);
        } catch(SecurityException e) {
            return false;
        }
        waitFor(250);
        return true;
    }

    /**
     * Sets the value and issues the write; completion arrives as message 17. It returns true both
     * on success and when the preconditions fail, and false only on a SecurityException.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic chara, byte[] value) {
        if (mBluetoothGatt == null || chara == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (2)");
            return true;
        }
        Log.i(TAG, "writeCharacteristic() - uuid=" + chara.getUuid().toString() +
                " value=" + StringHelper.bytesToString(value, true));
        try {
            chara.setValue(value);
            mBluetoothGatt.writeCharacteristic(chara);
        } catch(SecurityException e) {
            return false;
        }
        return true;
    }

    /**
     * Looks the characteristic up by service and characteristic UUID strings, which must be in
     * full 128-bit form for UUID.fromString. It then reads and waits 250 ms like the overload
     * above.
     */
    public boolean readCharacteristic(String serviceUUID, String charaUUID) {
        if (mBluetoothGatt != null && charaUUID != null && mConnected) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(charaUUID));
            try {
                mBluetoothGatt.readCharacteristic(chara);
            } catch(SecurityException e) {
                return false;
            }
            waitFor(250);
            return true;
        }
        Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (3)");
        return false;
    }
    /**
     * Same lookup as the read overload; it returns true in every case.
     */
    public boolean writeCharacteristic(String serviceUUID, String charaUUID, byte[] value) {
        if (mBluetoothGatt != null && charaUUID != null && mConnected) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(charaUUID));
            try {
                chara.setValue(value);
                mBluetoothGatt.writeCharacteristic(chara);
            } catch(SecurityException ignored) {}
            return true;
        }
        Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (4)");
        return true;
    }

    /**
     * Notification is preferred when a characteristic supports both. It returns null when it
     * supports neither.
     */
    public byte[] getCharacteristicProperties(BluetoothGattCharacteristic chara) {
        final int charaProp = chara.getProperties();

        byte[] notifyOrIndicate;
        if ((charaProp & PROPERTY_NOTIFY) > 0) {
            notifyOrIndicate = ENABLE_NOTIFICATION_VALUE;
        }
        else if ((charaProp & PROPERTY_INDICATE) > 0) {
            notifyOrIndicate = ENABLE_INDICATION_VALUE;
        }
        else {
            Log.e(TAG, "Characteristic does not have notify or indicate properties");
            return null;
        }
        return notifyOrIndicate;
    }

    /**
     * Turns notification on or off locally, then writes the descriptor whose UUID matches the 2902
     * short code from GattHelper (client characteristic configuration): the notify or indicate
     * value to enable, 00 00 to disable. It pauses 100 ms after each such write, and the
     * descriptor callback moves the queue on.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic chara, boolean enabled) {
        if (mBluetoothGatt == null || chara == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (5)");
            return false;
        }
        try {
            mBluetoothGatt.setCharacteristicNotification(chara, enabled);
        } catch(SecurityException e) {
            return false;
        }
        for (BluetoothGattDescriptor d : chara.getDescriptors()) {
            if (d.getUuid().toString().equals(GattHelper.uuidStringFromShortCode16("2902"))) {
                byte[] notifyOrIndicate = getCharacteristicProperties(chara);
                byte[] descriptorValue = (!enabled) ? new byte[] {0x00, 0x00} : notifyOrIndicate;
                try {
                    d.setValue(descriptorValue);
                    mBluetoothGatt.writeDescriptor(d);
                } catch(SecurityException e) {
                    return false;
                }

                byte[] actualValue = d.getValue();
                if(actualValue == notifyOrIndicate) {
                	mNotifyingCharacteristics.add(chara);
                }

                Log.i(TAG, "setCharacteristicNotification() - enabled=" + ( (enabled) ? "yes" : "no") +
                        " value=" + StringHelper.bytesToString(actualValue, true));
                waitFor(100);
            }
        }
        return true;
    }

    /**
     * Uses the first byte as a signed value; 0x50 gives 80. An empty or null array is ignored.
     */
    public void setBattery(byte[] data) {
        if (data == null || data.length == 0) return;
        byte value = data[0];
        int level = value;
        Log.i(TAG, "Battery = " + level);
        mRefractometerDevice.setBattery((int) value);
    }
    /**
     * Formats each byte as two uppercase hex digits, negative bytes as unsigned; {0x1A, (byte)
     * 0xFF} gives "1AFF".
     */
    public void setSerial(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        String value = sb.toString();
        Log.i(TAG, "Serial = " + value);
        mRefractometerDevice.setSerial(value);
    }
    /**
     * Decodes the whole value as US-ASCII text.
     */
    public void setFirmware(byte[] data) {
        String value = new String(data, US_ASCII);
        Log.i(TAG, "Firmware = " + value);
        mRefractometerDevice.setFirmware(value);
    }

    /**
     * Blocks the calling thread for up to the given time while releasing mLock, so other threads
     * can take the lock during the wait.
     */
    protected void waitFor(int milliseconds) {
        synchronized (mLock) {
            try {
                mLock.wait(milliseconds);
            } catch(InterruptedException e) {
                Log.w(TAG, "Sleeping interrupted: " + e);
            }
        }
    }
    /**
     * Calls the hidden refresh method of BluetoothGatt by reflection. It returns false when there
     * is no client or when any exception occurs.
     */
    private boolean refreshDeviceCache() {
        try {
            if (mBluetoothGatt != null) {
                Method localMethod = mBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    Log.i(TAG, "Refreshing device cache...");
                    return ((Boolean) localMethod.invoke(mBluetoothGatt));
                }
            }
        }
        catch (final Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }


    /**
     * Parses model 18 frames by the bytes at 3 to 5: -2 or -1 at index 3 is an error with its code
     * at 4; 03 00 at 4 and 5 is a status in byte 6; 06 01 carries temperatures; 07 02 carries TDS
     * and refractive index. Frames shorter than 5 bytes are ignored.
     */
    private void processData(String UUID, byte[] data) {

        float dewPointRaw, thermRaw;
        float samplePrismTempC, sampleTankTempC;
        float measurementTds, measurementRI;
        long timestamp;

        timestamp = System.currentTimeMillis();

        if (data == null || data.length < 5) return;

        if (data[3] == -2 || data[3] == -1) {
            mLastError = data[4];
            mDeviceCalibrating=false;
            ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                    5, 18
            );
            mEvent.setMessage("General Error");
            String errorUpperCase = describe(DFT_R2_ERROR_DESC, mLastError).toUpperCase();
            mEvent.setError(mLastError);
            Log.e(TAG, "/ERROR /CODE " + mLastError + " /" + errorUpperCase.replace(" ","_"));
            EventBus.getDefault().post(mEvent);
        }
        else if (data.length >= 7 && data[4] == 0x03 && data[5] == 0x00) {
            switch (data[6]) {
                case 0x00:
                    Log.i(TAG, "/TEST /END");
                    break;
                case 0x01:
                    Log.i(TAG, "/CAL /END");
                    mDeviceCalibrating=false;
                    break;
                case 0x04:

                    Log.i(TAG, "/TEST_AVERAGE /START");
                    break;
                case 0x05:
                    Log.i(TAG, "/TEST_AVERAGE /ONGOING");
                    break;

                case 0x06:
                    Log.i(TAG, "/TEST_AVERAGE /END");
                    float amt = mRefractometerDevice.getAvgTemperature(1);
                    float ari = mRefractometerDevice.getAvgRefractiveIndex(4);
                    float atds = mRefractometerDevice.getAvgTds(2);
                    Log.v(TAG, "avgTemp=" + amt + ", avgRefra=" + ari + ", avgTds=" + atds);

                    // The averaged result is posted with zeros in place of values.
                    Object[] avgMeasResponse= {timestamp, 0, 0, 0 };
                    ApplicationEvent.OnSensorEvent avgEvent = new ApplicationEvent.OnSensorEvent(
                            5,
                            5
                    );
                    avgEvent.setData(avgMeasResponse);
                    EventBus.getDefault().post(avgEvent);
                    break;
                case 0x0B:
                    Log.i(TAG, "/TEST /START");
                    break;
                case 0x0C:
                    Log.i(TAG, "/CAL /START");
                    break;
            }
        }
        else if (data.length >= 8 && data[4] == 0x06 && data[5] == 0x01) {
            // Big-endian shorts divided by 10; 00 FA is 250, giving 25.0 °C. copyOfRange fills
            // with zeros past the end, so an 8-byte frame gives a tank value of 0.
            dewPointRaw = ByteBuffer.wrap(Arrays.copyOfRange(data, 6, 8)).getShort();
            thermRaw = ByteBuffer.wrap(Arrays.copyOfRange(data, 8, 10)).getShort();
            samplePrismTempC = dewPointRaw/10;
            sampleTankTempC = thermRaw/10;
            mRefractometerDevice.setTemperature(samplePrismTempC);
            mMeasResponse[1] = samplePrismTempC;

            Log.i(TAG, String.format("Sample Prism : %.2f °C" , samplePrismTempC));
            Log.i(TAG, String.format("Sample Tank  : %.2f °C" , sampleTankTempC));
        }

        else if (data.length >= 8 && data[4] == 0x07 && data[5] == 0x02) {

            // TDS is a big-endian short divided by 100, so 05 14 (1300) gives 13.00. The index is
            // a big-endian int divided by 100000, so 133000 gives 1.33000.
            measurementTds = ByteBuffer.wrap(Arrays.copyOfRange(data, 6, 8)).getShort() / 100.0f;
            mRefractometerDevice.setTds(measurementTds);
            mMeasResponse[3] = measurementTds;

            measurementRI = ByteBuffer.wrap(Arrays.copyOfRange(data, 8, 12)).getInt() / 100000f;
            mRefractometerDevice.setRefractiveIndex(measurementRI);
            mMeasResponse[2] = measurementRI;

            Log.i(TAG, String.format("Sample TDS[" + mMeasCount + "] : %.2f" , measurementTds));
            Log.i(TAG, String.format("Sample RI[" + mMeasCount + "]  : %.5f" , measurementRI));

            mRefractometerDevice.setMeasurementCount(mMeasCount);
            mMeasCount++;
            // The event carries timestamp, kind 1, TDS and prism temperature; the refractive index
            // is not included.
            Object[] measurement = {timestamp, 1, mMeasResponse[3], mMeasResponse[1] };
            ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                    5, 5
            );
            mEvent.setData(measurement);
            EventBus.getDefault().post(mEvent);
        }
    }
    /**
     * Handles model 16 frames by characteristic: TX_1 measurement (encrypted), TX_2 battery, TX_3
     * info that yields the key, TX_6 error and TX_8 status. The label is logged only when the UUID
     * is in the notifying list.
     */
    private void processEncryptedData(String UUID, byte[] data) {
        int idx = mDescriptorUUIDs.indexOf(UUID);
        if(idx >= 0) {
            Log.d(TAG, DFT_TDJ_NOTIFYING_LABEL[idx] + ": data=" + StringHelper.bytesToString(data, true));
        }
        float meas, temp, refra, tds;
        long ts;
        int battery, error;
        ts = System.currentTimeMillis();

        if(UUID.equals(UUID_DFT_TDJ_TX_1)) {
            Log.v(TAG, "lastError=" + mLastError);
            byte[] bytes = new byte[0];
            try {
                // Any failure, including a key that no TX_3 frame has supplied yet, drops the
                // frame.
                bytes = decrypt(data, mDeviceEncKey);
            }
            catch (Exception e) {

                e.printStackTrace();
                return;
            }
            Log.i(TAG, "decrypted: " + StringHelper.bytesToString(bytes, true));

            // Decrypted layout: bytes 0..3 are temperature, 4..7 the raw measurement, 8..11 the
            // refractive index, all big-endian ints. For example, 0x00000A0A is 2570, which gives
            // 25.70 °C. A frame that fails to decrypt is dropped before this point.
            temp = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 4)).order(ByteOrder.BIG_ENDIAN).getInt()/100f;
            Log.v(TAG, "temp=" + temp);
            mRefractometerDevice.setTemperature(temp);
            // During calibration only the temperature is stored, and no measurement event is
            // posted.
            if(mDeviceCalibrating) return;

            // a temperature-only reading carries no measurement
            if(bytes.length == 4) return;

            if(bytes.length >= 8) {
                refra = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 8, 12)).getInt() / 100000f;
                Log.v(TAG, "refra=" + refra);
            }
            else refra=0;
            mRefractometerDevice.setRefractiveIndex(refra);


            if(bytes.length >= 4) {
                meas = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 4, 8)).getInt()/100f;
                Log.v(TAG, "meas=" + meas);
            }
            else meas=0;
            // The hardware revision chooses the polynomial. For meas = 10.00, a revision below 125
            // gives 7.924 + 0.337 = 8.261, and a later one gives 8.0633 + 0.232 + 0.0234 ≈ 8.319.
            if (mRefractometerDevice.getHardwareRev() < 125) {
                tds = 0.7924f*meas + 0.00337f*meas*meas;
            }
            else {
                tds = 0.80633f*meas + 0.00232f*meas*meas + 2.33712e-05f*meas*meas*meas;
            }
            mRefractometerDevice.setTds(tds);
            // With mMeasTimes = 3: readings 1 and 2 each post a single event (kind 1), raise the
            // count and request the next reading; at reading 3 the count equals the target, so the
            // average event (kind 3) is posted instead and the count resets to 1.
            if(mMeasTimes > 1 && mMeasCount == mMeasTimes) {
                mRefractometerDevice.setMeasurementCount(mMeasCount);
                mMeasCount=1;
                float amt = mRefractometerDevice.getAvgTemperature(1);
                float ari = mRefractometerDevice.getAvgRefractiveIndex(4);
                float atds = mRefractometerDevice.getAvgTds(2);
                Log.v(TAG, "avgTemp=" + amt + ", avgRefra=" + ari + ", avgTds=" + atds);

                Object[] measurement= {ts, 3, atds, amt };
                ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                        5, 5
                );
                mEvent.setData(measurement);
                EventBus.getDefault().post(mEvent);
            }
            else {
                Object[] measurement = {ts, 1, tds, temp };
                ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                        5, 5
                );
                mEvent.setData(measurement);
                EventBus.getDefault().post(mEvent);


                if (mMeasTimes > 1) {
                    mRefractometerDevice.setMeasurementCount(mMeasCount);
                    mMeasCount++;

                    sendCommand(1); //MEASURE_TEST
                }
            }
        }
        else if(UUID.equals(UUID_DFT_TDJ_TX_2) && data.length >= 4) {
            // A big-endian int from the first four bytes; values above 100 are logged as charging.
            battery = ByteBuffer.wrap(data).getInt();
            mRefractometerDevice.setBattery(battery);
            Log.v(TAG, "battery=" + ((battery > 100) ? "charging" : battery));
            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                    5,
                    13
            ));
        }
        else if(UUID.equals(UUID_DFT_TDJ_TX_3)) {
            Log.v(TAG, "info=" + StringHelper.bytesToString(data, true));
            // The script functions must be loaded by initRhino first, on this same thread, because
            // the stored Rhino context belongs to the thread that entered it. The Int8Array result
            // is copied byte by byte into the key.
            NativeInt8Array keyNative = (NativeInt8Array) mJsGetKey.call(
                    mRhinoContext,
                    mRhinoScope,
                    mRhinoScope,
                    new Object[] {data}
            );
            byte[] key = new byte[keyNative.size()];
            for(int l=0; l < keyNative.size(); l++) {
                key[l] = keyNative.get(l);
            }
            mDeviceEncKey = key;


            // Rhino returns JavaScript numbers as Double, so the results are cast through double
            // and then truncated to int.
            double hardwareRev = (double) mJsGetHardwareRev.call(
                    mRhinoContext,
                    mRhinoScope,
                    mRhinoScope,
                    new Object[] {data}
            );
            mRefractometerDevice.setHardwareRev((int) hardwareRev);
            Log.v(TAG, "hw=" + (int) hardwareRev);

            double modelCode = (double) mJsGetModel.call(
                    mRhinoContext,
                    mRhinoScope,
                    mRhinoScope,
                    new Object[] {data}
            );
            mRefractometerDevice.setHardwareModel((int) modelCode);
            Log.v(TAG, "model=" + describe(DFT_TDJ_MODEL_DESC, (int) modelCode));
        }
        else if(UUID.equals(UUID_DFT_TDJ_TX_6) && data.length >= 2) {
            // A big-endian short from the first two bytes. The event is posted only after a
            // command has been sent, with text chosen by the last command code.
            error = ByteBuffer.wrap(data).getShort();
            Log.v(TAG, "error="+ error + ", desc=" + describe(DFT_TDJ_ERROR_DESC, error));
            mLastError = error;
            ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                    5,
                    18
            );
            mEvent.setError(mLastError);
            if(mLastCommand > 0) {
                if(mLastCommand == 2) mEvent.setMessage("Calibration failed");
                else if(mLastCommand == 1) mEvent.setMessage("Measurement failed");
                else mEvent.setMessage("General malfunction");
                EventBus.getDefault().post(mEvent);
            }
        }
        else if(UUID.equals(UUID_DFT_TDJ_TX_8)) {
            String hex = ArrayHelper.byteArrayToHexString(data);
            Log.v(TAG, "hex="+ hex);
            // Only while calibrating: "01FF" sends command 2, and "02FF" ends calibration and
            // posts an event carrying the current temperature.
            if(hex.equals("01FF") && mDeviceCalibrating) sendCommand(2);
            if(hex.equals("02FF") && mDeviceCalibrating) {
                mDeviceCalibrating=false;
                Object[] calMsg = { ts, 5, "OOO",
                        mRefractometerDevice.getTemperature()};
                ApplicationEvent.OnSensorEvent mEvent = new ApplicationEvent.OnSensorEvent(
                        5, 21
                );
                mEvent.setData(calMsg);
                EventBus.getDefault().post(mEvent);
            }
        }
    }

    /**
     * Returns the entry at the index as text, or "UNKNOWN (n)" when out of range; for example
     * index 9 in a 5-entry table gives "UNKNOWN (9)".
     */
    private static String describe(Object[] descriptions, int index) {
        if (index >= 0 && index < descriptions.length) {
            return String.valueOf(descriptions[index]);
        }
        return "UNKNOWN (" + index + ")";
    }

    /**
     * Commands go to pipe 2, which must have been found during discovery.
     */
    public void sendCommandBytes(byte[] command) {
        BluetoothGattCharacteristic pipe = mDevicePipes.get(2);
        writeCharacteristic(pipe, command);
    }

    /**
     * Sends the two bytes {code, 0} and records the code, which the TX_6 error handling uses to
     * choose its message.
     */
    public void sendCommand(int code) {
        mLastCommand = code;
        byte[] command = new byte[] { (byte) code, 0x00 };
        BluetoothGattCharacteristic pipe = mDevicePipes.get(2);
        writeCharacteristic(pipe, command);
    }
    /**
     * Resets the per-run response, posts the start event unless calibrating, then asks the device
     * to measure. Model 16 sends command 1 and later readings are requested from
     * processEncryptedData. Model 18 restarts its count and sends one command, whose frame names
     * the count when more than one reading is wanted.
     */
    public void measure(int times) {
        mMeasTimes = times;
        mMeasResponse = new float[4];
        if(!mDeviceCalibrating) {
            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                    5, 19
            ));
        }
        int model = mRefractometerDevice.getModel();
        switch(model) {
            case 16:
                sendCommand(1);
                break;
            case 18:
                mMeasCount = 1;

                if(times > 1) {
                    // The checksum is the low byte of the sum of the signed bytes. For times = 3
                    // that sum is -58, whose low byte is 0xC6, the same as 0xDF + 0xDF + 3 + 1 + 1
                    // + 3 = 0x1C6 kept to its low byte.
                    int checksum = 0;
                    byte[] command = new byte[] {
                            (byte) 0xDF, (byte) 0xDF,
                            (byte) 0x03,
                            (byte) 0x01,
                            (byte) 0x01,
                            (byte) times,             // number of measurements
                            (byte) 0x00               // checksum
                    };
                    for (byte aCommand : command) {
                        checksum += aCommand;
                    }
                    byte[] intBuffer = ByteBuffer.allocate(4).putInt(checksum).array();
                    command[6] = intBuffer[intBuffer.length - 1];
                    Log.i(TAG, "/CMD " + StringHelper.bytesToString(command, false));
                    sendCommandBytes(command);
                }
                else sendCommandBytes(DFT_R2_CMD_MEASURE);
                break;
        }
    }

    /**
     * The flag is set before the command so that incoming frames are treated as part of
     * calibration.
     */
    public void calibrate() {
        mDeviceCalibrating = true;
        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(
                5, 20
        ));
        int model = mRefractometerDevice.getModel();
        switch(model) {
            case 16:
                sendCommand(1);
                break;
            case 18:
                sendCommandBytes(DFT_R2_CMD_CALIBRATE);
                break;
        }
    }

    /**
     * Decrypts with AES in ECB mode using the key as given; a key that is not 16, 24 or 32 bytes
     * long fails with InvalidKeyException.
     */
    public byte[] decrypt(byte[] value, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        Cipher mCipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
        mCipher.init(Cipher.DECRYPT_MODE, secretKey);
        Log.i(TAG, "encrypted: " + StringHelper.bytesToString(value, false));
        return mCipher.doFinal(value);
    }

    /**
     * Reads the bundled script asset when no source is given. It evaluates it in interpreted mode
     * (optimization level -1), then keeps getKey, getHardwareRev and getModel when each is a
     * function. The context is entered on the calling thread and kept for later calls on that
     * thread.
     */
    private void initRhino(String script) {
        if(script == null) script = IOHelper.readAsset(this, "difluid.js");
        Log.v(TAG, "source=" + script);

        org.mozilla.javascript.Context mRhino = new RhinoAndroidHelper(this).enterContext();
        mRhino.setOptimizationLevel(-1);
        mRhino.setLanguageVersion(200);
        Scriptable mScriptable = mRhino.initStandardObjects();
        mRhino.evaluateString(mScriptable, script, "JavaScript", 1, null);

        Object jsGetKey = mScriptable.get("getKey", mScriptable);
        if (jsGetKey instanceof Function) {
            mJsGetKey = (Function)jsGetKey;
        }
        Object jsGetHardwareRev = mScriptable.get("getHardwareRev", mScriptable);
        if (jsGetHardwareRev instanceof Function) {
            mJsGetHardwareRev = (Function)jsGetHardwareRev;
        }
        Object jsGetModel = mScriptable.get("getModel", mScriptable);
        if (jsGetModel instanceof Function) {
            mJsGetModel = (Function)jsGetModel;
        }

        mRhinoContext = mRhino;
        mRhinoScope = mScriptable;
    }

}
