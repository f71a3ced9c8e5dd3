/*
 * Shows a modal dialog with two NumberPicker wheels, a whole part and a tenths or hundredths part
 * split by a separator view, and returns the chosen number as a float. onCreateDialog reads the
 * starting value, ranges and letter flags from the fragment arguments, lets the request code pick
 * each wheel's range and the title, and on OK sends the result either to the host activity through
 * OnDialogInteractionListener or as a fragment result under the given request key. For a brew dose
 * with a connected scale, a neutral button toggles mUpdateValue; while it is set, setPickerValue
 * pushes incoming readings into the wheels. mRootView and mAlertDialog are assigned when the
 * dialog is built, and the later setter methods rely on them.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.thermometer.Thermometer;

/**
 * Configured only through its arguments Bundle, keyed by the string constants below, which
 * onCreateDialog reads each time the dialog is built.
 */
public class CustomNumberPickerDialogFragment extends DialogFragment {

    public static final String DIALOG_CUSTOM_NUMBER_PICKER        = "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER";

    /**
     * Argument keys read by onCreateDialog: parent kind, fragment-result key, request code,
     * starting value as text, and the ranges and letter flags used by the configurable cases.
     */
    public static final String DIALOG_PARENT                      = "se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT";
    public static final String DIALOG_REQUEST_KEY                 = "se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY";
    public static final String DIALOG_ID                          = "se.jalnobex.espressolog.dialog.fragment.DIALOG_ID";
    public static final String DIALOG_TITLE                       = "se.jalnobex.espressolog.dialog.fragment.DIALOG_TITLE";
    public static final String DIALOG_CURRENT_VALUE               = "se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE";
    /**
     * Key under which the chosen float is placed in the result Bundle that is sent as the fragment
     * result.
     */
    public static final String DIALOG_SELECTED_VALUE              = "se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE";
    public static final String DIALOG_INTEGER_ALPHABETIC          = "se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_ALPHABETIC";
    public static final String DIALOG_DECIMAL_ALPHABETIC          = "se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_ALPHABETIC";
    public static final String DIALOG_INTEGER_MIN                 = "se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MIN";
    public static final String DIALOG_INTEGER_MAX                 = "se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX";
    public static final String DIALOG_DECIMAL_MIN                 = "se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MIN";
    public static final String DIALOG_DECIMAL_MAX                 = "se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX";

    /**
     * Request codes passed under DIALOG_ID; each one picks the ranges, the visible wheels and the
     * title in onCreateDialog's switch, and is handed back to an activity host. A code that
     * matches no case leaves the wheels unset and the title empty.
     */
    public final static int DIALOG_TARGET_TEMP                    =  1;
    public final static int DIALOG_GROUP_HEAD_OFFSET              =  2;
    public final static int DIALOG_GRIND_SETTING                  =  3;
    public final static int DIALOG_BREW_DOSE                      =  4;
    public final static int DIALOG_BREW_YIELD                     =  5;
    public final static int DIALOG_BLEND_RATIO                    =  6;
    public final static int DIALOG_EXTRACTION_TIME                =  7;
    public final static int DIALOG_COFFEE_SCORE                   =  8;
    public final static int DIALOG_TIMER_START_DELAY              =  9;
    public final static int DIALOG_TIMER_STOP_DELAY               = 10;
    public final static int DIALOG_FLOW_LIMIT                     = 11;
    public final static int DIALOG_DOSE_SET_DELAY                 = 12;
    public final static int DIALOG_DOSE_SET_DEVIATION             = 13;
    public final static int DIALOG_BREW_STRENGTH                  = 14;
    public final static int DIALOG_EXTRACTION_LIMITS              = 15;
    public final static int DIALOG_GRINDER_TIMER                  = 16;
    public final static int DIALOG_PRESSURE_LIMIT                 = 17;
    public final static int DIALOG_BREW_RECIPE                    = 18;
    public final static int DIALOG_BREW_TEMPERATURE               = 19;
    public final static int DIALOG_SCALE_DRIFT                    = 20;
    public static final int DIALOG_FLOW_MIN                       = 21;
    public final static int DIALOG_TARE_DELAY                     = 22;
    public final static int DIALOG_TEMP_DEVIATION                 = 23;

    /**
     * Values for DIALOG_PARENT that decide where the OK result goes: a listener call on the
     * activity, or a fragment result; any other value delivers nothing.
     */
    public final static int PARENT_ACTIVITY                       = 1;
    public final static int PARENT_FRAGMENT                       = 2;

    private final static String TAG                               = CustomNumberPickerDialogFragment.class.getSimpleName();

    /**
     * Copy of DIALOG_PARENT, read again by the OK handler after onCreateDialog has returned.
     */
    private int mParent;
    /**
     * Copy of DIALOG_ID; it chooses the setup branch, the divisor for the second wheel and whether
     * the neutral button appears.
     */
    private int mRequestCode;

    /**
     * Inflated layout, kept so setPickerValue and the digit setters can find the wheels after the
     * dialog is built.
     */
    private View mRootView;
    /**
     * Set to null when either button closes the dialog, which makes setPickerValue ignore any
     * later readings.
     */
    private AlertDialog mAlertDialog;

    /**
     * Shared instances fetched in onCreateDialog: the thermometer's unit chooses ranges and title
     * text, and the scale's connection state decides whether the neutral button is added.
     */
    private Thermometer mTempDevice;
    private Scale mScaleDevice;

    private Object mLock                                          = new Object();
    /**
     * Toggled by the neutral button; while true, setPickerValue overwrites the wheels and the
     * button reads Hold, otherwise it reads Receive.
     */
    private boolean mUpdateValue                                  = false;

    /**
     * An activity host launched with PARENT_ACTIVITY must implement this, because the OK handler
     * casts getActivity() to it.
     */
    public interface OnDialogInteractionListener {
        /**
         * Triggered if the user taps OK within the dialog.
         *
         * @param requestCode      the code identifying the dialog
         * @param selectedValue    the value selected by the user
         */
        void onNumberPickerDialogPositiveButtonClick(int requestCode, float selectedValue);
    }

    /**
     * Reads the arguments, splits the starting value into two wheel positions, sets the ranges and
     * title for the request code, then builds, shows and returns a non-cancelable AlertDialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final NumberPicker integerPicker, decimalPicker;
        final TextView separator;

        Bundle arguments           = getArguments();
        this.mRequestCode          = arguments.getInt(DIALOG_ID);
        this.mParent               = arguments.getInt(DIALOG_PARENT);

        String currentValue        = arguments.getString(DIALOG_CURRENT_VALUE);
        final String requestKey    = arguments.getString(DIALOG_REQUEST_KEY);

        mTempDevice                = Thermometer.getInstance();
        mScaleDevice               = Scale.getInstance();
        this.mParent               = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_PARENT);
        this.mParent               = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_PARENT);

        arguments.getString(CustomNumberPickerDialogFragment.DIALOG_TITLE);
        // Filled in by the switch below; it stays empty for an unknown request code.
        String title               = "";
        // Bounds used by the cases that take their ranges from the caller; the other cases use
        // fixed numbers.
        int minInteger             = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_INTEGER_MIN);
        int maxInteger             = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_INTEGER_MAX);
        int minDecimal             = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_DECIMAL_MIN);
        int maxDecimal             = arguments.getInt(CustomNumberPickerDialogFragment.DIALOG_DECIMAL_MAX);

        // When set, the matching part of the value is a letter and that wheel shows letters
        // instead of numbers.
        boolean useIntegerAlphabet = arguments.getBoolean(CustomNumberPickerDialogFragment.DIALOG_INTEGER_ALPHABETIC);
        boolean useDecimalAlphabet = arguments.getBoolean(CustomNumberPickerDialogFragment.DIALOG_DECIMAL_ALPHABETIC);

        DecimalFormatSymbols.getInstance().getDecimalSeparator();

        // Accepts either a comma or a dot as the separator, so "93,5" and "93.5" both split into
        // 93 and 5.
        currentValue               = currentValue.replace(",", ".");

        int v0 = 0, v1 = 0;

        // A value is split only when its dot comes after the first character; a value with no dot,
        // or one that starts with a dot, is read whole into v0, and v1 stays 0.
        if (currentValue.indexOf(".") > 0) {
            String[] values = currentValue.split("\\.");
            v0      = StringHelper.getNumericIntegerValue(values[0], null);

            if (useIntegerAlphabet) {
                // In letter mode the wheel position is the letter's index in ALPHABET_LETTERS,
                // which matches the letter list shown on the wheel further down.
                v0 = Arrays.asList(ApplicationTypes.ALPHABET_LETTERS).indexOf(values[0]);
            }

            v1      = StringHelper.getNumericIntegerValue(values[1], null);

            if (useDecimalAlphabet) {
                v1 = Arrays.asList(ApplicationTypes.ALPHABET_LETTERS).indexOf(values[1]);
            }
        } else {
            v0 = StringHelper.getNumericIntegerValue(currentValue, null);
        }

        Log.v(TAG, "REQUEST_CODE " + mRequestCode +
                " /V0 " + currentValue + " /V1 " + v0 + "." + v1  );
        Log.v(TAG, "DECIMAL /MIN " + minDecimal + " /MAX " + maxDecimal);

        mRootView                  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_number_picker, null);
        integerPicker              = mRootView.findViewById(R.id.integer_picker);
        separator                  = mRootView.findViewById(R.id.separator);
        decimalPicker              = mRootView.findViewById(R.id.decimal_picker);

        // Each case sets a range before the value, because NumberPicker keeps its value inside the
        // current range; the cases that need only a whole number hide the separator and the
        // decimal wheel.
        switch (mRequestCode) {
            case DIALOG_TARGET_TEMP:
                title = "Target temperature" + "\n" +
                        "Select value in " + mTempDevice.getUnit();
                // Unit index 0 gives the whole part 90 to 99 and any other index gives 194 to 210;
                // the tenths wheel runs 0 to 9 either way.
                if (mTempDevice.getUnitIndex() == 0) {
                    integerPicker.setMinValue(90);
                    integerPicker.setMaxValue(99);
                } else {
                    integerPicker.setMinValue(194);
                    integerPicker.setMaxValue(210);
                }
                integerPicker.setValue(v0);

                if (mTempDevice.getUnitIndex() == 0) {
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                } else {
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                }
                decimalPicker.setValue(v1);

                break;

            case DIALOG_GROUP_HEAD_OFFSET:
                title = "Group-head offset" + "\n" +
                        "Select value in " + mTempDevice.getUnit();
                // The whole part runs 0 to 5 for unit index 0 and 0 to 10 otherwise, with tenths 0
                // to 9.
                if (mTempDevice.getUnitIndex() == 0) {
                    integerPicker.setMinValue(0);
                    integerPicker.setMaxValue(5);
                } else {
                    integerPicker.setMinValue(0);
                    integerPicker.setMaxValue(10);
                }
                integerPicker.setValue(v0);

                if (mTempDevice.getUnitIndex() == 0) {
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                } else {
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                }
                decimalPicker.setValue(v1);
                break;

            case DIALOG_GRIND_SETTING:
                integerPicker.setMinValue(minInteger);
                // In letter mode the positions run 0 to maxInteger-1 so they line up with the
                // maxInteger letters shown; with maxInteger 5 the wheel holds five letters at
                // positions 0 to 4.
                integerPicker.setMaxValue(useIntegerAlphabet ? maxInteger - 1 : maxInteger);
                integerPicker.setValue(v0);

                if (useIntegerAlphabet) {
                    // Caps the letter count at the alphabet length so that subList stays in
                    // bounds.
                    maxInteger = maxInteger > ApplicationTypes.ALPHABET_LETTERS.length ? ApplicationTypes.ALPHABET_LETTERS.length : maxInteger;
                    List<String> subset = Arrays.asList(ApplicationTypes.ALPHABET_LETTERS).subList(0, maxInteger);
                    integerPicker.setDisplayedValues(subset.toArray(new String[subset.size()]));
                }

                decimalPicker.setMinValue(minDecimal);
                // The micro part uses the same letter mapping, driven by maxDecimal and
                // useDecimalAlphabet.
                decimalPicker.setMaxValue(useDecimalAlphabet ? maxDecimal - 1 : maxDecimal);
                decimalPicker.setValue(v1);

                if (useDecimalAlphabet) {
                    maxDecimal = maxDecimal > ApplicationTypes.ALPHABET_LETTERS.length ? ApplicationTypes.ALPHABET_LETTERS.length : maxDecimal;
                    List<String> subset = Arrays.asList(ApplicationTypes.ALPHABET_LETTERS).subList(0, maxDecimal);
                    decimalPicker.setDisplayedValues(subset.toArray(new String[subset.size()]));
                }

                title = "Grind setting" + "\n" +
                        "Select macro and micro setting";
                break;

            // Dose, yield, strength, extraction limits, grinder timer and temperature deviation
            // all take both ranges from the arguments.
            case DIALOG_BREW_DOSE:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);

                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);

                title = "Brew dose" + "\n" +
                        "Select weight in grams";
                break;

            case DIALOG_BREW_YIELD:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);
                title = "Brew yield" + "\n" +
                        "Select weight in grams";
                break;

            case DIALOG_BLEND_RATIO:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(100);
                integerPicker.setValue(v0);
                // A whole percentage; the hidden decimal wheel keeps NumberPicker's default value
                // of 0, so OK returns the integer alone.
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Blend ratio" + "\n" +
                        "Select the ratio of robusta";
                break;

            case DIALOG_EXTRACTION_TIME:

                // The upper bound is at least 60: maxInteger 45 gives 60, while maxInteger 90
                // stays 90.
                int idx0Max = maxInteger;
                if (maxInteger <= 60) {
                    idx0Max = 60;
                }
                Log.v(TAG, "integerMax = " + idx0Max);
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(idx0Max);
                integerPicker.setValue(v0);

                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Extraction length" + "\n" +
                        "Select length in seconds";
                break;

            case DIALOG_COFFEE_SCORE:

                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(100);
                integerPicker.setValue(v0);

                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Coffee score" + "\n" +
                        "SCA coffee score (0 to 100)";
                break;

            // Start delay, stop delay, flow limit and dose delay use whole numbers from 0 up to
            // maxInteger.
            case DIALOG_TIMER_START_DELAY:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Timer start delay" + "\n" +
                        "Select the delay in seconds";
                break;

            case DIALOG_TIMER_STOP_DELAY:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Timer stop delay" + "\n" +
                        "Select the delay in seconds";
                break;

            case DIALOG_FLOW_LIMIT:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Flow limit" + "\n" +
                        "Select the limit in mL/s";
                break;

            case DIALOG_DOSE_SET_DELAY:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Dose delay" + "\n" +
                        "Select the delay in seconds";
                break;

            // Fixed ranges give values from 0.0 to 1.9 in steps of one tenth.
            case DIALOG_DOSE_SET_DEVIATION:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(1);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(0);
                decimalPicker.setMaxValue(9);
                decimalPicker.setValue(v1);
                title = "Dose deviation" + "\n" +
                        "Select the deviation in grams";
                break;

            case DIALOG_BREW_STRENGTH:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);
                title = "Brew strength" + "\n" +
                        "Select strength in % TDS";
                break;

            case DIALOG_EXTRACTION_LIMITS:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);
                title = "Extraction time limits" + "\n" +
                        "Select upper and lower limits";
                break;

            case DIALOG_GRINDER_TIMER:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);
                title = "Grind time" + "\n" +
                        "Select the grind time in seconds";
                break;

            // Pressure limit, scale drift and minimum flow use the same fixed 0.0 to 1.9 range as
            // dose deviation.
            case DIALOG_PRESSURE_LIMIT:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(1);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(0);
                decimalPicker.setMaxValue(9);
                decimalPicker.setValue(v1);
                title = "Minimum pressure" + "\n" +
                        "Select pressure in bars";
                break;

            case DIALOG_SCALE_DRIFT:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(1);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(0);
                decimalPicker.setMaxValue(9);
                decimalPicker.setValue(v1);
                title = "Scale drift" + "\n" +
                        "Select the drift in grams";
                break;

            case DIALOG_FLOW_MIN:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(1);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(0);
                decimalPicker.setMaxValue(9);
                decimalPicker.setValue(v1);
                title = "Minimum flow" + "\n" +
                        "Select the minimum flow in mL/s";
                break;

            case DIALOG_BREW_RECIPE:
                integerPicker.setMinValue(0);
                integerPicker.setMaxValue(100);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Brew recipe" + "\n" +
                        "Select brew recipe";
                break;

            case DIALOG_BREW_TEMPERATURE:
                // Fixed at 88 to 98 whole degrees, whatever unit the thermometer uses.
                integerPicker.setMinValue(88);
                integerPicker.setMaxValue(98);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Extraction temperature" + "\n" +
                        "Select temperature in " + (char) 176 + "C";

                break;

            case DIALOG_TARE_DELAY:
                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                separator.setVisibility(View.GONE);
                decimalPicker.setVisibility(View.GONE);
                title = "Tare delay" + "\n" +
                        "Select delay in seconds";
                break;

            case DIALOG_TEMP_DEVIATION:

                integerPicker.setMinValue(minInteger);
                integerPicker.setMaxValue(maxInteger);
                integerPicker.setValue(v0);
                decimalPicker.setMinValue(minDecimal);
                decimalPicker.setMaxValue(maxDecimal);
                decimalPicker.setValue(v1);
                title = "Temperature deviation" + "\n" +
                        "Select in degrees celsius";
                break;
        }

        // The custom title is built from the text chosen above; each button closes the dialog
        // itself and clears mAlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornerAlertDialog)
                .setView(mRootView)
                .setCustomTitle(AlertHelper.getCustomTitle(getContext(), title))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CustomNumberPickerDialogFragment.this.dismiss();
                        mAlertDialog = null;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Whole part plus tenths: positions 18 and 4 give 18.4.
                        float selectedValue = (float)integerPicker.getValue() +
                                ((float)decimalPicker.getValue() / 10.0f);

                        // These two codes read the second wheel as hundredths: positions 3 and 5
                        // give 3.05.
                        if (mRequestCode == DIALOG_GRIND_SETTING || mRequestCode == DIALOG_EXTRACTION_LIMITS) {
                            selectedValue = (float)integerPicker.getValue() +
                                    ((float)decimalPicker.getValue() / 100.0f);
                        }

                        // The value is stored under DIALOG_SELECTED_VALUE, and that Bundle is what
                        // a fragment parent receives.
                        final Bundle result = new Bundle();
                        result.putFloat(CustomNumberPickerDialogFragment.DIALOG_SELECTED_VALUE, selectedValue);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(result);

                        // An activity parent gets a direct listener call with the request code. A
                        // fragment parent gets the Bundle through the activity's FragmentManager
                        // under requestKey, so the listening fragment must have registered that
                        // same key.
                        switch (mParent) {
                            case CustomNumberPickerDialogFragment.PARENT_ACTIVITY:
                                ((CustomNumberPickerDialogFragment.OnDialogInteractionListener)getActivity()).onNumberPickerDialogPositiveButtonClick(mRequestCode, selectedValue);
                                break;

                            case CustomNumberPickerDialogFragment.PARENT_FRAGMENT:
                                getActivity().getSupportFragmentManager().setFragmentResult(requestKey, result);
                                break;
                        }

                        CustomNumberPickerDialogFragment.this.dismiss();
                        mAlertDialog = null;
                    }
                });

        // The scale button is added only for a brew dose while a scale is connected. Its listener
        // is null here and is attached after show, because a listener given to the builder closes
        // the dialog on every click.
        if (mRequestCode == DIALOG_BREW_DOSE &&
                mScaleDevice != null && mScaleDevice.isConnected()) {
            builder.setNeutralButton(mUpdateValue ? "Hold" : "Receive", null);
        }

        mAlertDialog = builder.create();
        // Back presses and outside taps are turned off on both the dialog and the fragment, so
        // only the buttons can close it.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
        setCancelable(false);

        // Shown here so that getButton below returns a built button, since the buttons are not
        // created before the dialog is shown.
        mAlertDialog.show();

        final Button neutralButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Null when no neutral button was added, which is every case except a brew dose with a
        // connected scale.
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap starts taking scale readings and relabels the button Hold; the
                    // next tap stops them and shows Receive again.
                    mUpdateValue = !mUpdateValue;
                    neutralButton.setText(mUpdateValue ? "Hold" : "Receive");

                    // Each tap resets the title to the brew dose text.
                    mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(getContext(), "Brew dose" + "\n" + "Select weight in grams.", 75.0f));
                }
            });
        }

        return mAlertDialog;
    }

    /**
     * Pushes a reading, given as text, into the wheels while live updating is on. It does nothing
     * before the dialog is built, after a button has closed it, or while mUpdateValue is false.
     */
    public void setPickerValue(String unit , String value) {

        if (mRootView == null || mAlertDialog == null || !mUpdateValue) {
            return;
        }

        NumberPicker integerPicker, decimalPicker;

        integerPicker            = mRootView.findViewById(R.id.integer_picker);
        decimalPicker            = mRootView.findViewById(R.id.decimal_picker);

        if (integerPicker == null || decimalPicker == null) {
            return;
        }

        Log.v(TAG, "PICKER /UPDATE " + value);
        // Splits like onCreateDialog, so "18,4" gives v0 18 and v1 4, but parses both parts
        // directly as integers, with no letter mapping.
        value          = value.replace(",", ".");

        int v0 = 0, v1 = 0;

        if (value.indexOf(".") > 0) {
            String[] values = value.split("\\.");
            v0      = Integer.parseInt(values[0]);
            v1      = Integer.parseInt(values[1]);
        } else {
            v0 = Integer.parseInt(value);
        }

        // Each part is applied only if it is not above its wheel's maximum, so a part over the
        // maximum leaves that wheel where it was.
        if (v0 <= integerPicker.getMaxValue()){
            integerPicker.setValue(v0);
        }
        if (v1 <= decimalPicker.getMaxValue()){
            decimalPicker.setValue(v1);
        }
        // A non-null unit replaces the dialog title.
        if (unit != null) {
            mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(getContext(), unit, 0.75f));
        }
    }

    /**
     * Needs onCreateDialog to have run first, since it reads mRootView directly; unlike
     * setPickerValue, it does not depend on mUpdateValue.
     */
    public void setIntegerDigit(int digit){
        NumberPicker integerPicker = mRootView.findViewById(R.id.integer_picker);
        integerPicker.setValue(digit);
    }

    /**
     * Decimal counterpart of setIntegerDigit, with the same precondition.
     */
    public void setDecimalDigit(int digit){
        NumberPicker decimalPicker = mRootView.findViewById(R.id.decimal_picker);
        decimalPicker.setValue(digit);
    }
}
