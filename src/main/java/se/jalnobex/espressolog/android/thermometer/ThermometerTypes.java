/*
 * Constants for talking to the Bluetooth thermometer: GATT and HCI status codes, service and
 * characteristic UUID strings, arrays that group those UUIDs, and index values. The arrays and the
 * index constants share their ordering, so reordering an array changes which UUID an index
 * selects.
 */
package se.jalnobex.espressolog.android.thermometer;

import se.jalnobex.espressolog.android.GattHelper;

/**
 * Constants for the Bluetooth thermometer GATT attributes.
 */
public class ThermometerTypes {

    /**
     * Status 0 equals Android's BluetoothGatt.GATT_SUCCESS.
     */
    public static final int STATUS__GATT_SUCCESS = 0;
    public static final int STATUS__GATT_INTERNAL_ERROR = 133;

    /**
     * These are Bluetooth HCI error codes: 19 is 0x13 and 8 is 0x08.
     */
    public static final int STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION =
            19; // remote user terminated connection
    public static final int STATUS__BLE_HCI_CONNECTION_TIMEOUT = 8; // connection timeout


    // UUID of data service
    public static final String UUID_ETEMP = "03b4c08e-c01c-11e8-a355-529269fb1459";
    public static final String UUID_OTA = "b0388778-275b-11e8-b467-0ed5f89f718b";
    public static final String UUID_ETEMP_TX = "82278cd4-2d32-11e9-b210-d663bd873d93";
    public static final String UUID_ETEMP_DATA_0 = "03b4ca70-c01c-11e8-a355-529269fb1459";
    public static final String UUID_ETEMP_DATA_1 = "03b4cd4a-c01c-11e8-a355-529269fb1459";
    public static final String UUID_ETEMP_RX = "03b4c4b2-c01c-11e8-a355-529269fb1459";
    public static final String UUID_ETEMP_USER_0 = "758f06e6-4e70-11e9-8646-d663bd873d93";
    public static final String UUID_ETEMP_BATT_0 = "8cc66e54-d2cd-11e8-a8d5-f2801f1b9fd1";
    public static final String UUID_THERMOMETER_NONE = "00000000-0000-0000-0000-000000000000";
    public static final String UUID_OTA_CONTROL = "b03888a4-275b-11e8-b467-0ed5f89f718b";
    public static final String UUID_OTA_CONTROL_NO_RESPONSE = "b0388e30-275b-11e8-b467-0ed5f89f718b";
    public static final String UUID_OTA_DATA = "b0388b2e-275b-11e8-b467-0ed5f89f718b";
    public static final String UUID_OTA_DATA_NO_RESPONSE = "b0388c50-275b-11e8-b467-0ed5f89f718b";
    /**
     * The 16-bit short codes are expanded into full UUID strings by GattHelper when the class
     * loads, so these compare against the other full UUID strings here.
     */
    public static final String UUID_BLE_SERIAL = GattHelper.uuidStringFromShortCode16(
            "2a25");
    public static final String UUID_BLE_FIRMWARE = GattHelper.uuidStringFromShortCode16(
            "2a26");
    public static final String UUID_BLE_BATTERY = GattHelper.uuidStringFromShortCode16(
            "2a1b");
    /**
     * ETEMP_BGC_NOTIFYING and ETEMP_BGC_NOTIFYING_LABEL are parallel: the label at each index
     * names the UUID at the same index, so both must change together.
     */
    public static final String[] ETEMP_BGC_NOTIFYING = new String[]{
            ThermometerTypes.UUID_ETEMP_TX,         // TX
            ThermometerTypes.UUID_ETEMP_DATA_0,     // TEMP
            ThermometerTypes.UUID_ETEMP_DATA_1,     // ACC
    };
    public static final String[] ETEMP_BGC_NOTIFYING_LABEL = new String[]{
            "TX",         // TX
            "TEMP",     // TEMP
            "ACC",     // ACC
    };
    public static final String[] ETEMP_BGC_PIPES = new String[]{
            ThermometerTypes.UUID_ETEMP_USER_0,     // DEVICE (r)
            ThermometerTypes.UUID_ETEMP_RX,         // RX (r)
            ThermometerTypes.UUID_ETEMP_BATT_0      // Battery (r)
    };
    public static final String[] ETEMP_BGC_INFO = new String[]{
            ThermometerTypes.UUID_BLE_SERIAL,   // Serial (r)
            ThermometerTypes.UUID_BLE_FIRMWARE  // Firmware (r)

    };

    // Pipe order
    public static final int PIPE_KEEP_ALIVE = 0;
    public static final int PIPE_TX = 1;
    public static final int PIPE_BATTERY = 2;

    /**
     * BGC_NOTIF_TX, BGC_NOTIF_TEMP and BGC_NOTIF_ACC match positions 0 to 2 of the notifying
     * arrays; BGC_NOTIF_BATT, at 3, is outside both three-entry arrays.
     */
    public static final int BGC_NOTIF_TX = 0;
    public static final int BGC_NOTIF_TEMP = 1;
    public static final int BGC_NOTIF_ACC = 2;
    public static final int BGC_NOTIF_BATT = 3;

    // RX data rate
    public static final int ETEMP_DATA_RATE_SLOW = 0;
    public static final int ETEMP_DATA_RATE_FAST = 1;
    public static final int REQUEST_THERMISTOR_COEFFICIENTS = 0x0F;

}
