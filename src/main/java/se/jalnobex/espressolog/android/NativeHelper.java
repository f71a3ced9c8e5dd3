/*
 * Declares static functions implemented in the native library loaded below. Callers use them to
 * turn raw byte buffers and numbers into processed values, such as the boiling point for an
 * altitude.
 */
package se.jalnobex.espressolog.android;

/** Helper class which allows access to native lib functions
 */

public class NativeHelper {
    static {
        // Runs once at class initialisation, so it happens before any native method call. If
        // loading fails, an UnsatisfiedLinkError is thrown.
        System.loadLibrary("native-lib");
    }

    public static native float[] processTemperatureData(byte[] temperatureData, float[] coefficients);
    public static native float[] processAccelerometerData(byte[] accelerometerData);
    public static native float[] processBatteryData(byte[] batteryData);
    public static native int getTapDirection(byte[] accelerometerData);
    public static native String getTapDirectionDescription(byte[] accelerometerData);
    public static native float[] getCoefficients(float c01, float c11, float c21, float c00, float c10, float c20);
    public static native float getBoilingPoint(double altitude);
    public static native byte[] processTxData(byte[] data);
}
