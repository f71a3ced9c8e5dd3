/*
 * Shows a dialog with one or two NumberPickers whose rows are labelled by string arrays, and
 * reports the chosen row indices when OK is pressed. The title, arrays, starting indices and
 * delivery mode come through the constructor and are copied into the saved-instance Bundle. The
 * request key and the optional fast-change amount are read from the fragment arguments, which
 * therefore must be set. onCreateDialog restores state, inflates the layout, configures the
 * pickers and builds a dialog that cannot be cancelled. The OK handler sends the indices either to
 * the hosting activity through OnDialogInteractionListener or to the fragment manager as a
 * fragment result. With a single picker and a positive amount, plus and minus buttons move the
 * left picker by several rows at once.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.R;

public class StringPickerDialogFragment extends DialogFragment {

	public static final String DIALOG_STRING_PICKER = "se.jalnobex.espressolog.dialog.STRING_PICKER";
	public static final String DIALOG_ID = "se.jalnobex.espressolog.dialog.fragment.DIALOG_ID";
	public static final String DIALOG_CURRENT_VALUE = "se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE";
	public static final String DIALOG_SELECTED_LEFT_VALUE = "se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_LEFT_VALUE";
	public static final String DIALOG_SELECTED_RIGHT_VALUE = "se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_RIGHT_VALUE";
	public static final String DIALOG_PARENT = "se.jalnobex.espressologg.dialog.fragment.DIALOG_PARENT";
    public static final String DIALOG_REQUEST_KEY = "se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY";
    public static final String DIALOG_FAST_CHANGE_AMOUNT = "se.jalnobex.espressolog.dialog.fragment.DIALOG_FAST_CHANGE_AMOUNT";

    public static final int DIALOG_BURR_DETAILS = 1;
    public static final int DIALOG_MICRO_MAX = 2;
    public static final int DIALOG_MACRO_MAX = 3;
    public static final int DIALOG_POWER_RATING = 4;
	public static final int DIALOG_SPEED = 5;
    public static final int DIALOG_DATA_RATE = 6;
    public static final int DIALOG_BEANS_SORT = 7;
    public static final int DIALOG_TARE_THRESHOLD = 8;
    public static final int DIALOG_PACKAGE_SIZE = 9;
    public static final int DIALOG_MACHINE_BREW_GROUP = 10;
    public static final int DIALOG_MACHINE_BREW_BOILER = 11;
    public static final int DIALOG_MACHINE_STEAM_BOILER = 12;

    /**
     * Values for mParent; the OK handler uses them to choose whether the result goes to the
     * activity callback or to a fragment result.
     */
    public static final int PARENT_ACTIVITY = 1;
    public static final int PARENT_FRAGMENT = 2;

	private String mTitle;
	private String[] mLeftValues;
	private String[] mRightValues;
	/**
	 * Row indices into mLeftValues and mRightValues, not the strings themselves.
	 */
	private int mLeftValue;
	private int mRightValue;
	private int mRequestCode;
    private int mParent;
    /**
     * Kept so enableFastChangeWithAmount can find the plus and minus buttons in the inflated
     * layout.
     */
    private View mRootView;

    private NumberPicker mLeftPicker;
    private NumberPicker mRightPicker;

    private AlertDialog mAlertDialog;

	private static final String TAG = "StringPickerDialogFragment";
    private Object mLock = new Object();

    private static final String STATE_REQUEST_CODE = "state_request_code";
    private static final String STATE_PARENT = "state_parent";
    private static final String STATE_TITLE = "state_title";
    private static final String STATE_LEFT_VALUES = "state_left_values";
    private static final String STATE_RIGHT_VALUES = "state_right_values";
    private static final String STATE_LEFT_VALUE = "state_left_value";
    private static final String STATE_RIGHT_VALUE = "state_right_value";

    /**
     * Needed because the framework recreates fragments through the no-argument constructor; the
     * fields are then filled from the saved state in onCreateDialog.
     */
    public StringPickerDialogFragment() {
    }

	public StringPickerDialogFragment(int requestCode, int parent, String title, String[] leftValues, int leftCurrentValueIndex, String[] rightValues, int rightCurrentValueIndex) {
        mRequestCode = requestCode;
        mParent = parent;
        mTitle = title;
        mLeftValue = leftCurrentValueIndex;
        mRightValue = rightCurrentValueIndex;
        mLeftValues = leftValues;
        mRightValues = rightValues;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_REQUEST_CODE, mRequestCode);
        outState.putInt(STATE_PARENT, mParent);
        outState.putString(STATE_TITLE, mTitle);
        outState.putStringArray(STATE_LEFT_VALUES, mLeftValues);
        outState.putStringArray(STATE_RIGHT_VALUES, mRightValues);
        // Saves the live picker position when the pickers exist, so a choice made before rotation
        // is kept; otherwise the starting index is saved.
        outState.putInt(STATE_LEFT_VALUE, mLeftPicker != null ? mLeftPicker.getValue() : mLeftValue);
        outState.putInt(STATE_RIGHT_VALUE, mRightPicker != null ? mRightPicker.getValue() : mRightValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the fields hold nothing from the constructor, so every value is taken
        // from the saved Bundle before the pickers are configured.
        if (savedInstanceState != null) {
            mRequestCode = savedInstanceState.getInt(STATE_REQUEST_CODE);
            mParent = savedInstanceState.getInt(STATE_PARENT);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mLeftValues = savedInstanceState.getStringArray(STATE_LEFT_VALUES);
            mRightValues = savedInstanceState.getStringArray(STATE_RIGHT_VALUES);
            mLeftValue = savedInstanceState.getInt(STATE_LEFT_VALUE);
            mRightValue = savedInstanceState.getInt(STATE_RIGHT_VALUE);
        }
        Bundle arguments = getArguments();
        final String requestKey = arguments.getString(DIALOG_REQUEST_KEY);
        // Defaults to 0 when the argument is absent, which keeps the plus and minus buttons
        // hidden.
        final int fastChangeAmount = arguments.getInt(DIALOG_FAST_CHANGE_AMOUNT, 0);

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_number_picker, null);
        mRootView = dialogView;
        NumberPicker leftPicker = (NumberPicker) dialogView.findViewById(R.id.integer_picker);
        TextView separator = (TextView) dialogView.findViewById(R.id.separator);
        NumberPicker rightPicker = (NumberPicker) dialogView.findViewById(R.id.decimal_picker);

            leftPicker.setMinValue(0);
            // Rows run from 0 to length-1, so each picker position maps one to one onto an entry
            // of the displayed array.
            leftPicker.setMaxValue(mLeftValues.length-1);
            leftPicker.setDisplayedValues(mLeftValues);
            // Blocking descendant focus keeps the picker's text field from taking focus, so rows
            // are chosen by scrolling rather than typing.
            leftPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            leftPicker.setValue(mLeftValue);
            mLeftPicker = leftPicker;

            // Without right values the dialog is a single picker: the separator and right picker
            // are hidden, and only in this case can the fast-change buttons appear.
            if (mRightValues == null) {
                separator.setVisibility(View.GONE);
                rightPicker.setVisibility(View.GONE);

                if (fastChangeAmount > 0) {
                    // For example, an amount of 10 with rows "0","5","10" moves two rows per
                    // press.
                    enableFastChangeWithAmount(fastChangeAmount);
                }

            } else {
                rightPicker.setMinValue(0);
                rightPicker.setMaxValue(mRightValues.length - 1);
                rightPicker.setDisplayedValues(mRightValues);
                rightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                rightPicker.setValue(mRightValue);
                mRightPicker = rightPicker;
            }

        mAlertDialog = new AlertDialog.Builder(getActivity(), R.style.RoundedCornerAlertDialog)
                .setView(dialogView)
                .setCustomTitle(AlertHelper.getCustomTitle(getContext(), mTitle))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        mAlertDialog = null;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int leftSelected = leftPicker.getValue();
                        int rightSelected = rightPicker.getValue();
                        // Holds the same two indices as the Bundle, left first, for the activity
                        // callback.
                        int[] preselected = new int[] {leftSelected, rightSelected};

                        Bundle result = new Bundle();
                        result.putInt(DIALOG_SELECTED_LEFT_VALUE, leftSelected);
                        result.putInt(DIALOG_SELECTED_RIGHT_VALUE, rightSelected);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(result);

                        // Any other mParent value sends no result, though the dialog is still
                        // dismissed below.
                        switch(mParent) {
                            case PARENT_ACTIVITY:
                                // The hosting activity must implement OnDialogInteractionListener,
                                // or this cast throws ClassCastException.
                                OnDialogInteractionListener listener = (OnDialogInteractionListener)getActivity();
                                listener.onStringPickerDialogPositiveButtonClick(mRequestCode, preselected);
                                break;
                            case PARENT_FRAGMENT:
                                // The listener registered for requestKey on the activity's support
                                // fragment manager receives the Bundle with both indices.
                                getActivity().getSupportFragmentManager().setFragmentResult(requestKey, result);
                                break;
                        }

                        dismiss();
                        mAlertDialog = null;
                    }
                }).create();
            // Back presses and outside taps are disabled on both the dialog and the fragment, so
            // only Cancel or OK closes it.
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.setCancelable(false);
            setCancelable(false);

            return mAlertDialog;
    }

    private void enableFastChangeWithAmount(int amount) {
        ImageButton addButton = (ImageButton) mRootView.findViewById(R.id.number_add);
        ImageButton removeButton = (ImageButton) mRootView.findViewById(R.id.number_remove);

        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToValue(amount);
            }
        });
        removeButton.setVisibility(View.VISIBLE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromValue(amount);
            }
        });
    }

    /**
     * Moves the left picker up by an amount given in value units rather than rows; the rows must
     * be evenly spaced integers, and mLeftValues needs at least two entries.
     */
    private void addToValue(int amount) {
        // Step in picker positions, from the difference between the first two values
        int diff = Integer.parseInt(mLeftValues[1]) - Integer.parseInt(mLeftValues[0]);
        // Integer division: with rows "0","5","10",… and an amount of 10, diff is 5 and step is 2;
        // an amount of 7 gives step 1, and an amount below diff gives step 0, so the press does
        // nothing.
        int step = amount / diff;
        int newVal = mLeftPicker.getValue() + step;
        // A step that lands past the last index is skipped rather than clamped.
        if (newVal <= mLeftPicker.getMaxValue())
            mLeftPicker.setValue(newVal);
    }

    /**
     * Works the same way as addToValue, but moves the left picker down by the computed number of
     * rows.
     */
    private void removeFromValue(int amount) {
        int diff = Integer.parseInt(mLeftValues[1]) - Integer.parseInt(mLeftValues[0]);
        int step = amount / diff;
        int newVal = mLeftPicker.getValue() - step;
        // A step that would go below index 0 is ignored.
        if (newVal >= mLeftPicker.getMinValue())
            mLeftPicker.setValue(newVal);
    }

    /**
     * Callback for PARENT_ACTIVITY mode; values holds the left index, then the right index.
     */
    public interface OnDialogInteractionListener {
        void onStringPickerDialogPositiveButtonClick(int requestCode, int[] values);
    }
}
