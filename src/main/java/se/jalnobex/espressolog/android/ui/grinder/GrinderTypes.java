/*
 * Holds request codes for grinder screens and the labels and indices for grinder, dosing, burr and
 * burr-setting types, where each index constant selects the matching entry in its label array.
 * getShortGrinderModel shortens a model name by dropping its first word.
 */
package se.jalnobex.espressolog.android.ui.grinder;

public class GrinderTypes {

    public static final int REQUEST_GRINDER_INSERT = 160;
    public static final int REQUEST_GRINDER_UPDATE = 161;
    public static final int REQUEST_GRINDER_ID = 162;

    public static final String[] GRINDER_TYPES = {"Consumer", "Prosumer", "Commercial"};
    public static final int GRINDER_TYPE_CONSUMER = 0;
    public static final int GRINDER_TYPE_PROSUMER = 1;
    public static final int GRINDER_TYPE_COMMERCIAL = 2;

    public static final String[] DOSING_TYPES = {"Manual", "Timer", "Weight"};
    public static final int GRINDER_DOSING_TYPE_MANUAL = 0;
    public static final int GRINDER_DOSING_TYPE_TIMER = 1;
    public static final int GRINDER_DOSING_TYPE_WEIGHT = 2;

    public static final String[] BURR_TYPES = {"Conical", "Flat"};
    public static final int BURR_TYPE_CONICAL = 0;
    public static final int BURR_TYPE_FLAT = 1;

    public static final String[] BURR_SETTING_TYPES = {"Numeric", "Alphabetic", "Stepless"};
    public static final int BURR_SETTING_NUMERIC = 0;
    public static final int BURR_SETTING_ALPHABETIC = 1;
    public static final int BURR_SETTING_STEPLESS = 2;

    // Specification types
    public static final int GRINDER_SPECS_DOSING_TYPE = 0;
    public static final int GRINDER_SPECS_POWER_RATING = 1;
    public static final int GRINDER_SPECS_RPM = 2;
    public static final int GRINDER_SPECS_MACRO_START = 3;

    /**
     * Splits on single spaces, so "A B C" becomes "B C" and four words lose the first; one, two or
     * five or more words come back unchanged, and repeated spaces add empty words that count
     * toward the length.
     */
    public static String getShortGrinderModel(String grinderModel) {
        if(grinderModel.contains(" ")) {
            String[] words = grinderModel.split(" ");
            switch(words.length) {
                case 3:
                    return words[1] + " " + words[2]; // Drop the first word
                case 4:
                    return words[1] + " " + words[2] + " " + words[3]; // Drop the first word
            }
        }
        return grinderModel;
    }
}
