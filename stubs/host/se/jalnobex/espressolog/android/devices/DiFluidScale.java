// Stand-in for the DiFluid scale, a Bluetooth LE coffee scale (there is no device here): played
// beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The DiFluid scale: it advertises and serves 0x00ee with 0xaa01 (notifies its readings, takes
 * its commands) and 0xff01, and its name and serial in the device name (0x2a00, "name serial").
 * Its frames start DF DF and end with the low byte of the sum of the bytes before; a reading is
 * 19 bytes with 00 at byte 3, the weight in tenths of a gram (big-endian int) at 5..8, the flow in
 * tenths of a gram per second at 10, the timer in seconds (big-endian) at 11..12 and the uptime
 * at 14..15.
 */
public class DiFluidScale extends BleDevice {
    public static final String SERVICE = "000000ee-0000-1000-8000-00805f9b34fb";
    public static final String DATA = "0000aa01-0000-1000-8000-00805f9b34fb";
    public static final String SETTINGS = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    private int mUptime = 0;

    public DiFluidScale(String address, String name, String serial) {
        super(address, name, SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        addCharacteristic(service, SETTINGS, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        BluetoothGattService access = addService(GENERIC_ACCESS);
        addCharacteristic(access, DEVICE_NAME, BluetoothGattCharacteristic.PROPERTY_READ,
                (name + " " + serial).getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends a reading: the weight in grams, the flow in grams per second and the timer in seconds. */
    public boolean sendWeight(float grams, float flow, int timerSeconds) {
        int tenths = Math.round(grams * 10);
        int flowTenths = Math.round(flow * 10);
        mUptime++;
        byte[] frame = {(byte) 0xdf, (byte) 0xdf, 0x03, 0x00, 0x0e,
                (byte) (tenths >> 24), (byte) (tenths >> 16), (byte) (tenths >> 8), (byte) tenths,
                0x00, (byte) flowTenths, (byte) (timerSeconds >> 8), (byte) timerSeconds,
                0x00, (byte) (mUptime >> 8), (byte) mUptime, 0x00, 0x00, 0x00};
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) sum;
        return sendNotification(SERVICE, DATA, frame);
    }

    /** @return Return the frames that the app wrote to 0xaa01, oldest first. */
    public List<byte[]> getCommands() {
        return getWrites(DATA);
    }
}
