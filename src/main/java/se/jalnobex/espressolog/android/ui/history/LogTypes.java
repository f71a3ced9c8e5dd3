/*
 * Holds the shared int codes and label arrays for logs: display formats, brew strength units,
 * refractometer readings and statuses, row accessories, sensor data, analysis values, log types
 * and data sources. Each label array is indexed by its matching int constants, so a constant and
 * its label must move together when either list changes.
 */
package se.jalnobex.espressolog.android.ui.history;

public class LogTypes {

    /**
     * Indexed by ROW_ACCESSORY_TYPE_*: 0 gives "Chart", 1 "Photo", 2 "Icon"; the bean variant
     * stops at "Photo", so index 2 is out of range there.
     */
    public static final String HISTORY_ROW_ACCESSORY_TYPES[] = { "Chart", "Photo", "Icon" };
    public static final String BEAN_ROW_ACCESSORY_TYPES[] = { "Chart", "Photo" };

    /**
     * Has labels only for DISPLAY_FORMAT_EBF and DISPLAY_FORMAT_RATIO, while DISPLAY_FORMAT_UNITS
     * covers all four DISPLAY_FORMAT_* values.
     */
    public static final String DISPLAY_FORMATS[] = { "Espresso Brew Formula", "Espresso Brew Ratio" };
    public static final String DISPLAY_FORMAT_UNITS[] = { "% EBF", "RATIO", "% TDS", "% EXT" };
    /**
     * Indexed by BREW_STRENGTH_UNIT_TDS and BREW_STRENGTH_UNIT_BRIX.
     */
    public static final String BREW_STRENGTH_UNITS[] = { "TDS", "BRIX" };

    /**
     * Indexed by REFRACTOMETER_VALUE_TYPE_*, 0 to 5; the averaged types 3 and 4 reuse the labels
     * of types 1 and 2.
     */
    public static final String REFRACTOMETER_VALUE_TYPES[] = { "Unknown", "% TDS", "% Brix", "% TDS", "% Brix", "Calibration" };

    /**
     * Positions 0 to 3 within a value array.
     */
    public static final int VALUE_TIMESTAMP = 0;
    public static final int VALUE_TEMPERATURE = 1;
    public static final int VALUE_REFRA = 2;
    public static final int VALUE_TDS = 3;

    public static final int BREW_STRENGTH_UNIT_TDS = 0;
    public static final int BREW_STRENGTH_UNIT_BRIX = 1;

    public static final int DISPLAY_FORMAT_EBF = 0;
    public static final int DISPLAY_FORMAT_RATIO = 1;
    public static final int DISPLAY_FORMAT_TDS = 2;
    public static final int DISPLAY_FORMAT_EXT = 3;

    /**
     * Seven distinct status codes, 0 to 6, kept apart from the value types below.
     */
    public static final int REFRACTOMETER_VALUE_OK = 0;
    public static final int REFRACTOMETER_ZERO_SETTING_OK = 1;
    public static final int REFRACTOMETER_ERR_EXTERNAL_LIGHT = 2;
    public static final int REFRACTOMETER_ERR_MEASUREMENT = 3;
    public static final int REFRACTOMETER_ERR_OUT_OF_RANGE = 4;
    public static final int REFRACTOMETER_ERR_ZERO_SETTING = 5;
    public static final int REFRACTOMETER_ERR_MALFUNCTION = 6;

    public static final int REFRACTOMETER_VALUE_TYPE_UNKNOWN = 0;
    public static final int REFRACTOMETER_VALUE_TYPE_TDS = 1;
    public static final int REFRACTOMETER_VALUE_TYPE_BRIX = 2;
    public static final int REFRACTOMETER_VALUE_TYPE_TDS_AVG = 3;
    public static final int REFRACTOMETER_VALUE_TYPE_BRIX_AVG = 4;
    public static final int REFRACTOMETER_VALUE_TYPE_CALIBRATION = 5;

    /**
     * Positions 0 to 3 within one refractometer reading.
     */
    public static final int REFRACTOMETER_TIMESTAMP = 0;
    public static final int REFRACTOMETER_VALUE_TYPE = 1;
    public static final int REFRACTOMETER_VALUE = 2;
    public static final int REFRACTOMETER_TEMPERATURE = 3;

    /**
     * Two distinct codes, so code comparing against them can tell a create from an update.
     */
    public static final int REQUEST_LOG_CREATE = 151;
    public static final int REQUEST_LOG_UPDATE = 152;


    /**
     * CARD_TYPE_* and ROW_ACCESSORY_TYPE_* share 0 for radar and 1 for photo; only the row
     * accessory adds an icon type.
     */
    public static final int CARD_TYPE_RADAR = 0;
    public static final int CARD_TYPE_PHOTO = 1;

    public static final int ROW_ACCESSORY_TYPE_RADAR = 0;
    public static final int ROW_ACCESSORY_TYPE_PHOTO = 1;
    public static final int ROW_ACCESSORY_TYPE_ICON = 2;

    /**
     * Positions 0 to 3, one per sensor data kind.
     */
    public static final int SENSOR_DATA_WEIGHT = 0;
    public static final int SENSOR_DATA_FLOW = 1;
    public static final int SENSOR_DATA_TEMPERATURE = 2;
    public static final int SENSOR_DATA_PRESSURE = 3;


    /**
     * Ten analysis positions, 0 to 9, with no gaps.
     */
    public static final int ANALYSIS_FIRST_DROP = 0;
    public static final int ANALYSIS_FLOW_TIME = 1;
    public static final int ANALYSIS_FLOW_AVG = 2;
    public static final int ANALYSIS_EXTRACTION_TIME = 3;
    public static final int ANALYSIS_SPIKES = 4;
    public static final int ANALYSIS_TEMPERATURE_AVG = 5;
    public static final int ANALYSIS_PRESSURE_AVG = 6;
    public static final int ANALYSIS_TDS = 7;
    public static final int ANALYSIS_TDS_TEMP = 8;
    public static final int ANALYSIS_GROUP_HEAD_TEMPERATURE = 9;


    // Log types
    public static final int LOG_TYPE_REGULAR = 0;
    public static final int LOG_TYPE_RECIPE = 1;

    // Identify the sources used to create the sensor data for the logs
    public static final int SOURCE_NONE = 0;
    /**
     * Each source constant equals its label's position in SOURCE_NAMES, running from SOURCE_NONE
     * at 0 to 18.
     */
    public static final int ETEMP = 1;
    public static final int FELICITA_ARC = 2;
    public static final int FELICITA_INCLINE = 3;
    public static final int FELICITA_PARALLEL = 4;
    public static final int ACAIA_LUNAR = 5;
    public static final int ACAIA_PEARL = 6;
    public static final int ATAGO_PAL_1 = 7;
    public static final int ATAGO_PAL_COFFEE = 8;
    public static final int VST_LAB_COFFEE_2 = 9;
    public static final int VST_LAB_COFFEE_3 = 10;
    public static final int ELITECH_PGW_500 = 11;
    public static final int TE_M5600 = 12;
    public static final int DECENT_SCALE = 13;
    public static final int ACAIA_LUNAR_2021 = 14;
    public static final int ACAIA_PEARL_2021 = 15;
    public static final int DFT_TDJ = 16;
    public static final int DFT_MICRO_BALANCE = 17;
    public static final int DFT_R2 = 18;

    /**
     * Nineteen labels, one per constant from 0 to 18, so a new source needs a constant and a label
     * at the same position. Example: SOURCE_NAMES[SOURCE_NONE] is "None".
     */
    public static final String SOURCE_NAMES[] = { "None", "eTemp", "Felicita Arc", "Felicita Incline", "Felicita Parallel", "Acaia Lunar", "Acaia Pearl", "Atago PAL-1", "Atago PAL-COFFEE", "VST LAB Coffee II", "VST LAB Coffee III", "Elitech PGW-500", "TE M5600", "Decent Scale", "Acaia Lunar 2021", "Acaia Pearl 2021", "DiFluid TDJ", "DiFluid", "DiFluid R2" };
}
