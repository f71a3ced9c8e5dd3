/*
 * Holds the constants shared by the scale code: GATT status codes, pipe slot numbers, command,
 * event and message codes for several scale protocols, raw command byte sequences, and
 * characteristic UUIDs. Each of the five scale families has a set of four arrays: characteristics
 * to subscribe to, labels for them, a five-slot pipe table and characteristics to read for info.
 * All of these arrays are built from the UUID fields declared above them, which Java requires to
 * come first, since a static initializer may not refer forward to them by simple name.
 */
package se.jalnobex.espressolog.android.scale;

import se.jalnobex.espressolog.android.GattHelper;

public class ScaleTypes {

    /**
     * In decimal these are 0, 133 (0x85), 8 and 19 (0x13).
     */
    public static final int STATUS__GATT_SUCCESS = 0;
    public static final int STATUS__GATT_INTERNAL_ERROR = 0x85;
    public static final int STATUS__BLE_HCI_CONNECTION_TIMEOUT = 0x08;
    public static final int STATUS__BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION = 0x13;

    /**
     * Slot numbers for the five-entry *_BGC_PIPES arrays below, one position per value 0 to 4; for
     * example FELICITA_BGC_PIPES holds the battery UUID at index 3, PIPE_BATTERY. Unlike the
     * public constants around them, these are visible only inside this package.
     */
    static final int PIPE_KEEP_ALIVE = 0;
    static final int PIPE_TX = 1;
    static final int PIPE_RX = 2;
    static final int PIPE_BATTERY = 3;
    static final int PIPE_CTRL = 4;

    public static final int POWER_TYPE_BATTERY = 0;
    public static final int POWER_TYPE_USB = 1;
    public static final int POWER_TYPE_AC = 2;

    public static final int ACAIA_TX_STATE_HEADER = 0;
    public static final int ACAIA_TX_STATE_DATA = 1;

    /**
     * Both values exceed 127, so the cast stores 0xef as -17 and 0xdd as -35; they then equal
     * bytes read straight from a buffer, but not an int that has been masked with 0xff.
     */
    public static final byte ACAIA_HEADER1 = (byte) 0xef;
    public static final byte ACAIA_HEADER2 = (byte) 0xdd;

    public static final byte ACAIA_CMD_TIMER_START = (byte) 0;
    public static final byte ACAIA_CMD_TIMER_RESET = (byte) 1;
    public static final byte ACAIA_CMD_TIMER_STOP = (byte) 2;
    /**
     * Has the value 0, the same as ACAIA_CMD_TIMER_START, so the byte alone does not tell a tare
     * from a timer start.
     */
    public static final byte ACAIA_CMD_TARE = (byte) 0;

    /**
     * Each event id is paired with a *_LEN constant; for example, weight (5) has length 6 and
     * timer (7) has length 3.
     */
    public static final int ACAIA_EVENT_TIMER = 7;
    public static final int ACAIA_EVENT_TIMER_LEN = 3;
    public static final int ACAIA_EVENT_KEY = 8;
    public static final int ACAIA_EVENT_KEY_LEN = 1;
    public static final int ACAIA_EVENT_WEIGHT = 5;
    public static final int ACAIA_EVENT_WEIGHT_LEN = 6;
    public static final int ACAIA_EVENT_BATTERY = 6;
    public static final int ACAIA_EVENT_BATTERY_LEN = 1;
    public static final int ACAIA_EVENT_ACK = 11;
    public static final int ACAIA_EVENT_ACK_LEN = 2;

    /**
     * Message types are numbered 0 to 17 with no gaps.
     */
    public static final int ACAIA_MSG_SYSTEM = 0;
    public static final int ACAIA_MSG_STR = 1;
    public static final int ACAIA_MSG_BATTERY = 2;
    public static final int ACAIA_MSG_WEIGHT = 3;
    public static final int ACAIA_MSG_TARE = 4;
    public static final int ACAIA_MSG_CUSTOM = 5;
    public static final int ACAIA_MSG_STATUS_S = 6;
    public static final int ACAIA_MSG_INFO = 7;
    public static final int ACAIA_MSG_STATUS_A = 8;
    public static final int ACAIA_MSG_ISP = 9;
    public static final int ACAIA_MSG_SETTING_CHG = 10;
    public static final int ACAIA_MSG_IDENTIFY = 11;
    public static final int ACAIA_MSG_EVENT = 12;
    public static final int ACAIA_MSG_TIMER = 13;
    public static final int ACAIA_MSG_FILE = 14;
    public static final int ACAIA_MSG_SET_PWD = 15;
    public static final int ACAIA_MSG_PCS_WEIGHT = 16;
    public static final int ACAIA_MSG_PRE_TARE = 17;
    /**
     * 18 is one past ACAIA_MSG_PRE_TARE (17) and equals the number of message types listed above
     * it.
     */
    public static final int ACAIA_MSG_SIZE = 18;

    /**
     * No status constant here takes the value 5.
     */
    public static final int ACAIA_STATUS_BATTERY = 1;
    public static final int ACAIA_STATUS_UNIT = 2;
    public static final int ACAIA_STATUS_MODE = 3;
    public static final int ACAIA_STATUS_AUTO_OFF = 4;
    public static final int ACAIA_STATUS_BEEP = 6;

    /**
     * Modes run from 1 to 6, so 0 matches none of them.
     */
    public static final int ACAIA_MODE_WEIGHT = 1;
    public static final int ACAIA_MODE_DUAL_DISPLAY = 2;
    public static final int ACAIA_MODE_TIMER_START_WITH_FLOW = 3;
    public static final int ACAIA_MODE_AUTO_TARE_TIMER_START_WITH_FLOW = 4;
    public static final int ACAIA_MODE_AUTO_TARE_AUTO_START_TIMER = 5;
    public static final int ACAIA_MODE_AUTO_TARE = 6;

    public static final int ACAIA_SETTING_UNIT = 0;
    public static final int ACAIA_SETTING_SLEEP = 1;
    public static final int ACAIA_SETTING_KEY_DISABLE = 2;
    public static final int ACAIA_SETTING_RESOLUTION = 3;
    public static final int ACAIA_SETTING_CAPABILITY = 4;
    public static final int ACAIA_SETTING_SOUND = 5;

    /**
     * The versions are numbered 0, 1 and 2 in ascending order, so comparing the numbers orders the
     * versions.
     */
    public static final int ACAIA_PROTOCOL_V1_0 = 0;
    public static final int ACAIA_PROTOCOL_V1_8 = 1;
    public static final int ACAIA_PROTOCOL_V2_0 = 2;

    public static final byte[] FELICITA_HEADER = new byte[]{
            0x04, 0x00, 0x04, 0x00, 0x52, 0x25, 0x00 };

    public static final byte FELICITA_CMD_TARE = 0x54;
    public static final byte FELICITA_CMD_UNIT = 0x55;
    public static final byte FELICITA_CMD_BUZZER = 0x42;
    public static final byte FELICITA_CMD_TIMER_START = 0x52;
    public static final byte FELICITA_CMD_TIMER_STOP = 0x53;
    public static final byte FELICITA_CMD_TIMER_RESET = 0x43;

    /**
     * 0x81 is 129 and 0x9e is 158, a span of 29 raw units; as ints they stay positive, unlike the
     * byte constants above.
     */
    public static final int FELICITA_BATTERY_MIN = 0x81;
    public static final int FELICITA_BATTERY_MAX = 0x9e;

    /**
     * Most UUIDs are expanded by GattHelper from four-hex-digit short codes. The Acaia 2021 ones
     * are written out as full 128-bit strings and are not in short-code form.
     */
    public static final String UUID_ACAIA = GattHelper.uuidStringFromShortCode16("1820");
    public static final String UUID_ACAIA_TX = GattHelper.uuidStringFromShortCode16("2a80");
    public static final String UUID_ACAIA_2021 = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    public static final String UUID_ACAIA_2021_TX = "49535343-1e4d-4bd9-ba61-23c647249616";
    public static final String UUID_ACAIA_2021_RX = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    public static final String UUID_ACAIA_2021_CTRL = "49535343-4c8a-39b3-2f49-511cff073b7e";
    public static final String UUID_FELICITA = GattHelper.uuidStringFromShortCode16("ffe0");
    public static final String UUID_FELICITA_TX = GattHelper.uuidStringFromShortCode16("ffe1");
    public static final String UUID_DECENT = GattHelper.uuidStringFromShortCode16("fff0");
    public static final String UUID_DECENT_ADV = GattHelper.uuidStringFromShortCode16("fee7");
    public static final String UUID_DECENT_TX = GattHelper.uuidStringFromShortCode16("fff4");
    public static final String UUID_DECENT_RX = GattHelper.uuidStringFromShortCode16("36f5");
    public static final String UUID_DFT = GattHelper.uuidStringFromShortCode16("00ee");
    public static final String UUID_DFT_TX = GattHelper.uuidStringFromShortCode16("ff01");
    public static final String UUID_DFT_RX = GattHelper.uuidStringFromShortCode16("aa01");

    /**
     * These are reused across the per-family INFO arrays below.
     */
    public static final String UUID_BLE_NAME = GattHelper.uuidStringFromShortCode16("2a00");
    public static final String UUID_BLE_SERIAL = GattHelper.uuidStringFromShortCode16("2a25");
    public static final String UUID_BLE_FIRMWARE = GattHelper.uuidStringFromShortCode16("2a26");
    public static final String UUID_BLE_BATTERY = GattHelper.uuidStringFromShortCode16("2a19");
    public static final String UUID_BLE_PNP_ID = GattHelper.uuidStringFromShortCode16("2a50");

    /**
     * The matching label array below has the same length, one entry, so entry i of one pairs with
     * entry i of the other.
     */
    public static final String[] FELICITA_BGC_NOTIFYING = {
            UUID_FELICITA_TX,
    };

    public static final String[] FELICITA_BGC_NOTIFYING_LABEL = {
            "RX"
    };

    /**
     * Only slot 3, PIPE_BATTERY, is filled; null marks a slot for which this family has no
     * characteristic.
     */
    public static final String[] FELICITA_BGC_PIPES = {
            null,
            null,
            null,
            UUID_BLE_BATTERY,
            null,
    };

    public static final String[] FELICITA_BGC_INFO = {
            UUID_BLE_SERIAL,
            UUID_BLE_FIRMWARE,
            UUID_BLE_BATTERY,
    };

    public static final String[] ACAIA_BGC_NOTIFYING = {
            UUID_ACAIA_TX
    };

    public static final String[] ACAIA_BGC_NOTIFYING_LABEL = {
            "RX"
    };

    /**
     * Acaia's single characteristic sits in slot 0, PIPE_KEEP_ALIVE, while the TX, RX, battery and
     * control slots stay null.
     */
    public static final String[] ACAIA_BGC_PIPES = {
            UUID_ACAIA_TX,
            null,
            null,
            null,
            null,
    };

    public static final String[] ACAIA_BGC_INFO = {
            UUID_BLE_SERIAL,
            UUID_BLE_FIRMWARE,
            UUID_BLE_BATTERY,
    };

    public static final String[] ACAIA_2021_BGC_NOTIFYING = {
            UUID_ACAIA_2021_TX
    };

    /**
     * Every family labels its subscribed characteristic "RX", yet Felicita, Acaia 2021 and Decent
     * subscribe to the UUID named TX.
     */
    public static final String[] ACAIA_2021_BGC_NOTIFYING_LABEL = {
            "RX"
    };

    /**
     * Slots 1 and 2 hold TX and RX, the same layout as DECENT_BGC_PIPES and DFT_BGC_PIPES.
     */
    public static final String[] ACAIA_2021_BGC_PIPES = {
            null,
            UUID_ACAIA_2021_TX,
            UUID_ACAIA_2021_RX,
            null,
            null,
    };

    public static final String[] ACAIA_2021_BGC_INFO = {
            UUID_BLE_SERIAL,
            UUID_BLE_FIRMWARE,
            UUID_BLE_BATTERY,
    };

    public static final String[] DECENT_BGC_NOTIFYING = {
            UUID_DECENT_TX
    };

    public static final String[] DECENT_BGC_NOTIFYING_LABEL = {
            "RX"
    };

    public static final String[] DECENT_BGC_PIPES = {
            null,
            UUID_DECENT_TX,
            UUID_DECENT_RX,
            null,
            null,
    };

    /**
     * Decent reads only the PnP ID, not the serial, firmware and battery that Felicita and Acaia
     * read.
     */
    public static final String[] DECENT_BGC_INFO = {
            UUID_BLE_PNP_ID
    };

    /**
     * DFT subscribes to the UUID in its PIPE_RX slot (2), whereas Decent subscribes to the one in
     * its PIPE_TX slot (1).
     */
    public static final String[] DFT_BGC_NOTIFYING = {
            UUID_DFT_RX
    };

    public static final String[] DFT_BGC_NOTIFYING_LABEL = {
            "RX"
    };

    public static final String[] DFT_BGC_PIPES = {
            null,
            UUID_DFT_TX,
            UUID_DFT_RX,
            null,
            null,
    };

    /**
     * Only the device name is read for DFT.
     */
    public static final String[] DFT_BGC_INFO = {
            UUID_BLE_NAME,
    };

    /**
     * Each DFT command is a complete seven-byte array. All five share the same first two bytes,
     * and tare differs from timer start only in its last two.
     */
    public static final byte[] DFT_CMD_TIMER_START = {(byte) 0xdf, (byte) 0xdf, 0x03, 0x02, 0x01, 0x00, (byte) 0xc4};
    public static final byte[] DFT_CMD_TIMER_STOP = {(byte) 0xdf, (byte) 0xdf, 0x03, 0x01, 0x01, 0x00, (byte) 0xc3};
    public static final byte[] DFT_CMD_TARE = {(byte) 0xdf, (byte) 0xdf, 0x03, 0x02, 0x01, 0x01, (byte) 0xc5};
    public static final byte[] DFT_CMD_UNIT_TO_GRAMS = {(byte) 0xdf, (byte) 0xdf, 0x01, 0x04, 0x01, 0x00, (byte) 0xc4};
    public static final byte[] DFT_CMD_ENABLE_AUTO_NOTIF = {(byte) 0xdf, (byte) 0xdf, 0x01, 0x00, 0x01, 0x01, (byte)0xc1};

    /**
     * The three type values above 0x7f are cast to byte and so hold negative values: 0xca is -54,
     * 0xce is -50 and 0xaa is -86.
     */
    public static final byte DECENT_DATA_TYPE_LED = 10;
    public static final byte DECENT_DATA_TYPE_TARE_COUNTER = 15;
    public static final byte DECENT_DATA_TYPE_TIMER = 12;
    public static final byte DECENT_DATA_TYPE_WEIGHT_CHANGING = (byte) 0xca;
    public static final byte DECENT_DATA_TYPE_WEIGHT_STABLE = (byte) 0xce;
    public static final byte DECENT_DATA_TYPE_BUTTON_PRESS = (byte) 0xaa;

    public static final int DECENT_LED_OFF = 0;
    public static final int DECENT_LED_ON = 1;

    /**
     * The timer codes skip 0x01: stop is 0, reset is 2 and start is 3.
     */
    public static final int DECENT_TIMER_STOP = 0x00;
    public static final int DECENT_TIMER_RESET = 0x02;
    public static final int DECENT_TIMER_START = 0x03;

    public static final int DECENT_BUTTON_0 = 0x01;
    public static final int DECENT_BUTTON_1 = 0x02;

    public static final int DECENT_TAP_LENGTH_SHORT = 0x01;
    public static final int DECENT_TAP_LENGTH_LONG = 0x02;

    public static final int DECENT_UNIT_GRAMS = 0;
    public static final int DECENT_UNIT_OZ = 1;
}
