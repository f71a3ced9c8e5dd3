/*
 * Edits one espresso machine record, held as an Object array whose slots each hold one field. The
 * record is loaded from MachinesDatabase by the id passed in the intent, or built from a template
 * with a freshly chosen id. initOnClickListeners fills the form's rows from the array and binds a
 * dialog to each row. Each dialog callback writes the chosen value into a fixed slot and calls
 * initOnClickListeners again, so the shown text and the indices captured by the listeners stay
 * current. Save writes the array as an update or an insert and starts an upload. A database event
 * then posts the scroll position back and closes the screen.
 */
package se.jalnobex.espressolog.android.ui.machine;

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
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.TextInputDialog;
import se.jalnobex.espressolog.android.WebService;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;

/**
 * Implements the string-picker listener so that two-column picker results arrive in
 * onStringPickerDialogPositiveButtonClick. There they are turned back into values for the record.
 */
public class MachineActivity extends AppCompatActivity implements StringPickerDialogFragment.OnDialogInteractionListener {
    private static final String TAG = MachineActivity.class.getSimpleName();

    private PreferenceHelper mPreferenceHelper;
    /**
     * Read from preferences in onCreate, with 1 as the default when nothing is stored.
     */
    private int mSelectedMachineId;
    /**
     * The id used for every database write and for the upload. It comes from EXTRA_MACHINE_ID, or
     * it is generated in onCreate for a new machine.
     */
    private int mMachineId = 1;
    /**
     * The record being edited. Slot 2 is the manufacturer and 3 the model. Slot 4 holds
     * comma-separated power specs. Slots 5, 6, 8, 10, 12 and 13 are list indices. Slots 7, 9 and
     * 11 are sizes. Slot 16 is "w,d,h,weight", 17 the notes and 18 the link. Text slots use "-"
     * for empty.
     */
    private Object[] mMachine;
    private MachinesDatabase mMachinesDatabase;
    private Menu mToolbarMenu;
    /**
     * True only when an id above zero came in the intent; updateDatabase then updates the row
     * instead of saving a new one.
     */
    private boolean mMachineIsUpdating = false;
    /**
     * The list position of the calling screen. It is carried through unchanged and posted back in
     * an OnScrollEvent just before this screen closes.
     */
    private int mLastScrollPosition;
    /**
     * Sixty choices from "0" to "2950" in steps of 50, in ml. They are rebuilt on each
     * initOnClickListeners call and are needed again to turn a picker index back into a size.
     */
    private String[] BOILER_SIZES;
    /**
     * Ten choices from "49" to "58", in mm. A picker's second index is looked up here when a brew
     * group is chosen.
     */
    private String[] BREW_GROUP_SIZES;
    private View mRootView;

    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The close icon just finishes the activity. Edits held only in mMachine are dropped; the
        // link is the exception, since it is written to the database as soon as it is confirmed.
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Tapping empty space clears focus and hides the keyboard, which takes the user out of a
        // text field.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearScreen();
            }
        });

        mMachinesDatabase = new MachinesDatabase(this);
        mPreferenceHelper = new PreferenceHelper(this);

        mWebService = new WebService(this);

        // Start listening to events.
        EventBus.getDefault().register(this);

        // Get selected machine id from preferences.
        mSelectedMachineId = mPreferenceHelper.getInt("pref_selected_machine_id", 1);

        // Get intent extras --- if called from Machines activity.
        mMachineId = getIntent().getIntExtra("EXTRA_MACHINE_ID", -1);
        mMachineIsUpdating = mMachineId > 0;

        mLastScrollPosition = getIntent().getIntExtra("EXTRA_SCROLL_POSITION", 0);

        // If previously existing machine was selected - get its info from database.
        // Otherwise - create template for new machine.
        if(mMachineId > 0) {
            mMachine = mMachinesDatabase.getMachine(mMachineId);
        } else {

            // Generate most likely new machine id. Should be 1 + last added id, but starting from 8000:
            int lastId = mMachinesDatabase.lastInsertedValueFromColumnInTable("machine_id", "machines");
            Log.v(TAG, "Last inserted Id = " + lastId);
            mMachineId = lastId >= 8000 ? lastId + 1 : 8000;
            mMachine = MachinesDatabase.getTemplate(mMachineId);
        }

        Log.v(TAG, "Machine = " + Arrays.toString(mMachine));

        initOnClickListeners();
    }

    /**
     * Rebuilds the whole form from mMachine. Every listener captures the current values in final
     * locals, so this method must run again after each change to mMachine, or later dialogs would
     * open with old selections.
     */
    private void initOnClickListeners() {
        TextView v;
        String title;

        // MACHINE SIZE
        v = (TextView) getWindow().getDecorView().findViewById(R.id.machine_size);
        // The size dialog gets "w,d,h" as plain comma-separated numbers so the user can edit them
        // in place. The row shows them in a labelled form.
        final String sizeValue = String.format("%d,%d,%d",
                getMachineSize(0),
                getMachineSize(1),
                getMachineSize(2));
        title = String.format("W: %d x D: %d x H: %d mm",
                getMachineSize(0),
                getMachineSize(1),
                getMachineSize(2));
        v.setText(title);
        v.setOnClickListener(new View.OnClickListener(){
            final String[] buttons = new String[] {"Ok", "Cancel", "Visit"};
            @Override
            public void onClick(View v){
                new TextInputDialog(MachineActivity.this, "Enter size (w, d, h) in mm", new String[] {"Ok", "Cancel", null},
                        new TextInputDialog.TextInputDialogListener(){
                    @Override
                    public void onOK(String text) {
                        // Update machine info.
                        if (text.contains(",")) {
                            String[] dimensions = text.split(",");
                            if (dimensions.length == 3) {
                                try {
                                    for (int n = 0; n < 3; n++) {
                                        // Trims and re-parses each part, so " 600" is stored as
                                        // "600". Any part that is not an integer ends the callback
                                        // without changing the record.
                                        dimensions[n] = String.valueOf(Integer.parseInt(dimensions[n].trim()));
                                    }
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // Get current weight - MACHINE_SPECIFICATIONS[16] contains w, d, h and weight.
                                float w = getMachineWeight();
                                // Locale.US forces a decimal point, so getMachineWeight can read
                                // the weight back with Float.parseFloat. The three sizes are
                                // stored as whole numbers, and the current weight is carried over
                                // unchanged.
                                mMachine[16] = String.format(Locale.US, "%s,%s,%s,%.1f", dimensions[0], dimensions[1], dimensions[2], w);
                                // Redraws the form so the size row and the captured sizeValue show
                                // the new numbers.
                                initOnClickListeners();
                            }
                        }
                    }
                    @Override
                    public void onCancel(String text){
                    }
                    @Override
                    public void onOther(String text) {
                        // Other button not used.
                    }
                })
                        .setInputText(sizeValue)
                        .show();
            }
        });

        // MACHINE WEIGHT
        v = (TextView) getWindow().getDecorView().findViewById(R.id.machine_weight);
        // Both strings use the default locale. Only the values written back into slot 16 force
        // Locale.US.
        final String weightValue = String.format("%.1f", getMachineWeight());
        title = String.format("%.1f kg", getMachineWeight());
        v.setText(title);
        v.setOnClickListener(new View.OnClickListener(){
            final String[] buttons = new String[] {"Ok", "Cancel", "Visit"};
            @Override
            public void onClick(View v){
                new TextInputDialog(MachineActivity.this, "Enter weight in kg", new String[] {"Ok", "Cancel", null},
                        new TextInputDialog.TextInputDialogListener(){
                    @Override
                    public void onOK(String text) {
                        // Update machine info.
                        Log.v(TAG, "text=" + text);
                        // If user typed value without decimals.
                        if(!text.contains(".")) {
                            text += ".0";
                        }
                        float value = StringHelper.getNumericFloatValue(text, 0f);
                        // Zero, a negative number or unparsable text, which falls back to 0f,
                        // leaves the weight unchanged.
                        if (value > 0) {
                            // Get current weight - MACHINE_SPECIFICATIONS[16] contains w, d, h and weight.
                            String[] dimensions = mMachine[16].toString().split(",");
                            Log.v(TAG, "length=" + dimensions.length);
                            // Rewrites only the fourth part and keeps w, d and h. For example,
                            // "600,400,350,20.0" with 23.5 entered becomes "600,400,350,23.5". A
                            // slot 16 without four parts is left as it is.
                            if (dimensions.length == 4) {
                                mMachine[16] = String.format(Locale.US, "%s,%s,%s,%.1f",
                                        dimensions[0], dimensions[1], dimensions[2],
                                        value);
                                initOnClickListeners();
                            }

                        }
                    }
                    @Override
                    public void onCancel(String text){
                    }
                    @Override
                    public void onOther(String text) {
                        // Other button not used.
                    }
                })
                        .setInputText(weightValue)
                        .show();
            }
        });

        // Initiate boiler sizes list.
        BOILER_SIZES = new String[60];
        int i = 0;
        for (int size = 0; size < 3000; size++) {
            if(size % 50 == 0) {
                BOILER_SIZES[i] = String.format("%d", size);
                i++;
            }
        }

        // BREW BOILER
        TextView brewBoiler = (TextView) getWindow().getDecorView().findViewById(R.id.machine_brew_boiler);
        // The material index picks the label, and the size in ml is shown in litres. For example,
        // material 1 with 1800 ml shows the first material name and "1.8 L". Index 0 shows only
        // the first label, without any size.
        final int brewBoilerMaterialIndex = Integer.parseInt(mMachine[10].toString());
        final int brewBoilerSize = Integer.parseInt(mMachine[9].toString());
        if (brewBoilerMaterialIndex != 0) {
            brewBoiler.setText(String.format("%s, %.1f L", MachineTypes.MATERIAL_TYPES[brewBoilerMaterialIndex], (float) brewBoilerSize / 1000));
        } else {
            brewBoiler.setText(MachineTypes.MATERIAL_TYPES[0]);
        }

        // indexOf compares strings, so the stored size must equal an entry exactly. For example,
        // "500" maps to 10. A size that is not a multiple of 50 below 3000 gives -1, which is
        // passed to the picker as it is.
        final int brewBoilerSizeIndex = Arrays.asList(BOILER_SIZES).indexOf(String.valueOf(brewBoilerSize));
        Log.v(TAG, "brewBoilerSizeIndex=" + brewBoilerSizeIndex);

        brewBoiler.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clearScreen();
                // The material list is the picker's first column and BOILER_SIZES its second. The
                // picked pair is handled under DIALOG_MACHINE_BREW_BOILER in
                // onStringPickerDialogPositiveButtonClick.
                StringPickerDialogFragment dialogFragment = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_MACHINE_BREW_BOILER,
                        StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Brew boiler\nSelect material and size in ml.",
                        MachineTypes.MATERIAL_TYPES,
                        brewBoilerMaterialIndex,
                        BOILER_SIZES,
                        brewBoilerSizeIndex
                );
                Bundle args = new Bundle();
                // Puts the request key in the fragment arguments together with the id passed to
                // the constructor.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_MACHINE_BREW_BOILER");
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // STEAM BOILER
        TextView steamBoiler = (TextView) getWindow().getDecorView().findViewById(R.id.machine_steam_boiler);
        // Same layout as the brew boiler, but read from slots 12 (material) and 11 (size in ml).
        final int steamBoilerMaterialIndex = Integer.parseInt(mMachine[12].toString());
        final int steamBoilerSize = Integer.parseInt(mMachine[11].toString());
        if (steamBoilerMaterialIndex != 0) {
            steamBoiler.setText(String.format("%s, %.1f L", MachineTypes.MATERIAL_TYPES[steamBoilerMaterialIndex], (float) steamBoilerSize / 1000));
        } else {
            steamBoiler.setText(MachineTypes.MATERIAL_TYPES[0]);
        }

        final int steamBoilerSizeIndex = Arrays.asList(BOILER_SIZES).indexOf(String.valueOf(steamBoilerSize));
        Log.v(TAG, "steamoilerSizeIndex=" + steamBoilerSizeIndex);

        steamBoiler.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clearScreen();
                // Shares BOILER_SIZES with the brew boiler; results come back under
                // DIALOG_MACHINE_STEAM_BOILER.
                StringPickerDialogFragment dialogFragment = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_MACHINE_STEAM_BOILER,
                        StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Steam Boiler\nSelect material and size in ml.",
                        MachineTypes.MATERIAL_TYPES,
                        steamBoilerMaterialIndex,
                        BOILER_SIZES,
                        steamBoilerSizeIndex
                        );
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_MACHINE_STEAM_BOILER");
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // BREW GROUP
        TextView brewGroup = (TextView) getWindow().getDecorView().findViewById(R.id.machine_details);
        // Slot 6 holds a type index and slot 7 a diameter string in mm. The title shows something
        // like "<type> ⌀ 58 mm", scaled by 0.75 through LayoutHelper.
        final int brewGroupTypeIndex = Integer.parseInt(mMachine[6].toString());
        final String brewGroupSize = mMachine[7].toString();
        brewGroup.setText(LayoutHelper.getSpannableTitle(this, MachineTypes.BREW_GROUP_TYPES[brewGroupTypeIndex] + " ⌀ " + brewGroupSize + " mm", 0.75f));
        LayoutHelper.setTextViewDrawable(this, brewGroup, R.drawable.ic_chevron_down_24dp, R.color.textColorPrimary, 5, 12);
        // The row is not focusable, so a tap goes straight to the click listener and opens the
        // picker.
        brewGroup.setFocusable(false);
        brewGroup.setFocusableInTouchMode(false);

        BREW_GROUP_SIZES = new String[10];
        i = 0;
        // Fills ten entries, 49 through 58 inclusive, matching the array length.
        for (int size = 49; size < 59; size++) {
            BREW_GROUP_SIZES[i] = String.format("%d", size);
            i++;
        }
        // Looks up the stored diameter as a string. A value outside 49–58 gives -1.
        final int brewGroupSizeIndex = Arrays.asList(BREW_GROUP_SIZES).indexOf(brewGroupSize);
        Log.v(TAG, "brewGroupSizeIndex=" + brewGroupSizeIndex);

        brewGroup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clearScreen();
                StringPickerDialogFragment dialogFragment = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_MACHINE_BREW_GROUP,
                        StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Brew Group\nSelect type and size in mm.",
                        MachineTypes.BREW_GROUP_TYPES,
                        brewGroupTypeIndex,
                        BREW_GROUP_SIZES,
                        brewGroupSizeIndex
                );
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_MACHINE_BREW_GROUP");
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // MACHINE MODEL - INPUT EDIT TEXT
        String model = mMachine[3].toString();
        TextInputEditText editText = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_machine_model);
        editText.setText(model.equals("-") ? "" : model);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every change, so mMachine[3] always holds the current text, even if the
            // user presses save without leaving the field.
            public void afterTextChanged(Editable s) {
                String result = s.toString();
                // Check if user input is empty - if so, use dash as value.
                mMachine[3] = result.equals("") ? "-" : result;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // MACHINE MANUFACTURER - INPUT EDIT TEXT
        String manufacturer = mMachine[2].toString();
        editText = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_machine_manufacturer);
        editText.setText(manufacturer.equals("-") ? "" : manufacturer);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String result = s.toString();
                // Check if user input is empty - if so, use dash as default value.
                mMachine[2] = result.equals("") ? "-" : result;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // MACHINE NOTES - INPUT EDIT TEXT
        String notes = mMachine[17].toString();
        editText = (TextInputEditText) getWindow().getDecorView().findViewById(R.id.input_machine_notes);
        editText.setText(notes.equals("-") ? "" : notes);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String result = s.toString();
                // Check if user input is empty - if so, use dash as default value.
                mMachine[17] = result.equals("") ? "-" : result;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // The same 0–2950 list in steps of 50, here in watts.
        final String[] POWER_RATING_VALUES = new String[60];
        i = 0;
        for (int size = 0; size < 3000; size++) {
            if(size % 50 == 0) {
                POWER_RATING_VALUES[i] = String.format("%d", size);
                i++;
            }
        }

        // MACHINE POWER
        v = (TextView) getWindow().getDecorView().findViewById(R.id.machine_power);
        // The power shown is the second comma-separated part of slot 4.
        final int machinePowerSpecs = getMachinePowerSpecs(1);
        // For example, 1200 W gives index 24, and POWER_RATING_VALUES[24] is "1200". This holds
        // only while the stored power is a multiple of 50.
        final int powerRatingIndex = machinePowerSpecs / 50;    // Each step in array is 50 W.
        title = machinePowerSpecs + " W";
        v.setText(title);
        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A single-column picker: no second list is passed, and its index starts at 0.
                StringPickerDialogFragment dialogFragment = new StringPickerDialogFragment(
                        StringPickerDialogFragment.DIALOG_POWER_RATING,
                        StringPickerDialogFragment.PARENT_ACTIVITY,
                        "Machine Power Rating\nSelect power rating in watts.",
                        POWER_RATING_VALUES,
                        powerRatingIndex,
                        null,
                        0
                );
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_POWER_RATING");
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // HEATING SYSTEM
        TextView heatingSystem = (TextView) getWindow().getDecorView().findViewById(R.id.machine_heating_system);
        // Slot 5 holds an index into HEATING_SYSTEMS and is used directly to pick the label.
        final int heatingSystemIndex = Integer.parseInt(mMachine[5].toString());
        heatingSystem.setText(MachineTypes.HEATING_SYSTEMS[heatingSystemIndex]);
        heatingSystem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertHelper.createAlertDialogWithRadioButton(
                        MachineActivity.this,
                        "Heating system",
                        MachineTypes.HEATING_SYSTEMS,
                        heatingSystemIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Stores the chosen radio position as an Integer. Later reads go
                                // through toString and parseInt, so both Integer and String values
                                // in the slot work.
                                mMachine[5] = which;
                                initOnClickListeners();
                                dialogInterface.dismiss();
                            }
                        }
                );
            }
        });

        // PUMP TYPE
        TextView pumpType = (TextView) getWindow().getDecorView().findViewById(R.id.machine_pump_type);
        // Slot 13 holds an index into PUMP_TYPES and follows the same pattern as the heating
        // system.
        final int pumpTypeIndex = Integer.parseInt(mMachine[13].toString());
        pumpType.setText(MachineTypes.PUMP_TYPES[pumpTypeIndex]);
        pumpType.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertHelper.createAlertDialogWithRadioButton(
                        MachineActivity.this,
                        "Pump type",
                        MachineTypes.PUMP_TYPES,
                        pumpTypeIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                mMachine[13] = which;
                                initOnClickListeners();
                                dialogInterface.dismiss();
                            }
                        }
                );
            }
        });

        // BOILER CONFIGURATION
        TextView boilerConfig = (TextView) getWindow().getDecorView().findViewById(R.id.machine_boiler_config);
        // Slot 8 holds an index into BOILER_CONFIGURATIONS and follows the same pattern.
        final int boilerConfigIndex = Integer.parseInt(mMachine[8].toString());
        boilerConfig.setText(MachineTypes.BOILER_CONFIGURATIONS[boilerConfigIndex]);
        boilerConfig.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertHelper.createAlertDialogWithRadioButton(
                        MachineActivity.this,
                        "Boiler configuration",
                        MachineTypes.BOILER_CONFIGURATIONS,
                        boilerConfigIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                mMachine[8] = which;
                                initOnClickListeners();
                                dialogInterface.dismiss();
                            }
                        }
                );
            }
        });

        // MACHINE LINK
        TextView machineLink = (TextView) getWindow().getDecorView().findViewById(R.id.machine_link);
        // Shows at most 25 characters followed by "...". The dots are added even when the link is
        // shorter than 25 characters. "-" is shown as "Not Available".
        final String link = mMachine[18].toString();
        machineLink.setText(link.equals("-") ? "Not Available" : link.substring(0, Math.min(link.length(), 25)) + "...");
        machineLink.setOnClickListener(new View.OnClickListener(){
            // Unlike the size and weight dialogs, this one passes all three labels, so the third
            // button reaches onOther.
            final String[] buttons = new String[] {"Ok", "Cancel", "Visit"};
            @Override
            public void onClick(View v){
                new TextInputDialog(MachineActivity.this, "Enter URL", buttons,
                        new TextInputDialog.TextInputDialogListener(){
                    @Override
                    public void onOK(String text) {
                        // Update database immediately.
                        String value = text.equals("") ? "-" : text;
                        // Escape single quotes for the SQL string literal.
                        String sql = "UPDATE machines" +
                                " SET machine_link = '" + value.replace("'", "''") + "'" +
                                " WHERE machine_id = " + mMachineId +
                                ";";
                        mMachinesDatabase.executeSQL(sql);
                        mMachine[18] = value;

                        // Re-initiate views.
                        initOnClickListeners();
                    }
                    @Override
                    public void onCancel(String text) {
                    }
                    @Override
                    public void onOther(String text) {
                        // The "Visit" button tries to open the typed text with ACTION_VIEW without
                        // saving it. If no app handles the text, it is only logged and the
                        // dialog's own handling goes on.
                        if (text.length() > 0) {
                            // Let system try to figure out if text refers to web page. If so - let system open in web browser.
                            Uri webView = Uri.parse(text);
                            if (webView != null) {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                webIntent.setData(webView);
                                try {
                                    startActivity(webIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.v(TAG, "No app can open " + text);
                                }
                            }
                        }
                    }
                })
                        .setInputText(link.equals("-") ? "" : link)
                        .show();
            }
        });
    }

    /**
     * Reads the fourth part of slot 16 as a float. Slot 16 must have four comma-separated parts,
     * and this method and the writers above keep that layout.
     */
    private float getMachineWeight() {
        String[] dimensions = mMachine[16].toString().split(",");
        float w = Float.parseFloat(dimensions[3]);
        return w;
    }

    /**
     * Returns part i of slot 16 as an int. Index 3 is the weight, which is stored with a decimal
     * point. Any i outside 0–3 returns 0.
     */
    private int getMachineSize(int i) {
        String[] dimensions = mMachine[16].toString().split(",");
        int value = 0;
        switch (i) {
            case 0:
                value = Integer.parseInt(dimensions[0]);
                break;
            case 1:
                value = Integer.parseInt(dimensions[1]);
                break;
            case 2:
                value = Integer.parseInt(dimensions[2]);
                break;
            case 3:
                value = Integer.parseInt(dimensions[3]);
                break;
        }
        return value;
    }

    /**
     * Returns part 0 or 1 of slot 4 as an int; any other i returns 0.
     */
    private int getMachinePowerSpecs(int i) {
        String[] powerSpecs = mMachine[4].toString().split(",");
        int value = 0;
        switch (i) {
            case 0:
                value = Integer.parseInt(powerSpecs[0]);
                break;
            case 1:
                value = Integer.parseInt(powerSpecs[1]);
                break;
        }
        return value;
    }

    /**
     * Replaces one part and joins the array again. For example, "5,1000" with i 1 and value 1200
     * becomes "5,1200". The caller stores the result into slot 4 itself.
     */
    private String setMachinePowerSpecs(int i, int value) {
        String[] powerSpecs = mMachine[4].toString().split(",");
        switch (i) {
            case 0:
                powerSpecs[0] = String.format("%d", value);
                break;
            case 1:
                powerSpecs[1] = String.format("%d", value);
                break;
        }
        return TextUtils.join(",", powerSpecs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_machines, menu);
        mToolbarMenu = menu;
        // Visibility is set by position, so it depends on the item order in menu_machines: only
        // positions 2 and 3 are shown.
        mToolbarMenu.getItem(0).setVisible(false);
        mToolbarMenu.getItem(1).setVisible(false);
        mToolbarMenu.getItem(2).setVisible(true);   // Save machine.
        mToolbarMenu.getItem(3).setVisible(true);   // Delete machine.
        mToolbarMenu.getItem(4).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Only this path writes the edited fields. The other fields stay in memory until save
            // is pressed.
            updateDatabase();
            return true;
        }

        if (id == R.id.action_delete) {
            // Only machines with ids from 8000 up, the range given to new machines in onCreate,
            // can be deleted. For other ids the tap is consumed and nothing happens.
            if (mMachineId >= 8000) {
                AlertHelper.createAlertDialog(this,
                        "Delete this machine?",
                        "Delete", "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Delete machine.
                                mMachinesDatabase.deleteMachine(mMachineId);
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStringPickerDialogPositiveButtonClick(int pickerId, int[] values) {
        Log.v(TAG, "" + Arrays.toString(values));
        switch (pickerId) {
            case StringPickerDialogFragment.DIALOG_POWER_RATING:
                // Turns the index back into watts. For example, index 24 gives 1200.
                int value = values[0] * 50;     // Multiply index by 50 - watts per index.
                mMachine[4] = setMachinePowerSpecs(1, value);
                break;
            case StringPickerDialogFragment.DIALOG_MACHINE_BREW_GROUP:
                mMachine[6] = values[0];    // Brew group type.
                // Type indices are stored as Integers and sizes as list strings. Picking {1, 9}
                // stores type 1 and diameter "58".
                mMachine[7] = BREW_GROUP_SIZES[values[1]];  // Brew group size.
                break;
            case StringPickerDialogFragment.DIALOG_MACHINE_BREW_BOILER:
                mMachine[10] = values[0];   // Brew boiler material.
                // For example, {1, 10} stores material 1 and "500" ml, which the row then shows as
                // 0.5 L.
                mMachine[9] = BOILER_SIZES[values[1]];  // Brew boiler size.
                break;
            case StringPickerDialogFragment.DIALOG_MACHINE_STEAM_BOILER:
                mMachine[12] = values[0];   // Steam boiler material.
                mMachine[11] = BOILER_SIZES[values[1]];  // Steam boiler size.
                break;
        }
        // Redraws every row so the text and the indices captured for the next dialog show the new
        // choice. This also runs for picker ids that no case handles.
        initOnClickListeners();
    }

    public void clearScreen() {
        // Clear focus from last edit text used and hide keyboard.
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(this, mRootView);
    }

    /**
     * Chooses between update and insert by how the screen was opened, not by whether the id exists
     * in the database. The upload then sends only the id, with action 2.
     */
    private void updateDatabase() {
        if(mMachineIsUpdating) {
            mMachinesDatabase.updateMachine(mMachineId, mMachine);
        }
        else {
            mMachinesDatabase.saveMachine(mMachine);
        }

        // Upload updated machine info to server.
        mWebService.upload(2, new Object[]{mMachineId});
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * event.info must hold at least two values whose text parses as integers: an action id first
     * and a result id second. Anything else makes parseInt throw.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] response = event.info;
        int actionId = Integer.parseInt(response[0].toString());
        int resultId = Integer.parseInt(response[1].toString());

        switch (actionId) {
            // Only action 4 with a result of 1, 2 or 3 reacts. The scroll position is posted
            // first, then the screen closes. Other actions and results are ignored.
            case 4:
                switch(resultId) {
                    case 1:
                    case 2:
                    case 3:
                        // Tell Machines activity to scroll back to last position.
                        EventBus.getDefault().post(new ApplicationEvent.OnScrollEvent(new Object[]{mLastScrollPosition}));
                        finish();
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
