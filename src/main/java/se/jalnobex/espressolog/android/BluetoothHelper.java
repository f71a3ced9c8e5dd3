/*
 * Static Bluetooth utilities. It provides connection-state and service-message codes for other
 * classes, a permission list with a request code, a process-wide receiver for ACL connection
 * broadcasts, and checks on whether the default adapter is on. The state codes 0 to 3 double as
 * indexes into CONNECTION_STATE_DESC. The adapter check either just reports or also asks the user
 * to enable Bluetooth, which needs an Activity context.
 */
package se.jalnobex.espressolog.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothHelper {
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_SCANNING = 1;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_CONNECTED = 3;
    /**
     * Indexed by the STATE_ constants, so STATE_CONNECTING (2) gives "Connecting". A new state
     * needs its text at the matching position.
     */
    public final static String[] CONNECTION_STATE_DESC = {"Disconnected", "Scanning", "Connecting", "Connected"};
    /**
     * Identifies the permission request made with BLUETOOTH_PERMISSIONS when its result comes
     * back.
     */
    public final static int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 815;
    public final static String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    // Service Messages
    public final static int MSG_DEVICE_READY = 0;
    /**
     * The message codes run consecutively from 0 to 20 and are all distinct, so a handler can tell
     * them apart; any new code must stay unique.
     */
    public final static int MSG_SCAN_START = 1;
    public final static int MSG_SCAN_STARTED = 2;
    public final static int MSG_SCAN_CANCEL = 3;
    public final static int MSG_SCAN_STOP = 4;
    public final static int MSG_SCAN_STOPPED = 5;
    public final static int MSG_SCAN_FAILED = 6;
    public final static int MSG_SCAN_INIT = 7;
    public final static int MSG_DATA_AVAILABLE = 8;
    public final static int MSG_GATT_CONNECTED = 9;
    public final static int MSG_GATT_SERVICES_DISCOVERED = 10;
    public final static int MSG_GATT_DISCONNECTED = 11;
    public final static int MSG_GATT_DISCONNECT = 12;
    public final static int MSG_GATT_CLOSE = 13;
    public final static int MSG_GATT_STATE_OTHER = 14;
    public final static int MSG_BGC_ON_CHANGED = 15;
    public final static int MSG_BGC_ON_READ = 16;
    public final static int MSG_BGC_ON_WRITE = 17;
    public final static int MSG_DESCRIPTOR_WRITE = 18;
    public final static int MSG_GATT_RSSI_READ = 19;
    public final static int MSG_GATT_MTU_CHANGED = 20;

    /**
     * Being static, one receiver instance exists per process. It reads the action and the device
     * extra from each broadcast it gets.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

            }
        }
    };

    /**
     * Registers the shared static receiver on the application context of the given context. With this filter, only the three
     * ACL connection actions reach it.
     */
    public static void registerReceiverWithFilters(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registering on the application context ties the receiver to the process rather than to
        // the caller's lifecycle.
        context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Returns true only when a default adapter exists and is on; a device with no adapter gives
     * false. When the adapter is off it returns false at once even if request is true, because
     * enabling goes through a system dialog whose outcome arrives later under
     * ApplicationTypes.BLUETOOTH_REQUEST_ENABLE.
     */
    public static boolean isAdapterEnabled(Context context, boolean request) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        if (!bluetoothAdapter.isEnabled()) {
            if (request) {
                requestAdapterEnable(context);
            }
            return false;
        }
        return true;
    }

    /**
     * Precondition: context must be an Activity, or the cast throws ClassCastException. A
     * SecurityException is swallowed, so no dialog appears and the caller gets no signal.
     */
    public static void requestAdapterEnable(Context context) {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            ((Activity) context).startActivityForResult(enableBtIntent, ApplicationTypes.BLUETOOTH_REQUEST_ENABLE);
        } catch (SecurityException e) {
            // ignored
        }

    }

}
