/*
 * Holds shared constants only, with no methods: help and stats section numbers, sensor thresholds
 * and delays, view and language indices, preference and intent-extra keys, storage directory names
 * and touch and animation codes. Several string arrays are meant to be indexed by the int
 * constants next to them, so an array's order and its constants must change together. For example,
 * ACCOUNT_TYPES[ACCOUNT_TYPE_BUSINESS] is "Business". The directory names appear twice, as bare
 * names in APP_DIR_NAMES and as slash-wrapped DIR_ paths.
 */
package se.jalnobex.espressolog.android;

public class ApplicationTypes {
	public static final String DEFAULTS_URL_LINK_PLACEHOLDER = "https://coffeetools.example";

	public static final float MAX_FLT = Float.MAX_VALUE;
	/**
	 * Close to Float.MIN_NORMAL, the smallest normal positive float, and much larger than
	 * Float.MIN_VALUE (about 1.4e-45). The two STR_ strings repeat both limits as text and must be
	 * kept equal to the float values.
	 */
	public static final float MIN_FLT = 1.175494e-38F;
	public static final String STR_MAX_FLT = "3.4028234e38";
	public static final String STR_MIN_FLT = "1.175494e-38";

	public static final int HELP_SECTION_HISTORY = 0;
	public static final int HELP_SECTION_TIMER = 1;
	public static final int HELP_SECTION_BEANS = 2;
	public static final int HELP_SECTION_SENSORS = 3;
	public static final int HELP_SECTION_FAQ = 4;
	public static final int HELP_SECTION_CUPPING = 5;
	public static final int HELP_SECTION_GRINDERS = 6;
	public static final int HELP_SECTION_EXTRACTIONS = 7;
	public static final int HELP_SECTION_BREW_CONTROL = 8;
	public static final int HELP_SECTION_REFRACTOMETER = 9;
	public static final int HELP_SECTION_PROFILING = 10;
	public static final int HELP_SECTION_DRINKS = 11;
	public static final int HELP_SECTION_PROCESS_METHODS = 12;
	public static final int HELP_SECTION_TERMS = 14;

	public static final int STATS_SECTION_GENERAL = 0;
	public static final int STATS_SECTION_CAFFEINE = 1;
	public static final int STATS_SECTION_DRINK_TYPES = 2;

	public static final float SR_TARE_THRESHOLD = 150f;
	public static final float SR_PRESSURE_LIMIT = 1f;
	public static final float SR_FLOW_LIMIT = 3f;
	public static final float SR_FLOW_MIN = 1.f;
	public static final float SR_DOSE_SET_DEVIATION = 3f;
	public static final float SR_SCALE_DRIFT = 2f;
	public static final int SR_TIMER_START_DELAY = 3;
	public static final int SR_TIMER_STOP_DELAY = 3;
	public static final int SR_TARE_DELAY = 2;
	public static final int SR_DOSE_SET_DELAY = 3;

	public static final int VIEW_HISTORY = 0;
	public static final int VIEW_TIMER = 1;
	public static final int VIEW_BEANS = 2;

	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_SWEDISH = 1;

	/**
	 * Indices into COFFEE_REGIONS. For example, COFFEE_REGIONS[COFFEE_REGION_SCAA] is "SCAA".
	 */
	public static final int COFFEE_REGION_NONE = 0;
	public static final int COFFEE_REGION_SCAE = 1;
	public static final int COFFEE_REGION_SCAA = 2;
	public static final int COFFEE_REGION_NCA = 3;

	/**
	 * The same six names as the DIR_ constants below, without slashes, so adding a directory means
	 * updating both.
	 */
	public final static String APP_DIR_NAMES [] = {"Exports", "Firmware", "Hardware", "Images", "Notes", "Captures"};
	public final static String PROTECTED_FILES [] = {"dose_notes"};
	public final static String ACCOUNT_TYPES [] = {"Basic", "Professional", "Business", "Developer", "Competitor"};
	public final static String COFFEE_REGIONS [] = {"None", "SCAE", "SCAA", "NCA"};
	/**
	 * Parallel arrays of 8 entries each. The entry at an index in SEARCH_HASTAG_SQL is the tag at
	 * that index without its '#'. For example, index 4 maps "#recipe" to "recipe".
	 */
	public final static String SEARCH_HASTAGS [] = {"#history", "#suggest", "#age", "#score", "#recipe", "#recipe-html", "#photo", "#pour-over"};
	public final static String SEARCH_HASTAG_SQL [] = {"history", "suggest", "age", "score", "recipe", "recipe-html", "photo", "pour-over"};
	public final static String ALPHABET_LETTERS [] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	/**
	 * Indexed by WEIGHT_UNIT_GRAMS (0) and WEIGHT_UNIT_OZ (1) further down.
	 */
	public final static String WEIGHT_UNIT_TYPES [] = {"GRAMS", "OZ"};
	public final static String POWER_TYPES [] = {"BATTERY", "USB", "AC"};

	/**
	 * Indices into ACCOUNT_TYPES. ACCOUNT_TYPE_UNKNOWN is -1, and using it as an index throws
	 * ArrayIndexOutOfBoundsException, so it must be checked before any lookup.
	 */
	public static final int ACCOUNT_TYPE_UNKNOWN = -1;
	public static final int ACCOUNT_TYPE_BASIC = 0;
	public static final int ACCOUNT_TYPE_PROFESSIONAL = 1;
	public static final int ACCOUNT_TYPE_BUSINESS = 2;
	public static final int ACCOUNT_TYPE_DEVELOPER = 3;
	public static final int ACCOUNT_TYPE_COMPETITOR = 4;
	public static final String TAG_FRAGMENT_SETTINGS_MAIN = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_MAIN";
	public static final String TAG_FRAGMENT_SETTINGS_SCALE = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_SCALE";
	public static final String TAG_FRAGMENT_SETTINGS_THERMOMETER = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_THERMOMETER";
	public static final String TAG_FRAGMENT_SETTINGS_TRANSDUCER = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_TRANSDUCER";
	public static final String TAG_FRAGMENT_SETTINGS_REFRACTOMETER = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_REFRACTOMETER";

	public static final int FILE_FORMAT_TEXT = 0;
	public static final int FILE_FORMAT_RTF = 1;

	/**
	 * Each key's numeric suffix is its COEFFICIENT_ index plus one. For example, COEFFICIENT_C is
	 * 2 and pairs with "pref_coeff_value_3".
	 */
	public static final String PREF_COEFFICIENT_A = "pref_coeff_value_1";
	public static final String PREF_COEFFICIENT_B = "pref_coeff_value_2";
	public static final String PREF_COEFFICIENT_C = "pref_coeff_value_3";
	public static final String PREF_COEFFICIENT_D = "pref_coeff_value_4";

	public static final int COEFFICIENT_A = 0;
	public static final int COEFFICIENT_B = 1;
	public static final int COEFFICIENT_C = 2;
	public static final int COEFFICIENT_D = 3;

	public static final int WEIGHT_UNIT_GRAMS = 0;
	public static final int WEIGHT_UNIT_OZ = 1;

	public static final int TEMP_UNIT_CELSIUS = 0;
	public static final int TEMP_UNIT_FAHRENHEIT = 1;

	public static final String EXTRA_BYTE_DATA = "se.jalnobex.espressolog.EXTRA_BYTE_DATA";
	public static final String EXTRA_DATA = "se.jalnobex.espressolog.EXTRA_DATA";
	public static final String EXTRA_DATA_AVAILABLE = "se.jalnobex.espressolog.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_LOG_AVAILABLE = "se.jalnobex.espressolog.ACTION_LOG_AVAILABLE";
	public static final String EXTRA_FILE_NAME = "se.jalnobex.espressolog.EXTRA_FILE_NAME";

	/**
	 * DIR_ROOT has only a trailing slash. Every other DIR_ path both starts and ends with '/'.
	 */
	public static final String DIR_ROOT = "espressolog/";
	public static final String DIR_HOME = "/";
	public static final String DIR_EXPORTS = "/Exports/";
	public static final String DIR_FIRMWARE = "/Firmware/";
	public static final String DIR_HARDWARE = "/Hardware/";
	public static final String DIR_IMAGES = "/Images/";
	public static final String DIR_NOTES = "/Notes/";
	public static final String DIR_CAPTURES = "/Captures/";
	private static final String CLIENT_ID_ANDROID = "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com";
	private static final String CLIENT_ID_WEB_APP = "";

	public static final int ALARM_TYPE_RTC_WAKEUP = 0;
	public static final String ALARM_ACTION_RTC_WAKEUP = "se.jalnobex.espressolog.ALARM_ACTION_RTC_WAKEUP";

	/**
	 * 0xBB is 187 in decimal.
	 */
	public static final int BLUETOOTH_REQUEST_ENABLE = 0xBB;

	public static final String TAG_FRAGMENT_HARDWARE = "se.jalnobex.espressolog.android.FRAGMENT_HARDWARE";

	public static final String DEFAULTS_NUMBER_LOCALE = "en-US";

	public static final boolean DEFAULTS_SHOP_MODE = true;
	public static final boolean DEFAULTS_DECENT_LEDS_DISABLED = true;

	public static final int DEFAULTS_MAX_ORIGIN_ITEMS = 3;
	public static final int DEFAULTS_MAX_VARIETY_ITEMS = 3;

	/**
	 * 1800 is the number as stored; its unit is not given here.
	 */
	public static final int DEFAULTS_BLE_SHUTDOWN_TIMEOUT = 1800;

	public static final float DEFAULTS_POUR_OVER_YIELD_LIMIT = 150;
	public static final float DEFAULTS_POUR_OVER_FLOW_LIMIT = 12;

	/**
	 * Minimum below maximum extraction time, and both below the maximum brew time: 10000 < 90000 <
	 * 240000.
	 */
	public static final long DEFAULTS_MIN_EXTRACTION_TIME = 10000l;
	public static final long DEFAULTS_MAX_EXTRACTION_TIME = 90000l;
	public static final long DEFAULTS_MAX_BREW_TIME = 240000l;

	/**
	 * Apart from TOUCH_ANY_FINGER (0), each value equals its finger count. OnTouchEvent's array
	 * constructor uses TOUCH_ANY_FINGER as its source.
	 */
	public static final int TOUCH_ANY_FINGER = 0;
	public static final int TOUCH_ONE_FINGER = 1;
	public static final int TOUCH_TWO_FINGER = 2;
	public static final int TOUCH_THREE_FINGER = 3;

	/**
	 * OnTouchEvent's length starts at -1, outside this range, until setLength stores one of these.
	 */
	public static final int TOUCH_LENGTH_SHORT = 0;
	public static final int TOUCH_LENGTH_LONG = 1;

	/**
	 * Parent codes for OnTouchEvent. TOUCH_PARENT_NONE (0) is what an OnTouchEvent built from just
	 * a source reads back.
	 */
	public static final int TOUCH_PARENT_NONE = 0;
	public static final int TOUCH_PARENT_SEEKBAR = 1;
	public static final int TOUCH_PARENT_BUBBLE_CHART = 2;
	public static final int TOUCH_PARENT_SCATTER_CHART = 3;
	public static final int TOUCH_PARENT_LINE_CHART = 3;
	public static final int TOUCH_PARENT_POPUP_WINDOW = 4;

	public static final int ANIMATION_TYPE_SLIDE_IN = 0;
	public static final int ANIMATION_TYPE_POP_UP = 1;

};
