/*
 * Holds the shared constants for talking to two refractometer families over Bluetooth GATT: TDJ
 * models and R2. Each family has the same set of tables: notifying characteristics with matching
 * labels, a pipe table, info characteristics, error texts and model names. Code that picks a
 * family can then use its arrays in the same way. Characteristic UUID strings are computed once,
 * when the class loads.
 */
package se.jalnobex.espressolog.android.refractometer;

import se.jalnobex.espressolog.android.GattHelper;

public class RefractometerTypes {

    /**
     * These are indices into the *_BGC_PIPES arrays, so each of those arrays must keep exactly
     * four slots in this order. For example, DFT_TDJ_BGC_PIPES[PIPE_RX] gives UUID_DFT_TDJ_TX_8,
     * while a null slot such as [PIPE_KEEP_ALIVE] means the family has no characteristic for that
     * role.
     */
    static final int PIPE_KEEP_ALIVE = 0;
    static final int PIPE_TX = 1;
    static final int PIPE_RX = 2;
    static final int PIPE_BATTERY = 3;

    /**
     * Device status codes, with 2, 3 and 10 left undefined. Their numbers overlap the STATUS__
     * link codes below (0 is both STATUS_TEST_FINISHED and STATUS__GATT_SUCCESS), so a value's
     * meaning comes only from where it was read.
     */
    public static final int STATUS_TEST_FINISHED = 0; // 0x00
    public static final int STATUS_CALIBRATION_FINISHED = 1; // 0x01
    public static final int STATUS_AVERAGE_TEST_START = 4; // 0x04
    public static final int STATUS_AVERAGE_TEST_ONGOING = 5; // 0x05
    public static final int STATUS_AVERAGE_TEST_FINISHED = 6; // 0x06
    public static final int STATUS_LOOP_TEST_START = 7; // 0x07
    public static final int STATUS_LOOP_TEST_ONGOING = 8; // 0x08
    public static final int STATUS_LOOP_TEST_FINISHED = 9; // 0x09
    public static final int STATUS_TEST_START = 11; // 0x0B
    public static final int STATUS_CALIBRATION_START = 12; // 0x0C

    public static final String UUID_REFRACTOMETER_NONE = "00000000-0000-0000-0000-000000000000";
    /**
     * Each UUID here is expanded from a four-digit hex short code by
     * GattHelper.uuidStringFromShortCode16 during class initialisation.
     */
    public static final String UUID_BLE_SERIAL = GattHelper.uuidStringFromShortCode16("2a25");
    public static final String UUID_BLE_FIRMWARE = GattHelper.uuidStringFromShortCode16("2a26");
    public static final String UUID_BLE_BATTERY = GattHelper.uuidStringFromShortCode16("2a19");
    public static final String UUID_DFT_TDJ = GattHelper.uuidStringFromShortCode16("1eff");
    public static final String UUID_DFT_TDJ_ADV = GattHelper.uuidStringFromShortCode16("e01e");
    public static final String UUID_DFT_TDJ_TX_1 = GattHelper.uuidStringFromShortCode16("1e01");
    public static final String UUID_DFT_TDJ_TX_2 = GattHelper.uuidStringFromShortCode16("1e02");
    public static final String UUID_DFT_TDJ_TX_3 = GattHelper.uuidStringFromShortCode16("1e03");
    public static final String UUID_DFT_TDJ_TX_5 = GattHelper.uuidStringFromShortCode16("1e05");
    public static final String UUID_DFT_TDJ_TX_6 = GattHelper.uuidStringFromShortCode16("1e06");
    public static final String UUID_DFT_TDJ_TX_7 = GattHelper.uuidStringFromShortCode16("1e07");
    public static final String UUID_DFT_TDJ_TX_8 = GattHelper.uuidStringFromShortCode16("1e08");
    public static final String UUID_DFT_R2 = GattHelper.uuidStringFromShortCode16("00ff");
    public static final String UUID_DFT_R2_TX = GattHelper.uuidStringFromShortCode16("ff01");
    public static final String UUID_DFT_R2_RX = GattHelper.uuidStringFromShortCode16("aa01");
    public static final int STATUS__BLE_HCI_CONNECTION_TIMEOUT = 0x08;
    public static final int STATUS__GATT_SUCCESS = 0x00;
    public static final int STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION = 0x13;
    public static final int STATUS__GATT_INTERNAL_ERROR = 0x85;

    /**
     * Model codes also serve as indices into DFT_TDJ_MODEL_DESC, whose entries 0 to 4 follow this
     * order. DFT_TDJ_MODEL_UNKNOWN is -1 and has no entry, so it must be checked before indexing,
     * or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public static final int DFT_TDJ_MODEL_BASIC = 0x00; // 0x00
    public static final int DFT_TDJ_MODEL_AIR = 0x01; // 0x01 Refractometer Difluid Air
    public static final int DFT_TDJ_MODEL_PRO = 0x02; // 0x02 Refractometer Difluid Pro
    public static final int DFT_TDJ_MODEL_ULTIMATE = 0x03; // 0x03
    public static final int DFT_TDJ_MODEL_COFFEE = 0x04; // 0x04
    public static final int DFT_TDJ_MODEL_UNKNOWN = -1;

    public static final int DFT_TDJ_MSG_MEASURE = 0x01; // 0x01
    public static final int DFT_TDJ_MSG_CALIBRATE = 0x02; // 0x02

    /**
     * Parallel to DFT_TDJ_NOTIFYING_LABEL: the label at index i names the characteristic at index
     * i, so both arrays must change together and keep the same length.
     */
    public static final String[] DFT_TDJ_NOTIFYING = {
            UUID_DFT_TDJ_TX_1,
            UUID_DFT_TDJ_TX_2, // Battery
            UUID_DFT_TDJ_TX_6,
            UUID_DFT_TDJ_TX_8,
    };

    public static final String[] DFT_TDJ_NOTIFYING_LABEL = {
            "TX_1",
            "BATT", // Battery
            "TX_6",
            "TX_8",
    };

    public static final String[] DFT_TDJ_BGC_PIPES = {
            null, // PIPE_KEEP_ALIVE
            UUID_DFT_TDJ_TX_1, // PIPE_TX
            UUID_DFT_TDJ_TX_8, // PIPE_RX
            null, // PIPE_BATTERY
    };

    public static final String[] DFT_TDJ_BGC_INFO = {
            UUID_DFT_TDJ_TX_3,
    };

    /**
     * Indexed by the device's error code. The same code reads differently per family: 3 is "Low
     * battery" here but "No Liquid" in DFT_R2_ERROR_DESC, so the lookup must use the connected
     * family's array.
     */
    public static final String[] DFT_TDJ_ERROR_DESC = {
            "",
            "No liquid",
            "Reading error",
            "Low battery",
            "Out of range",
            "Device error, Reboot",
    };

    public static final String[] DFT_TDJ_MODEL_DESC = {
            "DiFluid Basic", // DFT_TDJ_MODEL_BASIC
            "DiFluid Air", // DFT_TDJ_MODEL_AIR
            "DiFluid Pro", // DFT_TDJ_MODEL_PRO
            "DiFluid Ultimate", // DFT_TDJ_MODEL_ULTIMATE
            "DiFluid Coffee", // DFT_TDJ_MODEL_COFFEE
    };

    public static final String[] DFT_R2_NOTIFYING = {
            UUID_DFT_R2_RX,
    };

    public static final String[] DFT_R2_NOTIFYING_LABEL = {
            "TX",
    };

    /**
     * Same four-slot layout as DFT_TDJ_BGC_PIPES, so pipe lookups work unchanged for either
     * family.
     */
    public static final String[] DFT_R2_BGC_PIPES = {
            null, // PIPE_KEEP_ALIVE
            UUID_DFT_R2_TX, // PIPE_TX
            UUID_DFT_R2_RX, // PIPE_RX
            null, // PIPE_BATTERY
    };

    /**
     * R2 keeps one info slot, holding null, so callers reading info characteristics must handle a
     * null entry.
     */
    public static final String[] DFT_R2_BGC_INFO = {
            null,
    };

    public static final String[] DFT_R2_ERROR_DESC = {
            "",
            "Test Error",
            "Calibration Failed",
            "No Liquid",
            "Beyond Range",
    };

    /**
     * R2 has a single model, so its name sits at index 0.
     */
    public static final String[] DFT_R2_MODEL_DESC = {
            "DiFluid R2",
    };

    /**
     * final fixes only the array reference, so any write into these command arrays would change
     * the bytes for every later user.
     */
    public static final byte[] DFT_R2_CMD_CALIBRATE = new byte[] {
            (byte) 0xDF, (byte) 0xDF, 0x03, 0x02, 0x00, (byte) 0xC3,
        };

    public static final byte[] DFT_R2_CMD_MEASURE = new byte[] {
            (byte) 0xDF, (byte) 0xDF, 0x03, 0x00, 0x00, (byte) 0xC1,
        };

    public static final byte[] DFT_R2_CMD_UNIT_TO_CELSIUS = new byte[] {
            (byte) 0xDF, (byte) 0xDF, 0x01, 0x00, 0x01, 0x00, (byte) 0xC0,
        };

    public static final byte[] DFT_R2_CMD_ENABLE_AUTO_NOTIF = new byte[] {
            (byte) 0xDF, (byte) 0xDF, 0x01, 0x01, 0x01, 0x00, (byte) 0xC1,
        };
}
