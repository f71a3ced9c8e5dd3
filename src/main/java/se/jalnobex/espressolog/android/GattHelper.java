package se.jalnobex.espressolog.android;

import android.bluetooth.le.ScanResult;

import java.util.UUID;

public class GattHelper {
    /**
     * This is the tail of the Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb after its
     * first group. Short codes fill that first group.
     */
    private static final String BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805f9b34fb";

    /**
     * creates uuid out of scan record
     * @param result scan result whose raw record bytes are hashed
     * @return name based UUID string of the scan record
     */
    public static String uuidStringFromScanResult(ScanResult result) {
        // This is a name-based (MD5) UUID of the raw advertisement bytes. Identical records map to
        // the same UUID, and any byte change gives a different one.
        return UUID.nameUUIDFromBytes(result.getScanRecord().getBytes()).toString();
    }

    /**
     * creates a uuidString from short version
     * @param shortUUIDString String containing the shortened version of the service's UUID like 180d for Heartrate
     * @return String with full legth UUID of given short code, i.e. 180d -> "0000180d-0000-1000-8000-00805f9b34fb"
     */
    public static String uuidStringFromShortCode16(String shortUUIDString) {
        // The input is not checked. A 16-bit code needs exactly 4 hex digits so that "0000" pads
        // the first group to 8, for example 180d -> 0000180d-0000-1000-8000-00805f9b34fb.
        return "0000" + shortUUIDString + "-" + BASE_BLUETOOTH_UUID_POSTFIX;
    }

    /**
     * creates a uuidString from short version
     * @param shortUUIDString String containing the shortened version of the service's UUID like 180d for Heartrate
     * @return String with full legth UUID of given short code, i.e. 180d -> "180d-0000-1000-8000-00805f9b34fb"
     */
    public static String uuidStringFromShortCode32(String shortUUIDString) {
        // The input is not checked. A 32-bit code must already supply all 8 hex digits of the
        // first group.
        return shortUUIDString + "-" + BASE_BLUETOOTH_UUID_POSTFIX;
    }

    /**
     * creates a UUID from short version
     * @param shortUUIDString String containing the shortened version of the service's UUID like 180d for Heartrate
     * @return full length UUID of given short code
     */
    public static UUID uuidFromShortCode16(String shortUUIDString) {
        String fullUUIDString = "0000" + shortUUIDString + "-" + BASE_BLUETOOTH_UUID_POSTFIX;
        // UUID.fromString throws IllegalArgumentException for a string it cannot parse.
        return UUID.fromString(fullUUIDString);
    }

    /**
     * creates a UUID from short version
     * @param shortUUIDString String containing the shortened version of the service's UUID like 180d for Heartrate
     * @return full length UUID of given short code
     */
    public static UUID uuidFromShortCode32(String shortUUIDString) {
        String fullUUIDString = shortUUIDString + "-" + BASE_BLUETOOTH_UUID_POSTFIX;
        // The same rule applies: 8 hex digits are expected, and unparsable input throws
        // IllegalArgumentException.
        return UUID.fromString(fullUUIDString);
    }

    /**
     * creates a UUID from integer
     * @param shortCode integer value of the service's short code, placed in front of the Bluetooth base UUID
     * @return full length UUID of given short code
     */
    public static UUID uuidFromInteger(int shortCode) {
        // least significant bits of the Bluetooth base UUID (8000-00805f9b34fb)
        return new UUID((long)(shortCode & 0xFFFFFFFFL) << 32 | 0x1000L,
                0x800000805f9b34fbL);
    }
}
