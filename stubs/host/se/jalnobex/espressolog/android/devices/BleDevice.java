// Stand-in for a Bluetooth LE device (there is no device here): the common part of the device
// stand-ins, played beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A Bluetooth LE peripheral played through Robolectric's Bluetooth shadows. While it is switched
 * on and not connected it advertises its service UUID and name to the app's running LE scans
 * (ShadowBluetoothLeScanner), every 100 ms on the main looper, as the system delivers scan
 * results. Its BluetoothDevice (from the shadow adapter) hands the app, on connectGatt, a shadowed
 * BluetoothGatt that answers as the device: the connection state, service discovery with the
 * device's services, characteristics and descriptors, reads with the device's values, writes and
 * descriptor writes acknowledged and kept, and notifications sent through the app's
 * BluetoothGattCallback, only while the app has them enabled. A subclass is one device model: it
 * builds its GATT table in its constructor and turns the readings that a test gives into the
 * bytes that the model sends.
 */
public class BleDevice {
    private static final String TAG = "BleDevice";

    /** Client characteristic configuration descriptor, written by the app to enable notifications. */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The standard device information and battery services, and what the app reads from them. */
    public static final String DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    private static final long ADVERTISING_INTERVAL_MS = 100;

    /** As a phone's radio, a scan hears its first advertisement a scan window after it starts. */
    private static final long SCAN_WINDOW_MS = 100;

    private final String mName;
    private final String mAdvertisedUuid;
    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, List<byte[]>> mWrites = new LinkedHashMap<>();
    private final Map<UUID, byte[]> mDescriptorValues = new LinkedHashMap<>();
    private final Map<ScanCallback, Long> mScansHeard = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Radio_" + getClass().getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    private boolean mSwitchedOn = false;
    private boolean mAnswering = true;
    private volatile boolean mConnected = false;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;
    private volatile Looper mAppLooper;
    private int mConnectionCount = 0;

    /**
     * @param address        The device's Bluetooth address.
     * @param name           The name it advertises and reports.
     * @param advertisedUuid The service UUID in its advertisement, or null to advertise its name
     *                       only (flags, complete local name, manufacturer data).
     */
    protected BleDevice(String address, String name, String advertisedUuid) {
        mName = name;
        mAdvertisedUuid = advertisedUuid;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    // --- The GATT table (built by the device models) ---

    protected BluetoothGattService addService(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    /**
     * Adds a characteristic with its value for reads (null if it has none); a notifying or
     * indicating one gets its client characteristic configuration descriptor.
     */
    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid,
                                                            int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(UUID.fromString(serviceUuid))) {
                return service.getCharacteristic(UUID.fromString(uuid));
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid + " in " + serviceUuid);
    }

    /** Adds the device information service with a serial number and a firmware revision. */
    protected void addDeviceInformation(byte[] serial, String firmware) {
        BluetoothGattService information = addService(DEVICE_INFORMATION);
        addCharacteristic(information, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ, serial);
        addCharacteristic(information, FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                firmware.getBytes(StandardCharsets.US_ASCII));
    }

    /** Adds the battery service with a battery level in percent. */
    protected void addBatteryLevel(int level) {
        addCharacteristic(addService(BATTERY_SERVICE), BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[] {(byte) level});
    }

    /** Changes the value that the app reads from a characteristic. */
    public void setValue(String serviceUuid, String uuid, byte[] value) {
        getCharacteristic(serviceUuid, uuid).setValue(value);
    }

    /** What the device does with bytes that the app wrote to a characteristic (nothing by default). */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    // --- Power and advertising ---

    /** Switches the device on: it advertises until the app connects, and again after a disconnect. */
    public void switchOn() {
        mMainHandler.post(() -> {
            if (!mSwitchedOn) {
                mSwitchedOn = true;
                mMainHandler.post(mAdvertising);
            }
        });
    }

    /** Switches the device off: it stops advertising (a connection is left to the app). */
    public void switchOff() {
        mMainHandler.post(() -> {
            mSwitchedOn = false;
            mMainHandler.removeCallbacks(mAdvertising);
        });
    }

    /**
     * Lets the device take a connection request and then never answer it (false), as a device
     * that went out of range does, or answer it (true, the default).
     */
    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (!mSwitchedOn) {
                return;
            }
            if (!mConnected) {
                advertiseOnce();
            }
            mMainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void advertiseOnce() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;   // the phone's Bluetooth is off
        }
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(getAdvertisingData()),
                -60, SystemClock.elapsedRealtimeNanos());
        List<ScanCallback> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            active.add(callback);
            mScansHeard.putIfAbsent(callback, now);
            if (callback != null && now - mScansHeard.get(callback) >= SCAN_WINDOW_MS
                    && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        mScansHeard.keySet().retainAll(active);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The advertising data: flags, then the service UUID and name, or the name and manufacturer data. */
    private byte[] getAdvertisingData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        if (mAdvertisedUuid != null) {
            UUID uuid = UUID.fromString(mAdvertisedUuid);
            if ((uuid.getLeastSignificantBits() == 0x800000805f9b34fbL)
                    && ((uuid.getMostSignificantBits() & 0xffff0000ffffffffL) == 0x1000L)) {
                int shortUuid = (int) (uuid.getMostSignificantBits() >>> 32) & 0xffff;
                data.write(new byte[] {0x03, 0x03, (byte) shortUuid, (byte) (shortUuid >> 8)}, 0, 4);
            } else {
                data.write(17);
                data.write(0x07);
                long[] halves = {uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()};
                for (long half : halves) {
                    for (int i = 0; i < 8; i++) {
                        data.write((int) (half >>> (8 * i)));
                    }
                }
            }
            data.write(name.length + 1);
            data.write(0x09);
            data.write(name, 0, name.length);
        } else {
            data.write(name.length + 1);
            data.write(0x09);
            data.write(name, 0, name.length);
            data.write(new byte[] {0x03, (byte) 0xff, 0x00, 0x00}, 0, 4);
        }
        return data.toByteArray();
    }

    // --- The connection ---

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay());
        for (BluetoothGattService service : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        mGatt = gatt;
        Log.i(TAG, mName + ": connection requested" + (mAnswering ? "" : " (not answered)"));
        if (mAnswering) {
            // The link comes up a moment later, on the radio's side
            mRadio.execute(() -> shadowGatt.notifyConnection(mDevice.getAddress()));
        }
    }

    /**
     * Sees every callback that the shadowed GATT gives the app for the app's own calls, keeps what
     * the app wrote and hands the callback on.
     */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mConnectionCount++;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                synchronized (mDescriptorValues) {
                    mDescriptorValues.clear();
                }
            }
            Log.i(TAG, mName + ": connection state " + newState + " (status " + status + ")");
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The app talks to the device from this thread
            mAppLooper = Looper.myLooper();
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0]
                    : Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            synchronized (mWrites) {
                mWrites.computeIfAbsent(characteristic.getUuid(), uuid -> new ArrayList<>()).add(value);
            }
            Log.i(TAG, mName + ": written " + characteristic.getUuid() + " " + toHex(value));
            onWrite(characteristic, value);
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (mDescriptorValues) {
                mDescriptorValues.put(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            }
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            mAppCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mAppCallback.onMtuChanged(gatt, mtu, status);
        }
    }

    /**
     * Sends a notification (or indication) of a characteristic with the given value, if the app
     * has enabled them, and waits until the app's thread has taken it.
     *
     * @return Return true if it was sent.
     */
    protected boolean sendNotification(String serviceUuid, String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, uuid);
        if (!isNotifying(uuid)) {
            Log.w(TAG, mName + ": notification of " + uuid + " not enabled, dropped");
            return false;
        }
        characteristic.setValue(value);
        mAppCallback.onCharacteristicChanged(mGatt, characteristic, value);
        waitForApp();
        return true;
    }

    /** Waits until the thread that talks to the device has done what is due (if called from elsewhere). */
    private void waitForApp() {
        Looper looper = mAppLooper;
        if (looper != null && looper != Looper.myLooper() && looper != Looper.getMainLooper()) {
            shadowOf(looper).idle();
        }
    }

    // --- What a test reads back ---

    /** @return Return true while the app is connected to the device. */
    public boolean isConnected() {
        return mConnected;
    }

    /** @return Return how many times the app has connected to the device. */
    public int getConnectionCount() {
        return mConnectionCount;
    }

    /** @return Return true if the app has asked for the device's connection (answered or not). */
    public boolean isConnectionRequested() {
        return mGatt != null;
    }

    /** @return Return true if the app has enabled notifications or indications of a characteristic. */
    public boolean isNotifying(String uuid) {
        byte[] value;
        synchronized (mDescriptorValues) {
            value = mDescriptorValues.get(UUID.fromString(uuid));
        }
        // Bit 0 of the descriptor's first byte enables notifications, bit 1 indications
        return mConnected && value != null && value.length > 0 && (value[0] & 0x03) != 0;
    }

    /** @return Return what the app wrote to a characteristic, oldest first. */
    public List<byte[]> getWrites(String uuid) {
        synchronized (mWrites) {
            List<byte[]> writes = mWrites.get(UUID.fromString(uuid));
            return writes == null ? new ArrayList<>() : new ArrayList<>(writes);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }
}
