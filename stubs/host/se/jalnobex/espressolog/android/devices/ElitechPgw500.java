// Stand-in for the Elitech PGW-500, a Bluetooth LE pressure gauge (there is no device here): played
// beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Elitech PGW-500: it advertises the generic access service (0x1800) and serves there its
 * transmit characteristic 0xfcfd, which notifies its messages, and its receive characteristic
 * 0xfcfe; the serial number and firmware revision in the device information service and the
 * battery level in the battery service. A message goes out in two notifications of at most 20
 * bytes: FF, the message length, "AT+", a four-letter header ("PRES" for a pressure), '=' and the
 * first ten payload bytes; then the rest of the payload, a checksum (the sum of the payload
 * bytes) and 55 AA. A pressure payload is six bytes that the app does not read (zeros here), the
 * gauge's model code (0x30 for the PGW-500), the sign ('+' or '-'), the magnitude (two bytes,
 * big-endian) and the unit code (0x34: bar, in hundredths).
 */
public class ElitechPgw500 extends BleDevice {
    public static final String SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String TX = "0000fcfd-0000-1000-8000-00805f9b34fb";
    public static final String RX = "0000fcfe-0000-1000-8000-00805f9b34fb";

    private static final int MODEL_PGW_500 = 0x30;
    private static final int UNIT_BAR = 0x34;
    private static final int FIRST_FRAME_PAYLOAD = 10;

    public ElitechPgw500(String address, String serial, String firmware, int battery) {
        super(address, "PGW-500", SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(service, RX, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        addDeviceInformation(serial.getBytes(StandardCharsets.US_ASCII), firmware);
        addBatteryLevel(battery);
    }

    /** Sends a pressure in bar (hundredths). */
    public boolean sendPressure(float bar) {
        int hundredths = Math.round(Math.abs(bar) * 100);
        byte[] payload = {0, 0, 0, 0, 0, 0, (byte) MODEL_PGW_500, (byte) (bar < 0 ? '-' : '+'),
                (byte) (hundredths >> 8), (byte) hundredths, (byte) UNIT_BAR};
        return sendMessage("PRES", payload);
    }

    private boolean sendMessage(String header, byte[] payload) {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(0xff);
        first.write(10 + payload.length + 3);
        byte[] command = ("AT+" + header + "=").getBytes(StandardCharsets.US_ASCII);
        first.write(command, 0, command.length);
        first.write(payload, 0, FIRST_FRAME_PAYLOAD);

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        second.write(payload, FIRST_FRAME_PAYLOAD, payload.length - FIRST_FRAME_PAYLOAD);
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        second.write(sum);
        second.write(0x55);
        second.write(0xaa);
        return sendNotification(SERVICE, TX, first.toByteArray())
                && sendNotification(SERVICE, TX, second.toByteArray());
    }
}
