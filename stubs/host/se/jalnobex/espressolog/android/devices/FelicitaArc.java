// Stand-in for the Felicita Arc, a Bluetooth LE coffee scale (there is no device here): played
// beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Felicita Arc: it advertises and serves 0xffe0 with one characteristic, 0xffe1, that notifies
 * its readings and takes one-byte commands (T tare, R/S/C timer start/stop/reset), and the serial
 * number, firmware revision and battery level. A reading is 18 bytes: 01 02, the sign, six ASCII
 * digits (hundredths of a gram, or ten-thousandths of an ounce), the unit (" g" or "oz"), and at
 * byte 15 the battery as a raw level from 129 (empty) to 158 (full).
 */
public class FelicitaArc extends BleDevice {
    public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private int mBattery;

    public FelicitaArc(String address, String serial, String firmware, int battery) {
        super(address, "FELICITA", SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        addDeviceInformation(serial.getBytes(StandardCharsets.US_ASCII), firmware);
        addBatteryLevel(battery);
        mBattery = battery;
    }

    /** Sends a reading in grams. */
    public boolean sendGrams(float grams) {
        return send(grams, Math.round(Math.abs(grams) * 100), " g");
    }

    /** Sends a reading in ounces. */
    public boolean sendOunces(float ounces) {
        return send(ounces, Math.round(Math.abs(ounces) * 10000), "oz");
    }

    private boolean send(float value, int digits, String unit) {
        byte[] message = new byte[18];
        message[0] = 0x01;
        message[1] = 0x02;
        message[2] = (byte) (value < 0 ? '-' : '+');
        byte[] text = String.format("%06d%s", digits, unit).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, message, 3, text.length);
        message[15] = (byte) (129 + Math.round(mBattery * 29 / 100f));
        return sendNotification(SERVICE, DATA, message);
    }

    /** @return Return the one-byte commands that the app wrote, as letters, oldest first. */
    public List<Character> getCommands() {
        List<Character> commands = new ArrayList<>();
        for (byte[] write : getWrites(DATA)) {
            for (byte b : write) {
                commands.add((char) b);
            }
        }
        return commands;
    }
}
