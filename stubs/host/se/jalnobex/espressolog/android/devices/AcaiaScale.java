// Stand-in for the Acaia Lunar and Pearl scales of the older protocol, Bluetooth LE coffee scales
// (there is no device here): played beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;


/**
 * An Acaia scale of the older protocol: it advertises and serves 0x1820 with 0x2a80, which
 * notifies its messages and takes the app's, and the serial number, firmware revision and battery
 * level. A message comes as two notifications: the header EF DD and the message type, then the
 * data, whose first byte is its length. A weight is an event (type 12) of kind 5: the weight as a
 * little-endian unsigned short with its decimals (1 to 4) and sign (bit 1) after it, and the
 * timer as minutes, seconds and tenths.
 */
public class AcaiaScale extends BleDevice {
    public static final String SERVICE = "00001820-0000-1000-8000-00805f9b34fb";
    public static final String DATA = "00002a80-0000-1000-8000-00805f9b34fb";

    /**
     * @param advertisesService True if it advertises its service UUID, false if only its name.
     */
    public AcaiaScale(String address, String name, boolean advertisesService, String firmware, int battery) {
        super(address, name, advertisesService ? SERVICE : null);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        addDeviceInformation(new byte[] {0x12, 0x34, 0x56}, firmware);
        addBatteryLevel(battery);
    }

    /** Sends a weight in grams (two decimals) with the timer. */
    public boolean sendWeight(float grams, int minutes, int seconds, int tenths) {
        int hundredths = Math.round(Math.abs(grams) * 100);
        byte[] data = {12, 0x05, (byte) hundredths, (byte) (hundredths >> 8), 0x00, 0x00, 0x02,
                (byte) (grams < 0 ? 0x02 : 0x00), 0x00, (byte) minutes, (byte) seconds, (byte) tenths};
        return sendNotification(SERVICE, DATA, new byte[] {(byte) 0xef, (byte) 0xdd, 12})
                && sendNotification(SERVICE, DATA, data);
    }
}
