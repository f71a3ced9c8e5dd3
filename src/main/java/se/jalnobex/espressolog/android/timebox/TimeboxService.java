/*
 * Bound service that owns the Bluetooth RFCOMM socket to a paired Timebox-Evo and drives it from a
 * dedicated handler thread. Binding starts that thread and subscribes to EventBus sensor events;
 * Timebox then calls initialize to supply itself and obtain the Bluetooth adapter. Connect and
 * disconnect events become messages handled on that thread. Scanning picks the first bonded device
 * whose name contains "timebox-evo" and connects its socket on a separate thread; a successful
 * connect sends the start image. Every disconnect posts MSG_SOCKET_DISCONNECTED, which rescans
 * unless the user asked for the disconnect.
 */
package se.jalnobex.espressolog.android.timebox;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;

public class TimeboxService extends Service implements Handler.Callback
{
    private static final String TAG = "TimeboxService";

    private IBinder                 mBinder             = new LocalBinder();

    private Context                 mContext;

    /**
     * The Timebox that bound this service, used to read the support setting and to send images and
     * commands. initialize must set it before sensor events arrive.
     */
    private Timebox                 mTimeboxDevice;
    /**
     * Runs on the BleThread_Timebox looper created in onBind; handleMessage processes every socket
     * state message on that thread.
     */
    private Handler                 mBleHandler;
    private Handler                 mHandler;

    private BluetoothManager        mBluetoothManager;
    private BluetoothAdapter        mBluetoothAdapter;

    private InputStream             mInStream           = null;
    private OutputStream            mOutStream          = null;
    private BluetoothSocket         mBluetoothSocket;
    private BluetoothDevice         mBluetoothDevice;

    private boolean                 mConnected          = false;
    /**
     * Set by a user-requested disconnect so that the next MSG_SOCKET_DISCONNECTED is consumed once
     * instead of starting a rescan.
     */
    private boolean                 mUserDisconnect     = false;


    // The class for the Binder
    public class LocalBinder extends Binder {
        public TimeboxService getService() {
            return TimeboxService.this;
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        // Events aimed at other targets are ignored. A connect event starts a scan only when the
        // Timebox support setting is on, while a disconnect event always goes through and is
        // marked as user-requested.
        int target = event.getTarget();
        if ( target == ApplicationEvent.TARGET_ALL || target == ApplicationEvent.TARGET_TIMEBOX) {
            switch (event.getAction()) {
                case ApplicationEvent.SENSOR_CONNECT: {
                    if (mTimeboxDevice.getSupport())
                        mBleHandler.sendEmptyMessage(TimeboxTypes.MSG_SOCKET_CONNECT);
                    break;
                }
                case ApplicationEvent.SENSOR_DISCONNECT: {
                    mUserDisconnect = true;
                    mBleHandler.sendEmptyMessage(TimeboxTypes.MSG_SOCKET_DISCONNECT);
                    break;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {

        switch ( message.what ) {
            // Scan and connect
            case TimeboxTypes.MSG_SOCKET_CONNECT: { scan(); break; }
            // Connected, show the start image
            case TimeboxTypes.MSG_SOCKET_CONNECTED: { mTimeboxDevice.setImage(R.drawable.timebox_pixelart_coffee_tools); break; }
            // Send a command to the device, then disconnect
            case TimeboxTypes.MSG_SOCKET_DISCONNECT: {
                // The fixed command is written while the stream is still open, before disconnect()
                // closes it. Its first two bytes become the length.
                mTimeboxDevice.sendCommand("00 00 45 00 01 00 01 00 00 00 ff ff ff");
                disconnect();
                break;
            }
            // After disconnect, rescan unless the user asked for it
            case TimeboxTypes.MSG_SOCKET_DISCONNECTED: {
                if (mUserDisconnect) {
                    mUserDisconnect = false;
                    break;
                }
                scan();
                break;
            }
        }
        // Returning true marks every message as handled.
        return true;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        EventBus.getDefault().unregister(this);
        // quitSafely lets messages that are already due finish before the looper stops. A later
        // bind creates a new thread.
        mBleHandler.getLooper().quitSafely();
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind starts a new handler thread, which keeps socket work and message handling off
        // the main thread.
        HandlerThread handlerThread = new HandlerThread("BleThread_Timebox");
        handlerThread.start();

        mBleHandler = new Handler(handlerThread.getLooper(), this);

        EventBus.getDefault().register(this);
        return mBinder;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context, Timebox device) {

        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mTimeboxDevice = device;

        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept, but the adapter is looked up again on every
            // call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if ( mBluetoothAdapter == null )
        {
            Log.e( TAG, "Unable to obtain a BluetoothAdapter." );

            return false;
        }

        return true;
    }



    public boolean scan() {
        if ( mBluetoothAdapter == null )
        {
            Log.w( TAG, "BluetoothAdapter not initialized." );
            return false;
        }

        // Search for Timebox-Evo
        mBluetoothDevice = getBondedDeviceByName("timebox-evo");
        if ( mBluetoothDevice != null ) {
            createSocket(mBluetoothDevice);
        }

        return true;
    }

    private BluetoothDevice getBondedDeviceByName(final String name) {
        try {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    final String bondedName = (device.getName() != null ? device.getName() : "");
                    Log.i(TAG, "getBondedDevice() - device=" + bondedName + " search=" + name);
                    // Only the device name is lowercased, so the search term must be lowercase.
                    // The first match wins and its address is recorded on the Timebox. A
                    // SecurityException from missing Bluetooth permission is treated as no match.
                    if (bondedName.toLowerCase().contains(name)) {
                        mTimeboxDevice.setAddress(device.getAddress());
                        return device;
                    }
                }
            }
        } catch (SecurityException e) { /*ignore*/ }

        return null;
    }

    private void createSocket(BluetoothDevice device) {
        final BluetoothSocket socket;
        try {
            // If creating the socket fails, no connection is attempted and no disconnect message
            // is posted.
            socket = device.createRfcommSocketToServiceRecord(TimeboxTypes.UUID_TIMEBOX);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return;
        }

        // BluetoothSocket.connect blocks until it succeeds or fails, so it runs on its own thread.
        // Discovery is cancelled first because it slows connecting.
        new Thread(new Runnable() {
            public void run() {
                try {
                    mBluetoothAdapter.cancelDiscovery();
                    socket.connect();
                } catch (IOException | SecurityException e) {
                    try { socket.close(); } catch (IOException closeException) { }
                    // disconnect() posts MSG_SOCKET_DISCONNECTED, so a failed connect leads to
                    // another scan unless the user disconnected. This repeats for as long as the
                    // paired device stays unreachable.
                    disconnect();
                    return;
                }

                InputStream inputStream;
                OutputStream outputStream;
                try {
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    try { socket.close(); } catch (IOException closeException) { }
                    disconnect();
                    return;
                }

                // The shared fields are published only after both streams are obtained. The
                // connected message then triggers the start image.
                mBluetoothSocket = socket;
                mInStream = inputStream;
                mOutStream = outputStream;
                mConnected = true;

                mBleHandler.sendEmptyMessage(TimeboxTypes.MSG_SOCKET_CONNECTED);
            }
        }).start();
    }

    public void disconnect() {
        // Closes the streams before the socket and ignores close errors. Even when nothing is
        // open, it still posts MSG_SOCKET_DISCONNECTED.
        mConnected = false;

        if ( mInStream != null ) {
            try { mInStream.close(); } catch (Exception e) { }
            mInStream = null;
        }

        if ( mOutStream != null ) {
            try { mOutStream.close(); } catch (Exception e) { }
            mOutStream = null;
        }

        if ( mBluetoothSocket != null ) {
            try { mBluetoothSocket.close(); } catch (Exception e) { }
            mBluetoothSocket = null;
        }

        mBleHandler.sendEmptyMessage(TimeboxTypes.MSG_SOCKET_DISCONNECTED);
    }


    public boolean isConnected() {
        return mConnected;
    }


    public byte[] readSocketBytes() {

        if ( (mBluetoothSocket != null) && (mInStream != null) ) {
            int len;
            // read blocks until data arrives. The whole 256-byte buffer is returned without the
            // count read, so bytes past that count stay zero; the method returns null when not
            // connected or when the read fails.
            byte[] data = new byte[256];

            try {
                len = mInStream.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return data;
        }

        return null;
    }

    public String readSocketString() {

        if ( (mBluetoothSocket != null) && (mInStream != null) ) {
            int len;
            byte[] data = new byte[256];

            try {
                len = mInStream.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // A negative count means the stream has ended.
            if ( len < 0 ) {
                return null;
            }
            // Decodes with the platform default charset.
            return new String(data, 0, len);
        }

        return null;
    }

    public void writeSocket(byte[] data ) {

        // Writing without an open stream counts as a disconnect: it posts MSG_SOCKET_DISCONNECTED
        // and so may start a rescan.
        if (mOutStream == null) {
            disconnect();
            return;
        }

        try {
            mOutStream.write(data);
            mOutStream.flush();
        } catch (IOException e) {
            // A failed write tears the connection down the same way.
            disconnect();
        }
     }
}
