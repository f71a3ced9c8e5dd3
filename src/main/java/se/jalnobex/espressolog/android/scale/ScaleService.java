/*
 * Runs a bound service that scans for one BLE scale, connects over GATT, configures it and decodes
 * its notification packets into weight, timer and battery values on the shared Scale, announcing
 * changes over EventBus. GATT, scan and adapter callbacks become numbered Messages, so
 * handleMessage runs the connection state machine on a dedicated HandlerThread, while main-looper
 * handlers and countdown timers drive scan timeout, reconnect, disconnect and shutdown. After
 * service discovery a chain runs: queued settings writes, then notification descriptors, then
 * information reads, each step started by the completion of the previous one. onBind must precede
 * any posting to mBleHandler, and initialize must precede scanning because it sets the model,
 * adapter, scanner and advertised UUID.
 */
package se.jalnobex.espressolog.android.scale;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.GattHelper;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.StringHelper;

/**
 * Bound service that scans for, connects to and talks with Bluetooth LE scales.
 */
public class ScaleService extends Service implements Handler.Callback {
    private static final String TAG = ScaleService.class.getSimpleName();

    // CRC lookup tables
    private static byte[] auchCRCHi = new byte[] {};
    /**
     * calcCRC16 indexes both tables with an unsigned byte value from 0 to 255, so each table must
     * hold 256 entries before checkFelicitaCRC can run without an index exception.
     */
    private static byte[] auchCRCLo = new byte[] {};

    /**
     * Service UUID string for the configured model, set by setModel; onScanResult compares it with
     * the first advertised service UUID as a lowercase string, and scan() parses it with
     * ParcelUuid.fromString, so it must be a well-formed lowercase UUID by then.
     */
    private String mUUID;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Single worker thread that runs keepAlive at the fixed rate chosen in initializeDevice;
     * onDestroy shuts it down with shutdownNow, after which nothing more can be scheduled on it.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the scheduled keepAlive task; setDisconnected cancels it with interruption so the
     * heartbeat stops when the connection ends.
     */
    private ScheduledFuture<?> mKeepAliveHandler;
    private Handler mHandler;
    /**
     * mTimeoutHandler and mScanHandler post to the main looper, so the connection timeout, the
     * scan timeout and the delayed scan start run on the main thread; mBleHandler is created in
     * onBind on the BleThread_Scale looper and carries every numbered message that handleMessage
     * processes.
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper()), mScanHandler = new Handler(Looper.getMainLooper()), mBleHandler;
    /**
     * True while mConnectionTimeoutRunnable is pending on mTimeoutHandler; the first notification
     * after connecting removes the runnable and clears this flag, and the runnable clears it
     * itself when it fires.
     */
    private boolean mConnectionTimeoutRunnableIsRunning = false;
    /**
     * Set by message 0 and cleared again by setDisconnected.
     */
    private boolean mDeviceReady;
    private boolean mScanning = false;
    private boolean mConnected = false;
    /**
     * Values written by this class: 0 after a stop or disconnect (STATE_DISCONNECTED is also 0), 1
     * while scanning, 2 between a scan match and the connect callback, and 3 once message 9 marks
     * the link connected; getConnectionState exposes it.
     */
    private int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Status code from the last disconnect callback, kept only for getGattStatus.
     */
    private int mGattStatus;
    /**
     * Wall-clock milliseconds: the connect time feeds the connection-length log and keepAlive, and
     * the last-data time is rewritten by every packet parser so the difference to the previous
     * packet becomes the latency stored in mDataRate.
     */
    private long mTimestampConnected, mTimestampLastKeepAlive, mTimestampLastDataUpdate;
    private Context mContext;
    /**
     * Scale passed to initialize; its model number selects every per-model branch in this class
     * and it receives all decoded values, so it must be set before any message handler or receiver
     * callback touches it.
     */
    private Scale mScaleDevice;
    /**
     * Type byte of the framed message being decoded; for models 5 and 6 it is set from the header
     * notification and read again when the following data notification arrives.
     */
    private int mMsgType;

    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mScanner;

    /**
     * Raw setting frames to write during setup; initializeDevice replaces it with the Scale's
     * settings for the model and nextSettingsQueueItem polls one frame per write completion.
     */
    private Queue<byte[]> mSettingsQueue = new LinkedList<>();
    /**
     * Characteristics whose notifications still need enabling, filled by
     * discoverCharacteristicsForService and drained one per descriptor-write completion (message
     * 18).
     */
    private Queue<BluetoothGattCharacteristic> mDescriptorQueue = new LinkedList<>();
    /**
     * Information characteristics still to read; each read result (message 16) triggers the next
     * poll, and keepAlive skips its heartbeat while this queue is not empty.
     */
    private Queue<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
    /**
     * Indexed like mPipeUUIDs: initializeDevice appends one null per pipe UUID and
     * discoverCharacteristicsForService stores each matching characteristic at the index of its
     * UUID, so a slot stays null when the device lacks that characteristic and writeCharacteristic
     * then refuses writes to it.
     */
    private ArrayList<BluetoothGattCharacteristic> mDevicePipes = new ArrayList<>();
    /**
     * Characteristics recorded as notifying, so disableNotifications can write their descriptors
     * back to zero before the link is dropped.
     */
    private ArrayList<BluetoothGattCharacteristic> mNotifyingCharacteristics = new ArrayList<>();
    /**
     * Per-model UUID lists copied from ScaleTypes in initializeDevice; the order of
     * mDescriptorUUIDs also picks the entry of the label array that the parsers print.
     */
    private ArrayList<String> mDescriptorUUIDs, mPipeUUIDs, mInfoUUIDs;

    /**
     * Two-step receive state for models 5 and 6: 0 waits for a three-byte header, 1 waits for the
     * data notification that follows it; setDisconnected resets it so a new connection starts at a
     * header.
     */
    private int mTxState = 0;
    /**
     * Guard so the notification request goes out once per connection; keepAlive sends heartbeats
     * only after it is set, and setDisconnected clears it.
     */
    private boolean mNotificationRequestSent = false;
    /**
     * Guard so models 14 and 15 send their app id once per connection, cleared by setDisconnected.
     */
    private boolean mAppIdSent = false;

    /** Set when a written command expects its response to be read back */
    private boolean mReadCommandResponse = false;

    /**
     * Timed outgoing command queue created by initializeDevice for models 14 and 15 and writing
     * through pipe index 2; disconnect stops its timer and every notification refreshes its last
     * receive time.
     */
    private SenderQueue mSenderQueue;
    /**
     * mShutDownTimer is the inactivity countdown started by OnEvent action 0; mDisconnectTimer is
     * the watchdog armed after the last information read.
     */
    private CountDownTimer mShutDownTimer, mDisconnectTimer;
    private int mTimerState = 0;
    /**
     * Remaining whole seconds from the latest tick of each countdown, -1 until a tick records a
     * value; the getters return them as they stand.
     */
    private long mSecondsUntilDisconnect = -1, mSecondsUntilShutDown = -1;

    /**
     * Latency samples for the model 13 parser, recreated on every connect and averaged and cleared
     * each time an eleventh sample arrives.
     */
    private ArrayList<Float> mPacketLatency;

    // JavaScript engine
    private org.mozilla.javascript.Context mRhinoContext;
    /**
     * Scope holding the evaluated script; initRhino fills it together with mRhinoContext.
     */
    private Scriptable mRhinoScope;
    /**
     * Script functions looked up by name in the scope; initRhino assigns mJsCheck when the script
     * defines a function named check.
     */
    private Function mJsCheck, mJsGetFormula, mJsGetHardwareRev, mJsGetModel;

    // Encryption
    private byte[] mDeviceCryptKey, mDeviceCryptIv;

    // EventBus
    @Subscribe
    public void onEvent(ApplicationEvent.OnServiceEvent _event) {
        _event.getAction();
        _event.getTarget();
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnEvent _event) {
        // Action 0 cancels any running shutdown countdown and starts a fresh 30-minute one, so
        // repeated action 0 events keep pushing the shutdown back; action 1 only cancels it; other
        // actions are ignored.
        switch(_event.getAction()) {
            case 0:
                cancelShutDownTimer();
                // 30 minutes are 1800 seconds, which setShutDownTimer turns into a 1,800,000 ms
                // countdown with one tick per second.
                mShutDownTimer = setShutDownTimer((int) TimeUnit.MINUTES.toSeconds(30)).start();
                break;
            case 1:
                cancelShutDownTimer();
                break;
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent _event) {
        // Only targets 0 and 1 are handled. Action 1 queues message 7 to start scanning when the
        // scale is supported, action 3 queues message 12 for the model-specific disconnect,
        // actions 9 and 10 queue message 3 to stop scanning with a state reset, and action 6 tares
        // directly on the thread that delivered the event rather than on the BLE thread.
        switch(_event.getTarget()) {
            case 0:
            case 1:
                switch(_event.getAction()) {
                    case 1:
                        if (mScaleDevice.getSupport()) {
                            mBleHandler.sendEmptyMessage(7);
                        }
                        break;
                    case 3:
                        mBleHandler.sendEmptyMessage(12);
                        break;
                    case 6:
                        tare();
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
     * Handles the BLE messages posted by the GATT and scan callbacks on the BLE thread.
     */
    @Override
    public boolean handleMessage(Message _msg) {
            // Message numbers used here: 0 device ready, 2 and 5 scan on and off, 3 and 4 stop
            // scanning with and without a state reset, 6 scan failure, 7 delayed scan start, 9
            // connected, 10 services discovered, 11 disconnected, 12 model-specific disconnect, 13
            // close the GATT, 14 other connection states, 15 notification, 16 read result, 17
            // write done, 18 descriptor written, 19 RSSI, 20 MTU. The method returns true except
            // when closing in the message 9 branch throws.
            switch(_msg.what) {
                case 0:
                    mDeviceReady = true;
                break;
                case 2:
                    // Scanning started
                    Log.i(TAG, "Scanning: ON");
                    mScanning = true;
                    // State 1 marks scanning, and the posted event (1, 8) lets listeners show it.
                    mConnectionState = 1;
                    EventBus.getDefault().post(
                            new ApplicationEvent.OnSensorEvent(1, 8));
                    break;
                case 3:
                    scanStop(true);
                    break;
                case 4:
                    scanStop(false);
                    break;
                case 5:
                    // Scanning stopped
                    Log.i(TAG, "Scanning: OFF");
                    mScanning = false;
                    EventBus.getDefault().post(
                            new ApplicationEvent.OnSensorEvent(1, 11));
                    break;
                case 6:
                    // Scan failure
                    int _errorCode = getMessageValue(_msg, 6);
                    Log.e(TAG, "Scan failed with error code: " + _errorCode);
                    break;
                case 7:
                    // Schedules scan(30) after 640 ms; scanInit does nothing when the adapter is
                    // off, a connection exists or a scan is already running.
                    scanInit(640);
                    break;
                case 9:
                    // Connected, but the device was already dropped
                    if (mBluetoothDevice == null) {
                        Log.e(TAG, "Device received notification after disconnection.");
                        // Refresh cache through reflection
                        boolean _refreshComplete = refreshDeviceCache();
                        if (_refreshComplete) {
                            Log.i(TAG, "Cache refreshed.");
                        }
                        try {
                            mBluetoothGatt.close();
                            return true;
                        } catch (SecurityException _e) {
                            return false;
                        }
                    }
                    // Records the connect time both in memory, for keepAlive and the
                    // connection-length log, and in preferences as the last time the device was
                    // seen.
                    mTimestampConnected = System.currentTimeMillis();
                    mPreferenceHelper.putLong("pref_device_last_seen", mTimestampConnected);
                    mConnected = true;
                    mConnectionState = 3;
                    try {
                        // getName needs the connect permission; a SecurityException leaves the
                        // Scale's name unchanged and setup continues.
                        String _deviceName = mBluetoothDevice.getName();
                        mScaleDevice.setName(_deviceName);
                    } catch (SecurityException _e) {

                    }

                    mScaleDevice.setAddress(mBluetoothDevice.getAddress());
                    EventBus.getDefault().post(
                            new ApplicationEvent.OnSensorEvent(1, 2));

                    // A fresh latency list per connection keeps averages from mixing samples of
                    // two links.
                    mPacketLatency = new ArrayList<>();
                    // Models 2, 5, 6, 13 and 17 (0x11) start discovery after a 600 ms pause;
                    // models 14 (0xe) and 15 (0xf) first request a 247-byte MTU, and onMtuChanged
                    // then posts message 20, which starts discovery. Any other model stops here
                    // with the link open but no discovery.
                    switch(mScaleDevice.getModel()) {
                        case 2:
                        case 5:
                        case 6:
                        case 13:
                        case 0x11:
                            // Delay discovery procedure
                            startServiceDiscoveryWithDelay(600);
                            break;
                        case 0xe:
                        case 0xf:
                            // Discovery starts once the MTU has changed
                            try {
                                mBluetoothGatt.requestMtu(247);
                            } catch (SecurityException _e) {

                            }
                            break;
                    }
                    break;
                case 10:
                    // Discovery succeeded, so each model maps to the setup arguments of
                    // initializeDevice. Models 5, 6, 14 and 15 get a keepalive task starting after
                    // 2 seconds and repeating every second; for the others keepAlive is false and
                    // the interval 3 is not used. Model 6 is passed as 5 and 15 as 14, which
                    // initializeDevice treats the same way.
                    switch(mScaleDevice.getModel()) {
                        case 2:
                            initializeDevice(2, false, 0, 3);
                            break;
                        case 5:
                        case 6:
                            initializeDevice(5, true, 2, 1);
                            break;
                        case 13:
                            initializeDevice(13, false, 0, 3);
                            break;
                        case 0x0e:
                        case 0x0f:
                            initializeDevice(14, true, 2, 1);
                            break;
                        case 0x11:
                            initializeDevice(17, false, 0, 3);
                            break;
                    }
                    break;
                case 11:
                    // Not connected
                    setDisconnected();
                    EventBus.getDefault().post(
                            new ApplicationEvent.OnSensorEvent(1, 4));
                    break;
                case 12:
                    // Model 13 first writes an LED command with unit 0x01 and power 0x01 and then
                    // disconnects; the other listed models just disconnect, and unlisted models
                    // keep the link.
                    switch(mScaleDevice.getModel()) {
                        case 2:
                        case 5:
                        case 6:
                        case 17:
                            disconnect();
                            break;
                        case 13:
                            decentLedToggle(0x01, 0x01);
                            disconnect();
                            break;
                        case 14:
                        case 15:
                            disconnect();
                            break;
                    }
                    break;
                case 13:
                    // Refreshes the device cache, closes the GATT and reports (1, 4), the same
                    // event as a plain disconnect.
                    close();
                    EventBus.getDefault().post(
                            new ApplicationEvent.OnSensorEvent(1, 4));
                    break;
                case 14:
                    // Error/Status
                    int _status = getMessageValue(_msg, 14);
                    Log.e(TAG, "Scan failed with error code: " + _status);
                    break;
                // Notifications
                case 15:
                    // The characteristic object arrives in msg.obj, but its bytes come from the
                    // bundle copy made in onCharacteristicChanged, so a later notification on the
                    // same characteristic cannot change this packet.
                    final BluetoothGattCharacteristic _txData0 = (BluetoothGattCharacteristic) _msg.obj;
                    final String _txDataUuid = _txData0.getUuid().toString();
                    final byte[] _txData = _msg.getData().getByteArray("value_15");

                    // Posting back to the same handler defers parsing until after the messages
                    // already queued, keeping all parsing in arrival order on the BLE thread.
                    mBleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSenderQueue != null) {
                                // Tells the sender queue the scale is answering; the queue exists
                                // only for models 14 and 15, hence the null check.
                                mSenderQueue.setLastReceiveTime(System.nanoTime());
                            }

                            // Any incoming packet proves the link works, so a pending connection
                            // timeout is cancelled.
                            if (mConnectionTimeoutRunnableIsRunning) {
                                mTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
                                mConnectionTimeoutRunnableIsRunning = false;
                            }

                            // Delegate parsing from here
                            if (_txDataUuid.equals(ScaleTypes.UUID_FELICITA_TX)) {
                                processFelicitaData1(_txDataUuid, _txData);
                            }
                            if (_txDataUuid.equals(ScaleTypes.UUID_ACAIA_TX)) {
                                processAcaiaData(_txDataUuid, _txData);
                            }

                            if (_txDataUuid.equals("")) {
                                processAcaia2021Data(_txDataUuid, _txData);
                            }
                            if (_txDataUuid.equals(ScaleTypes.UUID_DECENT_TX)) {
                                processDecentData(_txDataUuid, _txData);
                            }
                            if (_txDataUuid.equals(ScaleTypes.UUID_DFT_RX)) {
                                processDiFluidData(_txDataUuid, _txData);
                            }
                        }
                    });
                    break;
                // Read results
                case 16:
                    final BluetoothGattCharacteristic _readData0 = (BluetoothGattCharacteristic) _msg.obj;
                    final String _readDataUuid = _readData0.getUuid().toString();
                    // Unlike notifications, the read value is taken from the characteristic itself
                    // at the moment this message runs.
                    final byte[] _readData = _readData0.getValue();

                    mBleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_readDataUuid.equals(ScaleTypes.UUID_BLE_NAME)) {
                                setName(_readData);
                            }
                            if (_readDataUuid.equals(ScaleTypes.UUID_BLE_SERIAL)) {
                                setSerial(_readData);
                            }
                            if (_readDataUuid.equals(ScaleTypes.UUID_BLE_FIRMWARE)) {
                                setFirmware(_readData);
                            }
                            if (_readDataUuid.equals(ScaleTypes.UUID_BLE_BATTERY)) {
                                setBattery(_readData);
                            }
                            if (_readDataUuid.equals(ScaleTypes.UUID_BLE_PNP_ID)) {
                                // PnP ID is not handled
                            }
                            // Posted after every read result, whatever its UUID, so listeners can
                            // refresh the device information they show.
                            EventBus.getDefault().post(
                                    new ApplicationEvent.OnSensorEvent(1, 13));
                        }
                    });

                    // Once all reads are done, start the disconnect watchdog (not for DiFluid)
                    if (!nextReadQueueItem()) {
                        switch(mScaleDevice.getModel()) {
                            case 17:
                                break;
                            default:
                                // setDisconnectTimer(3) counts 3000 ms in 1-second ticks; when it
                                // finishes on a live connection it disconnects and rescans only if
                                // mDataRate exceeds 1000 ms, meaning the latest packets arrived
                                // more than a second apart.
                                mDisconnectTimer = setDisconnectTimer(3).start();
                                break;
                        }
                    }
                    break;
                case 17:
                    final BluetoothGattCharacteristic _writeData0 = (BluetoothGattCharacteristic) _msg.obj;
                    final String _writeDataUuid = _writeData0.getUuid().toString();
                    final byte[] _writeData = _writeData0.getValue();
                    Log.w(TAG, String.format("onWriteCharacteristic() - uuid=%s data=%s", _writeDataUuid, StringHelper.bytesToString(_writeData, false)));

                    // Set by nextSettingsQueueItem and sendDecentCommand for model 13; it is
                    // cleared before posting so one write causes at most one read-back, which only
                    // model 13 performs, from pipe index 1.
                    if (mReadCommandResponse) {
                        mReadCommandResponse = false;

                        mBleHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                switch(mScaleDevice.getModel()) {
                                    case 13:
                                        // Read the command response back
                                        readCharacteristic(mDevicePipes.get(1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }

                    // Continue with the next queued setting, then descriptors
                    mBleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!nextSettingsQueueItem()) {
                                nextDescriptorQueueItem();
                            }
                        }
                    }, 350);
                    break;
                case 18:
                    // Each descriptor write completion enables the next queued notification; when
                    // none is left the information reads start, continuing through message 16.
                    if (!nextDescriptorQueueItem()) {
                        nextReadQueueItem();
                    }
                    break;
                case 19:
                    int _rssi = getMessageValue(_msg, 19);
                    // The RSSI travels under value_19, set by setMessageValue in onReadRemoteRssi.
                    mScaleDevice.setRSSI(_rssi);
                    break;
                case 20:
                    int _mtu = getMessageValue(_msg, 20);
                    // MTU negotiation for models 14 and 15 ends here, and discovery then starts
                    // after the same 600 ms pause the other models use.
                    Log.i(TAG, String.format("MTU Changed: %d bytes", _mtu));
                    // Delay discovery procedure
                    startServiceDiscoveryWithDelay(600);
                    break;
            }
        return true;
    }

    @Override
    public boolean onUnbind(Intent _intent) {
        // Teardown order: adapter broadcasts and EventBus events stop first so no new work reaches
        // mBleHandler, then close is queued and quitSafely lets the messages already due,
        // including that close, run, while delayed messages and anything posted later are dropped.
        unregisterReceiver(mBluetoothAdapterStateReceiver);

        EventBus.getDefault().unregister(this);

        mBleHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        mBleHandler.getLooper().quitSafely();

        return super.onUnbind(_intent);
    }

    @Override
    public void onDestroy() {
        // shutdownNow attempts to interrupt a running keepAlive and discards pending runs; the
        // executor cannot be restarted, so it lives exactly as long as this service instance.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent _intent) {
        // The receiver, the BLE thread and the EventBus registration are created here and undone
        // in onUnbind; mBleHandler exists only from this point, so every callback that posts to it
        // depends on the service having been bound.
        registerReceiver(mBluetoothAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // BLE messages are handled on their own thread
        HandlerThread _bleThread = new HandlerThread("BleThread_Scale");
        _bleThread.start();
        // Passing this as the Callback routes every message to handleMessage on the new thread.
        mBleHandler = new Handler(_bleThread.getLooper(), this);

        mPreferenceHelper = new PreferenceHelper(this);

        EventBus.getDefault().register(this);

        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance directly, which works for clients in the same
         * process.
         */
        public ScaleService getService() {
            return ScaleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to STATE_OFF, so an intent without them counts as OFF after
            // OFF and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Log.i(TAG, "Adapter: " + stateToString(state));
            // OFF arriving without a preceding TURNING_OFF posts message 11 to reset the
            // connection, while a normal shutdown through TURNING_OFF posts nothing here; ON
            // starts a scan through message 7 when the scale is supported.
            switch(state) {
                case BluetoothAdapter.STATE_OFF:
                    if (prevState != BluetoothAdapter.STATE_TURNING_OFF
                            && prevState != BluetoothAdapter.STATE_OFF) {
                        mBleHandler.sendEmptyMessage(11);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Start after adapter turns on
                    if (mScaleDevice.getSupport()) {
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;
            }
        }

        // Turns adapter states into labels for the log line, falling back to the raw number for
        // unknown values.
        private String stateToString(final int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
                case BluetoothAdapter.STATE_ON:
                    return "";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                default:
                    return "UNKNOWN (" + state + ")";
            }
        }
    };

    // BLE -- connect/disconnect/close/discover
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt _gatt, int _status, int newState) {
            // GATT callbacks run on a Bluetooth binder thread; each one only forwards its data to
            // mBleHandler as a numbered message so all state changes happen on the BLE thread.
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    mBleHandler.sendEmptyMessage(9);
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    // Message 11 is queued first so the state reset runs before the close (13) and
                    // rescan (7) chosen below. Success gets a cache refresh and close, an HCI
                    // connection timeout only a rescan, remote termination and internal errors
                    // both; any other status only resets the state.
                    mBleHandler.sendEmptyMessage(11);
                    mGattStatus = _status;
                    boolean refreshCache = false;
                    boolean tryConnectionLoop = false;
                    switch(_status) {
                        case ScaleTypes.STATUS__GATT_SUCCESS:
                            Log.w(TAG, "STATUS__GATT_SUCCESS");
                            refreshCache = true;
                            break;
                        case ScaleTypes.STATUS__BLE_HCI_CONNECTION_TIMEOUT:
                            Log.w(TAG, "STATUS__BLE_HCI_CONNECTION_TIMEOUT");
                            tryConnectionLoop = true;
                            break;
                        case ScaleTypes.STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION:
                            Log.w(TAG, "STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION");
                            refreshCache = true;
                            tryConnectionLoop = true;
                            break;
                        case ScaleTypes.STATUS__GATT_INTERNAL_ERROR:
                            Log.w(TAG, "STATUS__GATT_INTERNAL_ERROR");
                            refreshCache = true;
                            tryConnectionLoop = true;
                            break;
                    }
                    if (refreshCache) {
                        // Close and refresh the GATT cache
                        mBleHandler.sendEmptyMessage(13);
                    }
                    if (tryConnectionLoop) {
                        // Try again
                        mBleHandler.sendEmptyMessage(7);
                    }
                    break;
                default:
                    // Connecting and disconnecting states carry the status under value_14 and are
                    // only logged.
                    mBleHandler.sendMessage(setMessageValue(14, _status));
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt _gatt, int _status) {
            Log.v(TAG, "status=" + _status);
            // Success continues with per-model setup (message 10); failure goes to the
            // model-specific disconnect (message 12).
            if (_status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.sendEmptyMessage(10);
            }
            else {
                // Service discovery failed
                mBleHandler.sendEmptyMessage(12);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt _gatt, BluetoothGattDescriptor _descriptor, int _status) {
            // The status is ignored, so the descriptor chain moves on even after a failed write.
            mBleHandler.sendEmptyMessage(18);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt _gatt, BluetoothGattCharacteristic _char, int _status) {
            // Hands the characteristic to message 17 without looking at the status, so a failed
            // write still advances the settings chain.
            mBleHandler.obtainMessage(17, _char).sendToTarget();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt _gatt, BluetoothGattCharacteristic _char, int _status) {
            // Failed reads post nothing, so they neither start the next queued read nor arm the
            // disconnect watchdog.
            if (_status == BluetoothGatt.GATT_SUCCESS) {
                mBleHandler.obtainMessage(16, _char).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt _gatt, BluetoothGattCharacteristic _char) {
            Message _message = mBleHandler.obtainMessage(15, _char);
            Bundle _bundle = new Bundle();
            // The value is copied here on the callback thread before the hand-over, because the
            // characteristic object keeps receiving new values while the message waits in the
            // queue.
            _bundle.putByteArray("value_15", _char.getValue().clone());
            _message.setData(_bundle);
            _message.sendToTarget();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt _gatt, int _rssi, int _status) {
            mBleHandler.sendMessage(setMessageValue(19, _rssi));
        }

        @Override
        public void onMtuChanged(BluetoothGatt _gatt, int _mtu, int _status) {
            mBleHandler.sendMessage(setMessageValue(20, _mtu));
        }
    };

    /**
     * When it fires, the link is dropped and a rescan scheduled 640 ms later, then the pending
     * flag is cleared.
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
     * Posted by scan() with the scan duration as its delay; stopping with a reset returns
     * mConnectionState to 0.
     */
    private Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            boolean _resetState = true;
            scanStop(_resetState);
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int _errorCode) {
            // Only SCAN_FAILED_ALREADY_STARTED is forwarded as message 6; other failure codes end
            // here without a message.
            if (_errorCode == SCAN_FAILED_ALREADY_STARTED) {
                mBleHandler.sendMessage(setMessageValue(6, _errorCode));
            }
        }

        @Override
        public void onScanResult(int _callbackType, ScanResult _result) {
            final int _signalStrength = _result.getRssi();

            // Some scales advertise no service UUID and are identified by name instead
            ScanRecord _scanRecord = _result.getScanRecord();
            // getServiceUuids returns null when the advertisement carries no service UUID list,
            // which sends the packet to the name-based branch; otherwise only the first listed
            // UUID is compared with mUUID.
            List<ParcelUuid> _serviceUUIDs = _scanRecord.getServiceUuids();

            if (_serviceUUIDs != null) {
                String _serviceUUID = _serviceUUIDs.get(0).toString();

                if (_serviceUUID.equals(mUUID)) {
                    BluetoothDevice _device = _result.getDevice();
                    final String _deviceAddress = _device.getAddress();

                    // Only connect to the paired device, if one is set
                    boolean _allowed = getPairedDevice(_deviceAddress);
                    if (!_allowed) {
                        return;
                    }

                    // A match cancels the scan timeout, stops scanning and reports message 5
                    // before connecting, so the timeout cannot fire during the connection attempt.
                    mScanHandler.removeCallbacks(mScanTimeoutRunnable);
                    try {
                        mScanner.stopScan(mScanCallback);
                        mBleHandler.sendEmptyMessage(5);
                    } catch (SecurityException _e) {

                    }

                    // State 2 marks a connection attempt until message 9 sets 3; connect runs on
                    // the thread delivering scan results and may sleep 250 ms while an older GATT
                    // is closed.
                    mConnectionState = 2;
                    connect(_device);
                }

            } else {
                // getBytes returns the raw advertisement record, which parseAdvertisementData
                // reads as length-type-data structures in a fixed order.
                byte[] _manufacturerData = _scanRecord.getBytes();

                Object[] _advertisementData = parseAdvertisementData(_manufacturerData);
                String _manufacturerName = (String) _advertisementData[1];
                final byte[] _manufacturerPayload = (byte[]) _advertisementData[2];

                // The match is a case-insensitive substring test on the complete local name; the
                // name is empty when the record does not carry that structure in second place, and
                // then nothing matches.
                boolean _requirementsCheck = (_manufacturerName.toLowerCase().contains("lunar"));
                if (_requirementsCheck) {
                    BluetoothDevice _device = _result.getDevice();
                    final String _deviceAddress = _device.getAddress();

                    // Only connect to the paired device, if one is set
                    boolean _allowed = getPairedDevice(_deviceAddress);
                    if (!_allowed) {
                        return;
                    }

                    mScanHandler.removeCallbacks(mScanTimeoutRunnable);
                    try {
                        mScanner.stopScan(mScanCallback);
                        mBleHandler.sendEmptyMessage(5);
                    } catch (SecurityException _e) {

                    }

                    mConnectionState = 2;
                    connect(_device);
                }
            }
        }
    };

    /**
     * Maps the model number to the service UUID that scan results must advertise; models not
     * listed leave mUUID as it was.
     */
    public void setModel(int _modelType) {
        // Pick the advertised service UUID for the scale model
        switch (_modelType) {
            case 5:
            case 6:
                mUUID = ScaleTypes.UUID_ACAIA;
                break;
            case 13:
                mUUID = ScaleTypes.UUID_DECENT_ADV;
                break;
            case 17:
                mUUID = ScaleTypes.UUID_DFT;
                break;
            case 2:
                mUUID = ScaleTypes.UUID_FELICITA;
                break;
            case 14:
            case 15:
                mUUID = "";
                break;
        }
    }

    /**
     * Initializes the references to the BluetoothManager, BluetoothAdapter and
     * Bluetooth LE scanner.
     */
    public boolean initialize(Context _context, Scale _scaleDevice) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = _context;
        // mScaleDevice and mUUID are set before the Bluetooth checks, so they are in place even
        // when this method returns false.
        mScaleDevice = _scaleDevice;
        setModel(_scaleDevice.getModel());

        // The manager is cached across calls while the adapter and scanner are fetched again each
        // time; the first missing piece makes the method return false.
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

        // getBluetoothLeScanner returns null while Bluetooth is off, so initialize fails then, and
        // scan() tries to fetch the scanner again later.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Log.e(TAG, "Unable to initialize BluetoothLeScanner.");
            return false;
        }

        return true;
    }

    /**
     * Passing true resets mConnectionState to 0; false keeps whatever state is current.
     */
    private void scanStop(boolean _resetState) {
        Log.i(TAG, "[Scanner] scanning: OFF");

        if (_resetState) {
            mConnectionState = 0;
        }

        // stopScan is attempted only while the adapter is enabled and neither off nor turning off;
        // message 5 is posted in every case so mScanning returns to false.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            int state = mBluetoothAdapter.getState();
            if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {

                if (mScanner != null) {
                    try {
                        mScanner.stopScan(mScanCallback);
                    } catch (SecurityException _e) {

                    }
                }
            }
        }

        mBleHandler.sendEmptyMessage(5);
    }

    // Parse the raw scan record: flags, complete local name and manufacturer data
    private Object[] parseAdvertisementData(byte[] _advertisedData) {
        // Reads three structures at fixed positions, each a length byte that counts the type byte
        // plus data, a type byte, and length minus one data bytes: flags (type 0x01), complete
        // local name (0x09) and manufacturer data (0xff). When a type differs, the index stays at
        // that structure's data. Returns {manufacturer int, name String, data bytes or null}.
        int index = 0;
        int manufacturer = 0;
        int nameLength;

        StringBuilder sb = new StringBuilder();

        int totalLength = (_advertisedData != null) ? _advertisedData.length : 0;

        // Flags
        int dataLength = (index < totalLength) ? _advertisedData[index++] : 0;
        // Lengths are signed bytes, so 0x80 or more reads as negative and the structure is skipped
        // by the greater-than-zero check. Example: bytes 02 01 06 give length 2, type 1 and one
        // data byte, so manufacturer becomes 0x06 << 8 = 0x600.
        if (dataLength > 0 && index < totalLength) {
            int dataType = _advertisedData[index++];
            if (dataType == 0x01) {
                for (int i = 1; i < dataLength && index < totalLength; i++) {
                    manufacturer |= (_advertisedData[index++] << 8);
                }
            }
        }

        // Device name
        nameLength = (index < totalLength) ? _advertisedData[index++] : 0;
        if (nameLength > 0 && index < totalLength) {
            int nameType = _advertisedData[index++];
            // Example: bytes 04 09 41 42 43 give the three-character name ABC, one character per
            // byte.
            if (nameType == 0x09) {
                for (int i = 1; i < nameLength && index < totalLength; i++) {
                    sb.append(Character.toString((char) _advertisedData[index++]));
                }
            }
        }

        // Manufacturer data
        dataLength = (index < totalLength) ? _advertisedData[index++] : 0;
        byte[] dataBytes = null;
        if (dataLength > 0 && index < totalLength) {
            int dataType = _advertisedData[index++];
            // dataType is a sign-extended byte, so 0xff reads as -1 and is compared with (byte)
            // 0xff. dataBytes gets length slots but only length minus one data bytes, so its last
            // element stays 0.
            if (dataType == (byte) 0xff) {
                dataBytes = new byte[dataLength];

                for (int i = 1; i < dataLength && index < totalLength; i++) {
                    dataBytes[i - 1] = _advertisedData[index++];
                }
            }
        }

        Object[] _advertisementValues = new Object[] {manufacturer,
                                                      sb.toString(),
                                                      dataBytes
        };

        return _advertisementValues;
    }

    /**
     * Reads the paired scale entry from preferences, whose index 1 holds its address. With no
     * paired entry every address is allowed; otherwise the comparison ignores case, so upper- and
     * lower-case forms of the same address match.
     */
    private boolean getPairedDevice(String _deviceAddress) {
        String[] _pairedScaleData = mPreferenceHelper.getStringArray("pref_paired_scale_data");
        String _pairedScaleMachineAddress = (_pairedScaleData != null) ? _pairedScaleData[1].toLowerCase() : null;
        if (_pairedScaleMachineAddress != null) {
            Log.i(TAG, "Device address: " + _deviceAddress.toLowerCase() + " == " + _pairedScaleMachineAddress + " (paired)");
            if (!_deviceAddress.toLowerCase().equals(_pairedScaleMachineAddress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Start scan for Bluetooth LE devices.
     */
    public void scan(int _timeSpanInSeconds) {
        // Remove previous scheduled shutdowns
        mScanHandler.removeCallbacks(mScanTimeoutRunnable);
        // The timeout is re-posted first, so each call restarts the window; 30 seconds become a
        // 30000 ms delay after which mScanTimeoutRunnable stops the scan.
        mScanHandler.postDelayed(mScanTimeoutRunnable, _timeSpanInSeconds * 1000);

        // Low-latency mode with every matching advertisement reported, so onScanResult can be
        // called repeatedly for the same device.
        ScanSettings _settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

        ParcelUuid _uuid = ParcelUuid.fromString(mUUID);
        Log.v(TAG, "/UUID " + _uuid);

        // The filter is built but the scan runs unfiltered; results are matched in the callback
        ScanFilter _scanFilter = new ScanFilter.Builder().setServiceUuid(_uuid).build();
        List<ScanFilter> _filters = new ArrayList<>();
        _filters.add(_scanFilter);

        // Fetches the scanner again when initialize could not get one, as happens after Bluetooth
        // was off.
        if (mScanner == null) {
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        try {
            mScanner.startScan(null, _settings, mScanCallback);
            // Message 2 marks scanning only after startScan returned without a SecurityException.
            mBleHandler.sendEmptyMessage(2);
        } catch (SecurityException _e) {

        }
    }

    /**
     * Initialize scanning/pairing with remote device.
     */
    public void scanInit(int _startDelayInMilliseconds) {
        // The adapter, connection and scanning checks are made when this is called, not when the
        // delayed scan runs.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (!mConnected && !mScanning) {
                mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Do not let scanner scan for more than 30 seconds
                        scan(30);
                    }
                }, _startDelayInMilliseconds);
            }
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param _device The destination device.
     * @return Return true if the connection is initiated successfully.
     */
    public boolean connect(final BluetoothDevice _device) {
        // Returns false for a missing adapter or device; otherwise true means connectGatt was
        // called without a SecurityException, and the outcome arrives later in
        // onConnectionStateChange.
        if (mBluetoothAdapter == null || _device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or BluetoothDevice is null.");
            return false;
        }

        // An older GATT is closed under mLock and the thread then sleeps 250 ms while still
        // holding it, so close, waitFor and the discovery pause on other threads wait as well.
        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.close();
                } catch (SecurityException _e) {

                }

                mBluetoothGatt = null;
                try {
                    Log.i(TAG, "Sleep 250 ms...");
                    Thread.sleep(250);
                } catch (InterruptedException _e) {

                }
            }
        }


        try {
            // mBluetoothDevice is set before connectGatt so message 9 finds it; a null value there
            // means setDisconnected ran meanwhile. autoConnect false makes a direct connection
            // attempt.
            mBluetoothDevice = _device;
            mBluetoothGatt = _device.connectGatt(this, false, mGattCallback);
            return true;
        } catch (SecurityException _e) {

        }

        return false;
    }

    /**
     * @return Return true if peer is scanning.
     */
    public boolean isScanning() {
        return mScanning;
    }

    /**
     * @return Return true if local is connected/paired to peer.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * @return Return the current connection state.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    public int getGattStatus() {
        return mGattStatus;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Clear queues before the GATT is terminated
        cancelQueues();

        // Order matters: queues are cleared first so pending completion messages start no new GATT
        // operation, notifications are disabled while mConnected is still true because
        // setCharacteristicNotification refuses otherwise, and the sender timer stops before the
        // link goes down.
        disableNotifications();

        // Stop sending messages
        if (mSenderQueue != null) {
            mSenderQueue.stopTimer();
        }

        if (mBluetoothGatt != null) {
            try {
                // setDisconnected runs right after the request; the later callback posts message
                // 11, which repeats the resets but skips the length log because mConnected is
                // already false. The GATT object stays open here.
                mBluetoothGatt.disconnect();

                // Update the state right away instead of waiting for the callback
                setDisconnected();
            } catch (SecurityException _e) {

            }
        }
    }

    /**
     * Discards every setup step not yet reached, so late completion messages find empty queues.
     */
    private void cancelQueues() {
        mDescriptorQueue.clear();
        mSettingsQueue.clear();
        mReadQueue.clear();
    }

    private void disableNotifications() {
        // Each listed characteristic has its descriptor written back to 00 00 with a 100 ms pause
        // per descriptor, so this blocks the caller for that long.
        if (!mNotifyingCharacteristics.isEmpty()) {

            for (BluetoothGattCharacteristic _characteristic : mNotifyingCharacteristics) {
                setCharacteristicNotification(_characteristic, false);
            }
            mNotifyingCharacteristics.clear();
        }
    }

    private void setDisconnected() {
        // Cancels the keepalive task and both pending timeouts, logs the connection length once,
        // and clears every per-connection flag so the next connection starts each protocol from
        // its first step.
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
            long _timestamp = System.currentTimeMillis();
            long _millis = _timestamp - mTimestampConnected;
            // The arguments are whole minutes and leftover seconds: 125000 ms gives 2 minutes and
            // 125 - 120 = 5 seconds.
            String _connectionLength = String.format("", TimeUnit.MILLISECONDS.toMinutes(_millis), // Minutes
                    TimeUnit.MILLISECONDS.toSeconds(_millis) -                                     // Seconds
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(_millis))
            );

            // Last-seen is written at disconnect too, so it holds the end of the latest session.
            mPreferenceHelper.putLong("pref_device_last_seen", _timestamp);
            Log.v(TAG, "BLE__CONNECTION_LENGTH: " + _connectionLength);
        }

        // The Scale loses its name and address so listeners stop showing the old device.
        mScaleDevice.setName(null);
        mScaleDevice.setAddress(null);

        mConnected = false;
        mConnectionState = 0;
        mDeviceReady = false;
        mBluetoothDevice = null;

        // Reset protocol state
        mTxState = 0;
        mAppIdSent = false;
        mNotificationRequestSent = false;
    }

    /** Releases the GATT resources after refreshing the device cache.
     */
    private void close() {
        // The refresh runs first because it needs the GATT object that close then releases; mLock
        // keeps this from overlapping connect and the discovery pause.
        synchronized (mLock) {
            boolean _refreshComplete = refreshDeviceCache();
            if (_refreshComplete) {
                Log.i(TAG, "Cache refreshed.");
            }
            if (mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.close();
                } catch (SecurityException _e) {

                }
                mBluetoothGatt = null;
            }
        }
    }

    // Message values are stored under "value_<what>"
    private int getMessageValue(Message _msg, int _id) {
        // Values are keyed by value_ plus the message number, for example value_19 for RSSI; a
        // missing key reads as 0.
        return _msg.getData().getInt(String.format("value_%d", _id));
    }

    /**
     * Builds the message with its what code and an int under the matching key; sendMessage later
     * gives it its target handler.
     */
    private Message setMessageValue(int _id, int _value) {
        String _key = String.format("value_%d", _id);
        Bundle _bundle = new Bundle();
        _bundle.putInt(_key, _value);

        Message _msg = new Message();
        _msg.what = _id;
        _msg.setData(_bundle);

        return _msg;
    }

    public void keepAlive() {
        long _timestamp = System.currentTimeMillis();
        // Runs on the scheduler thread at each interval; both elapsed times are whole seconds by
        // integer division.
        long _connectionTime = (_timestamp - mTimestampConnected) / 1000;
        long _dataUpdateTime = (_timestamp - mTimestampLastDataUpdate) / 1000;

        Log.w(TAG, "BLE__KEEP_ALIVE " +
                "/CONN_LENGTH " + _connectionTime + " " +
                "/LAST_DATA_UPDATE " + _dataUpdateTime);

        switch(mScaleDevice.getModel()) {
            case 5:
            case 6:
                // Models 5 and 6 pause heartbeats while information reads are pending and send one
                // only after the notification request; the frame has type 0, no data and two zero
                // checksum bytes, written with write type 1, WRITE_TYPE_NO_RESPONSE.
                if (!mReadQueue.isEmpty()) { return; }
                if (mNotificationRequestSent) {
                    sendAcaiaMessage(0, new byte[] {}, 1);
                }
                break;
            case 14:
            case 15:
                if (!mReadQueue.isEmpty()) { return; }
                if (mNotificationRequestSent) {
                    // For models 14 and 15 more than 3 whole seconds since the last packet
                    // disconnects: 3999 ms truncates to 3 and keeps the link, 4000 ms gives 4 and
                    // drops it. The heartbeat job is queued in either case.
                    if (_dataUpdateTime > 3) {
                        disconnect();
                    }
                    mSenderQueue.addSendJob(AcaiaHelper.heartBeat(), 1, 0, false, 0x012c, 1);
                }
                break;
        }
    }

    public long getDisconnectTimer() {
        return mSecondsUntilDisconnect;
    }

    /**
     * Builds but does not start the watchdog; the caller starts it. 3 seconds become 3000 ms with
     * a tick every second.
     */
    private CountDownTimer setDisconnectTimer(int _timeInSeconds) {
        long _diffMs = _timeInSeconds * 1000;

        CountDownTimer _t = new CountDownTimer(_diffMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks record the remaining whole seconds only while connected.
                if (mConnected) {
                    mSecondsUntilDisconnect = millisUntilFinished / 1000;
                    Log.v(TAG, "BLE__TIME_UNTIL_DISCONNECT " + mSecondsUntilDisconnect);
                }
            }

            @Override
            public void onFinish() {
                if (mConnected) {
                    // On expiry a live connection is dropped and a rescan scheduled 640 ms later
                    // only when the last packet interval exceeded one second.
                    if (mScaleDevice.mDataRate > 1000) {
                        Log.w(TAG, "");
                        disconnect();
                        scanInit(640);
                    }
                }
            }
        };
        return _t;
    }

    public long getShutDownTimer() {
        return mSecondsUntilShutDown;
    }

    private CountDownTimer setShutDownTimer(int _timeInSeconds) {
        long _diffMs = _timeInSeconds * 1000;

        CountDownTimer _t = new CountDownTimer(_diffMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mConnected) {
                    mSecondsUntilShutDown = millisUntilFinished / 1000;
                    // Logs every tenth remaining second, for example at 1790, 1780 and so on.
                    if (mSecondsUntilShutDown % 10 == 0) {
                        Log.v(TAG, "BLE__TIME_UNTIL_SHUTDOWN " + mSecondsUntilShutDown);
                    }
                }
            }

            @Override
            public void onFinish() {
                // On expiry the link is dropped whether connected or not; disconnect leaves the
                // GATT alone when none exists.
                Log.w(TAG, "");
                disconnect();
            }
        };
        return _t;
    }

    /**
     * Resetting the remaining time to -1 lets getShutDownTimer report that no countdown runs.
     */
    private void cancelShutDownTimer() {
        if (mShutDownTimer != null) {
            mShutDownTimer.cancel();
            mShutDownTimer = null;
            mSecondsUntilShutDown = -1;
        }
    }

    /** Sets up the characteristic filters and queues for the given model and starts
     * the optional keep alive task.
     */
    public void initializeDevice(int _modelType, boolean _keepAlive, int _initialDelay, final int _interval) {
        // Must run after service discovery, because discoverServices reads the GATT's discovered
        // services. Each model branch loads its UUID lists, adds one null pipe slot per pipe UUID
        // and replaces mSettingsQueue with the Scale's settings for the model; models 14 and 15
        // also create and start the sender queue.
        switch (_modelType) {
            case 5:
            case 6:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_BGC_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_BGC_PIPES));
                for (int i = 0; i < ScaleTypes.ACAIA_BGC_PIPES.length; i++) {
                    mDevicePipes.add(null);
                }
                mInfoUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_BGC_INFO));
                // The queue returned for the model is polled directly by nextSettingsQueueItem.
                mSettingsQueue = mScaleDevice.getDeviceSettings(_modelType);
                break;
            case 14:
            case 15:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_2021_BGC_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_2021_BGC_PIPES));
                for (int i = 0; i < ScaleTypes.ACAIA_2021_BGC_PIPES.length; i++) {
                    mDevicePipes.add(null);
                }
                mInfoUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.ACAIA_2021_BGC_INFO));
                mSettingsQueue = mScaleDevice.getDeviceSettings(_modelType);

                // Outgoing commands are sent through a timed queue
                mSenderQueue = new SenderQueue(this, 100L, 8, 0L, 1000L, 10);
                // The sender writes each due job to pipe index 2 with the job's write type,
                // skipping it while that pipe was not found.
                mSenderQueue.setSenderQueueListener(new SenderQueue.SenderQueueListener() {
                    @Override
                    public void onSendQueuedJob(byte[] _data, int _writeType) {
                        BluetoothGattCharacteristic _pipe = mDevicePipes.get(2);
                        if (_pipe != null) {
                            writeCharacteristic(_pipe, _data, _writeType);
                        }
                    }

                    @Override
                    public void onMessageCountReset() {
                        // When the sender reports a message count reset, scaleCommand 6 is queued
                        // as job 2.
                        mSenderQueue.addSendJob(AcaiaHelper.scaleCommand((short) 6, true), 2, 0, false, 0x012c, 1);
                    }
                });
                // The timer runs from here on, while the setup chain below is still in progress.
                mSenderQueue.startTimer();

                break;
            case 13:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DECENT_BGC_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DECENT_BGC_PIPES));
                for (int i = 0; i < ScaleTypes.DECENT_BGC_PIPES.length; i++) {
                    mDevicePipes.add(null);
                }
                mInfoUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DECENT_BGC_INFO));
                mSettingsQueue = mScaleDevice.getDeviceSettings(_modelType);
                break;
            case 17:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DFT_BGC_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DFT_BGC_PIPES));
                for (int i = 0; i < ScaleTypes.DFT_BGC_PIPES.length; i++) {
                    mDevicePipes.add(null);
                }
                mInfoUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.DFT_BGC_INFO));
                mSettingsQueue = mScaleDevice.getDeviceSettings(_modelType);
                break;
            case 2:
                mDescriptorUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.FELICITA_BGC_NOTIFYING));
                mPipeUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.FELICITA_BGC_PIPES));
                for (int i = 0; i < ScaleTypes.FELICITA_BGC_PIPES.length; i++) {
                    mDevicePipes.add(null);
                }
                mInfoUUIDs = new ArrayList<>(Arrays.asList(ScaleTypes.FELICITA_BGC_INFO));
                mSettingsQueue = mScaleDevice.getDeviceSettings(_modelType);
                break;
        }

        // Sort the discovered characteristics into the queues
        discoverServices();

        // Settings first, then notifications
        if (!mSettingsQueue.isEmpty()) {
            // The chain starts with a settings write whose completion (message 17) continues it,
            // or directly with the first descriptor when there are no settings.
            nextSettingsQueueItem();
        }
        else {
            nextDescriptorQueueItem();
        }

        // Watch dog timer
        if (_keepAlive) {
            Runnable _keepAliveRunnable = new Runnable() {
                public void run() {
                    keepAlive();
                }
            };
            // With the arguments from message 10 the first keepAlive runs after 2 seconds and then
            // every second; an exception thrown by keepAlive would cancel all later runs, since
            // ScheduledExecutorService suppresses further executions of a failed task.
            mKeepAliveHandler = mScheduler.scheduleAtFixedRate(_keepAliveRunnable, _initialDelay, _interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Sleeps on the calling thread while holding mLock, then asks the GATT to discover services;
     * the result comes back as message 10 or 12.
     */
    private void startServiceDiscoveryWithDelay(long _timeInMilliseconds) {
        synchronized (mLock) {
            try {
                Log.i(TAG, "Sleep " + _timeInMilliseconds + "");
                Thread.sleep(_timeInMilliseconds);
            } catch (InterruptedException _e) {

            }

            try {
                mBluetoothGatt.discoverServices();
            } catch (SecurityException _e) {

            }
        }
    }

    /**
     * getServices returns the services found by the last discovery, so this must follow
     * onServicesDiscovered.
     */
    private void discoverServices() {
        for (BluetoothGattService _service : mBluetoothGatt.getServices()) {
            discoverCharacteristicsForService(_service);
        }
    }

    // Sort characteristics into notification, pipe and info lists
    private void discoverCharacteristicsForService(BluetoothGattService _service) {
        // A characteristic can land in several lists at once: the descriptor queue, its pipe slot
        // and the read queue. Should a pipe UUID appear twice in mPipeUUIDs, indexOf fills the
        // first slot.
        for (BluetoothGattCharacteristic _characteristic : _service.getCharacteristics()) {
            String _uuid = _characteristic.getUuid().toString();

            if (mDescriptorUUIDs.contains(_uuid)) {
                mDescriptorQueue.add(_characteristic);
            }
            if (mPipeUUIDs.contains(_uuid)) {
                int _idx = mPipeUUIDs.indexOf(_uuid);
                mDevicePipes.set(_idx, _characteristic);
            }
            if (mInfoUUIDs.contains(_uuid)) {
                mReadQueue.add(_characteristic);
            }
        }
    }

    /**
     * Returns true when a notification was set up and false when the queue is empty or the request
     * was refused; message 18 uses false to move on to reads.
     */
    private boolean nextDescriptorQueueItem() {
        BluetoothGattCharacteristic _gattCharacteristic = mDescriptorQueue.poll();
        if (_gattCharacteristic != null) {
            return setCharacteristicNotification(_gattCharacteristic, true);
        }
        return false;
    }

    /**
     * Pops one setting frame and writes it; false means the queue was empty or the write was
     * refused, and message 17 then moves on to descriptors.
     */
    private boolean nextSettingsQueueItem() {
        byte[] _gattCharacteristic = mSettingsQueue.poll();
        if (_gattCharacteristic != null) {

            int _pipeIndex;
            Log.i(TAG, "nextSettingsQueueItem() - data=" + StringHelper.bytesToString(_gattCharacteristic, true));

            BluetoothGattCharacteristic _pipe;

            // Models 17 and 13 write settings to pipe index 2, every other model to index 1; model
            // 13 also flags the write for a read-back in message 17.
            switch (mScaleDevice.getModel()) {
                case 17:
                    _pipeIndex = 2;
                    _pipe = mDevicePipes.get(_pipeIndex);
                    break;
                case 13:
                    // Decent commands are answered through a read
                    mReadCommandResponse = true;
                    _pipeIndex = 2;
                    _pipe = mDevicePipes.get(_pipeIndex);
                    break;
                default:
                    _pipeIndex = 1;
                    _pipe = mDevicePipes.get(_pipeIndex);
                    break;
            }

            int _writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

            return writeCharacteristic(_pipe, _gattCharacteristic, _writeType);
        }
        return false;
    }

    private boolean nextReadQueueItem() {
        BluetoothGattCharacteristic _gattCharacteristic = mReadQueue.poll();
        if (_gattCharacteristic != null) {
            Log.i(TAG, "nextReadQueueItem() - uuid=" + _gattCharacteristic.getUuid());
            return readCharacteristic(_gattCharacteristic);
        }
        return false;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param _characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic _characteristic) {
        // Refuses when there is no GATT, no characteristic or no connection. True only means the
        // request raised no SecurityException, since the boolean from
        // BluetoothGatt.readCharacteristic is not checked; the value arrives as message 16.
        if (mBluetoothGatt == null || _characteristic == null || !mConnected) {
            Log.w(TAG, "/GATT " + ((mBluetoothGatt == null) ? "NULL" : "YES"));
            Log.w(TAG, "/CHAR " + ((_characteristic == null) ? "NULL" : "YES"));
            Log.w(TAG, "/CONN " + ((!mConnected) ? "" : "YES"));
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null (6)");
            return false;

        } else {
            try {
                // The 250 ms wait blocks the calling thread, usually the BLE thread, before the
                // next queued operation can be issued.
                mBluetoothGatt.readCharacteristic(_characteristic);

                // Give the stack time before the next operation
                waitFor(250);

                return true;
            } catch (SecurityException _e) {

            }
            return false;
        }
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback} callback.
     * @param _characteristic The characteristic to write to.
     * @param _data           Data to be written.
     * @param _writeType      Write type.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic _characteristic, byte[] _data, int _writeType) {
        // Same guards as readCharacteristic; the write type and value are set on the
        // characteristic object itself before the write, completion arrives as message 17, and no
        // pause follows.
        if (mBluetoothGatt == null || _characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        } else {
            try {
                _characteristic.setWriteType(_writeType);
                _characteristic.setValue(_data);
                mBluetoothGatt.writeCharacteristic(_characteristic);
                return true;
            } catch (SecurityException _e) {

            }
            return false;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param _serviceAsString        The service holding the characteristic.
     * @param _characteristicAsString The characteristic to read from.
     */
    public boolean readCharacteristic(String _serviceAsString, String _characteristicAsString) {
        if (mBluetoothGatt == null || _characteristicAsString == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;

        } else {
            // Looks up service and characteristic by UUID on the discovered GATT; the lookups
            // expect discovery to have found that service.
            BluetoothGattService _service = mBluetoothGatt.getService(UUID.fromString(_serviceAsString));
            BluetoothGattCharacteristic _characteristic = _service.getCharacteristic(UUID.fromString(_characteristicAsString));
            try {
                mBluetoothGatt.readCharacteristic(_characteristic);

                // Give the stack time before the next operation
                waitFor(250);
                return true;
            } catch (SecurityException _e) {

            }
            return false;
        }
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback} callback.
     * @param _serviceUuid        The service holding the characteristic.
     * @param _characteristicUuid The characteristic to write to.
     * @param _data              Data to be written.
     * @param _writeType         Writing type type including default, no-response and signed.
     */
    public boolean writeCharacteristic(String _serviceUuid, String _characteristicUuid, byte[] _data, int _writeType) {
        if (mBluetoothGatt == null || _characteristicUuid == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        } else {
            // Used by the per-model senders that address characteristics by UUID strings instead
            // of through the pipe list.
            BluetoothGattService _service = mBluetoothGatt.getService(UUID.fromString(_serviceUuid));
            BluetoothGattCharacteristic _characteristic = _service.getCharacteristic(UUID.fromString(_characteristicUuid));
            try {
                _characteristic.setWriteType(_writeType);
                _characteristic.setValue(_data);
                mBluetoothGatt.writeCharacteristic(_characteristic);
                return true;
            } catch (SecurityException _e) {

            }
            return false;
        }
    }

    // Descriptor value that enables notifications or indications for the characteristic
    public byte[] getCharacteristicProperties(BluetoothGattCharacteristic characteristic) {
        // Chooses the descriptor enable value: notification when the characteristic supports it,
        // otherwise indication, and null when it supports neither.
        byte[] value;

        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            Log.e(TAG, "Characteristic does not have notify or indicate properties");
            return null;
        }

        return value;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param _characteristic Characteristic to act on.
     * @param _enabled        If true, enable notification. False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic _characteristic, boolean _enabled) {
        if (mBluetoothGatt == null || _characteristic == null || !mConnected) {
            Log.w(TAG, "Gatt is null, Gatt isn't connected or Characteristic is null");
            return false;
        } else {
            try {
                // The local enable or disable comes first so the stack delivers or drops
                // notifications; the descriptor write then informs the device.
                mBluetoothGatt.setCharacteristicNotification(_characteristic, _enabled);
            } catch (SecurityException _e) {
                return false;
            }

            // Only descriptors with the 16-bit UUID 0x2902, the standard Client Characteristic
            // Configuration Descriptor, are written. True is returned even when none is found, and
            // then no descriptor-write callback follows.
            List<BluetoothGattDescriptor> _descriptors = _characteristic.getDescriptors();
            for (BluetoothGattDescriptor _descriptor : _descriptors) {
                String _descriptorUuid = _descriptor.getUuid().toString();

                // Client characteristic configuration descriptor
                if (_descriptorUuid.equals(GattHelper.uuidStringFromShortCode16("2902"))) {

                    byte[] _propertyEncoded = getCharacteristicProperties(_characteristic);

                    // Disabling writes 00 00; enabling writes the value chosen by
                    // getCharacteristicProperties.
                    byte[] _valueEncoded = {0x00, 0x00};

                    if (_enabled) {
                        _valueEncoded = _propertyEncoded;
                    }

                    try {
                        _descriptor.setValue(_valueEncoded);
                        mBluetoothGatt.writeDescriptor(_descriptor);
                    } catch (SecurityException _e) {
                        return false;
                    }

                    byte[] _descriptorValue = _descriptor.getValue();

                    // Remember characteristics that were enabled
                    if (_descriptorValue == _propertyEncoded) {
                        mNotifyingCharacteristics.add(_characteristic);
                    }

                    Log.i(TAG, "setCharacteristicNotification() - enabled=" + (_enabled ? "yes" : "") + " value=" + StringHelper.bytesToString(_descriptorValue, true));

                    // Give the stack time before the next operation
                    waitFor(100);
                }
            }
            return true;
        }
    }

    // Device information
    public void setBattery(byte[] _data0) {
        // The first byte is stored as the battery level; further bytes are ignored.
        byte _data = _data0[0];
        Log.i(TAG, "Battery = " + _data);
        mScaleDevice.setBattery(_data);
    }

    /**
     * Bytes become characters one by one. For model 17 a reply containing a space is split into
     * name (first token) and serial (second token), so AB12 3456 gives AB12 and 3456; other models
     * and replies without a space only log the name.
     */
    public void setName(byte[] _data0) {
        StringBuilder _data = new StringBuilder();
        for (int i = 0; i < _data0.length; i++) {
            _data.append(Character.toString((char) _data0[i]));
        }

        String _response = _data.toString().replaceAll("", "");

        String _dataName = _response;
        String _dataSerial = "-";

        // DiFluid reports name and serial in one string
        boolean _isMimic = (mScaleDevice.getModel() == 17) && (_response.contains(" "));

        if (_isMimic) {
            String[] _parser = _response.split(" ");
            _dataName = _parser[0];
            _dataSerial = _parser[1];
            mScaleDevice.setName(_dataName);
            mScaleDevice.setSerial(_dataSerial);
        }
        Log.i(TAG, "name=" + _dataName + ", serial=" + _dataSerial);
    }

    /**
     * Each byte is formatted and appended in order, and the joined string replaces the Scale's
     * serial.
     */
    public void setSerial(byte[] _data) {
        final StringBuilder stringBuilder = new StringBuilder(_data.length);

        for (byte byteChar : _data) {
            stringBuilder.append(String.format("", byteChar));
        }

        String _serial = stringBuilder.toString();
        Log.i(TAG, "serial" + "=" + _serial);
        mScaleDevice.setSerial(_serial);
    }

    public void setFirmware(byte[] _data) {
        // Decodes as US-ASCII, so bytes above 0x7f become replacement characters.
        String _firmware = new String(_data, StandardCharsets.US_ASCII);
        Log.i(TAG, "firmware" + "=" + _firmware);
        mScaleDevice.setFirmware(_firmware);
    }

    /**
     * Shared monitor for connect, close, the discovery pause and waitFor; waitFor releases it
     * while waiting, but the Thread.sleep calls in connect and startServiceDiscoveryWithDelay keep
     * it held.
     */
    private final Object mLock = new Object();

    // Blocks the calling thread to space out GATT operations
    protected void waitFor(int _time) {
        synchronized (mLock) {
            try {
                // No notify call exists in this class, so the wait normally lasts the full time,
                // though a spurious wakeup can end it early.
                mLock.wait(_time);
            } catch (InterruptedException _e) {
                Log.w(TAG, "Sleeping interrupted: " + _e);
            }
        }
    }

    // Calls the hidden BluetoothGatt.refresh() through reflection
    private boolean refreshDeviceCache() {
        // BluetoothGatt.refresh is not public API, so it is called by reflection; any exception,
        // including a missing method, yields false.
        try {
            if (mBluetoothGatt != null) {
                BluetoothGatt localBluetoothGatt = mBluetoothGatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    Log.i(TAG, "Refreshing device cache...");
                    return ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                }
            }
            return false;
        }
        catch (Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    // Toggles the scale beep
    public void sound() {
        // Uses the last parsed status: a sound flag of 0 sends 1, anything else sends 0. Other
        // models do nothing.
        switch(mScaleDevice.getModel()) {
            case 14:
            case 15:
                sendAcaia2021Setting(AcaiaHelper.SETTING.sound.ordinal(), (mAcaiaStatus.getSound() == 0) ? 1 : 0);
                break;
        }
    }

    public void tare() {
        // Per-model tare: models 5 and 6 write directly with no response, 14 and 15 queue job 100
        // that waits for the scale's acknowledgement event, 13 sends a frame and counts the tare,
        // 17 and 2 write a fixed command.
        switch(mScaleDevice.getModel()) {
            case 5:
            case 6:
                sendAcaiaBytes(AcaiaHelper.scaleCommand((short) 4, true), 1);
                break;
            case 14:
            case 15:
                mSenderQueue.addSendJob(AcaiaHelper.scaleCommand((short) 4, true), 100, 0, true, 0x012c, 1);
                break;
            case 13:
                byte[] _stack = new byte[] {};
                sendDecentCommand(_stack);
                mScaleDevice.incTareCounter();
                break;
            case 17:
                sendDiFluidCommand(ScaleTypes.DFT_CMD_TARE);
                break;
            case 2:
                sendFelicitaCommand1(ScaleTypes.FELICITA_CMD_TARE);
                break;
        }
    }

    /**
     * Tasks 0, 2 and 7 map to each protocol's stop or pause, start, and reset or stop commands;
     * other task numbers send nothing. Models 3 and 4 share model 2's commands.
     */
    public void sendTimerCommand(int _task) {
        switch(mScaleDevice.getModel()) {
            case 5:
            case 6:
            case 14:
            case 15:
                switch(_task) {
                    case 0:
                        // Job ids 105 to 107 identify the queued timer jobs, and none of them
                        // waits for an acknowledgement.
                        mSenderQueue.addSendJob(AcaiaHelper.timerAction((short) AcaiaHelper.TIMER_ACTION.pause.ordinal(), true), 107, 0, false, 0x012c, 1);
                        break;

                    case 2:
                        mSenderQueue.addSendJob(AcaiaHelper.timerAction((short) AcaiaHelper.TIMER_ACTION.start.ordinal(), true), 106, 0, false, 0x012c, 1);
                        break;

                    case 7:
                        mSenderQueue.addSendJob(AcaiaHelper.timerAction((short) AcaiaHelper.TIMER_ACTION.stop.ordinal(), true), 105, 0, false, 0x012c, 1);
                        break;
                }
                break;
            case 13:
                switch(_task) {
                    case 0:
                        decentTimerCommand(ScaleTypes.DECENT_TIMER_STOP);
                        break;

                    case 2:
                        decentTimerCommand(ScaleTypes.DECENT_TIMER_START);
                        break;

                    case 7:
                        decentTimerCommand(ScaleTypes.DECENT_TIMER_RESET);
                        break;
                }
                break;
            case 2:
            case 3:
            case 4:
                switch(_task) {
                    case 0:
                        sendFelicitaCommand1(ScaleTypes.FELICITA_CMD_TIMER_STOP);
                        break;

                    case 2:
                        sendFelicitaCommand1(ScaleTypes.FELICITA_CMD_TIMER_START);
                        break;

                    case 7:
                        sendFelicitaCommand1(ScaleTypes.FELICITA_CMD_TIMER_RESET);
                        break;
                }
                break;
        }
    }

    // DiFluid scale
    private void processDiFluidData(String _descriptorUuid, byte[] _data) {
        // The position of this UUID in the notifying list selects the log label.
        int _idx = mDescriptorUUIDs.indexOf(_descriptorUuid);

        long _timestamp = System.currentTimeMillis();
        long _dataRate = _timestamp - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = _timestamp;

        // On the first packet the previous timestamp is 0, so the difference equals the current
        // time and is reported as 0 latency instead.
        if (_dataRate == _timestamp) {
            _dataRate = 0;
        }

        // Button has been tapped
        if (_data.length >= 6) {
            // Packets of six bytes or more with 0x03 and 0x02 at positions 2 and 3 and 0x02 at
            // position 5 are logged as a button press.
            if (_data[2] == 0x03 && _data[3] == 0x02 && _data[5] == 0x02) {
                Log.i(TAG, ">> BUTTON_PRESSED <<");
            }
        }

        // Weight packets need at least 19 bytes and 0x00 at position 3.
        if (_data.length >= 19 && _data[3] == 0x00) {
            // Set new weight
            ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(_data, 5, 5+4));
            // Bytes 5 to 8 are a big-endian signed int in tenths of a gram: 00 00 01 F4 is 500, so
            // 50.0 g.
            float _weight = wrapped.getInt() / 10f;

            mScaleDevice.setWeight(_weight);

            // Flow is byte 10 as a signed value in tenths; timer bytes 11-12 and uptime bytes
            // 14-15 are big-endian shorts used only in the log.
            float _flowRate = _data[10] / 10f;
            Log.v(TAG, "flow=" + _flowRate + "");

            wrapped = ByteBuffer.wrap(Arrays.copyOfRange(_data, 11, 11+2));
            short _timerValue = wrapped.getShort();

            wrapped = ByteBuffer.wrap(Arrays.copyOfRange(_data, 14, 14+2));
            short _upTime = wrapped.getShort();

            Log.d(TAG, ScaleTypes.DFT_BGC_NOTIFYING_LABEL[_idx] + ": " +
                    "/LATENCY " + _dataRate + " ms " +
                    "/UPTIME " + _upTime + " " +
                    "/WEIGHT " + _weight + " g " +
                    "/TIMER " + _timerValue + " s " +
                    "/BYTES " + StringHelper.bytesToString(_data, false));

            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(1, 5));
        }
    }

    public void sendDiFluidCommand(byte[] _data) {
        // Commands go to characteristic UUID_DFT_RX of service UUID_DFT with a confirmed write.
        writeCharacteristic(ScaleTypes.UUID_DFT, ScaleTypes.UUID_DFT_RX, _data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    // Decent scale
    private void processDecentData(String _descriptorUuid, byte[] _data) {
        int _idx = mDescriptorUUIDs.indexOf(_descriptorUuid);

        long _timestamp = System.currentTimeMillis();
        long _dataRate = _timestamp - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = _timestamp;

        if (_dataRate == _timestamp) {
            _dataRate = 0;
        }

        float _weight = 0f;
        // Byte 1 selects the packet kind. The weight stays 0 for every kind except weight packets
        // and is stored on the Scale in all cases, so button and status packets also set the
        // weight to 0.
        switch (_data[1]) {
            case 0x0f:
                Log.i(TAG, "TX - command=tare count=" + mScaleDevice.mTareCounter);
                break;
            // Weight packets carry a big-endian signed short at bytes 2-3 in tenths of a gram: 01
            // 2C is 300, so 30.0 g, and FF 9C is -100, so -10.0 g.
            case (byte) 0xca:
            case (byte) 0xce:
                // Weight payload
                _weight = ByteBuffer.wrap(new byte[] {_data[2], _data[3]}).getShort() / 10f;
                break;
            case (byte) 0xaa:
                // Button packets: byte 2 values 1 and 2 are logged as buttons 0 and 1, byte 3
                // values 1 and 2 as short and long taps. A short tap on the first posts OnEvent(4,
                // 0) and tares, a short tap on the second posts OnEvent(4, 1), and long taps are
                // only logged.
                int _button = _data[3];
                int _type = _data[2];

                if (_type == 1) {
                    if (_button == 1) {
                        Log.i(TAG, "TX - button=0 tap=short");
                        EventBus.getDefault().post(new ApplicationEvent.OnEvent(4, 0));
                        tare();
                    }
                    if (_button == 2) {
                        Log.i(TAG, "TX - button=0 tap=long");
                    }
                }

                if (_type == 2) {
                    if (_button == 1) {
                        Log.i(TAG, "TX - button=1 tap=short");
                        EventBus.getDefault().post(new ApplicationEvent.OnEvent(4, 1));
                    }
                    if (_button == 2) {
                        Log.i(TAG, "TX - button=1 tap=long");
                    }
                }
                break;
            case 0x0a:
                // Status packets: byte 2 indexes the weight-unit table for the log and byte 3 is
                // the battery value; a positive battery sets power mode 0, zero or negative sets
                // 1.
                int _unitType = _data[2];
                float _batteryState = _data[3];
                mScaleDevice.setBattery(_batteryState);

                if (_batteryState > 0) {
                    mScaleDevice.setPower(0);
                } else {
                    mScaleDevice.setPower(1);
                }

                Log.i(TAG, "TX - command=led-onoff unit=" + ApplicationTypes.WEIGHT_UNIT_TYPES[_unitType].toLowerCase() + " power=" + mScaleDevice.getPowerInfo().toLowerCase());
                break;
        }

        // Discard implausible readings
        if (_weight > 2000) {
            _weight = 0f;
        }

        mScaleDevice.setWeight(_weight);
        mScaleDevice.mDataRate = (int) _dataRate;

        // Debug latency
        mPacketLatency.add((float) _dataRate);
        // At the eleventh sample the average latency is logged and the list emptied, so each
        // average covers 11 packets.
        if (mPacketLatency.size() > 10) {
            float _packetAverage = ArrayHelper.getFloatAverage(mPacketLatency);
            Log.e(TAG, ScaleTypes.DECENT_BGC_NOTIFYING_LABEL[_idx] + String.format(" - avg_latency=%.0fms", _packetAverage));
            mPacketLatency.clear();
        }

        Log.d(TAG, ScaleTypes.DECENT_BGC_NOTIFYING_LABEL[_idx] + " - latency=" + _dataRate + "ms weight=" + _weight + "g data=" + StringHelper.bytesToString(_data, true));

        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(1, 5));
    }

    public void sendDecentCommand(byte[] _data) {
        // Last byte is the XOR checksum
        _data[6] = (byte) ArrayHelper.getXOR(_data, _data.length - 1);
        Log.i(TAG, "sendDecentCommand() - data=" + StringHelper.bytesToString(_data, false));

        // The checksum is written to the fixed index 6, so callers pass 7-byte frames like the one
        // decentLedToggle builds, and ArrayHelper.getXOR is given the array and the length minus
        // one. The write goes to pipe index 2 and flags the read-back that message 17 performs.
        if (mDevicePipes.size() >= 2) {
            mReadCommandResponse = true;
            int _pipe = 2;
            int _writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            writeCharacteristic(mDevicePipes.get(_pipe), _data, _writeType);
        }
    }

    public void decentLedToggle(int _unit, int _power) {
        // Frame layout: 0x03, 0x0a, unit, power, two zero bytes, and a last slot that
        // sendDecentCommand fills with the checksum.
        byte[] _data = new byte[] {0x03, 0x0a, (byte) _unit, (byte) _power, 0x00, 0x00, 0x00};
        sendDecentCommand(_data);
    }

    public void decentTimerCommand(int _command) {
        byte[] _data = new byte[] {};
        sendDecentCommand(_data);
    }

    // Felicita
    private void processFelicitaData0(String _descriptorUuid, byte[] _data) {
        int _idx = mDescriptorUUIDs.indexOf(_descriptorUuid);

        // Packets shorter than 18 bytes are dropped before the latency timestamp is touched.
        if (_data.length < 18) {
            return;
        }

        long _timestamp = System.currentTimeMillis();
        long _dataRate = _timestamp - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = _timestamp;

        // Bytes 3 to 8 hold one decimal digit each in their low nibble, from thousands down to
        // hundredths: digits 0, 1, 2, 3, 4, 5 give 0 + 100 + 20 + 3 + 0.4 + 0.05 = 123.45.
        float _weight = 0;
        _weight += ((_data[8] & 0x0f) / 100f);
        _weight += ((_data[7] & 0x0f) / 10f);
        _weight += ((_data[6] & 0x0f));
        _weight += ((_data[5] & 0x0f) * 10);
        _weight += ((_data[4] & 0x0f) * 100);
        _weight += ((_data[3] & 0x0f) * 1000);
        // Bit 2 of byte 2 marks a negative reading.
        boolean _isMinus = ((_data[2] & 4) != 0);
        if (_isMinus) {
            _weight *= -1;
        }

        if (_weight > 2000) {
            _weight = 0f;
        }

        mScaleDevice.setWeight(_weight);
        mScaleDevice.mDataRate = (int) _dataRate;

        Log.d(TAG, ScaleTypes.FELICITA_BGC_NOTIFYING_LABEL[_idx] + ": " +
                "/LATENCY " + _dataRate + " ms " +
                "/WEIGHT " + _weight + " g " +
                "/BYTES " + StringHelper.bytesToString(_data, true));

        EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(1, 5));
    }

    private void processFelicitaData1(String _descriptorUuid, byte[] _data) {
        int _idx = mDescriptorUUIDs.indexOf(_descriptorUuid);

        long _timestamp = System.currentTimeMillis();
        long _dataRate = _timestamp - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = _timestamp;

        // The weight stays -1 when bytes 9-10 name neither unit; packets too short for any index
        // used here end in the catch below, which stores nothing.
        float _weight = -1f;
        try {
            // Only packets starting with the bytes 1, 2 carry a reading.
            if (_data[0] == 1 && _data[1] == 2) {
                // " g"
                if (_data[9] == 32 && _data[10] == 103) {
                    _weight = Float.parseFloat(parseFelicitaGrams(_data));
                }
                // "oz"
                if (_data[9] == 111 && _data[10] == 122) {
                    // Ounces become grams at 28.349524 g per ounce, so 1.5000 oz is about 42.52 g.
                    _weight = Float.parseFloat(parseFelicitaOunces(_data)) * 28.349524f;
                }

                if (_weight > 2000) {
                    _weight = 0f;
                }
                mScaleDevice.setWeight(_weight);
                mScaleDevice.mDataRate = (int) _dataRate;

                // Byte 15 is read unsigned, mapped to 0..1 by parseFelicitaBattery and stored as a
                // percentage.
                float _battery = parseFelicitaBattery(_data[15] & 0xff);
                mScaleDevice.setBattery(_battery * 100);

                Log.d(TAG, ScaleTypes.FELICITA_BGC_NOTIFYING_LABEL[_idx] + ": " +
                        "/LATENCY " + _dataRate + " ms " +
                        "/WEIGHT " + _weight + " g " +
                        "/BYTES " + StringHelper.bytesToString(_data, true));
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(1, 5));
            }
        } catch (ArrayIndexOutOfBoundsException _e) {

        }
    }

    /**
     * Linear map from 129..158 onto 0..1, rounded to two decimals: 150 gives 21 / 29 = 0.7241,
     * returned as 0.72; values outside the range clamp to 0 or 1.
     */
    public float parseFelicitaBattery(float _data) {
        float MIN_VOLTAGE = 129f;
        float MAX_VOLTAGE = 158f;
        if (_data < MIN_VOLTAGE)
            return 0f;
        if (_data > MAX_VOLTAGE)
            return 1f;
        return Math.round(((_data - MIN_VOLTAGE) / (MAX_VOLTAGE - MIN_VOLTAGE)) * 100f) / 100f;
    }

    public String parseFelicitaGrams(byte[] data) {
        StringBuilder strBuilder = new StringBuilder();
        // '-' sign
        if (data[2] == 45) {
            strBuilder.append("-");
        }

        // Each byte minus 48 turns an ASCII digit into its value; bytes 3-6 are whole grams and
        // byte 7 the tenths, so digits 0, 1, 2, 3, 4 become 0123.4, parsed as 123.4.
        strBuilder.append(data[3] - 48).append(data[4] - 48).append(data[5] - 48).append(data[6] - 48).append(".").append(data[7] - 48);
        return strBuilder.toString();
    }

    public String parseFelicitaOunces(byte[] data) {
        StringBuilder strBuilder = new StringBuilder();
        // '-' sign
        if (data[2] == 45) {
            strBuilder.append("-");
        }
        // Bytes 3-4 are whole ounces and bytes 5-8 four decimals: digits 0, 1, 2, 3, 4, 5 become
        // 01.2345.
        strBuilder.append(data[3] - 48).append(data[4] - 48).append(".").append(data[5] - 48).append(data[6] - 48).append(data[7] - 48).append(data[8] - 48);
        return strBuilder.toString();
    }

    public boolean checkFelicitaCRC(byte[] data) {
        // The six digit bytes are reordered as 8, 6, 7, 5, 4, 3 before the CRC, and the result
        // must match byte 13 in its high half and byte 12 in its low half.
        byte[] checkdata = new byte[6];

        checkdata[0] = (byte) data[8];
        checkdata[1] = (byte) data[6];
        checkdata[2] = (byte) data[7];
        checkdata[3] = (byte) data[5];
        checkdata[4] = (byte) data[4];
        checkdata[5] = (byte) data[3];

        int _value = calcCRC16(checkdata, 0, 6);
        int _check0 = (_value >> 8) & 0xff;
        int _check1 = _value & 0xff;
        if (_check0 == (data[13] & 0xff) && _check1 == (data[12] & 0xff)) {
            Log.d(TAG, "value===" + _value + "data[12]==" + (data[12] & 0xff) + "data[13]==" + (data[13] & 0xff));
            return true;
        } else {
            String error = StringHelper.bytesToChars(data);
            Log.d(TAG, "error==" + error);
            Log.d(TAG, "value===" + _value + "checkdata==" + StringHelper.bytesToChars(checkdata));
            return false;
        }
    }

    // Table driven CRC-16
    private static int calcCRC16(byte[] _data, int _offset, int _length) {
        // Both registers start at 0xFF (-1 as a byte). For each input byte the table index is the
        // high register XOR that byte; the new high register is the low register XOR the high
        // table entry, and the new low register is the low table entry.
        byte _uchCRCHi = -1;
        byte _uchCRCLo = -1;
        for (int i = 0; i < _length; i++) {
            byte b = (byte)(_uchCRCHi ^ _data[(_offset + i)]);
            _uchCRCHi = (byte)(_uchCRCLo ^ auchCRCHi[(b & 0xFF)]);
            _uchCRCLo = auchCRCLo[(b & 0xFF)];
        }
        // & binds tighter than |, so the result is (lo << 8) | (hi & 0xFF): the final low register
        // forms the upper byte of the CRC.
        return (_uchCRCLo & 0xFF) << 8 | _uchCRCHi & 0xFF & 0xFFFF;
    }

    public void sendFelicitaCommand0(byte _command) {
        byte[] _header = new byte[8];
        // The header is copied into an 8-byte frame and the command overwrites index 7, so the
        // header may have at most 8 bytes.
        System.arraycopy(ScaleTypes.FELICITA_HEADER, 0, _header, 0, ScaleTypes.FELICITA_HEADER.length);
        _header[7] = _command;

        writeCharacteristic(ScaleTypes.UUID_FELICITA, ScaleTypes.UUID_FELICITA_TX, _header, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void sendFelicitaCommand1(byte _command) {
        byte[] _header = new byte[1];
        _header[0] = _command;

        // A single-byte command is written with a confirmed write to the same characteristic the
        // scale notifies on.
        writeCharacteristic(ScaleTypes.UUID_FELICITA, ScaleTypes.UUID_FELICITA_TX, _header, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    // Acaia scale: header and data arrive as separate notifications
    private void processAcaiaData(String _descriptorUuid, byte[] _data) {
        int _idx = mDescriptorUUIDs.indexOf(_descriptorUuid);

        // State 0 accepts only a three-byte header starting EF DD; anything else is logged and
        // dropped with the state left at 0, so the next notification is again treated as a header.
        if (mTxState == 0) {
            Log.v(TAG, ScaleTypes.ACAIA_BGC_NOTIFYING_LABEL[_idx] + "_HEADER: " + StringHelper.bytesToString(_data, true));

            if (_data.length != 3) {
                Log.e("INV HEADER: ", StringHelper.bytesToString(_data, true));
                return;
            }

            if (_data[0] != (byte) 0xef || _data[1] != (byte) 0xdd) {
                Log.e("INV HEADER: ", StringHelper.bytesToString(_data, true));
                return;
            }

            // The third header byte becomes the type that decides how the next notification is
            // cut.
            mTxState = 1; // Message Header
            mMsgType = _data[2];
        }
        else {
            Log.v(TAG, ScaleTypes.ACAIA_BGC_NOTIFYING_LABEL[_idx] + "_DATA: " + StringHelper.bytesToString(_data, true));

            // Type 0 passes just byte 0. Types 12, 7 and 8 start with a length byte that counts
            // itself: 05 a b c d ends at 5 + 1 - 1 = 5, so bytes 1..4 are passed, and a zero
            // length yields an empty payload. Other types pass nothing.
            int _payloadPosition = 0;
            int _endPosition = 0;
            switch (mMsgType) {
                case 0:
                    _payloadPosition = 0;
                    _endPosition = 1;
                    break;
                case 12:
                case 7:
                case 8:
                    // Length
                    _payloadPosition = 1;
                    _endPosition = _data[0] == 0 ? 1 : _data[0];
                    _endPosition += _payloadPosition - 1;
                    break;
            }

            // A negative end, from a length byte of 0x80 or more, also skips parsing;
            // Arrays.copyOfRange pads with zeros when the end lies past the packet.
            if (_endPosition > 0) {
                byte[] _payload = Arrays.copyOfRange(_data, _payloadPosition, _endPosition);
                parseAcaiaData(_payload);
            }

            // Every data notification returns the state to 0, whether it was parsed or not.
            mTxState = 0;
        }
    }

    /**
     * Type 12 carries events, 7 device information answered by an app id each time it arrives, and
     * 8 status answered once per connection by the notification request.
     */
    public void parseAcaiaData(byte[] _data) {
        switch(mMsgType) {
            case 12:
                parseAcaiaEvent(_data);
                break;
            case 7:
                parseAcaiaInfo(_data);
                sendAcaiaAppId();
                break;
            case 8:
                parseAcaiaStatus(_data);
                if (!mNotificationRequestSent) {
                    sendAcaiaNotificationRequest();
                    mNotificationRequestSent = true;
                }
                break;
        }
    }

    private void parseAcaiaEvent(byte[] _data) {
        if (_data == null || _data.length == 0) {
            return;
        }

        // Payload
        byte _cmd = _data[0];
        // _msg drops the command byte, so _data[2] is the same byte as _msg[1].
        byte[] _msg = Arrays.copyOfRange(_data, 1, _data.length);

        Log.d(TAG, "RX_EVENT " + "/" + _cmd + " " + StringHelper.bytesToString(_msg, true));

        switch (_cmd) {
            case 8:
                if (_data.length < 3) {
                    return;
                }

                // The event code is byte 2; a timer event reads minutes and seconds from _msg
                // bytes 2 and 3.
                byte _event = _data[2];

                switch (_event) {
                    case 5:
                        Log.i(TAG, "RX_EVENT_WEIGHT");
                        break;
                    case 6:
                        Log.i(TAG, "RX_EVENT_BATTERY");
                        break;
                    case 7:
                        if (_msg.length < 4) {
                            return;
                        }
                        int _minute = _msg[2] & 0xff;
                        int _second = _msg[3] & 0xff;
                        Log.i(TAG, "RX_EVENT_TIMER: " + _minute + ":" + _second + ".0");
                        mScaleDevice.setTimer(_minute, _second, 0);
                        break;
                }
                break;
            case 5:
                // Latency is updated before the length check, so a short weight packet still moves
                // the timestamp.
                long _timestamp = System.currentTimeMillis();
                long _dataRate = _timestamp - mTimestampLastDataUpdate;
                mTimestampLastDataUpdate = _timestamp;

                if (_msg.length < 6) {
                    return;
                }

                // _msg bytes 0-1 are an unsigned little-endian count: E8 03 is 1000.
                float _weight = (((_msg[1] & 0xff) << 8) + (_msg[0] & 0xff));
                // Decimal places
                int _unitType = _msg[4] & 0xff;
                // Byte 4 gives the decimal places, 1 to 4 dividing by 10 up to 10000; with 2, a
                // count of 1000 becomes 10.0. Other values leave the raw count.
                switch (_unitType) {
                    case 0x01:
                        _weight /= 10;
                        break;
                    case 0x02:
                        _weight /= 100;
                        break;
                    case 0x03:
                        _weight /= 1000;
                        break;
                    case 0x04:
                        _weight /= 10000;
                        break;
                }

                // Bit 0x02 of byte 5 flags a negative weight.
                boolean _isMinus = ((_msg[5] & 0x2) == 0x2);
                if (_isMinus) {
                    _weight *= -1;
                }

                if (_weight > 2000) {
                    _weight = 0f;
                }

                mScaleDevice.setWeight(_weight);
                mScaleDevice.mDataRate = (int) _dataRate;

                // Packets longer than 9 bytes carry minutes, seconds and tenths at bytes 7-9;
                // tenths become milliseconds, so 3 gives 300. Shorter packets reset the timer to
                // 0:0.0.
                if (_msg.length > 9) {
                    int _minute = _msg[7] & 0xff;
                    int _second = _msg[8] & 0xff;

                    int _count = _msg[9] & 0xff;
                    int _millisecond = _count * 100;

                    Log.i(TAG, "RX_TIMER = " + _minute + ":" + _second + "." + _millisecond);
                    mScaleDevice.setTimer(_minute, _second, _millisecond);
                } else {
                    mScaleDevice.setTimer(0, 0, 0);
                }

                Log.d(TAG, "RX: " +
                        "/LATENCY " + _dataRate + " ms " +
                        "/WEIGHT " + _weight + " g " +
                        "/BYTES " + StringHelper.bytesToString(_msg, true));
                EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(1, 5));
                break;
        }
    }

    /**
     * Information is decoded only for the debug log.
     */
    private void parseAcaiaInfo(byte[] _data) {
        Log.d(TAG, "RX_INFO: " + StringHelper.bytesToString(_data, true));
        AcaiaHelper.ScaleInfo _scaleInfo = new AcaiaHelper.ScaleInfo(_data);
        _scaleInfo.printDebug();
    }

    /**
     * Status for models 5 and 6 is decoded only for the debug log; nothing is stored on the Scale.
     */
    private void parseAcaiaStatus(byte[] _data) {
        Log.d(TAG, "RX_STATUS " + StringHelper.bytesToString(_data, true));
        AcaiaHelper.ScaleStatus _scaleStatus = new AcaiaHelper.ScaleStatus(_data);
        _scaleStatus.printDebug();
    }

    private void sendAcaiaNotificationRequest() {
        sendAcaiaEvent(new byte[] {});
    }

    /**
     * A type 11 message with a fixed 15-byte payload, sent with a confirmed write.
     */
    private void sendAcaiaAppId() {
        sendAcaiaMessage(11, new byte[] { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45 }, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void sendAcaiaEvent(byte[] _data) {
        // Length prefix followed by the event data
        byte[] _stack = new byte[_data.length + 1];
        // The length byte counts itself, so three data bytes produce 04 followed by them. The
        // result is sent as type 12 with no response.
        _stack[0] = (byte) (_data.length + 1);

        for (int i = 0; i < _data.length; i++) {
            _stack[i + 1] = (byte) (_data[i] & 0xFF);
        }

        sendAcaiaMessage(12, _stack, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    // Frame: 0xEF 0xDD, type, data, two checksum bytes over even and odd data bytes
    public byte[] getAcaiaMessage(int _type, byte[] _data) {
        // Frames are data length + 5 bytes: two header bytes, type, data and two checksums. Each
        // checksum sums the unsigned bytes at even or odd data positions, truncated to 8 bits:
        // data 01 02 03 gives 1 + 3 = 4 and 2, so EF DD type 01 02 03 04 02.
        byte[] _stack = new byte[_data.length + 5];
        _stack[0] = -17;
        _stack[1] = -35;

        int _cksByte1 = 0;
        int _cksByte2 = 0;

        _stack[2] = (byte) _type;
        for (int i = 0; i < _data.length; i++) {
            _stack[i + 3] = _data[i];
            if (i % 2 == 0) {
                _cksByte1 += _data[i] & 0xff;
            } else {
                _cksByte2 += _data[i] & 0xff;
            }
        }

        _stack[_data.length + 3] = (byte) _cksByte1;
        _stack[_data.length + 4] = (byte) _cksByte2;

        return _stack;
    }

    /**
     * Builds the same frame as getAcaiaMessage and writes it to pipe index 2 with the given write
     * type.
     */
    public void sendAcaiaMessage(int _type, byte[] _data, int _writeType) {
        byte[] _stack = new byte[_data.length + 5];
        _stack[0] = -17;
        _stack[1] = -35;

        int _cksByte1 = 0;
        int _cksByte2 = 0;

        _stack[2] = (byte) _type;
        for (int i = 0; i < _data.length; i++) {
            _stack[i + 3] = _data[i];
            if (i % 2 == 0) {
                _cksByte1 += _data[i] & 0xff;
            } else {
                _cksByte2 += _data[i] & 0xff;
            }
        }

        _stack[_data.length + 3] = (byte) _cksByte1;
        _stack[_data.length + 4] = (byte) _cksByte2;

        Log.d(TAG, "TX_MESSAGE = " + StringHelper.bytesToString(_stack, false));
        if (mDevicePipes.size() >= 2) {
            writeCharacteristic(mDevicePipes.get(2), _stack, _writeType);
        }
    }

    // Acaia scale (2021): header and data arrive in one notification
    private void processAcaia2021Data(String _descriptorUuid, byte[] _data) {
        // Header, type and length need four bytes, so shorter packets are dropped.
        if (_data.length < 4) {
            Log.e("INV PACKET: ", StringHelper.bytesToString(_data, true));
            return;
        }

        int _payloadPosition, _endPosition;
        if ((_data[0] == (byte) 0xef && _data[1] == (byte) 0xdd) == false) {
            Log.e("INV HEADER: ", StringHelper.bytesToString(_data, true));
        }
        else {
            // The type is stored even for types not cut below, and those end without a parse.
            mMsgType = _data[2];
            _payloadPosition = _endPosition = 0;

            switch (mMsgType) {
                // Type 12: the payload starts after the length byte, which counts itself plus the
                // following bytes, so length 7 gives bytes 4..9. Copies ending past the packet are
                // zero padded by Arrays.copyOfRange.
                case 12:
                    // Payload after the length byte
                    _payloadPosition = 4;
                    _endPosition = _payloadPosition + ((_data[3] != 0) ? _data[3] : 1) - 1;
                    break;
                // Types 7 and 8 keep the length byte as the first payload byte, so length 16 gives
                // bytes 3..18.
                case 7:
                case 8:
                    // Payload including the length byte
                    _payloadPosition = 3;
                    _endPosition = _payloadPosition + ((_data[3] != 0) ? _data[3] : 1);
                    break;
            }

            if (_endPosition > 0) {
                byte[] _payload = Arrays.copyOfRange(_data, _payloadPosition, _endPosition);
                parseAcaia2021Data(_payload);
            }
        }
    }

    /**
     * Like parseAcaiaData, except that both the app id and the notification request go out once
     * per connection, guarded by mAppIdSent and mNotificationRequestSent.
     */
    public void parseAcaia2021Data(byte[] _data) {
        switch (mMsgType) {
            case 12:
                parseAcaia2021Event(_data);
                break;
            case 7:
                parseAcaia2021Info(_data);
                if (!mAppIdSent) {
                    // The app id uses write type 2, WRITE_TYPE_DEFAULT; the notification request
                    // below uses 1, no response.
                    sendAcaiaBytes(AcaiaHelper.appId("012345678901234".getBytes()), 2);
                    mAppIdSent = true;
                }
                break;
            case 8:
                parseAcaia2021Status(_data);
                if (!mNotificationRequestSent) {
                    sendAcaiaBytes(AcaiaHelper.notificationRequest(), 1);
                    mNotificationRequestSent = true;
                }
                break;
        }
    }

    private void parseAcaia2021Event(byte[] msg) {
        if (msg == null || msg.length == 0) {
            return;
        }

        byte cmd = msg[0];
        // Latency is taken for every event, including key and acknowledgement events.
        long _timestamp = System.currentTimeMillis();
        long _dataRate = _timestamp - mTimestampLastDataUpdate;
        mTimestampLastDataUpdate = _timestamp;

        Log.d(TAG, "RX_EVENT " + "/" + cmd + " " + StringHelper.bytesToString(msg, true));

        switch (cmd) {
            case 0x05:
                // Weight events need 7 bytes and unit byte 5 equal to 1; other units are dropped.
                if (msg.length < 7) {
                    return;
                }

                byte _unitType = msg[5];
                if (_unitType != 1) {
                    return;
                }

                // Bytes 1-2 are an unsigned little-endian count in tenths: 2C 01 is 300, stored as
                // 30.0 g. Bit 0x02 of byte 6 makes it negative. _flowRate holds this weight and is
                // what gets stored.
                float _weight = (((msg[2] & 0xff) << 8) + (msg[1] & 0xff));

                int _flowByte = msg[6] & 0xff;
                boolean _isNegative = ((_flowByte & 0x02) == 0x2);
                float _flowRate = _weight / 10;
                if (_isNegative) {
                    _flowRate *= -1;
                }

                // Values above 2000 are clamped to 2000 here, where the other parsers replace them
                // with 0.
                if (_flowRate > 2000) {
                    _flowRate = 2000;
                }

                mScaleDevice.setWeight(_flowRate);
                mScaleDevice.mDataRate = (int) _dataRate;

                // Packets longer than 9 bytes carry minutes and seconds at bytes 8 and 9; shorter
                // ones reset the timer.
                if (msg.length > 9) {
                    int timeMinutes = msg[8] & 0xff;
                    int timeSeconds = msg[9] & 0xff;
                    String timeMilliscecond = String.format("%02d:%02d", timeMinutes, timeSeconds);
                    Log.i(TAG, "RX_TIMER: " + timeMilliscecond);
                    mScaleDevice.setTimer(timeMinutes, timeSeconds, 0);
                } else {
                    mScaleDevice.setTimer(0, 0, 0);
                }

                Log.d(TAG, "RX: " +
                        "/LATENCY " + _dataRate + " ms " +
                        "/WEIGHT " + _flowRate + " g " +
                        "/BYTES " + StringHelper.bytesToString(msg, true));

                EventBus.getDefault().post(
                        new ApplicationEvent.OnSensorEvent(1, 5));
                break;
            case 0x08:
                Log.v(TAG, "RX_EVENT_KEY /" + StringHelper.bytesToString(msg, true));
                // Key events compare byte 2 with the EVENTS ordinals.
                byte _evt_type = msg[2];
                if (_evt_type == AcaiaHelper.EVENTS.app_weight.ordinal()) {
                    try {
                        AcaiaHelper.WeightEvent _weightEvent = new AcaiaHelper.WeightEvent(msg);
                    } catch (Exception e) {

                    }
                } else if (_evt_type == AcaiaHelper.EVENTS.app_timer.ordinal()) {
                    AcaiaHelper.TimerEvent _timeEvent = new AcaiaHelper.TimerEvent(msg);
                } else if (_evt_type == AcaiaHelper.EVENTS.app_battery.ordinal()) {

                }
                break;
            case 0x0B:
                Log.i(TAG, ""); // Confirm
                // Acknowledgement: if the sender queue's current job waits for one, a
                // SendSuccessEvent with its id is posted, for example job 100 queued by tare.
                SenderQueue.SendJob _job = mSenderQueue.getCurrentJob();
                if (_job != null) {
                    // Acknowledge the job that waits for it
                    if (_job.waitForAck()) {
                        int _jobID = _job.getId();
                        EventBus.getDefault().post(new SenderQueue.SendSuccessEvent(_jobID));
                    }
                }
                break;
        }
    }

    private void parseAcaia2021Info(byte[] msg) {
        Log.d(TAG, "RX_INFO: " + StringHelper.bytesToString(msg, true));
        AcaiaHelper.ScaleInfo _scaleInfo = new AcaiaHelper.ScaleInfo(msg);
        _scaleInfo.printDebug();
    }

    private AcaiaHelper.ScaleStatus mAcaiaStatus;
    private void parseAcaia2021Status(byte[] msg) {
        Log.d(TAG, "RX_STATUS " + StringHelper.bytesToString(msg, true));
        AcaiaHelper.ScaleStatus _status = new AcaiaHelper.ScaleStatus(msg);
        _status.printDebug();
        // Kept for sound(), which reads the sound flag from the latest status.
        mAcaiaStatus = _status;

        float battPercent = mAcaiaStatus.getBattery();
        int powerMode = mAcaiaStatus.getMode();

        // Map grams and millilitres onto the weight unit table
        int _unit = mAcaiaStatus.getUnit();
        // Unit 2 maps to table index 0 and 5 to 1; any other value indexes WEIGHT_UNIT_TYPES as it
        // stands.
        if (mAcaiaStatus.getUnit() == 2) {
            _unit = 0;
        } else if (mAcaiaStatus.getUnit() == 5) {
            _unit = 1;
        }

        // The sleep setting is multiplied by 5 to give the auto-off value.
        int _autoOff = mAcaiaStatus.getSleep() * 5;

        boolean _beep = mAcaiaStatus.getSound() == 1;
        boolean _isTimerStarted = mAcaiaStatus.getTimerStart() == 1;

        mScaleDevice.setBattery(battPercent);
        // Timer state 3 when the status says the timer runs, otherwise 1.
        mScaleDevice.setTimerState(_isTimerStarted ? 3 : 1);

        Log.v(TAG, "" +
                "/MODE " + powerMode + " " +
                "/BATTERY " + battPercent + " " +
                "/UNIT " + ApplicationTypes.WEIGHT_UNIT_TYPES[_unit] + " " +
                "/AUTO_OFF " + _autoOff + " " +
                "/BEEP " + ((_beep) ? "YES" : "") + " " +
                "/TIMER " + ((_isTimerStarted) ? "RUNNING" : "STOPPED"));

        EventBus.getDefault().post(
                new ApplicationEvent.OnSensorEvent(1, 13));
    }

    public void sendAcaia2021CustomCommand(byte[] bytes) {
        // The first byte is the message type and the rest the payload, framed by getAcaiaMessage
        // and queued as job 1000: 0A 01 02 becomes EF DD 0A 01 02 01 02.
        byte msgType = bytes[0];
        byte[] payload = Arrays.copyOfRange(bytes, 1, bytes.length);
        byte[] data = getAcaiaMessage(msgType, payload);
        mSenderQueue.addSendJob(data, 1000, 0, false, 0x012c, 1);
    }

    public void sendAcaia2021Setting(int _setting, int _invert) {
        byte[] _stack;
        switch (_setting) {
            // Setting 1 queues setting 1 and then, falling through, setting 5 with the same value;
            // setting 5 alone queues just 5; other settings queue nothing. Both jobs use id 1001.
            case 1:
                _stack = AcaiaHelper.changeSetting((short) 1, (short) _invert);
                mSenderQueue.addSendJob(_stack, 1001, 0, false, 0x012c, 1);
                // Falls through: setting 5 is sent as well
            case 5:
                _stack = AcaiaHelper.changeSetting((short) 5, (short) _invert);
                mSenderQueue.addSendJob(_stack, 1001, 0, false, 0x012c, 1);
                break;
        }
    }

    public void sendAcaiaBytes(byte[] _data, int _writeType) {
        Log.i(TAG, "sendAcaiaBytes() - bytes=" + StringHelper.bytesToString(_data, false));

        // Models 5 and 6 address their own service and characteristic, models 14 and 15 a second
        // pair; other models send nothing.
        switch (mScaleDevice.getModel()) {
            case 5:
            case 6:
                writeCharacteristic(ScaleTypes.UUID_ACAIA, ScaleTypes.UUID_ACAIA_TX, _data, _writeType);
                break;
            case 14:
            case 15:
                writeCharacteristic("", "", _data, _writeType);
                break;
        }
    }


    // Encryption
    public byte[] encrypt(byte[] unencryptedBytes, byte[] encodedKey, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // AES in CBC mode with PKCS7 padding: output is rounded up to the next 16-byte block and a
        // full block adds one more, so a 16-byte input becomes 32 bytes. The key must be 16, 24 or
        // 32 bytes long.
        SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
        IvParameterSpec ivSpec = (iv == null) ? null : new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        try {
            // Without an IV, init in encrypt mode lets the provider generate a random one.
            if (ivSpec != null) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            }
            else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        Log.w(TAG, "Encrypt");
        Log.i(TAG, "data: "+StringHelper.bytesToString(unencryptedBytes, false));
        Log.i(TAG, ""+StringHelper.bytesToString(iv, false));

        return cipher.doFinal(unencryptedBytes);
    }

    /**
     * Mirrors encrypt in DECRYPT_MODE; doFinal strips the padding, and a wrong key or IV usually
     * surfaces as BadPaddingException.
     */
    public byte[] decrypt(byte[] encryptedBytes, byte[] encodedKey, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
        IvParameterSpec ivSpec = (iv == null) ? null : new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        try {
            if (ivSpec != null) {
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            }
            else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        Log.w(TAG, "Decrypt");
        Log.i(TAG, "data: "+StringHelper.bytesToString(encryptedBytes, false));
        Log.i(TAG, ""+StringHelper.bytesToString(iv, false));

        return cipher.doFinal(encryptedBytes);
    }

    // JavaScript engine
    private void initRhino(String _localesDiFluid0) {
        // Uses the given script source, or the bundled asset difluid2.js when none is passed.
        String _localesDiFluid = _localesDiFluid0;

        if (_localesDiFluid == null) {
            _localesDiFluid = IOHelper.readAsset(this, "difluid2.js");
        }

        Log.v(TAG, "source=" + _localesDiFluid);

        // enterContext binds the Rhino context to the calling thread, where it stays entered; it
        // is stored for later use from that thread.
        org.mozilla.javascript.Context context = new RhinoAndroidHelper(this).enterContext();
        // Optimization level -1 selects Rhino's interpreter, as Android cannot load the JVM
        // bytecode Rhino would otherwise generate.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);

        Scriptable scope = context.initStandardObjects();
        context.evaluateString(scope, _localesDiFluid, "JavaScript", 1, null);

        // Only a function named check is picked up; other globals stay reachable through the
        // stored scope.
        Object fun = scope.get("check", scope);
        if (fun instanceof Function) {
            mJsCheck = (Function) fun;
        }

        mRhinoContext = context;
        mRhinoScope = scope;
    }

    // Key is the SHA-256 of model name, MAC address and a fixed suffix; IV is random
    private void buildDiFluidEncryptParams(String _modelName, String _macAddress) {

        // The MAC address loses its colons before being joined with the model name and the fixed
        // suffix.
        String _keyString = _modelName + _macAddress.replace(":", "") + "1111111111111111";

        // SHA-256 yields 32 bytes, so the key is for AES-256; the hex digest is turned back into
        // those bytes.
        String _keyIntegerHashAsString = getSHA256(_keyString);

        byte[] _keyByteArrayHidden = StringHelper.hexStringToByteArray(_keyIntegerHashAsString);

        mDeviceCryptKey = _keyByteArrayHidden;
        // A new random IV is drawn on each call, so every call replaces both key and IV.
        mDeviceCryptIv = getRandomIV();
    }

    /**
     * Builds a frame with type 0, length field 0x65, command 1 and data 0 and writes it to the TX
     * characteristic; buildDiFluidEncryptParams must set the key first, otherwise encryption fails
     * and the catch leaves the payload null.
     */
    private void testCipher() {
        byte[] _data = buildDiFluidPayload(0, 0x65, 0x01, 0);
        writeCharacteristic(ScaleTypes.UUID_DFT, ScaleTypes.UUID_DFT_TX, _data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    // Builds an encrypted DiFluid frame from the given fields
    private byte[] buildDiFluidPayload(int _messageType, int _payloadDataLength, int _commandID, int _data) {
        // Fields are appended as hex text: message type, payload length, then the command id and
        // the data length as 16-bit values, the data, and the CRC.
        String dataString = String.format("", _data);
        Log.v(TAG, "dataString=" + dataString);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("", _messageType));
        sb.append(String.format("", _payloadDataLength));

        // 16 bit values are written low byte first
        String _commandIDString = String.format("", _commandID);
        // The two substrings swap the halves of a four-character hex value, so 0102 is appended as
        // 0201.
        sb.append(_commandIDString.substring(2, 4));
        sb.append(_commandIDString.substring(0, 2));
        String _payloadDataLengthString = String.format("", dataString.length() / 2);
        sb.append(_payloadDataLengthString.substring(2, 4));
        sb.append(_payloadDataLengthString.substring(0, 2));

        sb.append(dataString);

        // CRC-16 of the frame so far
        String crc = String.format("", ArrayHelper.crc16(StringHelper.hexStringToByteArray(sb.toString())));
        sb.append(crc.substring(2, 4));
        sb.append(crc.substring(0, 2));
        // The plaintext is padded with zeros to 32 hex characters, one 16-byte AES block; when it
        // is already longer the count is negative and nothing is added.
        int _padding_rfc = 32 - sb.length();

        // Pad to 32 hex characters
        for (int i = 0; i < _padding_rfc; i++) { sb.append("0"); }
        String payload = sb.toString();
        Log.v(TAG, "payload=" + payload);

        byte[] _payloadBytes;
        try {
            byte[] _keyByteArray = mDeviceCryptKey;
            byte[] _keyIv = mDeviceCryptIv;

            // With PKCS7 padding a full 16-byte block encrypts to 32 bytes; on any failure the
            // bytes are null.
            _payloadBytes = encrypt(StringHelper.hexStringToByteArray(payload), _keyByteArray, _keyIv);
        } catch (Exception e) {
            _payloadBytes = null;
            e.printStackTrace();
        }

        String encryptedPayload = StringHelper.bytesToHexString(_payloadBytes);
        Log.v(TAG, "encryptedPayload=" + encryptedPayload);

        // Random even value times five appended to the payload
        int _padding_rfc_len = (int) Math.floor(Math.random() * 33.0);
        // floor(random * 33) gives 0..32, odd values are raised to the next even number and the
        // result multiplied by 5, so the appended value is one of 0, 10, ..., 160: 7 becomes 8 and
        // then 40.
        _padding_rfc_len = (_padding_rfc_len % 2 != 0) ? _padding_rfc_len + 1 : _padding_rfc_len;
        _padding_rfc_len = _padding_rfc_len * 5;
        encryptedPayload = encryptedPayload + String.format("", _padding_rfc_len);

        sb = new StringBuilder("");
        for (int i = 0; i < encryptedPayload.length(); i += 2) {
            String _pair = encryptedPayload.substring(i, i + 2).toUpperCase();
            if ("".equals(_pair) || "".equals(_pair) || "".equals(_pair)) {
                sb.append("");
            }
            else {
                sb.append(_pair);
            }
        }

        String encryptedPayloadModified = sb.toString();

        // Checksum: byte sum modulo 256
        int finalPayloadSum = 0;
        // The checksum sums every byte of the unfiltered hex string and keeps the remainder modulo
        // 256: bytes F0 and 20 sum to 272, giving 16.
        for (int i = 0; i < encryptedPayload.length(); i += 2) {
            finalPayloadSum += Integer.parseInt(encryptedPayload.substring(i, i + 2), 16);
        }
        String checksum = String.format("", finalPayloadSum % 256);
        if (!"".equals(checksum) && !"".equals(checksum) && !"".equals(checksum)) {
            checksum = "" + checksum;
        }

        sb = new StringBuilder();
        // The frame is the fixed header hex, the filtered encrypted text and the checksum,
        // converted back to bytes.
        sb.append("DADA");
        sb.append(encryptedPayloadModified);
        sb.append(checksum);
        sb.append("");

        byte[] _finalPayloadBytes = StringHelper.hexStringToByteArray(sb.toString());
        return _finalPayloadBytes;
    }

    /**
     * Returns the digest as hex text, 64 characters for SHA-256, or null if the algorithm is
     * missing; getBytes uses the platform default charset, UTF-8 on Android.
     */
    public String getSHA256(String _data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(_data.getBytes());

            return StringHelper.bytesToHexString(md.digest());

        } catch (NoSuchAlgorithmException _e) {
            _e.printStackTrace();
            return null;
        }
    }

    public byte[] getRandomIV() {
        SecureRandom secureRandom = new SecureRandom();
        // 16 random bytes from SecureRandom, the AES block size that CBC needs for its IV.
        byte[] _iv = new byte[16];
        secureRandom.nextBytes(_iv);
        return _iv;
    }
}
