// Stand-in for the DiFluid R2, a Bluetooth LE refractometer (there is no device here): played
// beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The DiFluid R2: it advertises and serves the service 0x00ff with its settings characteristic
 * 0xff01, which takes the app's settings and keeps them, and its data characteristic 0xaa01,
 * which notifies its frames and takes commands. A frame is DF DF, the function (03: a
 * measurement), a status byte (00, or FE for an error), the item and its values, and the sum of
 * the bytes before it. A measurement, started on the device, goes out as four frames: test start
 * (item 03 00, status 0B), the prism and tank temperatures (item 06 01, two big-endian shorts in
 * tenths of a degree Celsius), the TDS and the refractive index (item 07 02, a big-endian short in
 * hundredths of a percent and a big-endian int in hundred-thousandths) and test end (03 00, 00).
 * An error frame carries the error code after the status FE.
 */
public class DiFluidR2 extends BleDevice {
    public static final String SERVICE = "000000ff-0000-1000-8000-00805f9b34fb";
    public static final String SETTINGS = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String DATA = "0000aa01-0000-1000-8000-00805f9b34fb";

    private static final int FUNCTION_MEASUREMENT = 0x03;
    private static final int STATUS_OK = 0x00;
    private static final int STATUS_ERROR = 0xfe;
    private static final int TEST_START = 0x0b;
    private static final int TEST_END = 0x00;

    public DiFluidR2(String address) {
        super(address, "R2", SERVICE);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, SETTINGS, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        addCharacteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
    }

    /**
     * Measures a sample, as when its button is pressed: the TDS in percent, the refractive index
     * and the prism and tank temperatures in degrees Celsius.
     */
    public boolean measure(float tds, float refractiveIndex, float prismCelsius, float tankCelsius) {
        int prism = Math.round(prismCelsius * 10);
        int tank = Math.round(tankCelsius * 10);
        int tdsValue = Math.round(tds * 100);
        int index = Math.round(refractiveIndex * 100000);
        return send(STATUS_OK, 0x03, 0x00, TEST_START)
                && send(STATUS_OK, 0x06, 0x01, prism >> 8, prism, tank >> 8, tank)
                && send(STATUS_OK, 0x07, 0x02, tdsValue >> 8, tdsValue,
                        index >> 24, index >> 16, index >> 8, index)
                && send(STATUS_OK, 0x03, 0x00, TEST_END);
    }

    /** Reports an error of a measurement (1 test error, 2 calibration failed, 3 no liquid, 4 beyond range). */
    public boolean sendError(int code) {
        return send(STATUS_ERROR, code);
    }

    private boolean send(int status, int... values) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xdf);
        frame.write(0xdf);
        frame.write(FUNCTION_MEASUREMENT);
        frame.write(status);
        for (int value : values) {
            frame.write(value);
        }
        int sum = 0;
        for (byte b : frame.toByteArray()) {
            sum += b & 0xff;
        }
        frame.write(sum);
        return sendNotification(SERVICE, DATA, frame.toByteArray());
    }

    /** @return Return the settings that the app wrote, oldest first. */
    public List<byte[]> getSettings() {
        return getWrites(SETTINGS);
    }
}
