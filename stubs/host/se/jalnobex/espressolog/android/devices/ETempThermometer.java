// Stand-in for the eTemp thermometer, a Bluetooth LE thermistor probe (there is no device here):
// played beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The eTemp thermometer: it advertises and serves its data service with three notifying
 * characteristics (taps, temperature, accelerometer), a settings characteristic that takes the
 * app's two-byte settings and keeps them, a keep-alive characteristic and the battery for reads,
 * and the serial number and firmware revision in the device information service. It measures
 * the resistance of its thermistor: a temperature notification is that resistance in 0.01 ohm
 * (four bytes, unsigned, little-endian), and the battery reads as the cell's voltage in millivolts
 * (two bytes, little-endian). Turning resistance into degrees is the app's work.
 */
public class ETempThermometer extends BleDevice {
    public static final String SERVICE = "03b4c08e-c01c-11e8-a355-529269fb1459";
    public static final String TAP = "82278cd4-2d32-11e9-b210-d663bd873d93";
    public static final String TEMPERATURE = "03b4ca70-c01c-11e8-a355-529269fb1459";
    public static final String ACCELEROMETER = "03b4cd4a-c01c-11e8-a355-529269fb1459";
    public static final String SETTINGS = "03b4c4b2-c01c-11e8-a355-529269fb1459";
    public static final String KEEP_ALIVE = "758f06e6-4e70-11e9-8646-d663bd873d93";
    public static final String BATTERY = "8cc66e54-d2cd-11e8-a8d5-f2801f1b9fd1";

    public ETempThermometer(String address, String serial, String firmware, int batteryMillivolts) {
        super(address, "eTemp", SERVICE);
        BluetoothGattService service = addService(SERVICE);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        addCharacteristic(service, TAP, notify, null);
        addCharacteristic(service, TEMPERATURE, notify, null);
        addCharacteristic(service, ACCELEROMETER, notify, null);
        addCharacteristic(service, SETTINGS, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        addCharacteristic(service, KEEP_ALIVE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0x00});
        addCharacteristic(service, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ,
                littleEndian(batteryMillivolts, 2));
        addDeviceInformation(serial.getBytes(StandardCharsets.US_ASCII), firmware);
    }

    /** Sends a temperature notification: the thermistor's resistance in ohm. */
    public boolean sendResistance(double ohms) {
        return sendNotification(SERVICE, TEMPERATURE, littleEndian(Math.round(ohms * 100), 4));
    }

    /** Changes the battery voltage that the app reads next (millivolts). */
    public void setBatteryMillivolts(int millivolts) {
        setValue(SERVICE, BATTERY, littleEndian(millivolts, 2));
    }

    /** @return Return the settings that the app wrote, oldest first. */
    public List<byte[]> getSettings() {
        return getWrites(SETTINGS);
    }

    private static byte[] littleEndian(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
