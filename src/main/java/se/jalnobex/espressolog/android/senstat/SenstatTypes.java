/*
 * Holds the constants shared by the transducer code: pressure unit indices, pipe indices,
 * Bluetooth status codes and GATT UUID strings for two transmitter models. Several are meant to be
 * read together. PRESSURE_UNIT_* values index PRESSURE_UNITS, and PIPE_* values index the *_PIPES
 * arrays. Each *_NOTIFYING array runs parallel to its *_NOTIFYING_LABEL array. Senstat starts with
 * PRESSURE_UNITS[PRESSURE_UNIT_BAR] as its unit label.
 */
package se.jalnobex.espressolog.android.senstat;

import se.jalnobex.espressolog.android.GattHelper;

public class SenstatTypes {
    public static final int SENSTAT_VALUE_TYPE_TEMPERATURE = 0;
    public static final int SENSTAT_VALUE_TYPE_PRESSURE = 1;

    //////////////////////////////////////////////////
    // Scale units
    //
    // PSI, inHg, kg/cm², cmHg, bar, KPa, MPa
    //////////////////////////////////////////////////

    public static final int PRESSURE_UNIT_PSI = 0;
    /**
     * The order must match PRESSURE_UNITS, since Senstat.setUnit looks the label up by this index.
     */
    public static final int PRESSURE_UNIT_IN_HG = 1;
    public static final int PRESSURE_UNIT_KG_CM2 = 2;
    public static final int PRESSURE_UNIT_CM_HG = 3;
    public static final int PRESSURE_UNIT_BAR = 4;
    public static final int PRESSURE_UNIT_KPA = 5;
    public static final int PRESSURE_UNIT_MPA = 6;

    //////////////////////////////////////////////////
    // Pipes
    //////////////////////////////////////////////////

    static final int PIPE_KEEP_ALIVE = 0;
    /**
     * These are positions in TE_BGC_PIPES and ELITECH_BGC_PIPES, which hold a UUID or null at each
     * of the four indices.
     */
    static final int PIPE_TX = 1;
    static final int PIPE_RX = 2;
    static final int PIPE_BATTERY = 3;

    //
    // HCI errors
    //

    // HCI connection timeout
    public static final int STATUS__BLE_HCI_CONNECTION_TIMEOUT = 8;

    // HCI remote user terminated connection
    public static final int STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION = 19;

    //
    // GATT
    //
    public static final int STATUS__GATT_SUCCESS = 0;

    // A GATT operation failed, errors from the Bluetooth GATT
    public static final int STATUS__GATT_INTERNAL_ERROR = 133;


    public static final String UUID_SENSTAT_NONE = "00000000-0000-0000-0000-000000000000";


    //////////////////////////////////////////////////
    // TE: M-5600 Pressure transmitter
    //////////////////////////////////////////////////

    //
    // Service
    //
    public static final String UUID_TE_M5600 = "f0000000-0451-4000-b000-000000000000";

    //
    // Battery
    //
    public static final String UUID_TE_M5600_BATTERY = "f0002a19-0451-4000-b000-000000000000";

    //
    // Pressure data
    //
    public static final String UUID_TE_M5600_DATA = "f000ab31-0451-4000-b000-000000000000";

    //
    // Pressure data rate, interval in ms
    //
    public static final String UUID_TE_M5600_DATA_RATE = "f000ab32-0451-4000-b000-000000000000";

    //
    // Status code
    //
    public static final String UUID_TE_M5600_STATUS = "f000ab3f-0451-4000-b000-000000000000";

    //
    // Bluetooth standard characteristics
    //

    // Serial number
    public static final String UUID_BLE_SERIAL = GattHelper.uuidStringFromShortCode16("2a25");

    // Firmware version
    public static final String UUID_BLE_FIRMWARE = GattHelper.uuidStringFromShortCode16("2a26");

    // Battery information 1 byte
    public static final String UUID_BLE_BATTERY = GattHelper.uuidStringFromShortCode16("2a19");

    //
    // Data service
    //

    // Notifying UUID
    public static final String[] TE_BGC_NOTIFYING = {
            // Pressure
            UUID_TE_M5600_DATA,
    };

    // Notifying Labels
    public static final String[] TE_BGC_NOTIFYING_LABEL = {
            "DATA",      // UUID_TE_M5600_DATA
    };

    // Pipes
    public static final String[] TE_BGC_PIPES = {
            null,                   // KEEP_ALIVE
            UUID_TE_M5600_DATA_RATE,// TX
            null,                   // RX
            null                    // BATTERY
    };

    /**
     * Lists the standard serial and firmware characteristics, the TE-specific battery
     * characteristic and the data rate characteristic.
     */
    public static final String[] TE_BGC_INFO = {
            UUID_BLE_SERIAL,
            UUID_BLE_FIRMWARE,
            UUID_TE_M5600_BATTERY,
            UUID_TE_M5600_DATA_RATE
    };

    // Pressure data rate in ms
    public static final int TE_DATA_RATE_FAST = 100; // 10Hz
    public static final int TE_DATA_RATE_SLOW = 4000; // 0.25Hz


    //////////////////////////////////////////////////
    // Elitech: PGW-500 Pressure transmitter
    //////////////////////////////////////////////////

    //
    // Service
    //
    public static final String UUID_ELITECH_PGW_500 = GattHelper.uuidStringFromShortCode16("1800");

    //
    // Receive data from device
    //
    public static final String UUID_ELITECH_PGW_500_TX = GattHelper.uuidStringFromShortCode16("fcfd");

    //
    // Send instructions to device
    //
    public static final String UUID_ELITECH_PGW_500_RX = GattHelper.uuidStringFromShortCode16("fcfe");

    // char[] headers
    public static final char[] ELITECH_HEADER = {'P', 'R', 'E', 'S', '3',
            'M', 'A', 'R', 'K', '4',
            'S', 'E', 'N', 'D', '5',
            'T', 'I', 'M', 'E', '6'};

    /**
     * One notifying characteristic, whose label sits at the same index in
     * ELITECH_BGC_NOTIFYING_LABEL.
     */
    public static final String[] ELITECH_BGC_NOTIFYING = {
            // Pressure
            UUID_ELITECH_PGW_500_TX,
    };

    // Notifying Labels
    public static final String[] ELITECH_BGC_NOTIFYING_LABEL = {
            "TX",      // UUID_ELITECH_PGW_500_TX
    };

    // Pipes
    public static final String[] ELITECH_BGC_PIPES = {
            null,   // KEEP_ALIVE
            null,   // TX
            null,   // RX
            null    // BATTERY
    };

    /**
     * Three entries against four for the TE model, with the standard battery UUID in place of the
     * TE-specific one and no data rate entry.
     */
    public static final String[] ELITECH_BGC_INFO = {
            UUID_BLE_SERIAL,
            UUID_BLE_FIRMWARE,
            UUID_BLE_BATTERY
    };

    // Headers
    public static final int ELITECH_MSG_PRES = 3;
    /**
     * The message codes 3 to 6 equal the digits that follow each four-letter group in
     * ELITECH_HEADER, and each pairs by name with an ELITECH_HEADER_* byte array.
     */
    public static final int ELITECH_MSG_MARK = 4;
    public static final int ELITECH_MSG_SEND = 5;
    public static final int ELITECH_MSG_TIME = 6;
    public static final byte[] ELITECH_HEADER_PRES = {0x50, 0x52, 0x45, 0x53};
    public static final byte[] ELITECH_HEADER_MARK = {0x4D, 0x41, 0x52, 0x4B};
    public static final byte[] ELITECH_HEADER_SEND = {0x53, 0x45, 0x4E, 0x44};
    public static final byte[] ELITECH_HEADER_TIME = {0x54, 0x49, 0x4D, 0x45};

    // Scale unit labels: PSI - 0, inHg - 1, kg/cm² - 2, cmHg - 3, bar - 4, KPa - 5, MPa - 6
    public static final int ELITECH_PRESSURE_UNIT_PSI = 0x30;
    /**
     * Device unit codes run upward from 0x30 in the same order as the PRESSURE_UNIT_* indices, so
     * each equals 0x30 plus the matching index: bar is 0x30 + 4 = 0x34.
     */
    public static final int ELITECH_PRESSURE_UNIT_IN_HG = 0x31;
    public static final int ELITECH_PRESSURE_UNIT_KG_CM2 = 0x32;
    public static final int ELITECH_PRESSURE_UNIT_CM_HG = 0x33;
    public static final int ELITECH_PRESSURE_UNIT_BAR = 0x34;
    public static final int ELITECH_PRESSURE_UNIT_KPA = 0x35;
    public static final int ELITECH_PRESSURE_UNIT_MPA = 0x36;

    public static final int ELITECH_TX_STATE_HEAD = 0;
    public static final int ELITECH_TX_STATE_TAIL = 1;

    // Pressure units
    public static final String[] PRESSURE_UNITS = {"psi", "inHg", "kg/cm²", "cmHg", "bar", "KPa", "MPa"};

}
