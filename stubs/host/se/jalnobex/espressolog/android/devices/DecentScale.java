// Stand-in for the Decent Scale, a Bluetooth LE scale (there is no device here): played beside the
// app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The Decent Scale: it advertises service 0xfee7 and serves 0xfff0 with its data characteristic
 * 0xfff4 (notifying and readable) and its command characteristic 0x36f5, and the PnP ID (0x2a50)
 * in the device information service. Every message is seven bytes: 03, a type, four data bytes
 * and the XOR of the six before it. It sends the weights, button taps and LED/battery states that
 * a test gives, and keeps the commands that the app writes.
 */
public class DecentScale extends BleDevice {
    public static final String ADVERTISED_SERVICE = "0000fee7-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String DATA = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "000036f5-0000-1000-8000-00805f9b34fb";
    public static final String PNP_ID = "00002a50-0000-1000-8000-00805f9b34fb";

    public DecentScale(String address) {
        super(address, "Decent Scale", ADVERTISED_SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ, null);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        BluetoothGattService information = addService(DEVICE_INFORMATION);
        addCharacteristic(information, PNP_ID, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[] {0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00});
    }

    /** Sends a weight in grams (tenths), as changing (0xca) or stable (0xce). */
    public boolean sendWeight(float grams, boolean stable) {
        int tenths = Math.round(grams * 10);
        return send(stable ? 0xce : 0xca, tenths >> 8, tenths, 0, 0);
    }

    /** Sends a tap on a button (1 or 2), short (1) or long (2). */
    public boolean sendButton(int button, int tap) {
        return send(0xaa, button, tap, 0, 0);
    }

    /** Sends the LED state: the unit shown (0 grams, 1 ounces) and the battery level (0 on USB power). */
    public boolean sendLedState(int unit, int battery) {
        return send(0x0a, unit, battery, 0, 0);
    }

    private boolean send(int type, int b2, int b3, int b4, int b5) {
        byte[] message = {0x03, (byte) type, (byte) b2, (byte) b3, (byte) b4, (byte) b5, 0};
        for (int i = 0; i < 6; i++) {
            message[6] ^= message[i];
        }
        return sendNotification(SERVICE, DATA, message);
    }

    /** @return Return the commands that the app wrote, oldest first. */
    public List<byte[]> getCommands() {
        return getWrites(COMMAND);
    }
}
