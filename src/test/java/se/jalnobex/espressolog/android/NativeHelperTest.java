package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The native library's rules beside the readings that the thermometer's jobs test: a coefficient
 * that is not stored, no coefficients at all, and a cell above full.
 */
public class NativeHelperTest {

    // Steinhart-Hart coefficients A-D of a 10 kOhm NTC thermistor
    private static final float[] COEFFICIENTS = {1.009249522e-3f, 2.378405444e-4f, 0f, 2.019202697e-7f};
    // 10000.00 ohm in hundredths, little-endian
    private static final byte[] TEN_KILOHM = {0x40, 0x42, 0x0F, 0x00};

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
    public void batteryAboveAFullCellIsFull() {
        // 3300 mV
        assertEquals(100.0f, NativeHelper.processBatteryData(new byte[] {(byte) 0xE4, 0x0C})[0], 0.001f);
    }
}
