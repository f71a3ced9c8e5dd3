/*
 * Holds the fixed values for working with a timebox display: a bonded device name and a service
 * UUID, integer codes for socket events, command frames written as text, and drawable resource IDs
 * for pixel-art images. It keeps no state and has no methods. Other code reads these values
 * directly.
 */
package se.jalnobex.espressolog.android.timebox;

import java.util.UUID;

import se.jalnobex.espressolog.android.R;

public class TimeboxTypes {
    public static final String BONDED_NAME_TIMEBOX = "timebox-evo";
    /**
     * This is the standard Bluetooth Serial Port Profile UUID. UUID.fromString parses it once when
     * the class loads, and it throws IllegalArgumentException on malformed text, so a bad edit
     * here makes class initialisation fail.
     */
    public static final UUID UUID_TIMEBOX = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // general
    public static final int MSG_SOCKET_ON_READ = 0x10;
    /**
     * The socket event codes run from 0x10 to 0x15 and are all distinct, so a single switch over
     * them can tell each request and each result apart.
     */
    public static final int MSG_SOCKET_ON_WRITE = 0x11;
    public static final int MSG_SOCKET_CONNECT = 0x12;
    public static final int MSG_SOCKET_CONNECTED = 0x13;
    public static final int MSG_SOCKET_DISCONNECT = 0x14;
    public static final int MSG_SOCKET_DISCONNECTED = 0x15;

    // view clock
    public static final String CMD_VIEW_CLOCK_LARGE_WHITE = "00 00 45 00 01 00 01 00 00 00 ff ff ff";
    /**
     * Command frames are strings of two-digit hex bytes separated by single spaces. The two clock
     * frames share every byte except the last three.
     */
    public static final String CMD_VIEW_CLOCK_LARGE_GREEN = "00 00 45 00 01 00 01 00 00 00 00 ff 00";

    // view color
    public static final String CMD_VIEW_COLOR_WHITE =
            "00 00 44 00 0a 0a 04 aa 00 00 00 00 00 01 ff ff ff";

    // view mixer
    public static final String CMD_VIEW_MIXER_GREEN = "00 00 45 04 04";
    /**
     * The two mixer frames share their first four bytes and differ only in the last one.
     */
    public static final String CMD_VIEW_MIXER_COLOR = "00 00 45 04 08";

    // tools - stopwatch
    public static final String CMD_TOOLS_STOPWATCH = "00 00 72 00 00";
    /**
     * CMD_TOOLS_STOPWATCH and CMD_TOOLS_STOPWATCH_STOP hold the same bytes, so sending either one
     * gives the same frame. The three stopwatch frames differ only in their final byte.
     */
    public static final String CMD_TOOLS_STOPWATCH_STOP = "00 00 72 00 00";
    public static final String CMD_TOOLS_STOPWATCH_START = "00 00 72 00 01";
    public static final String CMD_TOOLS_STOPWATCH_RESET = "00 00 72 00 02";

    /**
     * Each pixel-art constant aliases a drawable resource ID, so callers can pick an image by a
     * timebox name. The value is the int from R, not the image itself.
     */
    public static final int PIXELART_INSTAGRAM_1 = R.drawable.timebox_instagram_1;
    public static final int PIXELART_INSTAGRAM_2 = R.drawable.timebox_instagram_2;
    public static final int PIXELART_INSTAGRAM_3 = R.drawable.timebox_instagram_3;
    public static final int PIXELART_COFFEE_TOOLS = R.drawable.timebox_pixelart_coffee_tools;
    public static final int PIXELART_ESPRESSO_MACHINE = R.drawable.timebox_pixelart_e_machine;
    public static final int PIXELART_CUP_CAT_N_CLOUD = R.drawable.timebox_pixelart_cup_cat_and_cloud;
    public static final int PIXELART_CUP_COFFEE_BEAN = R.drawable.timebox_pixelart_cup_coffee_bean;
    public static final int PIXELART_CUP_COFFEE_BEANERY = R.drawable.timebox_pixelart_cup_coffee_beanery;
    public static final int PIXELART_CUP_COSTA = R.drawable.timebox_pixelart_cup_costa;
    public static final int PIXELART_CUP_CARIBOU = R.drawable.timebox_pixelart_cup_caribou;
    public static final int PIXELART_CUP_DUNKIN_DONUTS =
            R.drawable.timebox_pixelart_cup_dunkin_donuts;
    public static final int PIXELART_CUP_STARBUCKS = R.drawable.timebox_pixelart_cup_starbucks;
    public static final int PIXELART_CUP_PLAIN = R.drawable.timebox_pixelart_cup_plain;
    public static final int PIXELART_TAMPER = R.drawable.timebox_pixelart_tamper;
    public static final int PIXELART_ETEMP = R.drawable.timebox_pixelart_etemp;
}
