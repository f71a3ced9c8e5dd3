/*
 * Edits one coffee-bean record held as a 23-slot Object array. The record is loaded from
 * CoffeeDatabase by the id in the launching intent, or built from defaults with a newly allocated
 * id, and a valid pipe-separated .elog file passed in with the intent can replace its values.
 * onCreate prepares the record, the sorted type maps and the radar data. initOnClickListeners then
 * binds the field views to their slots; pickers, dialogs and text watchers write back into
 * mCoffee, and many of them call initOnClickListeners again so the shown text is rebuilt from the
 * array. The six cupping scores live in a RadarView whose selected axis is driven by a SeekBar,
 * and setTarget, setupSeekBar and the radar listener keep the two in step. The record reaches the
 * database when the save menu item runs updateDatabase, while the link dialog and the delete
 * action write at once.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ArrayAdapterWithIcons;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.TextInputDialog;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.CustomEditText;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;

/**
 * Implements the picker's listener interface; picked extraction time, temperature, score and blend
 * ratio come back into mCoffee through onNumberPickerDialogPositiveButtonClick, not through the
 * click listeners that open the pickers.
 */
public class CoffeeActivity extends AppCompatActivity
        implements CustomNumberPickerDialogFragment.OnDialogInteractionListener {

    private static final String TAG = CoffeeActivity.class.getSimpleName();

    private View mRootView;
    private Menu mToolbarMenu;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Id of the bean that was active when the screen opened, read from preferences with 1 as
     * default; updateDatabase uses it to clear that bean's active flag when this bean becomes the
     * active one.
     */
    private int mSelectedCoffeeId;
    private int mLastScrollPosition;
    /**
     * Set as soon as an import file's contents are read in onCreate, even if they then fail
     * validation; it is passed to endActivity on each close path.
     */
    private boolean mIntentHasData = false;
    /**
     * Replaced in onCreate by either the id from EXTRA_COFFEE_ID or, for a new bean, a freshly
     * allocated id of 8000 or more.
     */
    private int mCoffeeId = 1;
    /**
     * True only when the intent supplied a positive id; updateDatabase then updates that row
     * instead of inserting, and this stays true even when an import replaced the field values.
     */
    private boolean mCoffeeIsUpdating = false;
    private String[] mCoffeeProducers;
    private AlertDialog mListAdapterDialog;
    /**
     * The working record shared by all handlers, with slots laid out as in onCreate's default
     * array. Values start as Strings or boxed numbers and handlers later store Integer or Float in
     * the same slots, so readers go through toString() before parsing.
     */
    private Object[] mCoffee;
    /**
     * Name-to-KeyValuePair maps built once in onCreate; the TreeMap keys give the alphabetical
     * order shown in the list dialogs, and each pair's getId() turns a picked name back into the
     * index stored in mCoffee.
     */
    private TreeMap<String, ArrayHelper.KeyValuePair> mSortedRoastTypes;
    private TreeMap<String, ArrayHelper.KeyValuePair> mSortedProcessTypes;
    private TreeMap<String, ArrayHelper.KeyValuePair> mSortedVarieties;
    private TreeMap<String, ArrayHelper.KeyValuePair> mSortedOrigins;
    /**
     * Seven cupping scores. Slots 1 to 6 feed the six radar axes and are overwritten from the
     * radar on save, while slot 0 is not written by this class and keeps its initial 3. For a new
     * bean this same array object sits in mCoffee[8] until updateDatabase replaces it with text.
     */
    private int[] mCuppingProtocol = new int[] { 3, 3, 3, 3, 3, 3, 3 };
    /**
     * Field initialisers run in declaration order, so mCuppingProtocol must stay declared above
     * this list; declared below, it would still be null here and construction would throw a
     * NullPointerException. Radar axis i reads protocol slot i + 1.
     */
    private ArrayList<RadarHolder> mRadarData = new ArrayList<RadarHolder> () {{
        add(new RadarHolder("Aroma", mCuppingProtocol[1]));
        add(new RadarHolder("Flavour", mCuppingProtocol[2]));
        add(new RadarHolder("Aftertaste", mCuppingProtocol[3]));
        add(new RadarHolder("Acidity", mCuppingProtocol[4]));
        add(new RadarHolder("Body", mCuppingProtocol[5]));
        add(new RadarHolder("Balance", mCuppingProtocol[6]));
    }};
    /**
     * Holds the share popup while it is open so onDestroy can hide it; each share button clears it
     * again after hiding the popup.
     */
    private AlertPopup mAlertPopup;
    private RadarView mRadarView;
    /**
     * Created once by setupRadarViewListener and then reused, so setTarget can detach it from one
     * radar before attaching it to another.
     */
    private RadarView.RadarViewListener mRadarViewListener;
    private SeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coffee);

        // Empty title and a close icon; the navigation button finishes the activity without
        // calling updateDatabase, so edits not yet saved are dropped.
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        myToolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        myToolbar.setPadding(4, 0,0,0);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endActivity(mIntentHasData);
            }
        });

        // A tap on blank content drops focus, hides the keyboard and turns the radar back to axis
        // 0, which also commits a dose or yield field through its focus-loss handler.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
                mRadarView.turnTo(0);
            }
        });

        mCoffeeDatabase = new CoffeeDatabase(this);
        mGrindersDatabase = new GrindersDatabase(this);
        mPreferenceHelper = new PreferenceHelper(this);

        // Must be matched by the unregister in onDestroy; while registered, onEvent receives
        // database events posted from anywhere on the default bus.
        EventBus.getDefault().register(this);

        mSelectedCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        // A missing extra yields -1, which marks a new bean; any positive id loads that row and
        // makes the session an update.
        mCoffeeId = getIntent().getIntExtra("EXTRA_COFFEE_ID", -1);
        mCoffeeIsUpdating = mCoffeeId > 0;
        // Only carried through to the OnScrollEvent posted from onEvent, so the screen that opened
        // this one can get its scroll position back.
        mLastScrollPosition = getIntent().getIntExtra("EXTRA_SCROLL_POSITION", 0);

        Object[] coffee;
        if (mCoffeeId > 0) {
            coffee = mCoffeeDatabase.getCoffee(mCoffeeId);
        } else {
            // No values, create an empty coffee.
            int lastInsertedId = mCoffeeDatabase.lastInsertedValueFromColumnInTable("coffee_id", "coffee");
            Log.v(TAG, "Last inserted Id = " + lastInsertedId);
            // New ids start at 8000 and then follow the highest existing id: a last id of 42 gives
            // 8000, a last id of 8005 gives 8006. Only ids from 8000 up can be deleted from the
            // menu.
            mCoffeeId = (lastInsertedId < 8000 ? 8000 : lastInsertedId + 1);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(new Date());

            SimpleDateFormat dp = new SimpleDateFormat("yyyy-MM-dd");
            String rd = dp.format(new Date());

            String coffeeName = "-";
            String coffeeProducer = "-";

            // Default values.
            coffee = new Object[] {
                    mCoffeeId, // 0: coffee_id
                    coffeeName, // 1: coffee_name
                    "0", // 2: coffee_origins (ids)
                    "0", // 3: coffee_varieties (ids)
                    "5", // 4: coffee_roast_type_id
                    "0", // 5: coffee_blend_ratio (robusta%)
                    coffeeProducer, // 6: coffee_producer
                    "0", // 7: coffee_process_type_id
                    mCuppingProtocol, // 8: coffee_cupping
                    "0", // 9: coffee_score
                    "-", // 10: coffee_roast_date
                    "-", // 11: coffee_notes
                    "-", // 12: coffee_link
                    18.0, // 13: coffee_brew_dose
                    0, // 14
                    36.0, // 15: coffee_brew_yield
                    93.0, // 16: coffee_brew_temperature
                    0, // 17
                    25, // 18: coffee_extraction_length
                    "-", // 19
                    rd, // 20: coffee_last_modified
                    0, // 21
                    1 // 22: coffee_status
            };
        }

        // Check extra intent coffee beans (from email etc.)
        Intent importIntent = this.getIntent();
        Uri coffeeUri = importIntent.getData();
        String contentType = importIntent.getType();
        Log.v(TAG, "/URI " + coffeeUri);
        Log.v(TAG, "/TYPE " + contentType);

        // Import runs only for a non-null Uri whose type is exactly application/elog; otherwise
        // the loaded or default record is kept unchanged.
        if(coffeeUri != null && "application/elog".equals(contentType)) {
            String coffeeString = IOHelper.getFileContents(this, coffeeUri, 1024);

            if (coffeeString != null) {
                // Set before any validation, so a readable but malformed file still counts as
                // intent data when the screen closes.
                mIntentHasData = true;
                if(coffeeString.contains("|")) {
                    // The file is one line of fields joined by |. String.split drops trailing
                    // empty strings, so the | that Send beans writes after the last field still
                    // yields 23 parts.
                    String[] valuesArray = coffeeString.split("\\|");
                    Log.v(TAG, "" + valuesArray.length);
                    if(valuesArray.length == 23 && hasValidIndexes(valuesArray)) {
                        // Copied into a real Object[] so handlers can later store Integer and
                        // Float values in these slots; writing them into a String[] seen as
                        // Object[] would throw ArrayStoreException.
                        coffee = Arrays.copyOf(valuesArray, valuesArray.length, Object[].class);
                        // The sender's id is replaced by this screen's id, the opened bean's or
                        // the newly allocated one, so a save writes the imported values under that
                        // id.
                        coffee[0] = String.format("%d", mCoffeeId);

                        // The confirmation shows the name, or Unknown beans for the placeholder -,
                        // followed by the producer only when one is set.
                        String coffeeName = coffee[1].equals("-") ? "Unknown beans" : coffee[1].toString();
                        String producerName = coffee[6].equals("-") ? "" : " from " + coffee[6] + ".";
                        AlertHelper.createAlertDialog(this, "Received coffee beans\n" + coffeeName + producerName, "Ok", null, null);
                    }
                }
            }
        }

        mCoffee = coffee;
        Log.v(TAG, "Coffee = " + Arrays.toString(mCoffee));

        // A stored or imported coffee's cupping is text; a new coffee's is mCuppingProtocol.
        if (!(coffee[8] instanceof int[])) {
            // Entry 0 is skipped. For the text 3,4,5,3,2,4,5 the axes become Aroma 4, Flavour 5,
            // Aftertaste 3, Acidity 2, Body 4 and Balance 5; text with fewer than seven entries
            // throws here, which is why imports are checked for length in hasValidIndexes.
            String[] cupping = coffee[8].toString().split(",");
            mRadarData = new ArrayList<RadarHolder> () {{
                add(new RadarHolder("Aroma", Integer.parseInt(cupping[1])));
                add(new RadarHolder("Flavour", Integer.parseInt(cupping[2])));
                add(new RadarHolder("Aftertaste", Integer.parseInt(cupping[3])));
                add(new RadarHolder("Acidity", Integer.parseInt(cupping[4])));
                add(new RadarHolder("Body", Integer.parseInt(cupping[5])));
                add(new RadarHolder("Balance", Integer.parseInt(cupping[6])));
            }};
        }

        // Built before initOnClickListeners, which reads all four maps to order and preselect the
        // list dialogs.
        mSortedRoastTypes = ArrayHelper.getSortedKeyValues(CoffeeTypes.ROAST_TYPES);
        mSortedProcessTypes = ArrayHelper.getSortedKeyValues(CoffeeTypes.PROCESS_TYPES);
        mSortedVarieties = ArrayHelper.getSortedKeyValues(CoffeeTypes.VARIETIES);
        mSortedOrigins = ArrayHelper.getSortedKeyValues(CoffeeTypes.ORIGINS);

        // Producer suggestions must exist before initOnClickListeners attaches the autocomplete
        // adapter, and initRadarChart comes last because it hands the settled mRadarData to the
        // view.
        getAutoCompleteValues();
        initOnClickListeners();
        initRadarChart();
    }

    /**
     * Checks the slots that later code uses as array indexes or parses as numbers: slot 5 must be
     * an integer, slot 8 needs at least seven comma fields with fields 1 to 6 integers, slots 4, 7
     * and 22 must be in range for their type arrays, and slots 2 and 3 must hold in-range ids. Any
     * NumberFormatException on the way reports false.
     */
    private static boolean hasValidIndexes(Object[] values) {
        try {
            Integer.parseInt(values[5].toString());
            String[] cupping = values[8].toString().split(",");
            if (cupping.length < 7)
                return false;
            for (int i = 1; i < 7; i++)
                Integer.parseInt(cupping[i]);
            // Each index is checked against its own array length; with four roast types, for
            // instance, values 0 to 3 pass while 4 or -1 fail.
            return isIndex(values[4], CoffeeTypes.ROAST_TYPES.length)
                    && isIndex(values[7], CoffeeTypes.PROCESS_TYPES.length)
                    && isIndex(values[22], CoffeeTypes.COFFEE_STATUS_TYPES.length)
                    && isIndexList(values[2], CoffeeTypes.ORIGINS.length)
                    && isIndexList(values[3], CoffeeTypes.VARIETIES.length);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses strictly, so non-numeric text throws NumberFormatException, which hasValidIndexes
     * turns into false; the accepted range is 0 inclusive to length exclusive.
     */
    private static boolean isIndex(Object value, int length) {
        int index = Integer.parseInt(value.toString());
        return index >= 0 && index < length;
    }

    /**
     * A single value without a comma goes through StringHelper.getNumericIntegerValue with
     * fallback 0, while a list such as 2,7,11 is split and each id must pass the strict isIndex.
     * An empty piece, as in 2,,7, fails that strict parse.
     */
    private static boolean isIndexList(Object value, int length) {
        String s = value.toString();
        if (!s.contains(",")) {
            int index = StringHelper.getNumericIntegerValue(s, 0);
            return index >= 0 && index < length;
        }
        for (String id : s.split(",")) {
            if (!isIndex(id, length))
                return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus and hides a share popup that is still showing, so neither stays
        // attached after the activity is gone.
        super.onDestroy();
        Log.w(TAG, "ON_DESTROY");
        EventBus.getDefault().unregister(this);
        if(mAlertPopup != null) {
            mAlertPopup.hide();
            mAlertPopup = null;
        }
    }

    /**
     * Posts turnTo(0) to the main thread 150 ms later instead of calling it at once; the text
     * fields call this whenever they gain focus.
     */
    public void resetRadarChart() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRadarView.turnTo(0);
            }
        }, 150);
    }

    /**
     * Clears focus from the whole window and hides the soft keyboard; it runs before the dialogs
     * open and on radar touches, so a dose or yield field being edited is validated by its
     * focus-loss handler first.
     */
    public void clearScreen() {
        View currentFocus = getWindow().getDecorView();
        currentFocus.clearFocus();
        LayoutHelper.hideKeyboardFromView(this, mRootView);
    }

    /**
     * Runs from the save menu item. It first handles a switch of the active bean, then copies the
     * radar scores into the cupping text, stamps the modified date, and finally updates or inserts
     * the whole record.
     */
    private void updateDatabase() {
        // Update database.
        boolean activeStatus = Integer.parseInt(mCoffee[22].toString()) == 2;
        if(activeStatus) {
            // New coffee has the active status, update shared preferences first.
            mPreferenceHelper.putInt("pref_selected_coffee_id", mCoffeeId);
            // Old coffee should no longer have the active status, update Database.
            String updateDatabaseStatement = "UPDATE coffee" +
                    " SET coffee_active = '1'" +
                    " WHERE coffee_id = " + mSelectedCoffeeId + ";";
            mCoffeeDatabase.executeSQL(updateDatabaseStatement);
            // Send out update event.
            Object[] extra = { 1, 4, mCoffeeId };
            EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(extra));
        }

        // getValues() holds the six axis values in radar order, and they land in protocol slots 1
        // to 6.
        int[] radarValues = mRadarView.getValues();
        for (int i = 0; i <  radarValues.length; i++) {
            mCuppingProtocol[i + 1] = radarValues[i];
        }

        // Arrays.toString gives [3, 4, 5, 3, 2, 4, 5]; removing whitespace and then the brackets
        // stores 3,4,5,3,2,4,5, the text format onCreate parses back into radar values.
        String cupping = Arrays.toString(mCuppingProtocol).replaceAll("\\s+","");
        mCoffee[8] = cupping.substring(1, cupping.length() - 1);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String rd = df.format(new Date());
        String lm = mCoffee[20].toString();
        // A value containing a comma keeps its second field and swaps only the first for today's
        // date; a plain value is replaced outright.
        if(lm.contains(",")) {
            String[] nd = lm.split(",");
            mCoffee[20] = rd + "," + nd[1]; // Replace date only.
        } else {
            mCoffee[20] = rd; // Replace with date.
        }

        Log.i(TAG, "updateDatabase() - cupping=" + cupping.substring(1, cupping.length() - 1));
        Log.v(TAG, "updateDatabase() - coffee=" + Arrays.toString(mCoffee));

        // The branch follows how the screen was opened: an opened bean updates its row by id, and
        // a new or import-only bean is inserted with the id already held in slot 0.
        if (mCoffeeIsUpdating) {
            mCoffeeDatabase.updateCoffee(mCoffeeId, mCoffee);
        } else {
            mCoffeeDatabase.saveCoffee(mCoffee);
        }
    }

    /**
     * Validates typed text for the brew dose and yield fields. Bounds are exclusive: with 0 and
     * 71, 18.5 is shown as 18.5 g and stored as a Float in the given slot, while 0, 71 or text
     * that falls back to 0.0 restores defaultValue, the text shown at the last bind, and leaves
     * mCoffee unchanged. Focus is cleared either way.
     */
    public void updateEditText(CustomEditText editText, String v, String defaultValue,  float minValue, float maxValue, String format, int coffeeArrayIndex) {
        float value = StringHelper.getNumericFloatValue(v, 0.0f);

        if (value > minValue && value < maxValue) {
            editText.setText(String.format(format, value));
            mCoffee[coffeeArrayIndex] = value;
        } else {
            editText.setText(defaultValue);
        }

        editText.clearFocus();
    }

    /**
     * Binds the views to the current mCoffee values and is called again after many dialog choices,
     * so it rereads the slots each time; captured values such as roastDateString or coffeeScore
     * are snapshots of that call and only change on the next rebind.
     */
    public void initOnClickListeners() {

        /**
         * Coffee Status
         */

        TextView coffeeActiveText = getWindow().getDecorView().findViewById(R.id.coffee_active);
        // Slot 22 is used directly as an index into COFFEE_STATUS_TYPES for the title text and as
        // the radio button preselected in the dialog.
        final int coffeeStatus = Integer.parseInt(mCoffee[22].toString());

        // Spannable string.
        coffeeActiveText.setText(LayoutHelper.getSpannableTitle(this, CoffeeTypes.COFFEE_STATUS_TYPES[coffeeStatus], 0.75f));

        // Overflow indicator.
        int textIconColor = R.color.textColorPrimary;
        int indicatorSize = 5;
        int paddingSize = 12;
        LayoutHelper.setTextViewDrawable(this, coffeeActiveText, R.drawable.ic_chevron_down_24dp, textIconColor, indicatorSize, paddingSize);

        // Keyboard.
        coffeeActiveText.setFocusable(false);
        coffeeActiveText.setFocusableInTouchMode(false);

        // On click listener.
        coffeeActiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();

                AlertHelper.createAlertDialogWithRadioButton(
                        CoffeeActivity.this,
                        "Bean status",
                        CoffeeTypes.COFFEE_STATUS_TYPES,
                        coffeeStatus,
                        new DialogInterface.OnClickListener() {
                            @Override
                            // Called when user clicks on any radio button.
                            public void onClick(DialogInterface dialog, int radioButton) {
                                // Stores the radio index itself, the same number used above to
                                // index COFFEE_STATUS_TYPES; the rebind then redraws the title and
                                // the preselected button.
                                mCoffee[22] = radioButton;
                                Log.v(TAG, "Status = " + radioButton);
                                initOnClickListeners(); // update title text
                                dialog.dismiss();
                            }
                        }
                       );
            }
        });

        /**
         * Coffee Name
         */

        String v = mCoffee[1].toString();
        TextInputEditText coffeeNameEdit = getWindow().getDecorView().findViewById(R.id.input_coffee_name);

        // The placeholder - marks an empty text slot in the record; it is shown as a blank field
        // and written back as - when the user clears the text.
        String coffeeName = v.equals("-") ? "" : v;
        coffeeNameEdit.setText(coffeeName);
        coffeeNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                newName = newName.equals("") ? "-" : newName;
                mCoffee[1] = newName;
            }
        });

        // Focusing a text field turns the radar back to its first axis after a short delay.
        coffeeNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    resetRadarChart();
                }
            }
        });


        /**
         * Coffee Producer
         */

        v = mCoffee[6].toString();
        AutoCompleteTextView coffeeProducerEdit = getWindow().getDecorView().findViewById(R.id.input_coffee_producer);

        String coffeeProducer = v.equals("-") ? "" : v;
        coffeeProducerEdit.setText(coffeeProducer);
        coffeeProducerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                newName = newName.equals("") ? "-" : newName;
                mCoffee[6] = newName;
            }
        });
        coffeeProducerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    resetRadarChart();
                }
            }
        });

        // Set Auto Complete.
        if(mCoffeeProducers != null) {

            Point point = LayoutHelper.getWindowSize(this, true);

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.dialog_auto_complete, mCoffeeProducers);
            coffeeProducerEdit.setThreshold(1);
            coffeeProducerEdit.setAdapter(adapter);
            coffeeProducerEdit.setDropDownWidth(point.x - 128);
            coffeeProducerEdit.setDropDownHorizontalOffset(0);

        }

        /**
         * Coffee Notes
         */

        v = mCoffee[11].toString();
        TextInputEditText coffeeNotesEdit = getWindow().getDecorView().findViewById(R.id.input_coffee_notes);

        String coffeeNotes = v.equals("-") ? "" : v;
        coffeeNotesEdit.setText(coffeeNotes);
        coffeeNotesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                newName = newName.equals("") ? "-" : newName;
                mCoffee[11] = newName;
            }
        });
        coffeeNotesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    resetRadarChart();
                }
            }
        });

        /**
         * Coffee Roast Date
         */

        TextInputEditText coffeeRoastDateEdit = getWindow().getDecorView().findViewById(R.id.input_coffee_roast_date);
        final String roastDateString = mCoffee[10].toString();

        // Stored as yyyy-MM-dd but shown as yy-MM-dd; when CalendarHelper.dateFromString returns
        // null the field is left empty.
        Date coffeeRoastDate = CalendarHelper.dateFromString(roastDateString, "yyyy-MM-dd");
        if(coffeeRoastDate != null) {
            SimpleDateFormat edf = new SimpleDateFormat("yy-MM-dd");
            coffeeRoastDateEdit.setText(edf.format(coffeeRoastDate));
        } else {
            coffeeRoastDateEdit.setText("");
        }

        coffeeRoastDateEdit.setEnabled(true);
        coffeeRoastDateEdit.setTextIsSelectable(true);

        // Cursor.
        coffeeRoastDateEdit.setFocusable(false);
        coffeeRoastDateEdit.setFocusableInTouchMode(false);

        // On click listener.
        coffeeRoastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();

                AlertHelper.createAlertDialogWithDatePicker (
                        CoffeeActivity.this,
                        "Select roast date",
                        roastDateString,
                        "yyyy-MM-dd",
                        false,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                month = month + 1; // Month is zero based.
                                // Zero-padded, so year Y, picker month 0 and day 5 become Y-01-05.
                                String result = String.format("%d-%02d-%02d", year, month, dayOfMonth);
                                // A year more than five years before the current one resets the
                                // date to -: picked during year Y, Y-5 is kept but Y-6 is not.
                                if(year < CalendarHelper.getYearOfDate(new Date()) - 5)
                                    result = "-";
                                mCoffee[10] = result;
                                Log.v(TAG, "Roast date = " + mCoffee[10]);
                                initOnClickListeners(); // update title text
                            }
                        }
                        );
            }
        });


        /**
         * Coffee Brew Dosage.
         */

        String brewDose = mCoffee[13].toString();
        // Shown with a g suffix; brewDoseString is also the fallback text when a typed value is
        // rejected.
        CustomEditText brewDoseEdit = mRootView.findViewById(R.id.input_coffee_brew_dose);

        brewDoseEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        String brewDoseString = brewDose + " g";
        brewDoseEdit.setText(brewDoseString);

        brewDoseEdit.setEnabled(true);
        brewDoseEdit.setTextIsSelectable(true);

        // On focus the unit is stripped so only the number, with one decimal, is edited; on focus
        // loss the text is checked against the open range 0 to 71 and written to slot 13.
        brewDoseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CustomEditText editText = (CustomEditText) v;
                String value = editText.getText().toString();

                if(hasFocus) {
                    float floatValue = StringHelper.getNumericFloatValue(value, 0.0f);
                    editText.setText(String.format("%.1f", floatValue));
                } else {
                    updateEditText((CustomEditText) v, value, brewDoseString, 0, 71, "%.1f g", 13);
                }
            }
        });

        // Covers the keyboard being dismissed with back, which this listener reports with the
        // current text; the same validation as focus loss runs.
        brewDoseEdit.setOnEditTextImeBackListener(new CustomEditText.EditTextImeBackListener() {
            //Listen ime on back input.
            @Override
            public void onImeBack(CustomEditText ctrl, String value) {
                updateEditText(ctrl, value, brewDoseString, 0, 71, "%.1f g", 13);
            }
        });

        // Listen for keyboard done or back events.
        brewDoseEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either condition validates the text and hides the keyboard; returning true
                // consumes the action, and false leaves other editor actions to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.KEYCODE_BACK)) {
                    //Clear focus here from edittext
                    String value = v.getText().toString();
                    updateEditText((CustomEditText) v, value, brewDoseString, 0, 71, "%.1f g", 13);
                    LayoutHelper.hideKeyboardFromView(CoffeeActivity.this, mRootView);
                    return true;
                }
                return false;
            }
        });


        /**
         * Coffee Brew Yield.
         */

        String brewYield = mCoffee[15].toString();
        // Same handling as the dose field, with an open range of 0 to 801 and slot 15.
        CustomEditText brewYieldEdit = mRootView.findViewById(R.id.input_coffee_brew_yield);

        brewYieldEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        String brewYieldString = brewYield + " g";
        brewYieldEdit.setText(brewYieldString);
        brewYieldEdit.setEnabled(true);
        brewYieldEdit.setTextIsSelectable(true);

        brewYieldEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CustomEditText editText = (CustomEditText) v;
                String value = editText.getText().toString();

                if(hasFocus) {
                    float floatValue = StringHelper.getNumericFloatValue(value, 0.0f);
                    editText.setText(String.format("%.1f", floatValue));
                } else {
                    updateEditText((CustomEditText) v, value, brewYieldString, 0, 801, "%.1f g", 15);
                }
            }
        });

        brewYieldEdit.setOnEditTextImeBackListener(new CustomEditText.EditTextImeBackListener() {
            //Listen ime on back input.
            @Override
            public void onImeBack(CustomEditText ctrl, String value) {
                updateEditText(ctrl, value, brewYieldString,0, 801, "%.1f g", 15);
            }
        });

        // Listen for keyboard done or back events.
        brewYieldEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.KEYCODE_BACK)) {
                    //Clear focus here from edittext
                    String value = v.getText().toString();
                    updateEditText((CustomEditText) v, value, brewYieldString,0, 801, "%.1f g", 15);
                    LayoutHelper.hideKeyboardFromView(CoffeeActivity.this, mRootView);
                    return true;
                }
                return false;
            }
        });


        /**
         * Coffee Extraction Length
         */

        final TextView extractionLengthTextView = mRootView.findViewById(R.id.extraction_time);
        // extractionLength is handed to the picker as its current value; the chosen number returns
        // through onNumberPickerDialogPositiveButtonClick, which stores it in slot 18 and rebinds.
        final String extractionLength = mCoffee[18].toString();

        extractionLengthTextView.setText(extractionLength + " s");
        extractionLengthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment per tap; the bundle carries the current value, which dialog this
                // is, and that the parent is an activity.
                CustomNumberPickerDialogFragment customNumberPicker = new CustomNumberPickerDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", extractionLength);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_TIME);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                customNumberPicker.setArguments(bundle);

                customNumberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });


        /**
         * Brewing Temperature
         */

        final TextView brewTemperatureTextView = mRootView.findViewById(R.id.brew_temperature);
        // Same picker flow as extraction time, with the result landing in slot 16 as an integer.
        final String brewTemperature= mCoffee[16].toString();

        brewTemperatureTextView.setText(brewTemperature + " °C");
        brewTemperatureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPicker = new CustomNumberPickerDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", brewTemperature);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_TEMPERATURE);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                customNumberPicker.setArguments(bundle);

                customNumberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });
        /**
         * Roast Type
         */

        TextView roastType = getWindow().getDecorView().findViewById(R.id.coffee_roast_type);
        // Slot 4 indexes ROAST_TYPES directly; the dialog lists names sorted, so the current name
        // is located in the sorted array to preselect it.
        final int id = Integer.parseInt(mCoffee[4].toString());
        String roastTypeString = CoffeeTypes.ROAST_TYPES[id];
        roastType.setText(CoffeeTypes.ROAST_TYPES[id]);

        final String[] sortedRoastTypes = mSortedRoastTypes.keySet().toArray(new String[mSortedRoastTypes.size()]);
        final int sortedRoastTypePos = ArrayHelper.getPosFromStringArray(sortedRoastTypes, roastTypeString);

        roastType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(
                        CoffeeActivity.this,
                        "Roast type",
                        null,
                        sortedRoastTypes,
                        sortedRoastTypePos,
                        null,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Maps the sorted position back to the original index through the
                                // pair's id and stores it as an Integer; the rebind redraws the
                                // text and recaptures the preselected position.
                                String key = sortedRoastTypes[position];
                                int newPosition = mSortedRoastTypes.get(key).getId();
                                mCoffee[4] = newPosition;
                                initOnClickListeners(); // update View
                                // mListAdapterDialog is shared by all list dialogs and holds the
                                // one just shown, so this dismiss closes it.
                                mListAdapterDialog.dismiss();
                            }
                        }
                );
                mListAdapterDialog.show();
            }
        });

        /**
         * Process Type
         */

        // Process title.
        TextView processTitle = getWindow().getDecorView().findViewById(R.id.title_coffee_process);
        processTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Opens the help screen at section 12 with its menu hidden; CLEAR_TOP with
                // SINGLE_TOP reuses a help instance already on the back stack instead of stacking
                // a new one.
                Intent intent = new Intent(CoffeeActivity.this, HelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_HIDE_MENU", true);
                intent.putExtra("EXTRA_SECTION", 12);
                startActivity(intent);
            }
        });

        // Process text.
        TextView coffeeProcess = getWindow().getDecorView().findViewById(R.id.coffee_process);
        // Slot 7 indexes PROCESS_TYPES and the dialog below follows the roast-type pattern: sorted
        // names for display, the pair id for storage.
        final int coffeeProcessId = Integer.parseInt(mCoffee[7].toString());
        String coffeeProcessType = CoffeeTypes.PROCESS_TYPES[coffeeProcessId];
        coffeeProcess.setText(CoffeeTypes.PROCESS_TYPES[coffeeProcessId]);

        final String[] sortedProcessTypes = mSortedProcessTypes.keySet().toArray(new String[mSortedProcessTypes.size()]);
        final int sortedProcessTypePos = ArrayHelper.getPosFromStringArray(sortedProcessTypes, coffeeProcessType);

        coffeeProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(
                        CoffeeActivity.this,
                        "Process method",
                        null,
                        sortedProcessTypes,
                        sortedProcessTypePos,
                        null,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String key = sortedProcessTypes[position];
                                int newId = mSortedProcessTypes.get(key).getId();
                                mCoffee[7] = newId;
                                initOnClickListeners(); // update View
                                mListAdapterDialog.dismiss();
                            }
                        }
                );
                mListAdapterDialog.show();
            }
        });


        /**
         * Score
         */

        TextView coffeeScoreTextView = mRootView.findViewById(R.id.coffee_score);
        final String coffeeScore = mCoffee[9].toString();

        // A score of 0 is shown as Unknown; the picker is capped at 100 through
        // DIALOG_INTEGER_MAX.
        coffeeScoreTextView.setText(coffeeScore.equals("0") ? "Unknown" : coffeeScore);
        coffeeScoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPicker = new CustomNumberPickerDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", coffeeScore);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_COFFEE_SCORE);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 100);
                customNumberPicker.setArguments(bundle);

                customNumberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });


        /**
         * Blend Ratio
         */

        TextView coffeeBlendRatioTextView = getWindow().getDecorView().findViewById(R.id.coffee_blend_ratio);
        final String coffeeBlendRatio = mCoffee[5].toString();
        // Slot 5 is the robusta percentage: 0 reads 100% Arabica, 100 reads 100% Robusta, and 30
        // reads 70% Arabica / 30% Robusta.
        int blendRatio = Integer.parseInt(coffeeBlendRatio);
        String blendText;

        if (blendRatio == 0)
            blendText = "100% Arabica";
        else if (blendRatio == 100)
            blendText = "100% Robusta";
        else
            blendText = String.format("%d%% Arabica / %d%% Robusta", (100 - blendRatio), blendRatio);

        coffeeBlendRatioTextView.setText(blendText);
        coffeeBlendRatioTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPicker = new CustomNumberPickerDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", coffeeBlendRatio);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BLEND_RATIO);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                customNumberPicker.setArguments(bundle);

                customNumberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");

            }
        });

        /**
         * Coffee Varieties
         */

        TextView coffeeVarietyText = getWindow().getDecorView().findViewById(R.id.coffee_variety);
        // Sorted names give both the dialog order and the positions of the checked-state array.
        final String[] sortedVarieties = mSortedVarieties.keySet().toArray(new String[mSortedVarieties.size()]);

        String vs = mCoffee[3].toString();

        // A comma list such as 4,9 is shown as two names joined by a comma and space; the label is
        // rebuilt inside the loop, so after the last id it holds every name with the final
        // separator cut off.
        if(vs.contains(",")) {

            StringBuilder vb = new StringBuilder();
            String[] varietyIds = vs.split(",");
            for(int i = 0; i < varietyIds.length; i++) {
                int varietyId = Integer.parseInt(varietyIds[i]);
                String varietyType = sortedVarieties[ArrayHelper.getPosFromStringArray(sortedVarieties, CoffeeTypes.VARIETIES[varietyId])] + ", ";
                vb.append(varietyType);

                String varieties = vb.toString();
                coffeeVarietyText.setText(varieties.substring(0, varieties.length() - 2));
            }

        } else {
            // A single id goes through StringHelper with fallback 0 and indexes VARIETIES
            // directly.
            int varietyId = StringHelper.getNumericIntegerValue(vs, 0);
            String varieties = CoffeeTypes.VARIETIES[varietyId];
            coffeeVarietyText.setText(varieties);
        }

        coffeeVarietyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rereads slot 3 when tapped, so the dialog starts from the latest stored
                // selection even without a rebind; a plain 0 becomes the one-element list [0].
                String vs = mCoffee[3].toString();
                final ArrayList<Integer> varieties = new ArrayList<>();

                if(vs.contains(",")) {
                    String[] varietyIds = vs.split(",");
                    for(int i = 0; i < varietyIds.length; i++) {
                        varieties.add(StringHelper.getNumericIntegerValue(varietyIds[i], 0));
                    }
                } else {
                    varieties.add(StringHelper.getNumericIntegerValue(vs, 0));
                }

                // Checked states are indexed by sorted position, so each id is turned into its
                // name and then into that name's position in sortedVarieties.
                boolean[] varietyArray = new boolean[sortedVarieties.length];
                for (int i = 0; i < varieties.size(); i++) {
                    varietyArray[ArrayHelper.getPosFromStringArray(sortedVarieties, CoffeeTypes.VARIETIES[varieties.get(i)])] = true;
                }

                mListAdapterDialog = AlertHelper.createAlertDialogWithMultiChoiceListAdapter(
                        CoffeeActivity.this,
                        "Coffee variety",
                        null,
                        sortedVarieties,
                        varietyArray,
                        null,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View selectedItemView, int position, long id) {

                                // The key is the tapped row's text, mapped to its id. An
                                // unselected id is added only while fewer than three are chosen,
                                // so a fourth pick is ignored, and a selected id is removed;
                                // indexOf is needed because remove(newId) with an int would treat
                                // it as a position.
                                String key = parent.getItemAtPosition(position).toString();
                                int newId = mSortedVarieties.get(key).getId();

                                if(!varieties.contains(newId)) {
                                    if(varieties.size() < 3)
                                        varieties.add(newId);
                                } else {
                                    int pos = varieties.indexOf(newId);
                                    varieties.remove(pos);
                                }

                                // Written into the record on each tap, so the change stays in
                                // mCoffee however the dialog is closed.
                                mCoffee[3] = ArrayHelper.integerArrayToString(varieties);
                                Log.v(TAG, "varieties=" + varieties);

                                boolean[] selected = new boolean[sortedVarieties.length];
                                StringBuilder b = new StringBuilder();

                                // With nothing chosen the label reads Unknown; slot 3 then holds
                                // whatever integerArrayToString makes of an empty list.
                                if(varieties.isEmpty()) {
                                    coffeeVarietyText.setText("Unknown");
                                } else {
                                    for (int i = 0; i < varieties.size(); i++) {
                                        int pos = ArrayHelper.getPosFromStringArray(sortedVarieties, CoffeeTypes.VARIETIES[varieties.get(i)]);
                                        String varietyType = sortedVarieties[pos] + ", ";
                                        b.append(varietyType);
                                        selected[pos] = true;

                                        String v = b.toString();
                                        coffeeVarietyText.setText(v.substring(0, v.length() - 2));
                                    }
                                }

                                Log.v(TAG, "selected=" + Arrays.toString(selected));

                                // Pushes the new checked states into the adapter and refreshes the
                                // tapped row so its check mark matches the stored list.
                                TextView textView = selectedItemView.findViewById(android.R.id.text1);
                                ArrayAdapterWithIcons listAdapter = (ArrayAdapterWithIcons) parent.getAdapter();
                                listAdapter.setSelectedItems(selected);
                                listAdapter.notifyDataSetChanged();
                                listAdapter.updateListItem(position, textView);
                            }
                        }
                );

                mListAdapterDialog.show();
            }
        });


        /**
         * Coffee Origin
         */
        TextView coffeeOriginText = getWindow().getDecorView().findViewById(R.id.coffee_origin);
        // Origins work like varieties, using slot 2, the ORIGINS array and the same limit of three
        // choices.
        final String[] sortedOrigins = mSortedOrigins.keySet().toArray(new String[mSortedOrigins.size()]);

        String os = mCoffee[2].toString();

        if(os.contains(",")) {

            StringBuilder ob = new StringBuilder();
            String[] originIds = os.split(",");
            for(int i = 0; i < originIds.length; i++) {
                int originId = Integer.parseInt(originIds[i]);
                String originType = sortedOrigins[ArrayHelper.getPosFromStringArray(sortedOrigins, CoffeeTypes.ORIGINS[originId])] + ", ";
                ob.append(originType);

                String origins = ob.toString();
                coffeeOriginText.setText(origins.substring(0, origins.length() - 2));
            }

        } else {
            int originId = StringHelper.getNumericIntegerValue(os, 0);
            String originType = CoffeeTypes.ORIGINS[originId];
            coffeeOriginText.setText(originType);
        }

        coffeeOriginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String os = mCoffee[2].toString();
                final ArrayList<Integer> origins = new ArrayList<>();

                if(os.contains(",")) {
                    String[] originIds = os.split(",");
                    for(int i = 0; i < originIds.length; i++) {
                        origins.add(StringHelper.getNumericIntegerValue(originIds[i], 0));
                    }
                } else {
                    origins.add(StringHelper.getNumericIntegerValue(os, 0));
                }

                boolean[] originArray = new boolean[sortedOrigins.length];
                for (int i = 0; i < origins.size(); i++) {
                    originArray[ArrayHelper.getPosFromStringArray(sortedOrigins, CoffeeTypes.ORIGINS[origins.get(i)])] = true;
                }

                mListAdapterDialog = AlertHelper.createAlertDialogWithMultiChoiceListAdapter(
                        CoffeeActivity.this,
                        "Coffee origin",
                        null,
                        sortedOrigins,
                        originArray,
                        null,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View selectedItemView, int position, long id) {

                                String key = parent.getItemAtPosition(position).toString();
                                int newId = mSortedOrigins.get(key).getId();

                                // Same toggle rule as varieties: an unselected origin is added
                                // only while fewer than three are chosen, and a selected one is
                                // removed by its position.
                                if(!origins.contains(newId)) {
                                    if(origins.size() < 3)
                                        origins.add(newId);
                                } else {
                                    int pos = origins.indexOf(newId);
                                    origins.remove(pos);
                                }

                                mCoffee[2] = ArrayHelper.integerArrayToString(origins);
                                Log.v(TAG, "origins=" + origins);

                                boolean[] selected = new boolean[sortedOrigins.length];
                                StringBuilder o = new StringBuilder();

                                if(origins.isEmpty()) {
                                    coffeeOriginText.setText("Unknown");
                                } else {
                                    for (int i = 0; i < origins.size(); i++) {
                                        int pos = ArrayHelper.getPosFromStringArray(sortedOrigins, CoffeeTypes.ORIGINS[origins.get(i)]);
                                        String originType = sortedOrigins[pos] + ", ";
                                        o.append(originType);
                                        selected[pos] = true;

                                        String v = o.toString();
                                        coffeeOriginText.setText(v.substring(0, v.length() - 2));
                                    }
                                }

                                Log.v(TAG, "selected=" + Arrays.toString(selected));

                                TextView textView = selectedItemView.findViewById(android.R.id.text1);
                                ArrayAdapterWithIcons listAdapter = (ArrayAdapterWithIcons) parent.getAdapter();
                                listAdapter.setSelectedItems(selected);
                                listAdapter.notifyDataSetChanged();
                                listAdapter.updateListItem(position, textView);
                            }
                        }
                );

                mListAdapterDialog.show();
            }
        });

        /**
         * Coffee Link
         */
        TextView coffeeLinkTextView = getWindow().getDecorView().findViewById(R.id.coffee_link);
        final String coffeeLink = mCoffee[12].toString();

        // Only the host is shown; the placeholder - or text without a scheme has no host and reads
        // Not Available.
        String url = Uri.parse(coffeeLink).getHost();
        coffeeLinkTextView.setText(url == null ? "Not Available" : url);

        final String[] buttons = {
              "Ok",
              "Cancel",
              "Visit"};

        coffeeLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputDialog urlInput = new TextInputDialog(
                        CoffeeActivity.this,
                        "Enter URL",
                        buttons,
                        new TextInputDialog.TextInputDialogListener() {
                            @Override
                            public void onOK(String url) {
                                // Unlike the other fields, the link is written to the database at
                                // once by id; an UPDATE on a row that does not exist yet changes
                                // nothing, so for an unsaved new bean only mCoffee[12] holds it
                                // until save.
                                url = url.equals("") ? "-" : url;
                                // Quotes are doubled so the link stays a single SQL string literal.
                                String statement = "UPDATE coffee" +
                                        " SET coffee_link = '" + url.replace("'", "''") + "'" +
                                        " WHERE coffee_id = " + mCoffeeId + ";";
                                mCoffeeDatabase.executeSQL(statement);
                                mCoffee[12] = url;
                                initOnClickListeners();
                            }

                            @Override
                            public void onCancel(String input) {
                                // Do nothing
                            }

                            @Override
                            public void onOther(String url) {
                                // Opens the text currently in the dialog with any app that handles
                                // ACTION_VIEW; when none is installed the
                                // ActivityNotFoundException is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.w(TAG, "No activity can open " + url, e);
                                }
                            }

                        });
                urlInput.setInputText(coffeeLink.equals("-") ? "" : coffeeLink).show();
            }
        });
    }

    private void getAutoCompleteValues() {
        // Collects up to 30 distinct producer values, ordered by coffee_name, for the producer
        // autocomplete; column 0 of each returned row is the producer.
        List<Object[]> producers = mCoffeeDatabase.getCoffees("SELECT DISTINCT coffee_producer FROM coffee ORDER BY coffee_name ASC LIMIT 30;");
        String[] rs = new String[producers.size()];

        for(int i=0; i<producers.size(); i++) {
            String producer = producers.get(i)[0].toString();
            Log.v(TAG, "/AUTO_COMPLETE " + producer);
            rs[i] = producer;
        }

        mCoffeeProducers = rs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activities, menu);
        mToolbarMenu = menu;

        // Hides the third item of the inflated menu; positions follow the item order in
        // menu_activities.
        int posFavorite = 2;

        menu.getItem(posFavorite).setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Save writes the record but does not finish the activity.
        if(id == R.id.action_save) {
            updateDatabase();
            return  true;
        }

        if (id == R.id.action_delete) {

            // Only ids from 8000 up, the range allocated for new beans in onCreate, can be
            // deleted; for lower ids the tap is consumed with no dialog.
            if(mCoffeeId >= 8000) {
                AlertHelper.createAlertDialog(this, "Delete this coffee?", "Delete", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Find new active bean if necessary.
                        if (mPreferenceHelper.getInt("pref_selected_coffee_id", 1) == mCoffeeId) {
                            // Deleted coffee is currently active, reset to default coffee.
                            mPreferenceHelper.putInt("pref_selected_coffee_id", 1);
                        }

                        // Delete coffee.
                        mCoffeeDatabase.deleteCoffee(mCoffeeId);

                        // End coffee view.
                        dialog.dismiss();
                        endActivity(mIntentHasData);
                    }
                });
            }

            return true;
        }

        if (id == R.id.action_share) {
            showShareCoffeePopup();
            return true;
        }

        if (id == R.id.action_take_photo) {
            Intent intent = new Intent(CoffeeActivity.this, CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
            // mCoffee is an Object[], which is Serializable, so it travels as a Serializable extra
            // together with the id.
            intent.putExtra("EXTRA_COFFEE", mCoffee);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a three-button popup: the first two share the radar as a taste chart, passing the
     * record or null, and the third writes the record as an .elog file and mails it.
     */
    private void showShareCoffeePopup() {
        // Skipped while the activity is finishing, so no popup is shown over a closing window.
        if (!isFinishing()) {

            // Get Beans details.
            String coffeeName = mCoffee[1].toString();
            String coffeeProducer = mCoffee[6].toString();
            String coffeeInfo = (coffeeName.equals("-") ? "Unknown beans" : coffeeName) + ", " +
                    (coffeeProducer.equals("-") ? "Unknown producer" : coffeeProducer) + ".";

            final AlertPopup alertPopup = new AlertPopup(this, false);
            alertPopup.setImage(R.drawable.ic_help_beans_24dp);
            alertPopup.setTitle(coffeeName.equals("-") ? "Unknown beans" : coffeeName);
            alertPopup.setMessage(coffeeProducer.equals("-") ? "Unknown producer" : coffeeProducer);
            alertPopup.setButtonText(0, "Taste profile");
            alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareHelper.shareTasteChart(CoffeeActivity.this, mRadarView, mCoffee, false);
                    alertPopup.hide();
                    mAlertPopup = null;
                }
            });

            alertPopup.setButtonText(1, "Taste profile (web)");
            alertPopup.setButtonOnClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareHelper.shareTasteChart(CoffeeActivity.this, mRadarView, null, false);
                    alertPopup.hide();
                    mAlertPopup = null;
                }
            });

            alertPopup.setButtonText(2, "Send beans");
            alertPopup.setButtonOnClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each slot followed by |, the format onCreate splits on import; 23 slots give
                    // 23 fields there because split drops the trailing separator.
                    String content = "";
                    for (int i = 0; i < mCoffee.length; i++)
                        content += mCoffee[i].toString() + "|";
                    try {
                        ShareHelper.createCachedFile(CoffeeActivity.this, "CoffeeBeans.elog", content);
                        ShareHelper.sendEmail(CoffeeActivity.this, null, coffeeInfo, "Click on the file below to import the coffee beans to your Espresso Log library.", "CoffeeBeans.elog");
                    } catch (IOException e) { /* Ignore. */ }
                    alertPopup.hide();
                    mAlertPopup = null;
                }
            });

            // Kept only once fully set up, so onDestroy can hide it if the activity closes while
            // it is open.
            this.mAlertPopup = alertPopup;
            alertPopup.show();
        }
    }

    /**
     * Shows the six axes from mRadarData without reference data and with interaction enabled,
     * tints both SeekBar drawables with the app colour using SRC_IN, then links slider and radar
     * through setTarget.
     */
    public void initRadarChart() {
        mRadarView = findViewById(R.id.radar);
        mRadarView.setReferenceData(null);
        mRadarView.setData(mRadarData);
        mRadarView.setInteractive(true);

        mSeekBar = findViewById(R.id.radar_slider);
        mSeekBar.getProgressDrawable().setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(this, R.color.colorAppDefaultLight), BlendMode.SRC_IN));
        mSeekBar.getThumb().setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(this, R.color.colorAppDefaultLight), BlendMode.SRC_IN));


        setTarget(mRadarView);

        // Listen for changes of views layout.
        ViewTreeObserver viewTreeObserver = mRadarView.getViewTreeObserver();
        // Runs after the first layout pass and removes itself first, since changing the layout
        // params triggers another layout; the height becomes 80% of the screen width, 864 pixels
        // on a 1080-pixel-wide screen.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Remove the listener first. Important!
                mRadarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams lp = mRadarView.getLayoutParams();
                int width = CoffeeActivity.getScreenWidth();
                lp.height = Math.round(width * 0.8f);
                mRadarView.setLayoutParams(lp);

            }
        });
    }

    /**
     * Set RadarView for which SeekBar should be used to control SelectedValue.
     *
     * @param radarView <code>RadarView</code>
     */
    public void setTarget(RadarView radarView) {
        // Detaches the shared listener from the old radar before switching; otherwise the old view
        // would keep moving the slider.
        if (mRadarView != null && mRadarViewListener != null)
            mRadarView.removeRadarViewListener(mRadarViewListener);

        mRadarView = radarView;
        setupSeekBar();

        if (mRadarView != null) {

            if(mRadarViewListener == null)
                setupRadarViewListener();

            mRadarView.addRadarViewListener(mRadarViewListener);
            // Syncs the slider to whichever axis is currently selected on the new radar.
            setValue(mRadarView.getSelectedValue());
        }
    }

    private void setupSeekBar() {

        if (mRadarView != null) {
            // Progress runs 0 to 100 in steps of scale, so getMaxValue must be between 1 and 100
            // to keep scale above 0. With a max of 5, scale is 20: dragging to 47 selects 47/20 =
            // 2 and snaps the thumb to 40; a max of 3 gives scale 33 and a top position of 99.
            final int scale = 100 / mRadarView.getMaxValue();
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled, which also keeps the snapping setProgress call,
                    // reported with fromUser false, from feeding back into the radar.
                    if (fromUser) {
                        int newValue = Math.round(progress / scale);
                        mRadarView.setSelectedValue(newValue);
                        seekBar.setProgress((progress / scale) * scale);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Each key press moves exactly one radar step.
            mSeekBar.setKeyProgressIncrement(scale);
            mSeekBar.setMax(100);
            mSeekBar.setProgress(mRadarView.getSelectedValue() * scale);
            // Enabled only while the radar accepts input; onInteractiveModeChanged keeps this in
            // step afterwards.
            mSeekBar.setEnabled(mRadarView.isInteractive());
        } else {
            // Without a radar the slider loses its listener, so dragging it changes nothing.
            mSeekBar.setOnSeekBarChangeListener(null);
        }

    }

    private void setupRadarViewListener() {
        mRadarViewListener = new RadarView.RadarViewListener() {
            @Override
            public void onDataChanged(ArrayList<RadarHolder> holders) {
                // When data changes the slider follows the selected axis; with no axes it is reset
                // through value 0.
                if (holders.isEmpty()) {
                    onSelectedItemChanged(0, null, 0);
                } else {
                    int index = mRadarView.getSelectedIndex();
                    RadarHolder holder = holders.get(index);
                    onSelectedItemChanged(index, holder.name, holder.value);
                }
            }

            @Override
            public void onSelectedItemChanged(int index, String label, int value) {
                setValue(value);
            }

            @Override
            public void onSelectedValueChanged(int value) {
            }

            // A new maximum changes scale, so the slider mapping is rebuilt.
            @Override
            public void onMaxValueChanged(int maxValue) {
                setupSeekBar();
            }

            @Override
            public void onInteractiveModeChanged(boolean interactive) {
                mSeekBar.setEnabled(interactive);
            }

            @Override
            public void onTouchEvent(int status, int parent) {
                clearScreen();

                // Any touch first drops focus and the keyboard; status 2 also opens help section 5
                // at the paragraph the radar reports.
                if(status == 2) {
                    Intent intent = new Intent(CoffeeActivity.this, HelpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("EXTRA_HIDE_MENU", true);
                    intent.putExtra("EXTRA_SECTION", 5);
                    intent.putExtra("EXTRA_PARAGRAPH", parent);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Inverse of the slider mapping: value 3 with a max of 5 sets progress 60.
     */
    private void setValue(int value) {
        if (mRadarView != null) {
            final int scale = 100 / mRadarView.getMaxValue();
            mSeekBar.setProgress(scale * value);
        }
    }

    /**
     * Each dialog id maps to one record slot; the checks are independent ifs, so an unknown id
     * only triggers the rebind. Integer slots truncate the float, so 92.7 stores 92, while dose
     * and yield keep the Float.
     */
    @Override
    public void onNumberPickerDialogPositiveButtonClick(int dialogId, float value) {

        // Blend Ratio
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BLEND_RATIO) {
            Log.i(TAG, "Blend ratio: " + String.format("%.1f", value));
            mCoffee[5] = (int)value;
        }

        // Brew Dose
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_DOSE) {
            Log.i(TAG, "Brew dose: " + String.format("%.1f", value));
            mCoffee[13] = value;
        }

        // Brew Yield
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_YIELD) {
            Log.i(TAG, "Brew yield: " + String.format("%.1f", value));
            mCoffee[15] = value;
        }

        // Score
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_COFFEE_SCORE) {
            Log.i(TAG, "Coffee score: " + String.format("%d", (int)value));
            mCoffee[9] = (int)value;
        }

        // Temperature
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_TEMPERATURE) {
            Log.i(TAG, "Brew temperature: " + String.format("%d", (int)value));
            mCoffee[16] = (int)value;
        }

        // Length
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_TIME) {
            Log.i(TAG, "Extraction Length: " + String.format("%d", (int)value));
            mCoffee[18] = (int)value;
        }


        initOnClickListeners();
    }

    /**
     * Default EventBus subscriber, delivered on the posting thread. Mode 1 with types 1, 2 or 3
     * passes the saved scroll position back in an OnScrollEvent and closes the screen; other
     * events, including the mode 1 type 4 event this class posts on save, are ignored.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] extra = event.info;
        int mode = Integer.parseInt(extra[0].toString());
        int type = Integer.parseInt(extra[1].toString());

        if(mode == 1) {

            if(type == 1 || type == 2 || type == 3) {
                Object[] scroll = { mLastScrollPosition };
                EventBus.getDefault().post(new ApplicationEvent.OnScrollEvent(scroll));
                endActivity(mIntentHasData);
            }
        }
    }

    private void endActivity(boolean hasData) {
        if(hasData) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * Reads the system display metrics in pixels, which describe the whole display rather than
     * this window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
