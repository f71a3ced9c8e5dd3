package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The native library as ThermometerService and LocationHelper use it.
 */
public class NativeHelperTest {

    // Steinhart-Hart coefficients A-D of a 10 kOhm NTC thermistor
    private static final float[] COEFFICIENTS = {1.009249522e-3f, 2.378405444e-4f, 0f, 2.019202697e-7f};
    // 10000.00 ohm in hundredths, little-endian
    private static final byte[] TEN_KILOHM = {0x40, 0x42, 0x0F, 0x00};

    @Test
    public void boilingPointFallsWithAltitude() {
        assertEquals(100.0f, NativeHelper.getBoilingPoint(0.0), 0.01f);
        assertEquals(96.6f, NativeHelper.getBoilingPoint(1000.0), 0.1f);
    }

    @Test
    public void temperatureFromThermistorResistance() {
        float[] values = NativeHelper.processTemperatureData(TEN_KILOHM, COEFFICIENTS);
        assertEquals(24.68f, values[0], 0.01f);
        assertEquals(10000.0f, values[1], 0.001f);
    }

    @Test
    public void temperatureLeavesOutAnUnsetFourthCoefficient() {
        float[] coefficients = {COEFFICIENTS[0], COEFFICIENTS[1], COEFFICIENTS[2], Float.MAX_VALUE};
        assertEquals(39.37f, NativeHelper.processTemperatureData(TEN_KILOHM, coefficients)[0], 0.01f);
    }

    @Test
    public void temperatureWithoutCoefficientsIsNotANumber() {
        float[] values = NativeHelper.processTemperatureData(TEN_KILOHM, null);
        assertTrue(Float.isNaN(values[0]));
        assertEquals(10000.0f, values[1], 0.001f);
    }

    @Test
    public void batteryChargeFromVoltage() {
        // 2500 mV
        assertArrayEquals(new float[] {50.0f, 2.5f},
                NativeHelper.processBatteryData(new byte[] {(byte) 0xC4, 0x09}), 0.001f);
        // 3300 mV, above a full cell
        assertEquals(100.0f, NativeHelper.processBatteryData(new byte[] {(byte) 0xE4, 0x0C})[0], 0.001f);
    }

    @Test
    public void accelerometerAngles() {
        // x 0, y 1000, z 1000: tilted 45 degrees about X
        byte[] data = {0x00, 0x00, (byte) 0xE8, 0x03, (byte) 0xE8, 0x03};
        assertArrayEquals(new float[] {0.0f, 45.0f, 45.0f}, NativeHelper.processAccelerometerData(data), 0.001f);
    }

    @Test
    public void tapDirectionIsTheStrongestAxis() {
        // x 100, y -2000, z 500
        byte[] tap = {0x64, 0x00, 0x30, (byte) 0xF8, (byte) 0xF4, 0x01};
        assertEquals(4, NativeHelper.getTapDirection(tap));
        assertEquals("-Y", NativeHelper.getTapDirectionDescription(tap));
        assertEquals("none", NativeHelper.getTapDirectionDescription(new byte[6]));
    }
}
