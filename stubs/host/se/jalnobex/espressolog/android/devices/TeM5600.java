// Stand-in for the TE M5600, a Bluetooth LE pressure transducer (there is no device here): played
// beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The TE M5600: it advertises and serves its sensor service with the data characteristic, which
 * notifies its readings, the data rate (the time between readings in milliseconds, a
 * little-endian int that the app reads and writes) and its battery level in percent, and the
 * serial number and firmware revision in the device information service. A reading is 14 bytes,
 * little-endian: the temperature in 0.01 degrees Celsius (two bytes), then three pressures in
 * 0.1 pascal (four bytes each; this sensor has one cell, so all three carry its pressure).
 */
public class TeM5600 extends BleDevice {
    public static final String SERVICE = "f0000000-0451-4000-b000-000000000000";
    public static final String DATA = "f000ab31-0451-4000-b000-000000000000";
    public static final String DATA_RATE = "f000ab32-0451-4000-b000-000000000000";
    public static final String BATTERY_LEVEL = "f0002a19-0451-4000-b000-000000000000";

    /** The data rate the sensor starts with (ms). */
    private static final int DEFAULT_DATA_RATE = 1000;

    public TeM5600(String address, String serial, String firmware, int battery) {
        super(address, "M5600", SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(service, DATA_RATE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, littleEndianInt(DEFAULT_DATA_RATE));
        addCharacteristic(service, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[] {(byte) battery});
        addDeviceInformation(serial.getBytes(StandardCharsets.US_ASCII), firmware);
    }

    /** Sends a reading: the pressure in bar and the temperature in degrees Celsius. */
    public boolean sendReading(float bar, float celsius) {
        int pressure = Math.round(bar * 100000f * 10f);
        ByteBuffer reading = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        reading.putShort((short) Math.round(celsius * 100f));
        reading.putInt(pressure).putInt(pressure).putInt(pressure);
        return sendNotification(SERVICE, DATA, reading.array());
    }

    /** @return Return the data rates (ms) that the app wrote, oldest first. */
    public List<Integer> getDataRates() {
        List<Integer> rates = new ArrayList<>();
        for (byte[] write : getWrites(DATA_RATE)) {
            rates.add(ByteBuffer.wrap(write).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
        return rates;
    }

    private static byte[] littleEndianInt(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
