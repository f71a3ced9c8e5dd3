/*
 * Edits one grinder record held in memory as an Object array, then writes it back through
 * GrindersDatabase. onCreate either loads the record for the id passed in the intent or builds a
 * default one with a fresh id, and initOnClickListeners copies the array into the views and wires
 * each field to a text watcher, picker or dialog. Picker results come back through
 * onStringPickerDialogPositiveButtonClick, which writes into the array and reruns
 * initOnClickListeners to redraw. The save menu item writes the whole array, while the link dialog
 * writes its column straight away. A matching database event on the EventBus posts the saved
 * scroll position and closes the screen.
 */
package se.jalnobex.espressolog.android.ui.grinder;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.TextInputDialog;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;

/**
 * Implements the picker's listener interface, so selections from the picker dialogs opened here
 * arrive in onStringPickerDialogPositiveButtonClick.
 */
public class GrinderActivity extends AppCompatActivity implements StringPickerDialogFragment.OnDialogInteractionListener {
    private static final String TAG = "GrinderActivity";

    private PreferenceHelper mPreferenceHelper;
    private GrindersDatabase mGrindersDatabase;
    private View mRootView;
    private Menu mToolbarMenu;

    /**
     * Column layout by index: 0 id, 2 manufacturer, 3 model, 4 and 5 macro max and its type, 6 and
     * 7 micro max and its type, 8 burr type index, 9 burr size in mm, 10 comma-separated specs, 11
     * notes, 12 link; text columns use "-" for empty.
     */
    private Object[] mGrinder;
    /**
     * Always overwritten in onCreate, either from the intent extra or by the id generated for a
     * new grinder.
     */
    private int mGrinderId = 1;
    /**
     * True only when the intent carried a positive grinder id; updateDatabase uses it to choose
     * between updating and inserting.
     */
    private boolean mGrinderIsUpdating = false;
    /**
     * Sent back in an OnScrollEvent just before the activity finishes from onEvent.
     */
    private int mLastScrollPosition;
    /**
     * Read from the pref_selected_grinder_id preference in onCreate, with 1 as the default.
     */
    private int mSelectedGrinderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grinder);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves only the close icon and the menu items in the toolbar.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the content background clears focus and hides the keyboard, so text fields can
        // be left without pressing back.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
            }
        });

        mGrindersDatabase = new GrindersDatabase(this);
        mPreferenceHelper = new PreferenceHelper(this);

        // Registration is needed for onEvent to receive database events and is undone in
        // onDestroy.
        EventBus.getDefault().register(this);

        mSelectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        // A missing extra yields -1, which makes mGrinderIsUpdating false and takes the
        // new-grinder branch below.
        mGrinderId = getIntent().getIntExtra("EXTRA_GRINDER_ID", -1);
        mGrinderIsUpdating = mGrinderId > 0;
        mLastScrollPosition = getIntent().getIntExtra("EXTRA_SCROLL_POSITION", 0);

        // Load an existing grinder, or create a new one
        if (mGrinderId > 0) {
            mGrinder = mGrindersDatabase.getGrinder(mGrinderId);
        } else {
            int lastInsertedIndex = mGrindersDatabase.lastInsertedValueFromColumnInTable("grinder_id", "grinders");
            Log.v(TAG, "Last inserted Id = " + lastInsertedIndex);
            // User-created grinders get ids from 8000 upwards
            mGrinderId = lastInsertedIndex >= 8000 ? lastInsertedIndex + 1 : 8000;
            // Create a new grinder object
            mGrinder = new Object[]{mGrinderId, 0, "-", "-", 100,
                    0, 9,
                    0, 0, 40,
                    "0,0,0,0", "-", "-", 0};
        }

        Log.v(TAG, "Grinder = " + Arrays.toString(mGrinder));

        // Binds the views to the current array; it is called again after every change so the
        // labels and the captured picker indices stay current.
        initOnClickListeners();
    }

    /**
     * Reads each value from mGrinder, sets the view text and attaches listeners. The listeners
     * capture final locals as they are at this call, so after any change to mGrinder this method
     * must run again, or the pickers would open at old selections.
     */
    private void initOnClickListeners() {
        TextView mGrinderBurrDetails = (TextView) getWindow().getDecorView().findViewById(R.id.grinder_burr_details);
        // The burr size doubles as the picker index because BURR_SIZES[n] is the string for n mm.
        final int burrTypeIndex = Integer.parseInt(mGrinder[8].toString());
        final int burrSizeIndex = Integer.parseInt(mGrinder[9].toString());
        // For type 0 and size 40 this shows the first burr type name, a diameter sign, then "40
        // mm".
        String details = GrinderTypes.BURR_TYPES[burrTypeIndex] + " \u2300 " + mGrinder[9].toString() + " mm";
        mGrinderBurrDetails.setText(LayoutHelper.getSpannableTitle(this, details, 0.75f));
        LayoutHelper.setTextViewDrawable(this, mGrinderBurrDetails, R.drawable.ic_chevron_down_24dp, R.color.textColorPrimary, 5, 12);
        // Not focusable, so a tap opens the picker instead of the keyboard.
        mGrinderBurrDetails.setFocusable(false);
        mGrinderBurrDetails.setFocusableInTouchMode(false);
        // Picker choices 0 to 129 mm, where each position equals its value.
        final String[] BURR_SIZES = new String[130];
        for (int n = 0; n < BURR_SIZES.length; n++) {
            BURR_SIZES[n] = String.format("%d", n);
        }
        mGrinderBurrDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and clears focus before the dialog opens.
                clearScreen();
                // Two columns: burr types starting at the current type and sizes starting at the
                // current size.
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(StringPickerDialogFragment.DIALOG_BURR_DETAILS,
                        StringPickerDialogFragment.PARENT_ACTIVITY, "Burr details\nSelect type and size in mm.", GrinderTypes.BURR_TYPES, burrTypeIndex,
                        BURR_SIZES, burrSizeIndex);
                Bundle containerBundle = new Bundle();
                // The request key is passed to the fragment in its arguments bundle.
                containerBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_BURR_DETAILS");
                stringPicker.setArguments(containerBundle);
                stringPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        final String grinderModel = mGrinder[3].toString();
        final TextInputEditText editTextGrinderModel = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_grinder_model);
        // A stored "-" is shown as an empty field; the watcher below maps an empty field back to
        // "-".
        editTextGrinderModel.setText(grinderModel.equals("-") ? "" : grinderModel);
        editTextGrinderModel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // If empty string, save a '-' in the database instead
                mGrinder[3] = text.equals("") ? "-" : text;
            }
        });
        editTextGrinderModel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        String grinderManufacturer = mGrinder[2].toString();
        final TextInputEditText editTextGrinderManufacturer = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_grinder_manufacturer);
        editTextGrinderManufacturer.setText(grinderManufacturer.equals("-") ? "" : grinderManufacturer);
        editTextGrinderManufacturer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // If empty string, save a '-' in the database instead
                mGrinder[2] = text.equals("") ? "-" : text;
            }
        });
        editTextGrinderManufacturer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        final String grinderNotes = mGrinder[11].toString();
        final TextInputEditText editTextGrinderNotes = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_grinder_notes);
        editTextGrinderNotes.setText(grinderNotes.equals("-") ? "" : grinderNotes);
        editTextGrinderNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // If empty string, save a '-' in the database instead
                mGrinder[11] = text.equals("") ? "-" : text;
            }
        });
        editTextGrinderNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Choices 0 to 100 where position equals value, so the stored max is used directly as the
        // picker index.
        final String[] ADJUSTMENT_VALUES = new String[101];
        for (int n = 0; n < ADJUSTMENT_VALUES.length; n++) {
            ADJUSTMENT_VALUES[n] = String.format("%d", n);
        }

        // Columns 6 and 7 hold micro max and an index into BURR_SETTING_TYPES.
        final int grinderMicroMax = Integer.parseInt(mGrinder[6].toString());
        final int grinderMicroMaxType = Integer.parseInt(mGrinder[7].toString());
        final TextInputEditText inputGrinderMicroMax = (TextInputEditText)
                mRootView.findViewById(R.id.input_grinder_micro_max);
        // Shown as the number, a bullet, then the setting type name, for example "9 • " followed
        // by BURR_SETTING_TYPES[0] for a new grinder.
        inputGrinderMicroMax.setText(grinderMicroMax + " \u2022 " + GrinderTypes.BURR_SETTING_TYPES[grinderMicroMaxType]);
        inputGrinderMicroMax.setEnabled(true);
        inputGrinderMicroMax.setTextIsSelectable(true);
        // Not focusable, so a tap opens the picker rather than editing the text.
        inputGrinderMicroMax.setFocusable(false);
        inputGrinderMicroMax.setFocusableInTouchMode(false);
        inputGrinderMicroMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(StringPickerDialogFragment.DIALOG_MICRO_MAX,
                        StringPickerDialogFragment.PARENT_ACTIVITY, "Grinder Adjustments\nSelect micro max and type.", ADJUSTMENT_VALUES,
                        grinderMicroMax, GrinderTypes.BURR_SETTING_TYPES, grinderMicroMaxType);
                Bundle containerBundle = new Bundle();
                containerBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_MICRO_MAX");
                stringPicker.setArguments(containerBundle);
                stringPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // Columns 4 and 5 hold macro max and its setting type index, handled the same way as micro
        // max.
        final int grinderMacroMax = Integer.parseInt(mGrinder[4].toString());
        final int grinderMacroMaxType = Integer.parseInt(mGrinder[5].toString());
        final TextInputEditText inputGrinderMacroMax = (TextInputEditText)
                mRootView.findViewById(R.id.input_grinder_macro_max);
        inputGrinderMacroMax.setText(grinderMacroMax + " \u2022 " +
                GrinderTypes.BURR_SETTING_TYPES[grinderMacroMaxType]);
        inputGrinderMacroMax.setEnabled(true);
        inputGrinderMacroMax.setTextIsSelectable(true);
        inputGrinderMacroMax.setFocusable(false);
        inputGrinderMacroMax.setFocusableInTouchMode(false);
        inputGrinderMacroMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_MACRO_MAX, StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Grinder Adjustments\nSelect macro max and type.", ADJUSTMENT_VALUES,
                        grinderMacroMax, GrinderTypes.BURR_SETTING_TYPES, grinderMacroMaxType);
                Bundle containerBundle = new Bundle();
                containerBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_MACRO_MAX");
                stringPicker.setArguments(containerBundle);
                stringPicker.show(getSupportFragmentManager(),
                        "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        final TextView mGrinderDosing = (TextView) getWindow().getDecorView().findViewById(R.id.grinder_dosing);
        // Dosing is the first field of the specs string in column 10 and indexes DOSING_TYPES.
        final int grinderDosingIndex = getGrinderSpecs(0);
        mGrinderDosing.setText(GrinderTypes.DOSING_TYPES[grinderDosingIndex]);

        mGrinderDosing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.createAlertDialogWithRadioButton(GrinderActivity.this,
                        "Select dosing type", GrinderTypes.DOSING_TYPES, grinderDosingIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the rebuilt specs string, then redraws so the label and
                                // the captured selected index change too.
                                mGrinder[10] = setGrinderSpecs(0, which);
                                Log.v(TAG, "Specs = " + which);
                                initOnClickListeners();
                                dialog.dismiss();
                            }
                        }
                );
            }
        });

        // Sixty choices from 0 to 2950 in steps of 50; picker position times 50 gives watts.
        final String[] POWER_RATING_VALUES = new String[60];
        int index = 0;
        for (int n = 0; n < 3000; n++) {
            if (n % 50 == 0) {
                POWER_RATING_VALUES[index++] = String.format("%d", n);
            }
        }
        final TextView mGrinderPowerRating = (TextView) getWindow().getDecorView().findViewById(R.id.grinder_power_rating);
        final int powerRating = getGrinderSpecs(1);
        // Example: 1200 W gives position 24; a value that is not a multiple of 50 rounds down to
        // the position below it.
        final int powerRatingIndex = powerRating / 50;
        mGrinderPowerRating.setText(powerRating + " W");
        mGrinderPowerRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single-column picker: no second list is passed.
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_POWER_RATING, StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Grinder Power Rating\nSelect power rating in watts.",
                        POWER_RATING_VALUES, powerRatingIndex, null, 0);
                Bundle containerBundle = new Bundle();
                containerBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_POWER_RATING");
                stringPicker.setArguments(containerBundle);
                stringPicker.show(getSupportFragmentManager(),
                        "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // Forty choices from 0 to 1950 rpm in steps of 50.
        final String[] SPEED_VALUES = new String[40];
        index = 0;
        for (int n = 0; n < 2000; n++) {
            if (n % 50 == 0) {
                SPEED_VALUES[index++] = String.format("%d", n);
            }
        }
        final TextView mGrinderSpeed = (TextView) getWindow().getDecorView().findViewById(R.id.grinder_speed);
        final int speed = getGrinderSpecs(2);
        // Example: 1400 rpm gives position 28.
        final int speedIndex = speed / 50;
        mGrinderSpeed.setText(speed + " rpm");
        mGrinderSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_SPEED,
                        StringPickerDialogFragment.PARENT_ACTIVITY, "Grinder speed\nSelect speed in rpm.", SPEED_VALUES,
                        speedIndex, null, 0);
                Bundle containerBundle = new Bundle();
                containerBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY",
                        "DIALOG_SPEED");
                stringPicker.setArguments(containerBundle);
                stringPicker.show(getSupportFragmentManager(),
                        "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        final TextView mGrinderLink = (TextView) getWindow().getDecorView().findViewById(R.id.grinder_link);

        final String url = mGrinder[12].toString();
        // A "-" shows "Not Available"; otherwise the first 25 characters plus "...", so a
        // 40-character URL shows 25 characters and a 10-character one shows all 10, each followed
        // by "...".
        mGrinderLink.setText(url.equals("-") ? "Not Available" : url.substring(0, Math.min(url.length(), 25)) + "...");
        final String[] buttons = {"Ok", "Cancel", "Visit"};
        mGrinderLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextInputDialog inputDialog = new TextInputDialog(GrinderActivity.this,
                        "Enter URL", buttons, new TextInputDialog.TextInputDialogListener() {
                    @Override
                    public void onOK(String inputText) {
                        // Empty input is stored as "-", matching the other text columns.
                        String url = inputText.equals("") ? "-" : inputText;
                        // Escape single quotes so the input cannot break out of the SQL literal
                        String sqlString = "UPDATE grinders SET grinder_link = '" + url.replace("'", "''")
                                + "' WHERE grinder_id = " + mGrinderId + ";";
                        // Unlike the other fields, the link is written to the database here rather
                        // than waiting for the save item.
                        mGrindersDatabase.executeSQL(sqlString);
                        // Keep the in-memory grinder in sync
                        mGrinder[12] = url;
                        // Refresh the displayed values
                        initOnClickListeners();
                    }

                    @Override
                    public void onOther(String inputText) {
                        // Empty input opens nothing.
                        if (inputText.length() > 0) {
                            Uri newsResourceUri = Uri.parse(inputText);
                            if (newsResourceUri != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, newsResourceUri);
                                try {
                                    // The catch logs a warning when no installed app handles the
                                    // URI, instead of letting the exception end the activity.
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.w(TAG, "No activity can open " + inputText, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel(String inputText) { }
                });
                // Prefills the dialog with the current link, showing "-" as empty.
                inputDialog.setInputText((url.equals("-") ? "" : url)).show();
            }
        });
    }

    /**
     * Splits the specs string in column 10 on commas and parses the requested field: 0 dosing
     * index, 1 power in W, 2 speed in rpm, 3 the fourth field. For "2,1200,1400,0" and spec 1 it
     * returns 1200. An unknown spec returns 0. A string with fewer fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
     */
    private int getGrinderSpecs(int spec) {
        String specs = mGrinder[10].toString();
        String[] specsArray = specs.split(",");
        int grinderSpecs;
        switch (spec) {
            case 0:
                grinderSpecs = Integer.parseInt(specsArray[0]);
                break;
            case 1:
                grinderSpecs = Integer.parseInt(specsArray[1]);
                break;
            case 2:
                grinderSpecs = Integer.parseInt(specsArray[2]);
                break;
            case 3:
                grinderSpecs = Integer.parseInt(specsArray[3]);
                break;
            default:
                grinderSpecs = 0;
                break;
        }
        return grinderSpecs;
    }

    /**
     * Returns a new specs string and leaves mGrinder unchanged; callers store the result in column
     * 10. For "0,0,0,0", spec 2 and value 1400 it returns "0,0,1400,0". An unknown spec returns
     * the same fields joined again.
     */
    private String setGrinderSpecs(int spec, int value) {
        String specs = mGrinder[10].toString();
        String[] specsArray = specs.split(",");
        switch (spec) {
            case 0:
                specsArray[0] = String.format("%d", value);
                break;
            case 1:
                specsArray[1] = String.format("%d", value);
                break;
            case 2:
                specsArray[2] = String.format("%d", value);
                break;
            case 3:
                specsArray[3] = String.format("%d", value);
                break;
        }
        return TextUtils.join(",", specsArray);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are addressed by position, so the item order in menu_grinders decides which ones
        // are shown.
        getMenuInflater().inflate(R.menu.menu_grinders, menu);
        mToolbarMenu = menu;
        // Only the third and fourth items are shown
        mToolbarMenu.getItem(0).setVisible(false);
        mToolbarMenu.getItem(1).setVisible(false);
        mToolbarMenu.getItem(2).setVisible(true);
        mToolbarMenu.getItem(3).setVisible(true);
        mToolbarMenu.getItem(4).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate so the bus stops delivering events to this activity
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_save:
                // Saving does not close the screen here; onEvent finishes the activity when a
                // matching database event arrives.
                updateDatabase();
                return true;

            case R.id.action_delete:
                // Only user-created grinders with ids from 8000 up can be deleted; for others the
                // item is consumed and nothing happens.
                if (mGrinderId >= 8000) {
                    AlertHelper.createAlertDialog(GrinderActivity.this, "Delete this Grinder?", "Delete",
                            "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mGrindersDatabase.deleteGrinder(mGrinderId);
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    );
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStringPickerDialogPositiveButtonClick(int dialogIdentifier, int[] resultValues) {
        switch (dialogIdentifier) {
            case StringPickerDialogFragment.DIALOG_BURR_DETAILS:
                // Position equals the size in mm, so both values are stored as they are.
                mGrinder[8] = resultValues[0];
                mGrinder[9] = resultValues[1];
                break;

            case StringPickerDialogFragment.DIALOG_MICRO_MAX:
                final int grinderMicroMaxType = resultValues[1];
                // When the type is 1, the max is capped at the length of ALPHABET_LETTERS; with N
                // letters, a choice of 50 becomes N. Other types keep the chosen value.
                final int grinderMicroMax = grinderMicroMaxType == 1 && resultValues[0] > ApplicationTypes.ALPHABET_LETTERS.length ?
                        ApplicationTypes.ALPHABET_LETTERS.length : resultValues[0];
                mGrinder[6] = grinderMicroMax;
                mGrinder[7] = grinderMicroMaxType;
                break;

            case StringPickerDialogFragment.DIALOG_MACRO_MAX:
                final int grinderMacroMaxType = resultValues[1];
                // Same cap as for micro max, applied to macro max.
                final int grinderMacroMax = grinderMacroMaxType == 1 && resultValues[0] > ApplicationTypes.ALPHABET_LETTERS.length ?
                        ApplicationTypes.ALPHABET_LETTERS.length : resultValues[0];
                mGrinder[4] = grinderMacroMax;
                mGrinder[5] = grinderMacroMaxType;
                break;

            case StringPickerDialogFragment.DIALOG_POWER_RATING:
                // Converts the picker position back to watts, for example position 24 to 1200 W.
                int power = resultValues[0] * 50;
                mGrinder[10] = setGrinderSpecs(1, power);
                break;

            case StringPickerDialogFragment.DIALOG_SPEED:
                // Converts the position back to rpm, for example position 28 to 1400 rpm.
                int speed = resultValues[0] * 50;
                mGrinder[10] = setGrinderSpecs(2, speed);
                break;
        }
        // Redraws so the labels and the indices captured by the listeners match the new values.
        initOnClickListeners();
    }

    public void clearScreen() {
        // Clears focus from the whole window before hiding the keyboard, so no text field keeps
        // its cursor.
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(GrinderActivity.this, mRootView);
    }

    private void updateDatabase() {
        // An existing grinder is updated by its id; a new one is inserted with the id generated in
        // onCreate.
        if (mGrinderIsUpdating) {
            mGrindersDatabase.updateGrinder(mGrinderId, mGrinder);
        } else {
            mGrindersDatabase.saveGrinder(mGrinder);
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        // info[0] is the action order and info[1] the action value, both parsed from their string
        // form.
        Object[] messageArray = event.info;
        int actionOrderId = Integer.parseInt(messageArray[0].toString());
        int actionValueId = Integer.parseInt(messageArray[1].toString());

        // Only action order 2 with value 1, 2 or 3 is handled: the saved scroll position is posted
        // back, then the activity closes.
        if (actionOrderId == 2) {
            if (actionValueId == 1 || actionValueId == 2 || actionValueId == 3) {
                EventBus.getDefault().post(new ApplicationEvent.OnScrollEvent(new Object[]{mLastScrollPosition}));
                finish();
            }
        }
    }

}
