/*
 * Shows one brew log entry so it can be viewed and edited. onCreate either builds a new 34-slot
 * log array from intent extras, live sensor readings and the selected coffee and grinder, or loads
 * a stored row by its timestamp. It then lays out either a portrait form with a radar taste chart
 * or a landscape sensor line chart. The mLog array is the shared state: form listeners,
 * number-picker callbacks and EventBus sensor and NFC events write into its slots and then call
 * initOnClickListeners to redraw the form. Only the save menu action persists the array, through
 * updateDatabase.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xml.sax.XMLReader;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.CoffeeCellar;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.NfcReader;
import se.jalnobex.espressolog.android.NotificationHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.SensorData;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.WebService;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.CustomEditText;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.LiveLineChart;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;
import se.jalnobex.espressolog.android.ui.extractions.BrewControlActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrinderTypes;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;

/**
 * Receives two kinds of callbacks: positive number-picker results arrive in
 * onNumberPickerDialogPositiveButtonClick, and value-type changes from the line chart arrive in
 * onDataChanged(Object[]). Both end by refreshing views, so they assume the matching layout is
 * currently inflated.
 */
public class LogActivity extends AppCompatActivity implements CustomNumberPickerDialogFragment.OnDialogInteractionListener, LiveLineChart.LiveLineChartListener {
    private static final String TAG = LogActivity.class.getSimpleName();

    /**
     * mScaleChart is only created when the landscape layout is built. loadDataForValueType,
     * loadDataSeriesForValueType and shareChartWithFormat all dereference it, so they must run
     * after a landscape createContentViewWithAppOrientation.
     */
    private LiveLineChart mTempChart, mScaleChart;
    private LogsDatabase mLogsDatabase;
    private GrindersDatabase mGrindersDatabase;
    private CoffeeDatabase mCoffeeDatabase;
    private WebService mWebService;
    private View mRootView;
    private RadarView mRadarView;
    private NfcReader mNfcReader;
    private PreferenceHelper mPreferenceHelper;

    /**
     * These are positional rows from the databases: mLog follows the slot layout written out in
     * onCreate, and mCoffee and mGrinder are read by fixed indexes. mRefLog is the most recent log
     * for the same coffee and grinder and is used only as reference data for combined charts; it
     * may be null.
     */
    private Object[] mRefLog, mLog, mGrinder, mCoffee;
    private AlertDialog mListAdapterDialog;

    /**
     * Records the orientation last applied by onConfigurationChanged; onCreate always starts from
     * portrait regardless of this value.
     */
    private int mRootViewOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Reference series drawn as an extra chart set. It is cleared whenever a value-type button is
     * tapped and is filled only by the long-press combined views, so it never outlives the view
     * that loaded it.
     */
    private String[] mRefValueTypeData = null;

    private SeekBar mSeekBar;
    private RadarView.RadarViewListener mRadarViewListener;

    /**
     * Defaults only; onCreate overwrites the coffee and grinder ids in both branches, and for a
     * new log it fills macro, micro and timer from the last grind setting used for this coffee and
     * grinder.
     */
    private int mCoffeeId = 1;
    private int mGrinderId, mGrinderMacro = 0, mGrinderMicro = 0;
    private float mGrinderTimer = 5;

    /**
     * Seven cupping scores: index 0 maps to log slot 18, and indexes 1 to 6 are the six radar axes
     * stored in slots 19 to 24. updateDatabase copies radar values into indexes 1 to 6 and then
     * all seven into mLog.
     */
    private int[] mCuppingProtocol = { 3, 3, 3, 3, 3, 3, 3 };
    private List<Object[]> mGrinders;
    private CoffeeCellar mCoffeeCellar;
    private AlertPopup mAlertPopup;
    private int mLastScrollPosition;

    // MENU ITEMS
    private Menu mToolbarMenu;

    // RADAR CHART DATA COLLECTION
    private ArrayList<RadarHolder> mRadarData = new ArrayList<RadarHolder>() {{
        // The initializer can read mCuppingProtocol because that field is declared earlier and
        // field initializers run top-down. Both onCreate branches replace this list anyway, so
        // these default scores of 3 are never displayed.
        add(new RadarHolder("Aroma", mCuppingProtocol[1]));
        add(new RadarHolder("Flavour", mCuppingProtocol[2]));
        add(new RadarHolder("Aftertaste", mCuppingProtocol[3]));
        add(new RadarHolder("Acidity", mCuppingProtocol[4]));
        add(new RadarHolder("Body", mCuppingProtocol[5]));
        add(new RadarHolder("Balance", mCuppingProtocol[6]));
    }};

    /**
     * Stays null unless the coffee's cupping string at mCoffee[8] splits into more than one
     * comma-separated part; a null reference means the radar draws no reference shape.
     */
    private ArrayList<RadarHolder> mReferenceRadarData = null;

    // LOGLINECHART VALUE TYPE (0 weight, 1 flow, 2 temperature, 3 pressure)
    private int mChartValueType = 1;
    /**
     * History and raw modes are kept mutually exclusive by the button_5 handlers: enabling history
     * clears raw, and the raw long-press is refused while history is shown.
     */
    private boolean mChartShowHistory = false;
    private boolean mChartShowRawValues = false;

    // LOGLINECHART POUR OVER MODE
    private boolean mPourOverModeEnabled = false;

    // FLAG TO NOTIFY THAT THIS IS A NEW LOG ITEM
    private boolean mIsNewLog = false;
    /**
     * The timestamp doubles as the log id: it is the database key for getLog, deleteLog and
     * updateLog, and it is the upper bound in the history query.
     */
    private long mLogTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The databases must exist before getLog below. The log timestamp defaults to -1 when the
        // extra is missing; a lookup that finds nothing forces new-log mode even when the insert
        // flag was false.
        mLogsDatabase = new LogsDatabase(LogActivity.this);
        mGrindersDatabase = new GrindersDatabase(LogActivity.this);
        mCoffeeDatabase = new CoffeeDatabase(LogActivity.this);
        mWebService = new WebService(LogActivity.this);
        mPreferenceHelper = new PreferenceHelper(this);
        mNfcReader = NfcReader.getInstance();

        // Registration is paired with unregister in onDestroy; the @Subscribe methods at the end
        // of the class only fire between those two calls.
        EventBus.getDefault().register(this);

        mIsNewLog = getIntent().getBooleanExtra("EXTRA_LOG_REQUEST_INSERT", false);
        mLogTimestamp = getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", -1);
        Object[] dbLog = mLogsDatabase.getLog(mLogTimestamp);
        if(dbLog == null)
            mIsNewLog = true;

        // When the activity is opened from a notification, that notification is cancelled by the
        // id passed in the extra, and the screen is locked to portrait, which keeps the landscape
        // chart from appearing.
        if("se.jalnobex.espressolog.ACTION_LOG_AVAILABLE".equals(getIntent().getAction())) {
            // Cancel notification for this log entry in NotificationManager of Android System
            NotificationHelper notificationHelper = new NotificationHelper(this);
            int id = getIntent().getIntExtra("EXTRA_ID", -1);
            if(id != -1) { notificationHelper.cancelNotification(id); }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The dose and yield extras default to -1, so the checks for values above zero further
        // down fall back to the coffee's default dose and yield. A missing duration falls back to
        // 0 ms unless the sensor analysis supplies a flow time.
        long extractionTime = getIntent().getLongExtra("EXTRA_LOG_DURATION", 0);
        float brewDose = getIntent().getFloatExtra("EXTRA_LOG_BREW_DOSE", -1);
        float brewYield = getIntent().getFloatExtra("EXTRA_LOG_BREW_YIELD", -1);

        String[] weights = null;
        String[] flowData = null;
        String[] temperatures = null;
        String[] pressure = null;

        // Series are read in the fixed order 0 weight, 1 flow, 2 temperature, 3 pressure, which is
        // the same order as the value types the chart uses and the order of the segments joined
        // below.
        SensorData sensors = SensorData.getInstance();
        if(sensors != null) {
            weights = sensors.getValues(0, true);
            flowData = sensors.getValues(1, true);
            temperatures = sensors.getValues(2, true);
            pressure = sensors.getValues(3, true);
        }

        // Any missing series becomes "-". With no sensors at all, the joined string is exactly
        // "-|-|-|-", the sentinel that the rest of the class compares against to mean that the log
        // has no sensor data.
        String weightsSensorData = weights != null ? ArrayHelper.stringArrayToString(weights) : "-";
        String flowSensorData = flowData != null ? ArrayHelper.stringArrayToString(flowData) : "-";
        String temperatureSensorData = temperatures != null ? ArrayHelper.stringArrayToString(temperatures) : "-";
        String pressureSensorData = pressure != null ? ArrayHelper.stringArrayToString(pressure) : "-";

        String sensorData = weightsSensorData + "|" + flowSensorData + "|"
                + temperatureSensorData + "|" + pressureSensorData;

        Log.v(TAG, "sensorData = " + sensorData);

        mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
        Log.w(TAG, "/POUR_OVER_ENABLED" + (mPourOverModeEnabled ? "YES" : "NO"));

        // Placeholder stored in slot 31 when no usable analysis exists. Later code reads and
        // writes numbered items of this comma list through BaristaHelper, with item 7 holding the
        // TDS value.
        String sensorDataBrief = "-,-,-,-,-,-,-,-,-,-";

        Object[] sensorDataAnalysis = null;

        // The preference chooses the analysis: pour-over mode uses getPourOverAnalysis, and
        // otherwise the espresso-style getBrewAnalysis runs without raw values.
        if(mPourOverModeEnabled) {
            sensorDataAnalysis = BaristaHelper.getPourOverAnalysis(this, sensorData, true);
        } else {
            sensorDataAnalysis = BaristaHelper.getBrewAnalysis(this, sensorData, false, false);
        }

        if(sensorDataAnalysis != null) {
            Log.v(TAG, "Analysis");
            // Slots 6, 7, 9 and 10 are formatted with %.1f and %d, so the analysis must hold
            // floating-point values in 6, 7 and 9 and an integer type in 10. Any other type makes
            // String.format throw.
            Log.v(TAG, String.format("%.1f s pre-infusion", sensorDataAnalysis[6]));
            Log.v(TAG, String.format("%.1f s flow", sensorDataAnalysis[7]));
            Log.v(TAG, String.format("%.1f s extraction", sensorDataAnalysis[9]));
            Log.v(TAG, String.format("%d spikes", sensorDataAnalysis[10]));

            // Use the measured flow time as extraction time and keep a brief of the analysis
            float flowTime = Float.parseFloat(sensorDataAnalysis[7].toString()) * 1000;
            // The flow time in slot 7 is in seconds and is scaled to ms, so 27.5 becomes 27500.
            // Only a positive flow time replaces the intent's extraction time and rebuilds the
            // brief; otherwise the dash placeholder is kept.
            if(flowTime > 0) {
                sensorDataBrief = "";
                extractionTime = (long) flowTime;
                // Copies analysis slots 6 to 12, seven values each followed by a comma, with "-"
                // for a null slot, and then appends "-,-". For example, 5.2, 27.5 and five nulls
                // give "5.2,27.5,-,-,-,-,-,-,-", nine fields in all.
                for(int i=6; i<13; i++) {
                    if(sensorDataAnalysis[i] != null) {
                        sensorDataBrief += sensorDataAnalysis[i].toString() + ",";
                    } else {
                        sensorDataBrief += "-,";
                    }
                }
                sensorDataBrief = sensorDataBrief + "-,-";
            }
        }

        // Kept so that onEvent(OnDatabaseEvent) can post it back before finishing, letting the
        // calling list scroll to the row that was opened.
        mLastScrollPosition = getIntent().getIntExtra("EXTRA_SCROLL_POSITION", 0);

        // Fetch grinders
        loadGrinders();

        // Load CoffeeCellar
        mCoffeeCellar = new CoffeeCellar(LogActivity.this);
        Log.v(TAG, "coffeeCellar" + mCoffeeCellar);

        // Get the selected coffee and grinder IDs
        int selectedCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        int selectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);

        if(mIsNewLog) {
            // Coffee
            Object[] coffeeDetails = mCoffeeDatabase.getCoffee(selectedCoffeeId);
            mCoffee = coffeeDetails;
            // Cupping info
            String cuppingInfo = coffeeDetails[8].toString();
            if(cuppingInfo.contains(",")) {
                String[] cupping = cuppingInfo.split(",");
                for(int i=0; i<7; i++) {
                    mCuppingProtocol[i] = Integer.parseInt(cupping[i]);
                }
            }
            // The radar list is rebuilt here because the field initializer captured the scores
            // before this coffee's cupping values were parsed.
            mRadarData = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", mCuppingProtocol[1]));
                add(new RadarHolder("Flavour", mCuppingProtocol[2]));
                add(new RadarHolder("Aftertaste", mCuppingProtocol[3]));
                add(new RadarHolder("Acidity", mCuppingProtocol[4]));
                add(new RadarHolder("Body", mCuppingProtocol[5]));
                add(new RadarHolder("Balance", mCuppingProtocol[6]));
            }};
            // Grinder
            Object[] grinderDetails = mGrindersDatabase.getGrinder(selectedGrinderId);
            mGrinder = grinderDetails;
            // Get last inserted ID
            Long lastId = mLogsDatabase.lastInsertedValueFromColumnInTable("log_id", "logs");
            Log.v(TAG, "Last inserted Id = " + lastId);

            // Returns macro, micro and timer as its first three slots; they are parsed as integers
            // and a float, so the grind setting for a new log continues from the previous shot
            // with this coffee and grinder.
            Object[] grinderSetting = mLogsDatabase.getLastGrinderSettingForCoffee(selectedGrinderId, selectedCoffeeId);
            Log.v(TAG, "Last grinder setting = " + Arrays.toString(grinderSetting));

            mGrinderMacro = Integer.parseInt(grinderSetting[0].toString());
            mGrinderMicro = Integer.parseInt(grinderSetting[1].toString());
            mGrinderTimer = Float.parseFloat(grinderSetting[2].toString());

            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(CalendarHelper.dateFromJavaTimestamp(mLogTimestamp));
            // Set defaults for new log item
            float defaultBrewDose = Float.parseFloat(mCoffee[13].toString());
            float defaultBrewYield = Float.parseFloat(mCoffee[15].toString());

            if(brewDose > 0) {
                defaultBrewDose = brewDose;
            }
            if(brewYield > 0) {
                defaultBrewYield = brewYield;
            }
            // Template for a new log. Pour-over mode sets brew method 9 and drink type 9;
            // otherwise it sets brew method 3 and drink type 1. Slots 18 to 24 are copied from the
            // cupping array and are overwritten again by updateDatabase. The timestamp in slot 0
            // is also the row key.
            mLog = new Object[] {
                    mLogTimestamp,                  // 0: Timestamp
                    strDate,                        // 1: Date
                    0,                              // 2
                    mPourOverModeEnabled ? 9 : 3,   // 3: Brew Method
                    defaultBrewDose,                // 4: Brew dose (g)
                    0,                              // 5
                    defaultBrewYield,               // 6: Brew yield (g)
                    93.0,                           // 7
                    0,                              // 8
                    extractionTime,                 // 9: Extraction time (ms)
                    "-",                            // 10
                    selectedCoffeeId,               // 11: Coffee
                    coffeeDetails[10].toString(),   // 12: Roast Date
                    !mPourOverModeEnabled ? 1 : 9,  // 13: Drink type
                    selectedGrinderId,              // 14: Grinder ID
                    mGrinderMacro,                  // 15: Grind setting (macro)
                    mGrinderMicro,                  // 16: Grind setting (micro)
                    mGrinderTimer,                  // 17: Grinder timer (s)
                    mCuppingProtocol[0],            // 18: Cupping
                    mCuppingProtocol[1],            // 19: Cupping aroma
                    mCuppingProtocol[2],            // 20: Cupping flavour
                    mCuppingProtocol[3],            // 21: Cupping aftertaste
                    mCuppingProtocol[4],            // 22: Cupping acidity
                    mCuppingProtocol[5],            // 23: Cupping body
                    mCuppingProtocol[6],            // 24: Cupping balance
                    "2,2,2,2,2",                    // 25
                    "2,2,2,2,2",                    // 26
                    "2,2,2,2,2",                    // 27
                    "0,0,0,0,0",                    // 28
                    "-",                            // 29: Brew tasting notes
                    "-",                            // 30
                    sensorDataBrief,                // 31: Sensor data analysis
                    sensorData,                     // 32: Sensor data
                    "-"                             // 33
            };
        } else {
            // Fetch data from database
            int logCoffeeId = Integer.parseInt(dbLog[11].toString());
            // Switching selectedCoffeeId to the stored coffee makes the reference log lookup below
            // use the coffee this log was brewed with, not the one currently selected in
            // preferences.
            selectedCoffeeId = logCoffeeId;
            Object[] coffeeDetails = mCoffeeDatabase.getCoffee(logCoffeeId);
            mCoffee = coffeeDetails;
            Log.v(TAG, "Coffee = " + Arrays.toString(coffeeDetails));

            int logGrinderId = Integer.parseInt(dbLog[14].toString());
            selectedGrinderId = logGrinderId;
            Object[] grinderDetails = mGrindersDatabase.getGrinder(logGrinderId);
            mGrinder = grinderDetails;
            // Existing logs take their radar scores from the stored slots 19 to 24, which
            // updateDatabase wrote from the radar values on the last save.
            mRadarData = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", Integer.parseInt(dbLog[19].toString())));
                add(new RadarHolder("Flavour", Integer.parseInt(dbLog[20].toString())));
                add(new RadarHolder("Aftertaste", Integer.parseInt(dbLog[21].toString())));
                add(new RadarHolder("Acidity", Integer.parseInt(dbLog[22].toString())));
                add(new RadarHolder("Body", Integer.parseInt(dbLog[23].toString())));
                add(new RadarHolder("Balance", Integer.parseInt(dbLog[24].toString())));
            }};

            mLog = dbLog;
        }

        Log.v(TAG, "Grinder = " + Arrays.toString(mGrinder));
        Log.v(TAG, "Log = " + Arrays.toString(mLog));

        // Looks up the latest log for this coffee and grinder pair. It can be null, and
        // loadReferenceDataForValueType checks for that before reading it.
        Object[] refLog = mLogsDatabase.getLastLogForCoffeeWithGrinder(selectedCoffeeId, selectedGrinderId, 1);
        mRefLog = refLog;

        mCoffeeId = selectedCoffeeId;
        mGrinderId = selectedGrinderId;

        // Reference cupping values of the coffee
        String[] cupping = mCoffee[8].toString().split(",");
        if(cupping.length > 1) {
            mReferenceRadarData = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", Integer.parseInt(cupping[1])));
                add(new RadarHolder("Flavour", Integer.parseInt(cupping[2])));
                add(new RadarHolder("Aftertaste", Integer.parseInt(cupping[3])));
                add(new RadarHolder("Acidity", Integer.parseInt(cupping[4])));
                add(new RadarHolder("Body", Integer.parseInt(cupping[5])));
                add(new RadarHolder("Balance", Integer.parseInt(cupping[6])));
            }};
        }

        // Logs without sensor data keep the activity from following the orientation sensor, so no
        // rotation to the landscape chart is triggered; onConfigurationChanged applies the same
        // sentinel test as a second guard.
        boolean hasSensorData = !mLog[32].toString().equals("-|-|-|-");
        Log.v(TAG, "/HAS_SENSOR_DATA " + (hasSensorData ? "YES" : "NO"));
        if(hasSensorData == false) {
            // No sensor data: ignore the orientation sensor
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The form is always built in portrait first; the landscape chart only appears after a
        // configuration change.
        createContentViewWithAppOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "ON_DESTROY");

        // Hides any popup still on screen and drops the reference, so a popup opened from a menu
        // or chart does not stay attached to a destroyed activity.
        if(mAlertPopup != null) {
            mAlertPopup.hide();
            mAlertPopup = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only switch layouts if the log contains sensor data
        boolean hasData = !mLog[32].toString().equals("-|-|-|-");
        if(!hasData) {
            return;
        }

        // Each switch re-inflates the whole layout. Edits survive because every form listener
        // writes into mLog straight away and the rebuilt views are filled from mLog.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRootViewOrientation = Configuration.ORIENTATION_LANDSCAPE;
            createContentViewWithAppOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRootViewOrientation = Configuration.ORIENTATION_PORTRAIT;
            createContentViewWithAppOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Inflates the layout for the given orientation and wires it up. Portrait gets the editable
     * form and the radar chart; landscape gets the sensor line chart and its value-type buttons.
     * It runs again on every rotation, so all listeners are recreated each time.
     */
    private void createContentViewWithAppOrientation(int orientation) {
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_log);
        } else {
            setContentView(R.layout.activity_log_landscape);
        }

        // Clicking the background clears focus and hides the keyboard
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearScreen();
                // Also turns the radar back to position 0. This relies on mRadarView having been
                // set by a portrait build, because the landscape layout does not set it.
                mRadarView.turnTo(0);
            }
        });
        mRootView = contentView;

        // The toolbar lookup is null-checked because a layout may not contain a toolbar. The close
        // button finishes the activity without saving; unsaved changes to mLog are discarded.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            toolbar.setPadding(4, 0, 0, 0);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete the exported image before closing
                    IOHelper.deleteFile(LogActivity.this, "/Exports/", String.format("EL_TC_1080_%d.jpeg", 0));
                    finish();
                }
            });
        }

        // Portrait wires the form fields and the radar. Landscape builds the chart instead, so
        // mRadarView and mSeekBar keep whatever a previous portrait build left in them.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Set all the click listeners on the views
            initOnClickListeners();

            // Set the radar chart data and event listeners
            initRadarChart();
        } else {
            // Load the chart for landscape orientation
            mScaleChart = new LiveLineChart(this, contentView, R.id.scale_chart);
            mScaleChart.setVisibleXRange(30000);
            mScaleChart.setScaleable(true);
            mScaleChart.setConfiguration(1);
            mScaleChart.setColorSet(0);

            // Load rest of chart data
            mChartShowHistory = false;
            // History and reference data are reset on every rebuild, so landscape always opens on
            // the single-log view of the value type last chosen. The 450 is passed as the duration
            // argument to addValues.
            mRefValueTypeData = null;
            loadDataForValueType(mChartValueType, 450);

            // Setup event listeners
            Button button_1 = contentView.findViewById(R.id.button_1);
            // Button labels map to value types as W 0, F 1, P 3 and T 2. Pressure is on button_3
            // and temperature on button_4, which is why the highlight checks compare button_3 with
            // 3 and button_4 with 2.
            button_1.setText(" W ");
            if(mChartValueType == 0) {
                button_1.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
            }
            Button button_2 = contentView.findViewById(R.id.button_2);
            button_2.setText(" F ");
            if(mChartValueType == 1) {
                button_2.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
            }
            Button button_3 = contentView.findViewById(R.id.button_3);
            button_3.setText(" P ");
            if(mChartValueType == 3) {
                button_3.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
            }
            Button button_4 = contentView.findViewById(R.id.button_4);
            button_4.setText(" T ");
            if(mChartValueType == 2) {
                button_4.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
            }
            Button button_5 = contentView.findViewById(R.id.button_5);
            button_5.setText("· · ·");
            if(button_1 != null) {
                // Every value-type tap follows the same steps: turn raw mode off, restore the F
                // and P labels that a long-press may have changed, drop the reference series,
                // highlight only this button, and redraw either four history logs or the single
                // log.
                button_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChartValueType = 0;
                        mChartShowRawValues = false;
                        button_2.setText(" F ");
                        button_3.setText(" P ");
                        mRefValueTypeData = null;
                        button_1.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.colorAppDefaultLight));
                        button_2.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_3.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_4.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        if(mChartShowHistory) {
                            loadDataSeriesForValueType(0, 4);
                        } else {
                            loadDataForValueType(0, 0);
                        }
                    }
                });
            }
            if(button_2 != null) {
                // Long-press on F turns into the combined weight and flow chart, type 6, but only
                // while flow is active and history is off. The reference series is loaded before
                // the data because loadDataForValueType draws mRefValueTypeData. Returning false
                // leaves the long-press unconsumed, so the release can still register as a normal
                // click.
                button_2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(mChartValueType != 1) {
                            return false;
                        }
                        if(!mChartShowHistory) {
                            button_2.setText(" WF ");
                            loadReferenceDataForValueType(6);
                            loadDataForValueType(6, 0);
                            return true;
                        }
                        return false;
                    }
                });
                button_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChartValueType = 1;
                        mChartShowRawValues = false;
                        button_2.setText(" F ");
                        button_3.setText(" P ");
                        mRefValueTypeData = null;
                        button_1.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_2.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.colorAppDefaultLight));
                        button_3.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_4.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        if(mChartShowHistory) {
                            loadDataSeriesForValueType(1, 4);
                        } else {
                            loadDataForValueType(1, 0);
                        }
                    }
                });
            }
            if(button_3 != null) {
                // Same pattern for P: while pressure is active and history is off, a long-press
                // shows the combined flow and pressure chart, type 7. mChartValueType stays 3, so
                // a later tap on P returns to pressure alone.
                button_3.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(mChartValueType != 3) {
                            return false;
                        }
                        if(!mChartShowHistory) {
                            button_3.setText(" FP ");
                            loadReferenceDataForValueType(7);
                            loadDataForValueType(7, 0);
                            return true;
                        }
                        return false;
                    }
                });
                button_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChartValueType = 3;
                        mChartShowRawValues = false;
                        button_2.setText(" F ");
                        button_3.setText(" P ");
                        mRefValueTypeData = null;
                        button_1.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_2.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_3.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.colorAppDefaultLight));
                        button_4.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        if(mChartShowHistory) {
                            loadDataSeriesForValueType(3, 4);
                        } else {
                            loadDataForValueType(3, 0);
                        }
                    }
                });
            }
            if(button_4 != null) {
                button_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChartValueType = 2;
                        mChartShowRawValues = false;
                        button_2.setText(" F ");
                        button_3.setText(" P ");
                        mRefValueTypeData = null;
                        button_1.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_2.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_3.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.textColorPrimary));
                        button_4.setTextColor(ContextCompat.getColor(LogActivity.this, R.color.colorAppDefaultLight));
                        if(mChartShowHistory) {
                            loadDataSeriesForValueType(2, 4);
                        } else {
                            loadDataForValueType(2, 0);
                        }
                    }
                });
            }
            if(button_5 != null) {
                // Long-press toggles raw values for the current single-log view. It is refused in
                // history mode, and it keeps the stored value type, so a combined chart currently
                // on screen is replaced by the plain chart for mChartValueType.
                button_5.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Raw values are not available for history data
                        if(mChartShowHistory) {
                            return false;
                        }
                        mChartShowRawValues = !mChartShowRawValues;
                        loadDataForValueType(mChartValueType, 0);
                        return true;
                    }
                });
                button_5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Combined charts (types 6 and 7) ignore the history toggle, so history is
                        // only offered for single value types.
                        if(mScaleChart.getValueType() == 6
                                || mScaleChart.getValueType() == 7) {
                            return;
                        }
                        // Example: with raw mode on and history off, the toggle sets history to
                        // true, but because raw mode was on, history is reset to false and raw is
                        // cleared. The tap therefore returns to the plain single-log chart instead
                        // of opening history.
                        mChartShowHistory = !mChartShowHistory;
                        // Reset mChartShowHistory if mChartShowRawValues is true
                        if(mChartShowRawValues) {
                            mChartShowHistory = false;
                        }
                        mChartShowRawValues = false;
                        button_5.setTextColor(ContextCompat.getColor(LogActivity.this,
                                mChartShowHistory ? R.color.colorAppDefaultLight : R.color.textColorPrimary));
                        if(mChartShowHistory) {
                            loadDataSeriesForValueType(mChartValueType, 4);
                        } else {
                            loadDataForValueType(mChartValueType, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills mRefValueTypeData from the reference log's sensor data for the requested type. It
     * returns without any change when there is no reference log, when its data is the "-|-|-|-"
     * sentinel, or when the analysis is null, and it keeps the previous value when no chart values
     * are produced.
     */
    private void loadReferenceDataForValueType(int valueType) {
        if(mRefLog == null || mRefLog[0] == null) {
            return;
        }

        // Combined charts (6, 7) use flow and pressure as reference
        if(valueType == 6) {
            // Combined types are reduced to their second series, so type 6 uses flow (1) and type
            // 7 uses pressure (3) as the reference line.
            valueType = 1;
        }
        if(valueType == 7) {
            valueType = 3;
        }

        String logSensorData = mRefLog[32].toString();

        if(!logSensorData.equals("-|-|-|-")) {

            // Pour-over handling is decided by the coffee's default yield in slot 15 being above
            // 150 g, not by the log's brew method; a 250 g default selects the pour-over analysis,
            // and an 18 g one selects the espresso analysis.
            boolean isPourOver = Float.parseFloat(mCoffee[15].toString()) > 150 ? true : false;

            Object[] sensorDataAnalysis = isPourOver
                    ? BaristaHelper.getPourOverAnalysis(this, logSensorData, false)
                    : BaristaHelper.getBrewAnalysis(this, logSensorData, false, false);
            if(sensorDataAnalysis == null) {
                return;
            }

            // Slot 4 of the analysis holds the measurement times. They are passed to
            // getSensorDataForValueType only for espresso; pour-over data is requested without
            // them.
            Long[] brewTimes = (Long[])sensorDataAnalysis[4];

            String[] chartValues = BaristaHelper.getSensorDataForValueType(valueType, logSensorData,
                    isPourOver ? null : brewTimes);
            if(chartValues != null) {
                mRefValueTypeData = chartValues;
            }
        }
    }

    /**
     * Draws the chart for this log alone: it sets the titles and the no-data text, resets the
     * chart, runs the analysis for the log's brew method, adds the primary series, any second
     * series, raw series and reference series, and writes the legend. The duration argument goes
     * straight to addValues and addRawValues.
     */
    private void loadDataForValueType(int valueType, int durationInMilliseconds) {
        long timestampShot = Long.parseLong(mLog[0].toString());
        String roastAgeDays = BaristaHelper.getShortCoffeeAge(mLog[12].toString(), timestampShot, "");
        String coffeeAge = BaristaHelper.getCoffeeAge(mLog[12].toString(), timestampShot);

        // Collect brew information
        String coffeeName = mCoffee[1].toString();
        String coffeeLabel = mCoffee[6].toString();

        // "-" is the empty marker in stored rows, so it is replaced with readable fallbacks before
        // being shown in the title.
        coffeeName = coffeeName.equals("-") ? "Unknown beans" : coffeeName;
        coffeeLabel = coffeeLabel.equals("-") ? "Unknown producer" : coffeeLabel;

        float brewDose = Float.parseFloat(mLog[4].toString());
        float brewYield = Float.parseFloat(mLog[6].toString());
        int brewMethod = Integer.parseInt(mLog[3].toString());
        // The recipe mode argument is 1 for pour-over (method 9) and 0 for anything else.
        String brewRecipe = BaristaHelper.getBrewRecipe(brewDose,
                brewYield, null, brewMethod == 9 ? 1 : 0, true);

        Spannable spannableTitle = StringHelper.horizontalChartTitle(this,
                coffeeName + " \u2022 " + coffeeLabel + " \u2022 " + coffeeAge);

        TextView scaleChartTitle = getWindow().getDecorView().findViewById(R.id.scale_chart_title);
        scaleChartTitle.setText(spannableTitle);

        mScaleChart.setBrewMethod(brewMethod);
        mScaleChart.setValueType(valueType);
        mScaleChart.setColorSet(0);
        mScaleChart.setDescription(R.color.md_clear_1000, "");

        String weightValueAxisName = "Weight  •  g";
        String flowValueAxisName = "Flow  •  mL/s";
        String temperatureValueAxisName = "Temperature  •  °C";
        String pressureValueAxisName = "Pressure  •  bar";

        String rightAxisYValueText = "";

        // Pour over analysis always uses raw values
        boolean showRawValues = mChartShowRawValues;
        if(brewMethod == 9) {
            showRawValues = true;
        }
        // Types 6 and 7 leave the right-axis title empty and switch to colour sets 2 and 3. Type 7
        // also forces raw values on for the analysis and for the second series.
        switch(valueType) {
            case 0:
                mScaleChart.setNoDataText("No Weight Data");
                rightAxisYValueText = weightValueAxisName;
                break;
            case 1:
                mScaleChart.setNoDataText("No Flow Data");
                rightAxisYValueText = flowValueAxisName;
                break;
            case 2:
                mScaleChart.setNoDataText("No Temperature Data");
                rightAxisYValueText = temperatureValueAxisName;
                break;
            case 3:
                mScaleChart.setNoDataText("No Pressure Data");
                rightAxisYValueText = pressureValueAxisName;
                break;
            case 6:
                mScaleChart.setNoDataText("No Sensor Data");
                mScaleChart.setColorSet(2);
                break;
            case 7:
                mScaleChart.setNoDataText("No Sensor Data");
                mScaleChart.setColorSet(3);
                showRawValues = true;
                break;
        }

        spannableTitle = StringHelper.horizontalChartTitle(this,
                rightAxisYValueText);

        TextView scaleChartTitleRight = getWindow().getDecorView().findViewById(R.id.scale_chart_title_right);
        scaleChartTitleRight.setText(spannableTitle);

        TextView scaleChartLegend = getWindow().getDecorView().findViewById(R.id.scale_chart_legend);

        // The reset must come before the filled-set setting and any addValues call, because each
        // call of this method rebuilds the chart from nothing.
        mScaleChart.reset();

        // Set filled sets
        if(valueType == 6 && brewMethod == 9) {
            // In the combined weight and flow chart for pour-over, series 0 (weight) is drawn
            // filled.
            mScaleChart.setFilledSets(new int[] { 0 });
        }

        SpannableStringBuilder brewRecipeSpannable = new SpannableStringBuilder();

        String sensorDataString = mLog[32].toString();
        Object[] sensorDataAnalysis = null;

        // Analysis: [4], [5] Long[] times, [6] pre-infusion (s), [7] flow (s), [9] extraction (s),
        // [10] spikes, [13] Long[] bloom times (pour over)
        switch(brewMethod) {
            // Only methods 3 and 9 get an analysis. Any other brew method leaves it null, so the
            // else branch blanks the legend and no series is drawn.
            case 3:
                // showRawValues is true when type 7 is shown, while mChartShowRawValues reflects
                // only the user's raw toggle, so the analysis can tell a forced raw view apart
                // from a requested one.
                sensorDataAnalysis = BaristaHelper.getBrewAnalysis(this, sensorDataString,
                        showRawValues, mChartShowRawValues);
                break;
            case 9:
                sensorDataAnalysis = BaristaHelper.getPourOverAnalysis(this, sensorDataString, true);
                break;
        }

        if(sensorDataAnalysis != null) {
            Log.v(TAG, "Analysis");
            Log.v(TAG, String.format("%.1f s pre-infusion", sensorDataAnalysis[6]));
            Log.v(TAG, String.format("%.1f s flow", sensorDataAnalysis[7]));
            Log.v(TAG, String.format("%.1f s extraction", sensorDataAnalysis[9]));
            Log.v(TAG, String.format("%d spikes", sensorDataAnalysis[10]));

            Long[] measurementTimes = (Long[])sensorDataAnalysis[4];
            Long[] timesArray = (Long[])sensorDataAnalysis[5];

            // Index of the second series for combined charts
            int index = -1;
            // Flow & pressure chart
            if(valueType == 7) {
                // valueType is reused as the index of the primary analysis series: type 7 draws
                // flow as primary with pressure (3) as second, and type 6 draws weight with flow
                // (1) as second. The raw-data lookup below also uses this remapped index.
                valueType = 1;
                index = 3;
            }
            // Weight & flow chart
            if(valueType == 6) {
                valueType = 0;
                index = 1;
            }
            if(sensorDataAnalysis[valueType] != null) {
                String roastDateString = roastAgeDays.equals("") ? "" : " +" + roastAgeDays;

                // Legend example: a dose of 18 with macro 2 and micro 5 gives "18.0g 2•5 (" plus
                // grinder slot 3 and ")", then " +" and the roast age when one is known, followed
                // by three spaces.
                String legend = String.format("%.1fg ", brewDose)
                        + mLog[15].toString()
                        + "•" + mLog[16].toString()
                        + " (" + mGrinder[3] + ")" + roastDateString + "   ";

                // The span length is measured before the newline is appended, so the colour and
                // monospace spans cover only the legend text.
                int markLength = legend.length();

                brewRecipeSpannable.append(legend + "\n");

                brewRecipeSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorPrimary)), 0, markLength, 0);
                brewRecipeSpannable.setSpan(new TypefaceSpan(Typeface.MONOSPACE), 0, markLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                String chartDescription = brewRecipe + "  •  ";
                // The description reads pre-infusion → extraction | flow. For example, slots 6.0,
                // 33.0 and 27.0 format as "6 → 33  |  27 s" after the recipe text.
                chartDescription += String.format("%.0f → %.0f  |  %.0f s", sensorDataAnalysis[6],
                        sensorDataAnalysis[9], sensorDataAnalysis[7]);

                String[] data = (String[])sensorDataAnalysis[valueType];

                // The primary series is set 0. A second series is only added for combined charts
                // (index > 0, since -1 means none), as set 1, and it receives the whole analysis
                // only when raw values are shown.
                mScaleChart.addValues(data, 10, durationInMilliseconds, 0,
                        chartDescription, null);
                if(index > 0) {
                    String[] secondData = (String[])sensorDataAnalysis[index];
                    if(secondData != null) {
                        mScaleChart.addValues(secondData, 10, durationInMilliseconds, 1,
                                chartDescription, showRawValues ? sensorDataAnalysis : null);
                    }
                }
                if(mChartShowRawValues) {
                    // The raw segment is chosen from the "w|f|t|p" string by the remapped index
                    // and split on ";". A "-" segment means that sensor recorded nothing, so no
                    // raw series is added.
                    String rawData = sensorDataString.split("\\|")[valueType];

                    if(!rawData.equals("-")) {
                        String[] rawValues = rawData.split(";");
                        mScaleChart.addRawValues(rawValues, 2, durationInMilliseconds, 1, null, measurementTimes, timesArray);
                    }
                }
                // Reference points go into set 2 with duration 0 and no timing arrays.
                if(mRefValueTypeData != null) {
                    // Draw chart reference points
                    mScaleChart.addRawValues(mRefValueTypeData, 6, 0, 2, null, null, null);
                }

                scaleChartLegend.setText(brewRecipeSpannable);

                // Only single-series charts get a description: pour-over logs show the bloom
                // window when the analysis has a slot 13 holding at least four times, and raw mode
                // shows "RAW DATA".
                if(index < 0) {
                    if(!mChartShowRawValues) {
                        if(brewMethod == 9) {

                            if(sensorDataAnalysis.length > 13) {
                                Long[] bloomTimes = (Long[])sensorDataAnalysis[13];

                                if(bloomTimes.length > 3) {
                                    // Bloom times are in ms and are taken relative to entry 0. For
                                    // example, entries 0, 2 and 3 of 1000, 6000 and 41000 give
                                    // "BLOOM • 5 ➞ 40 | 35 s".
                                    long bloomStart = (bloomTimes[2] - bloomTimes[0]) / 1000;
                                    long bloomEnd = (bloomTimes[3] - bloomTimes[0]) / 1000;
                                    String description = String.format("BLOOM • %d ➞ %d | %d s",
                                            bloomStart, bloomEnd,
                                            bloomEnd - bloomStart);
                                    mScaleChart.setDescription(R.color.textColorPrimary, description);
                                }
                            }
                        }
                    } else {
                        mScaleChart.setDescription(R.color.textColorPrimary, "RAW DATA");
                    }
                }
            }
        } else {
            scaleChartLegend.setText("");
        }
    }

    /**
     * Overlays up to noOfLogs logs for the same coffee, each as its own coloured series with a
     * legend entry. The logs are this one and older ones, up to this log's timestamp, that have
     * sensor data, newest first, and in pour-over mode only method 9 logs are included.
     */
    private void loadDataSeriesForValueType(int valueType, int noOfLogs) {
        String coffeeName = mCoffee[1].toString();
        String coffeeLabel = mCoffee[6].toString();

        coffeeName = coffeeName.equals("-") ? "Unknown beans" : coffeeName;
        coffeeLabel = coffeeLabel.equals("-") ? "Unknown producer" : coffeeLabel;

        Spannable spannableTitle = StringHelper.horizontalChartTitle(this,
                coffeeName + " \u2022 " + coffeeLabel);

        TextView scaleChartTitle = getWindow().getDecorView().findViewById(R.id.scale_chart_title);
        scaleChartTitle.setText(spannableTitle);

        String weightValueAxisName = "Weight  •  g";
        String flowValueAxisName = "Flow  •  mL/s";
        String temperatureValueAxisName = "Temperature  •  °C";
        String pressureValueAxisName = "Pressure  •  bar";

        String rightAxisYValueText = "";

        switch(valueType) {
            case 0:
                mScaleChart.setNoDataText("No Weight Data");
                rightAxisYValueText = weightValueAxisName;
                break;
            case 1:
                mScaleChart.setNoDataText("No Flow Data");
                rightAxisYValueText = flowValueAxisName;
                break;
            case 2:
                mScaleChart.setNoDataText("No Temperature Data");
                rightAxisYValueText = temperatureValueAxisName;
                break;
            case 3:
                mScaleChart.setNoDataText("No Pressure Data");
                rightAxisYValueText = pressureValueAxisName;
                break;
        }

        spannableTitle = StringHelper.horizontalChartTitle(this,
                rightAxisYValueText);

        TextView scaleChartTitleRight = getWindow().getDecorView().findViewById(R.id.scale_chart_title_right);
        scaleChartTitleRight.setText(spannableTitle);

        // The value type must be set after the reset, and the description is cleared so that one
        // left over from a previous single-log view does not remain.
        mScaleChart.reset();

        mScaleChart.setValueType(valueType);

        // Overwrite description with empty string
        mScaleChart.setDescription(R.color.md_clear_1000, "");

        String sql;

        // The query keys on coffee id and log_id, with log_id being the timestamp, so logs written
        // later than this one never appear. Ordering by descending id puts this log, or the newest
        // older one, first.
        if(mPourOverModeEnabled) {
            sql = "SELECT * FROM logs WHERE brew_method = 9"
                    + " AND coffee_id = '" + mCoffeeId
                    + "' AND log_id <= " + mLogTimestamp
                    + " AND sensor_data != '-|-|-|-' ORDER BY log_id DESC LIMIT " + noOfLogs + ";";
        } else {
            sql = "SELECT * FROM logs WHERE coffee_id = '" + mCoffeeId
                    + "' AND log_id <= " + mLogTimestamp
                    + " AND sensor_data != '-|-|-|-' ORDER BY log_id DESC LIMIT " + noOfLogs + ";";
        }

        Log.v(TAG, "SQL = " + sql);

        List<Object[]> logs = mLogsDatabase.getLogs(sql);

        SpannableStringBuilder seriesLegendSpannable = new SpannableStringBuilder();
        // startIndex tracks where the next legend span begins. legendIndex counts series that were
        // actually drawn, not rows, so logs skipped for lack of data leave no gaps in the colours.
        int startIndex = 0;
        int legendIndex = 0;

        String brewRecipe;

        for(int logIndex=0; logIndex<logs.size(); logIndex++) {
            Object[] log = logs.get(logIndex);
            String sensorData = log[32].toString();
            Object[] sensorDataAnalysis = null;

            if(mPourOverModeEnabled) {
                sensorDataAnalysis = BaristaHelper.getPourOverAnalysis(this, sensorData, true);
            } else {
                sensorDataAnalysis = BaristaHelper.getBrewAnalysis(this, sensorData, false, false);
            }

            if(sensorDataAnalysis != null) {
                Log.v(TAG, "Analysis");
                Log.v(TAG, String.format("%.1f s pre-infusion", sensorDataAnalysis[6]));
                Log.v(TAG, String.format("%.1f s flow", sensorDataAnalysis[7]));
                Log.v(TAG, String.format("%.1f s extraction", sensorDataAnalysis[9]));
                Log.v(TAG, String.format("%d spikes", sensorDataAnalysis[10]));

                if(sensorDataAnalysis[valueType] != null) {
                    // Clears the no-data text as soon as one series is present; if none are found,
                    // the text set above stays visible.
                    mScaleChart.setNoDataText("");

                    long timestamp = Long.parseLong(log[0].toString());
                    String roastAgeDays = BaristaHelper.getShortCoffeeAge(log[12].toString(), timestamp, "");

                    // Collect brew information & ready brew recipe string
                    float brewDose = Float.parseFloat(log[4].toString());
                    float brewYield = Float.parseFloat(log[6].toString());

                    // History legends always use recipe mode 0, even for pour-over rows.
                    brewRecipe = BaristaHelper.getBrewRecipe(brewDose,
                            brewYield, null, 0, false);

                    int brewMethod = Integer.parseInt(log[3].toString());

                    String roastDateString = roastAgeDays.equals("") ? "" : " +" + roastAgeDays;

                    // Each row's grinder is looked up separately, because older logs may have been
                    // brewed on a different grinder than the current one.
                    Object[] grinder = mGrindersDatabase.getGrinder(Integer.parseInt(log[14].toString()));
                    String grinderModel = GrinderTypes.getShortGrinderModel(grinder[3].toString());

                    String brewRecipeFormat = String.format("%.1fg ", brewDose)
                            + log[15].toString()
                            + "•" + log[16].toString()
                            + " (" + grinderModel + ")" + roastDateString + "   ";

                    int markLength = brewRecipeFormat.length();

                    seriesLegendSpannable.append(brewRecipeFormat);
                    // The legend wraps after the second entry. The extra increment of startIndex
                    // accounts for that newline: with 20-character entries, the spans cover 0–20
                    // and 20–40, and the third starts at 41.
                    if(legendIndex == 1) {
                        // Line break after the second legend
                        seriesLegendSpannable.append("\n");
                    }

                    // The legend colour comes from mScaleChart.getColor with the same index passed
                    // to addValues, so each text entry matches its line.
                    seriesLegendSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, mScaleChart.getColor(legendIndex))), startIndex, startIndex + markLength, 0);
                    seriesLegendSpannable.setSpan(new TypefaceSpan(Typeface.MONOSPACE), startIndex, startIndex + markLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startIndex += markLength;
                    if(legendIndex == 1) { startIndex += 1; }

                    String description;
                    if(brewMethod == 9) {
                        description = "";
                        if(sensorDataAnalysis.length > 13) {
                            Long[] bloomTimes = (Long[])sensorDataAnalysis[13];
                            if(bloomTimes.length > 3) {
                                long bloomStart = (bloomTimes[2] - bloomTimes[0]) / 1000;
                                long bloomEnd = (bloomTimes[3] - bloomTimes[0]) / 1000;
                                description = String.format("BLOOM \u2022 %d \u279e %d | %d s", bloomStart, bloomEnd, bloomEnd - bloomStart);
                            }
                        }
                    } else {
                        description = String.format("%.0f \u279e %.0f  |  %.0f s", sensorDataAnalysis[6],
                                sensorDataAnalysis[9], sensorDataAnalysis[7]) + " \u2022 ";
                        // Espresso rows combine timings and recipe, for example "6 ➞ 33  |  27 s •
                        // " followed by the recipe and " %EBF". Pour-over rows show only the bloom
                        // window, or an empty string.
                        description = description + brewRecipe + " %EBF";
                    }

                    String[] data = (String[])sensorDataAnalysis[valueType];
                    mScaleChart.addValues(data, 10,
                            0, legendIndex, description, null);
                    legendIndex += 1;

                    // Only the first row sets the chart description, and only when that row
                    // produced a series; otherwise the description stays empty.
                    if(logIndex == 0) {
                        mScaleChart.setDescription(R.color.colorAppDefaultLight, description);
                    }
                }
            }
        }

        TextView scaleChartLegend = getWindow().getDecorView().findViewById(R.id.scale_chart_legend);
        scaleChartLegend.setText(seriesLegendSpannable);
    }

    /**
     * Builds the sensor-source label. For the flow (1) and temperature (2) segments that contain
     * ";", the second entry is taken as the source: a numeric entry indexes LogTypes.SOURCE_NAMES,
     * any other text is used as is, and "-" is skipped. Names are joined with ", " and the
     * trailing separator is removed. When nothing is found, the label is "None".
     */
    private String getSensors() {
        String brewMetrics = "";
        for(int i=1; i<3; i++) {
            if(mLog[32].toString().split("\\|")[i].contains(";")) {
                int pos = 1;
                String sensorValues = mLog[32].toString().split("\\|")[i];
                String nfcSource = sensorValues.split(";")[pos];
                String nfcSourceName = "";
                if(nfcSource.matches("\\d+(?:\\.\\d+)?")) {
                    nfcSourceName = LogTypes.SOURCE_NAMES[(int) Float.parseFloat(nfcSource)];
                } else {
                    nfcSourceName = nfcSource;
                }
                brewMetrics += (nfcSourceName.equals("-") ? "" : nfcSourceName + ", ");
            } else {
                brewMetrics += "";
            }
        }
        if(brewMetrics.equals("")) {
            brewMetrics = "None";
        } else {
            brewMetrics = brewMetrics.substring(0, brewMetrics.length() - 2);
        }
        return brewMetrics;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "ON_RESUME");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activities, menu);
        // Keeps the inflated menu so that later code can reach its items.
        mToolbarMenu = menu;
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Save is the only path that writes mLog to the database; every other edit changes the
            // array in memory only.
            updateDatabase();
            return true;
        }
        if (id == R.id.action_delete) {

            // Deletion asks for confirmation first, removes the row keyed by the timestamp and
            // closes the activity. Cancelling leaves the log untouched.
            AlertHelper.createAlertDialog(this,
                    "Delete this log?",
                    "Delete",
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLogsDatabase.deleteLog(mLogTimestamp);
                            dialog.dismiss();
                            finish();
                        }
                    });
            return true;
        }
        if (id == R.id.action_share) {
            showShareLogPopup();
            return true;
        }
        if(id == R.id.action_export) {
            showExportSensorDataPopup();
            return true;
        }
        if(id == R.id.action_take_photo) {
            // The camera screen receives the whole current mLog array, including unsaved edits;
            // this branch does not return true, so it continues to the superclass handler.
            Intent intent = new Intent(LogActivity.this, CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_LOG", mLog);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers a CSV export of this log's sensor data. The file is named after the timestamp, such
     * as "<timestamp>_sensor_data.csv", in the app's external Exports folder. Nothing is written
     * when the data is the "-|-|-|-" sentinel, but the popup closes either way.
     */
    private void showExportSensorDataPopup() {
        // Don't create shared alert popup if activity has finished
        if(isFinishing())
            return;

        AlertPopup alertPopup = new AlertPopup(LogActivity.this, false);

        alertPopup.setImage(R.drawable.ic_help_export_24dp);
        alertPopup.setTitle("Export sensor data");
        alertPopup.setMessage("Save sensor measurements\nto CSV file");

        alertPopup.setButtonText(0, "Export");
        alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = mLog[0].toString() + "_sensor_data.csv";
                String savePath = getExternalFilesDir(null).getAbsolutePath() + "/Exports/" + fileName;
                String sensorData = mLog[32].toString();

                if(!sensorData.equals("-|-|-|-")) {
                    // Create and save sensor data string in a CSV format
                    IOHelper.saveDataToTextFile(savePath,
                            StringHelper.getSensorDataCSV(new Object[] {
                            mCoffee[1], mLog[4], mLog[6], mLog[7]
                    }, sensorData) , false);
                }

                alertPopup.hide();
                mAlertPopup = null;
            }
        });

        // The popup is held in mAlertPopup so that onDestroy can hide it if the activity goes away
        // while it is showing.
        mAlertPopup = alertPopup;
        mAlertPopup.show();
    }

    /**
     * Share popup titled with this log's date. Button 0 shares the taste chart alone, button 1
     * shares it together with the coffee row, and button 2 emails the coffee as an attached file.
     */
    private void showShareLogPopup() {
        // Don't create shared alert popup if activity has finished
        if(isFinishing())
            return;

        String dateFormat = "EEEE, MMM d - HH:mm";
        String strDate = new SimpleDateFormat(dateFormat).format(CalendarHelper.dateFromJavaTimestamp(mLogTimestamp));

        AlertPopup alertPopup = new AlertPopup(LogActivity.this, false);

        alertPopup.setImage(R.drawable.ic_help_history_24dp);
        alertPopup.setTitle(strDate);
        alertPopup.setMessage(null);

        alertPopup.setButtonText(0, "Taste chart");
        alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareTasteChart(LogActivity.this, mRadarView, null, true);

                alertPopup.hide();
                mAlertPopup = null;
            }
        });
        alertPopup.setButtonText(1, "Coffee beans");
        alertPopup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareTasteChart(LogActivity.this, mRadarView, mCoffee, false);

                alertPopup.hide();
                mAlertPopup = null;
            }
        });

        alertPopup.setButtonText(2, "Send beans");
        alertPopup.setButtonOnClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String coffeeName = mCoffee[1].toString();
                String coffeeLabel = mCoffee[6].toString();

                coffeeName = coffeeName.equals("-") ? "Unknown beans" : coffeeName;
                coffeeLabel = coffeeLabel.equals("-") ? "Unknown producer" : coffeeLabel;

                String subject = coffeeName + ", " + coffeeLabel + ".";

                String body = "Click on the file below to import" +
                        " the coffee beans to your Espresso Log library.";
                String filename = "CoffeeBeans.elog";
                String coffeeString = "";
                // Every coffee field is written followed by "|", including the last one, so a row
                // of "1" and "Name" becomes "1|Name|". The file is created in the cache before the
                // email intent refers to it by name.
                for(int i=0; i<mCoffee.length; i++) {
                    coffeeString += mCoffee[i].toString() + "|";
                }
                try {
                    ShareHelper.createCachedFile(LogActivity.this, filename, coffeeString);
                    ShareHelper.sendEmail(LogActivity.this, null, subject, body, filename);
                } catch (IOException e) { }

                // The popup is hidden even when creating the file or sending the email throws
                // IOException.
                alertPopup.hide();
                mAlertPopup = null;
            }
        });

        mAlertPopup = alertPopup;
        mAlertPopup.show();
    }

    /**
     * Turns the radar to position 0 after a 150 ms delay on the main looper, which lets the focus
     * change that triggered it finish first.
     */
    public void resetRadarChart() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mRadarView.turnTo(0);
            }
        }, 150);
    }

    /**
     * Clears focus from the whole window and hides the soft keyboard; many taps call it before
     * opening a dialog.
     */
    public void clearScreen() {
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(this, mRootView);
    }

    /**
     * Commits the form. The six radar values go into cupping slots 1 to 6 while slot 0 is kept,
     * and all seven are copied into log slots 18 to 24. A new log is then saved and uploaded; an
     * existing one is updated in place.
     */
    private void updateDatabase() {
        int[] cupping = mRadarView.getValues();
        for(int i=0; i<cupping.length; i++) {
            mCuppingProtocol[i+1] = cupping[i];
        }

        // Copy cupping values into the log
        for(int i=0; i<mCuppingProtocol.length; i++) {
            mLog[i+18] = mCuppingProtocol[i];
        }

        Log.v(TAG, "Cupping = " + Arrays.toString(mCuppingProtocol));

        // Update database
        Log.v(TAG, "Log = " + Arrays.toString(mLog));
        if(mIsNewLog) {
            // mIsNewLog is set to false only when saveLog reports success, so a second save
            // updates the row instead of inserting a duplicate. The upload runs whatever saveLog
            // returns.
            mIsNewLog = !mLogsDatabase.saveLog(mLog);
            mWebService.upload(0, mLog);
        } else {
            mLogsDatabase.updateLog(mLogTimestamp, mLog);
        }
    }

    /**
     * Accepts the parsed value only when it lies strictly between minValue and maxValue, and then
     * stores it as a Float in the given log slot. Text that does not parse becomes 0 and is
     * rejected. With limits 0 and 71, "18.5" shows as "18.5 g"; "75" restores backupText, which is
     * the text set when the form was built, not the last accepted value.
     */
    public void updateEditText(CustomEditText editText, String text, String backupText,
                               float minValue, float maxValue, String format, int logIndex) {
        float value = StringHelper.getNumericFloatValue(text, 0f);
        if(value > minValue && value < maxValue) {
            editText.setText(String.format(format, value));
            mLog[logIndex] = value;
        } else {
            editText.setText(backupText);
        }
        editText.clearFocus();
    }

    /**
     * Fills every form view from mLog, mCoffee and mGrinder and attaches its listeners. Dialogs,
     * picker callbacks and sensor events call it again after changing mLog, so it has to rebuild
     * everything from the array each time it runs.
     */
    public void initOnClickListeners() {
        // Set brew method
        int brewMethod = Integer.parseInt(mLog[3].toString());

        // Grinders
        String grinderBrand = mGrinder[2].toString();
        String grinderModel = mGrinder[3].toString();

        // Coffee name & notes
        TextView titleLogCoffee = getWindow().getDecorView().findViewById(R.id.title_log_coffee);
        // The cellar name takes priority; the coffee row's name, or a fallback text, is used only
        // when the cellar has no entry for this id.
        int coffeeId = Integer.parseInt(mLog[11].toString());
        String coffeeName = mCoffeeCellar.getNameForId(coffeeId);

        if(coffeeName == null) {
            coffeeName = mCoffee[1].toString();
            coffeeName = coffeeName.equals("-") ? "Unknown beans" : coffeeName;
        }
        String coffeeNotes = mCoffeeCellar.getNotesForId(coffeeId);
        String coffeeLink = mCoffee[12].toString();
        // Existing logs show the name with notes as a clickable span that can change the beans and
        // roast date. New logs show a plain title whose click opens the coffee picker without
        // touching the roast date.
        Spannable spannableTitle = !mIsNewLog ? getTitleWithNotes(coffeeName
                + (coffeeNotes.equals("-") ? "" : "\n" + coffeeNotes)) : LayoutHelper.getSpannableTitle(this, coffeeName, 0.75f);
        if(!mIsNewLog) {
            titleLogCoffee.setMovementMethod(LinkMovementMethod.getInstance());
        }
        titleLogCoffee.setText(spannableTitle);

        // A right chevron marks a coffee with a link. Otherwise a down chevron appears only when
        // the cellar has coffees to choose from.
        if(!mIsNewLog && !coffeeLink.equals("-")) {
            LayoutHelper.setTextViewDrawable(this, titleLogCoffee, R.drawable.ic_chevron_right_24dp, R.color.textColorPrimary, 5, 12);
        } else {
            LayoutHelper.setTextViewDrawable(this, titleLogCoffee, mCoffeeCellar.getSize() > 0 ? R.drawable.ic_chevron_down_24dp : null, R.color.textColorPrimary, 5, 12);
        }
        titleLogCoffee.setFocusable(false);
        titleLogCoffee.setFocusableInTouchMode(false);
        if(mIsNewLog) {
            titleLogCoffee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCoffeeDialog(coffeeId, false);
                }
            });
        }

        // Brew Tasting Notes
        String brewTastingNotes = mLog[29].toString();
        TextInputEditText editText = getWindow().getDecorView().findViewById(R.id.input_log_taste_notes);
        editText.setText(brewTastingNotes.equals("-") ? "" : brewTastingNotes);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // An empty notes field is stored as the "-" sentinel used in stored rows, and
                // every keystroke updates mLog straight away.
                mLog[29] = value.equals("") ? "-" : value;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    resetRadarChart();
                }
            }
        });

        // Grind setting
        String grinderSettingMacro = mLog[15].toString();
        String grinderSettingMicro = mLog[16].toString();
        int grinderMacroMaxValue = Integer.parseInt(mGrinder[4].toString());
        int grinderMicroMaxValue = Integer.parseInt(mGrinder[6].toString());
        String grinderTimer = mLog[17].toString();
        int grinderDoseControlType = getGrinderSpecs(0);
        int grinderMacroSettingType = Integer.parseInt(mGrinder[5].toString());
        int grinderMicroSettingType = Integer.parseInt(mGrinder[7].toString());
        // Formats the grind setting as macro.micro. When the micro or macro setting type is 1,
        // that part is replaced by the letter at its index in ApplicationTypes.ALPHABET_LETTERS.
        // Macro 2 and micro 5 with numeric types display as "2 • 5".
        String grinderSetting = grinderSettingMacro + "." + grinderSettingMicro;
        if(grinderMicroSettingType == 1) {
            grinderSetting = grinderSettingMacro + "." + ApplicationTypes.ALPHABET_LETTERS[Integer.parseInt(grinderSettingMicro)];
        } else if(grinderMacroSettingType == 1) {
            grinderSetting = ApplicationTypes.ALPHABET_LETTERS[Integer.parseInt(grinderSettingMacro)] + "." + grinderSettingMicro;
        }

        TextInputEditText editText2 = mRootView.findViewById(R.id.input_log_grind_setting);
        TextInputLayout grinders = mRootView.findViewById(R.id.log_grind_setting);

        // A setting of 0 and 0 means none was recorded and shows "N/A".
        if(grinderSettingMacro.equals("0") && grinderSettingMicro.equals("0")) {
            editText2.setText("N/A");
        } else {
            editText2.setText(grinderSetting.replace(".", " • "));
        }

        editText2.setEnabled(true);
        editText2.setTextIsSelectable(true);
        // The field cannot take focus, so no keyboard opens; touches are handled by the listener
        // below, which opens number pickers.
        editText2.setFocusable(false);
        editText2.setFocusableInTouchMode(false);

        String grinderSetting2 = grinderSetting;
        editText2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearScreen();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the timer icon at the right edge
                    if (event.getRawX() >= (grinders.getRight() - editText2.getCompoundDrawables()[2].getBounds().width()-16)) {
                        if(grinderDoseControlType == 1) {
                            // Grinder with timed dosing
                            CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                            Bundle mBundle = new Bundle();
                            mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", grinderTimer);
                            mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_GRINDER_TIMER);
                            mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                            mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 20);
                            mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);
                            mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_TITLE", "Grind time\nSelect time in seconds");
                            customNumberPickerDialogFragment.setArguments(mBundle);
                            customNumberPickerDialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
                        }
                    } else {
                        CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                        Bundle mBundle = new Bundle();
                        // The picker receives the unformatted "macro.micro" string together with
                        // the grinder's maxima and alphabetic flags. Its result comes back through
                        // onNumberPickerDialogPositiveButtonClick, which splits it into slots 15
                        // and 16.
                        mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", grinderSetting2);
                        mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_GRIND_SETTING);
                        mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                        mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", grinderMacroMaxValue);
                        mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", grinderMicroMaxValue);
                        mBundle.putBoolean("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_ALPHABETIC", grinderMacroSettingType == 1 ? true : false);
                        mBundle.putBoolean("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_ALPHABETIC", grinderMicroSettingType == 1 ? true : false);
                        mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_TITLE", "Grind setting\nSelect macro and micro setting");
                        customNumberPickerDialogFragment.setArguments(mBundle);
                        customNumberPickerDialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
                    }
                }
                return true;
            }
        });

        // Apply icon to right side of TextInputEditText
        int drawableId = R.drawable.ic_timer_outline_24dp;
        // The timer icon is always attached, so the hit area stays the same, but it is tinted with
        // a clear colour when the grinder has no timed dosing.
        int colorId = grinderDoseControlType == 1 ? R.color.textColorSecondary : R.color.md_clear_1000;
        Drawable iconTimer = ContextCompat.getDrawable(this, drawableId);
        iconTimer.setBounds(0, 0, 54, 54);
        iconTimer.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(this, colorId), BlendMode.SRC_IN));
        editText2.setCompoundDrawablesRelative(null, null, iconTimer, null);

        // Set brew dose
        String brewDose = mLog[4].toString();
        CustomEditText brewDoseInputEditText = mRootView.findViewById(R.id.input_log_brew_dose);
        brewDoseInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The backup text is the dose shown when the form was built, for example "18.0 g", and
        // updateEditText restores it when an entry is rejected.
        final String brewDose2 = brewDose + " g";
        brewDoseInputEditText.setText(brewDose2);

        brewDoseInputEditText.setEnabled(true);
        brewDoseInputEditText.setTextIsSelectable(true);
        brewDoseInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText)v).getText().toString();
                // On focus the unit is removed and the value reformatted to one decimal for
                // editing; on blur the value is validated and written to slot 4.
                if(hasFocus) {
                    float floatValue = StringHelper.getNumericFloatValue(value, 0.f);
                    ((EditText)v).setText(String.format("%.1f", floatValue));
                } else {
                    updateEditText((CustomEditText)v, value, brewDose2, 0, 71, "%.1f g", 4);
                }
            }
        });
        brewDoseInputEditText.setOnEditTextImeBackListener(new CustomEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(CustomEditText ctrl, String text) {
                updateEditText(ctrl, text, brewDose2, 0, 71, "%.1f g", 4);
            }
        });
        brewDoseInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or a key event whose action matches the code tested here, commits the
                // value and hides the keyboard; any other action is passed on by returning false.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction() == 4)) {
                    String value = v.getText().toString();
                    updateEditText((CustomEditText)v, value, brewDose2, 0, 71, "%.1f g", 4);
                    LayoutHelper.hideKeyboardFromView(LogActivity.this, mRootView);
                    return true;
                }
                return false;
            }
        });

        // Set brew yield
        String brewYield = mLog[6].toString();
        CustomEditText brewYieldInputEditText = mRootView.findViewById(R.id.input_log_brew_yield);
        brewYieldInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final String brewYield2 = brewYield + " g";
        brewYieldInputEditText.setText(brewYield2);

        brewYieldInputEditText.setEnabled(true);
        brewYieldInputEditText.setTextIsSelectable(true);
        brewYieldInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText)v).getText().toString();
                if(hasFocus) {
                    float floatValue = StringHelper.getNumericFloatValue(value, 0.f);
                    ((EditText)v).setText(String.format("%.1f", floatValue));
                } else {
                    // Yield follows the same pattern as dose but allows values up to 801
                    // (exclusive) and writes to slot 6.
                    updateEditText((CustomEditText)v, value, brewYield2, 0, 801, "%.1f g", 6);
                }
            }
        });
        brewYieldInputEditText.setOnEditTextImeBackListener(new CustomEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(CustomEditText ctrl, String text) {
                updateEditText(ctrl, text, brewYield2, 0, 801, "%.1f g", 6);
            }
        });
        brewYieldInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction() == 4)) {
                    String value = v.getText().toString();
                    updateEditText((CustomEditText)v, value, brewYield2, 0, 801, "%.1f g", 6);
                    LayoutHelper.hideKeyboardFromView(LogActivity.this, mRootView);
                    return true;
                }
                return false;
            }
        });

        // Set up brew date
        long timestamp = Long.parseLong(mLog[0].toString());
        TextView textLogDate = getWindow().getDecorView().findViewById(R.id.log_date);
        textLogDate.setText(CalendarHelper.dateStringWithFormatFromJavaTimestamp("MMM d, yyyy - HH:mm", timestamp));

        // Set extraction time
        TextView textLogExtractionTime = getWindow().getDecorView().findViewById(R.id.log_extraction_time);
        // Slot 9 is in ms, so 27500 shows as "28 s" after %.0f rounding. Pour-over logs instead
        // pass the stored value to CalendarHelper.secondsToBrewDuration.
        final float extractionTime = Float.parseFloat(mLog[9].toString()) / 1000;
        String extractionTimeLabel = String.format("%.0f s", extractionTime);
        if(brewMethod == 9) {
            extractionTimeLabel = CalendarHelper.secondsToBrewDuration(Long.parseLong(mLog[9].toString()));
        }
        textLogExtractionTime.setText(extractionTimeLabel);
        textLogExtractionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle mBundle = new Bundle();
                // The picker is seeded with whole seconds; the callback multiplies the result by
                // 1000 before storing it in slot 9.
                mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%.0f", extractionTime));
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_TIME);
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 300);
                customNumberPickerDialogFragment.setArguments(mBundle);
                customNumberPickerDialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Extraction --- Dissolved solids & concentration
        String info = mLog[31].toString();
        float dose = Float.parseFloat(brewDose);
        float yield = Float.parseFloat(brewYield);
        // Item 7 of the analysis brief is the TDS percentage, and the dissolved mass is that
        // percentage of the yield: 9.5 % of 36 g gives 3.42 g, shown as "3.4 g". A value that is
        // not positive shows "Unknown" in both labels.
        float logBrewConcentration = BaristaHelper.getAnalysisItem(info, 7);
        float extractedGrams = (logBrewConcentration / 100) * yield;
        String extraction = BaristaHelper.getBrewRecipe(dose,
                yield, info, 3, false);
        float extractionPercentage = StringHelper.getNumericFloatValue(extraction, 0f);

        final int brewMethodToShow = Integer.parseInt(mLog[3].toString());

        TextView logExtraction = getWindow().getDecorView().findViewById(R.id.log_extraction);
        logExtraction.setText(logBrewConcentration > 0 ? String.format("%.1f %%", extractionPercentage) : "Unknown");
        logExtraction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the brew control screen with the current mLog, including unsaved edits,
                // and the brew method.
                Intent intent = new Intent(LogActivity.this, BrewControlActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_LOG", (Serializable) mLog);
                intent.putExtra("EXTRA_BREW_METHOD", brewMethodToShow);
                startActivity(intent);
            }
        });
        TextView logBrewConcentrationLabel = getWindow().getDecorView().findViewById(R.id.log_brew_strength);
        logBrewConcentrationLabel.setText(logBrewConcentration > 0 ? String.format("%.1f %% (%.1f g) TDS", logBrewConcentration, extractedGrams) : "Unknown");
        logBrewConcentrationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle mBundle = new Bundle();
                // Seeds the TDS picker with the current value and allows at most 22 in its integer
                // part; the result is written to analysis item 7.
                mBundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%.1f", logBrewConcentration));
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_STRENGTH);
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 22);
                mBundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);
                customNumberPickerDialogFragment.setArguments(mBundle);
                customNumberPickerDialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        String title = brewMethod == 9
                ? BaristaHelper.getBrewRecipe(dose, yield, info, 1, true)
                : BaristaHelper.getBrewRecipe(dose, yield, info, 0, true);

        TextView logBrewRecipe = getWindow().getDecorView().findViewById(R.id.log_brew_recipe);
        logBrewRecipe.setText(title);

        // Set up roast date
        String roastDate = mIsNewLog ? mCoffee[10].toString() : mLog[12].toString();
        TextView textLogCoffeeRoastDate = getWindow().getDecorView().findViewById(R.id.log_coffee_roast_date);
        textLogCoffeeRoastDate.setText(BaristaHelper.getCoffeeRoastDate(roastDate, "Unknown", true));

        // Set up grinder model
        TextView textLogGrinderModel = getWindow().getDecorView().findViewById(R.id.log_grinder_model);
        textLogGrinderModel.setText((grinderBrand.equals("-") ? "" : grinderBrand + " ") + grinderModel);
        textLogGrinderModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrindersDialog();
            }
        });

        // Set up brew method
        TextView textLogBrewMethod = getWindow().getDecorView().findViewById(R.id.log_brew_method);
        textLogBrewMethod.setText(CoffeeTypes.BREW_METHODS[brewMethodToShow]);
        // The picker offers only these three names. Their positions are mapped back through
        // CoffeeTypes.BREW_METHODS, so slot 3 always stores an index into that full list. A
        // current method not among the three gives -1 as the preselected index.
        final String[] BREW_METHODS = { "Espresso", "Nespresso", "Pour Over" };
        final int brewMethodIndex = Arrays.asList(BREW_METHODS).indexOf(CoffeeTypes.BREW_METHODS[brewMethodToShow]);
        textLogBrewMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
                String title = "Method\nSelect extraction method";
                AlertHelper.createAlertDialogWithRadioButton(
                        LogActivity.this,
                        title,
                        BREW_METHODS, brewMethodIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String method = BREW_METHODS[which];
                                int index = Arrays.asList(CoffeeTypes.BREW_METHODS).indexOf(method);
                                mLog[3] = index;

                                initOnClickListeners();
                                dialog.dismiss();
                            }
                        });
            }
        });

        // Set up drink type
        TextView textLogDrinkType = getWindow().getDecorView().findViewById(R.id.log_drink_type);
        // The drink type is an index into CoffeeTypes.DRINK_TYPES. The list position chosen in the
        // dialog is stored directly in slot 13 and the form is rebuilt.
        int drinkType = Integer.parseInt(mLog[13].toString());
        textLogDrinkType.setText(CoffeeTypes.DRINK_TYPES[drinkType]);
        textLogDrinkType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
                mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(
                        LogActivity.this, "Drink type",
                        null,
                        CoffeeTypes.DRINK_TYPES,
                        drinkType,
                        null, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                mLog[13] = position;
                                initOnClickListeners();
                                mListAdapterDialog.dismiss();
                            }
                        });
                mListAdapterDialog.show();
            }
        });

        // Sensors
        TextView textLogSensors = getWindow().getDecorView().findViewById(R.id.log_sensors);
        textLogSensors.setText(getSensors());
    }

    /**
     * Returns one integer from the comma-separated specs in grinder slot 10; for example "1,0,0,0"
     * gives 1 for index 0. Indexes outside 0 to 3 return 0. Parts that are missing or not numeric
     * throw.
     */
    private int getGrinderSpecs(int specsItemIndex) {
        String[] specs = mGrinder[10].toString().split(",");
        switch(specsItemIndex) {
            case 0: return Integer.parseInt(specs[0]);
            case 1: return Integer.parseInt(specs[1]);
            case 2: return Integer.parseInt(specs[2]);
            case 3: return Integer.parseInt(specs[3]);
        }
        return 0;
    }

    /**
     * Opens the picker only when the cellar has coffees, with the current id preselected through
     * the cellar's index mapping. A selection stores the new id in slot 11, and the roast date too
     * when requested, then rebuilds the form.
     */
    private void showCoffeeDialog(int coffeeId, boolean requestUpdateRoastDate) {
        clearScreen();

        if(mCoffeeCellar.getSize() > 0) {
            mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(
                    LogActivity.this, "Select coffee beans",
                    null,
                    mCoffeeCellar.getNames(),
                    mCoffeeCellar.getIndexForId(coffeeId),
                    null, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int coffeeId = mCoffeeCellar.getIdForIndex(position);
                            mLog[11] = coffeeId;
                            if(requestUpdateRoastDate) {
                                String roastDate = mCoffeeCellar.getRoastDateForId(coffeeId);
                                mLog[12] = roastDate;
                            }
                            initOnClickListeners();
                            mListAdapterDialog.dismiss();
                        }
                    }
            );
            mListAdapterDialog.show();
        }
    }

    /**
     * Builds parallel arrays of ids, checkbox icons and labels from the grinder list loaded in
     * onCreate. The current grinder is checked and preselected, with position 0 as the fallback
     * when it is missing.
     */
    private void showGrindersDialog() {
        Integer[] icons = new Integer[mGrinders.size()];
        Integer[] ids = new Integer[mGrinders.size()];
        String[] items = new String[mGrinders.size()];
        int index = 0;
        for(int i=0; i<mGrinders.size(); i++) {
            Object[] grinder = mGrinders.get(i);
            String grinderBrand = grinder[2].toString();
            int grinderId = Integer.parseInt(grinder[0].toString());
            if(mGrinderId == grinderId) {
                index = i;
            }
            ids[i] = grinderId;
            icons[i] = mGrinderId == grinderId ? R.drawable.ic_checkbox_marked_outline_24dp : R.drawable.ic_checkbox_outline_24dp;
            items[i] = (grinderBrand.equals("-") ? "" : grinderBrand + " ") + grinder[3].toString();
        }
        // Create the builder and set it as the Listener
        mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(
                this, "Select grinder",
                icons,
                items,
                index,
                null, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A selection updates mGrinderId, slot 14 and mGrinder together, so the
                        // specs, maxima and labels used by the rebuilt form come from the new
                        // grinder. The stored macro and micro values are left unchanged.
                        int grinderId = ids[position];
                        mGrinderId = grinderId;
                        Log.v(TAG, "GrinderId = " + grinderId);
                        mLog[14] = grinderId;
                        Object[] grinder = mGrindersDatabase.getGrinder(grinderId);
                        mGrinder = grinder;
                        initOnClickListeners();
                        mListAdapterDialog.dismiss();
                    }
                }
        );
        mListAdapterDialog.show();
    }

    private void loadGrinders() {
        // Sorted by manufacturer and then model, which is the order of the grinder dialog.
        String sql = "SELECT * FROM grinders ORDER BY grinder_manufacturer ASC, grinder_model ASC";
        mGrinders = mGrindersDatabase.getGrinders(sql);
    }

    /**
     * Makes the whole title clickable so the beans and roast date can be changed. When the coffee
     * has a link, a second span from index 1 to the end opens it in a viewer. Both spans override
     * updateDrawState with empty bodies, so the text keeps its own style without link colour or
     * underline.
     */
    private Spannable getTitleWithNotes(String text) {
        int coffeeId = Integer.parseInt(mLog[11].toString());
        String coffeeLabelLink = mCoffee[12].toString();

        int start = 0;
        int end = text.length();
        Spannable spannable = LayoutHelper.getSpannableTitle(this, text, 0.75f);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Select coffee beans and update the roast date of this log
                showCoffeeDialog(coffeeId, true);
            }
            @Override
            public void updateDrawState(TextPaint ds) {}
        }, start, end, 0);
        if(!coffeeLabelLink.equals("-")) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(coffeeLabelLink));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Logs the failure and keeps the activity open when no installed app can
                        // open the link.
                        Log.w(TAG, "No activity can open " + coffeeLabelLink, e);
                    }
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, 1, end, 0);
        }
        return spannable;
    }

    /**
     * Applies the bundled font and renders the string as legacy-mode HTML. Images are resolved by
     * HtmlImageGetter and all tags go to HtmlTagHandler.
     */
    public void setHtmlText(int viewId, String  txtId) {
        Typeface font = ResourcesCompat.getFont(this, R.font.google_sans_regular);
        TextView myTextView = (TextView)getWindow().getDecorView().findViewById(viewId);
        myTextView.setTypeface(font);
        myTextView.setText(HtmlCompat.fromHtml(txtId, HtmlCompat.FROM_HTML_MODE_LEGACY, new HtmlImageGetter(), new HtmlTagHandler()));
    }

    /**
     * Resolves an img source name as a drawable in the app package first and then among framework
     * drawables. It returns null when neither has it, so the image is left out.
     */
    class HtmlImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int id = getResources().getIdentifier(source, "drawable", getPackageName());
            if (id == 0) {
                // Image was not found
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id == 0) {
                return null;
            }

            Drawable img = ContextCompat.getDrawable(LogActivity.this, id);
            // Return object size is 2 times the size of the source image (Scale 2)
            img.setBounds(0, 0, img.getIntrinsicWidth() * 2, img.getIntrinsicHeight() * 2);
            return img;
        }
    }

    /**
     * Takes no action for tags that Html does not handle itself, so their inner text is kept
     * without any extra formatting.
     */
    class HtmlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        }
    }

    /**
     * Binds the radar to its reference and current scores and makes it interactive. It tints the
     * slider, links slider and radar through setTarget, and sizes the radar on the first layout
     * pass.
     */
    public void initRadarChart() {
        mRadarView = findViewById(R.id.radar);
        mRadarView.setReferenceData(mReferenceRadarData);
        mRadarView.setData(mRadarData);
        mRadarView.setInteractive(true);

        mSeekBar = findViewById(R.id.radar_slider);
        Drawable scrollBarDrawable = mSeekBar.getProgressDrawable();
        int color = ContextCompat.getColor(this, R.color.colorAppDefaultLight);
        scrollBarDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        Drawable thumbDrawable = mSeekBar.getThumb();
        thumbDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));

        setTarget(mRadarView);

        mRadarView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the height is set only once. The height
                        // is 80 % of the full display width, so a 1080 px wide screen gives 864
                        // px.
                        mRadarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams params = mRadarView.getLayoutParams();
                        params.height = Math.round(getScreenWidth() * 0.8f);
                        mRadarView.setLayoutParams(params);
                    }
                });
    }

    /**
     * Set target to view radar preview
     * @param target RadarView to preview
     */
    public void setTarget(RadarView target) {
        // Detaches the shared listener from the previous view before switching. The listener is
        // created only once and reused, and the slider is set to the new target's selected value.
        if(mRadarView != null && mRadarViewListener != null) {
            mRadarView.removeRadarViewListener(mRadarViewListener);
        }

        mRadarView = target;

        setupSeekBar();

        if(target != null) {
            if(mRadarViewListener == null) {
                setupRadarViewListener();
            }
            target.addRadarViewListener(mRadarViewListener);
            setValue(target.getSelectedValue());
        }
    }

    /**
     * Setup seek bar to match with radar view
     */
    private void setupSeekBar() {
        int stepSize;

        if(mRadarView != null) {
            // Integer division: with a maximum of 5 the step is 20. A user progress of 47 becomes
            // value 2, because 47 / 20 is 2 before rounding, and the thumb snaps back to 40.
            stepSize = 100 / mRadarView.getMaxValue();
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        int value = Math.round(progress / stepSize);
                        mRadarView.setSelectedValue(value);

                        // Adjust scrubber position to match increments
                        seekBar.setProgress(progress / stepSize * stepSize);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            mSeekBar.setKeyProgressIncrement(stepSize);
            mSeekBar.setMax(100);

            // The slider always spans 0 to 100, and its position is the selected value times the
            // step, which keeps the thumb in line with the radar's increments.
            mSeekBar.setProgress(stepSize * mRadarView.getSelectedValue());
            mSeekBar.setEnabled(mRadarView.isInteractive());
        } else {
            mSeekBar.setOnSeekBarChangeListener(null);
        }
    }

    /**
     * Setup listener on radar preview
     */
    private void setupRadarViewListener() {
        mRadarViewListener = new RadarView.RadarViewListener() {
            // Radar data has changed
            @Override
            public void onDataChanged(ArrayList<RadarHolder> orientedData) {
                // Finds the item at the radar's current selected index in the reoriented data and
                // sends its value to the slider. Empty data moves the slider to 0.
                if(orientedData.isEmpty()) {
                    onSelectedItemChanged(0, null, 0);
                } else {
                    int index = mRadarView.getSelectedIndex();
                    RadarHolder item = orientedData.get(index);
                    onSelectedItemChanged(index, item.name, item.value);
                }
            }

            // Selected data has changed
            @Override
            public void onSelectedItemChanged(int index, String name, int value) {
                setValue(value);
            }

            // Max value set for the radar data
            @Override
            public void onMaxValueChanged(int maxValue) {
                // A new maximum changes the step size, so the whole slider setup is run again.
                setupSeekBar();
            }

            // Interactive state changed
            @Override
            public void onInteractiveModeChanged(boolean interactive) {
                mSeekBar.setEnabled(interactive);
            }

            @Override
            public void onSelectedValueChanged(int selectedValue) {

            }

            // Touch on target 2 opens the help section for the touched item
            @Override
            public void onTouchEvent(int touchTarget, int positionInGroup) {
                clearScreen();

                // Only touch target 2 opens help, at section 5, with the touched item's position
                // as the paragraph; any touch on the radar first clears focus.
                if(touchTarget == 2) {
                    Intent intent = new Intent(LogActivity.this, HelpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("EXTRA_HIDE_MENU", true);
                    intent.putExtra("EXTRA_SECTION", 5);
                    intent.putExtra("EXTRA_PARAGRAPH", positionInGroup);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Update seek bar position
     * @param value selected radar value
     */
    private void setValue(int value) {
        // Uses the same integer step as setupSeekBar so that programmatic positions match the ones
        // the slider snaps to.
        if(mRadarView != null) {
            int stepSize = 100 / mRadarView.getMaxValue();
            mSeekBar.setProgress(stepSize * value);
        }
    }

    @Override
    public void onDataChanged(Object[] data) {
        Log.v(TAG, "data = " + Arrays.toString(data));
        int dataType = Integer.parseInt(data[0].toString());
        Integer.parseInt(data[1].toString());

        String rightAxisYValueText = "";

        switch(dataType) {
            case 0:
                rightAxisYValueText = "Weight  •  g";
                break;
            case 1:
                rightAxisYValueText = "Flow  •  mL/s";
                break;
            case 2:
                rightAxisYValueText = "Temperature  •  °C";
                break;
            case 3:
                rightAxisYValueText = "Pressure  •  bar";
                break;
        }

        Spannable spannableTitle = StringHelper.horizontalChartTitle(this,
                rightAxisYValueText);

        TextView scaleChartTitleRight = getWindow().getDecorView().findViewById(R.id.scale_chart_title_right);
        scaleChartTitleRight.setText(spannableTitle);
    }

    @Override
    public void onNumberPickerDialogPositiveButtonClick(int dialogId, float value) {
        // Interface callback method implementation from NumberPicker
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_GRINDER_TIMER) {
            Log.i(TAG, "Grinder timer: " + String.format("%.1f", value));
            // Update grinder timer
            String grinderTimer = Float.toString(value);
            mLog[17] = grinderTimer;
        }
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_GRIND_SETTING) {
            Log.i(TAG, "Grind setting: " + String.format("%.2f", value));
            // Update grind setting
            String grindSetting = String.format("%.2f", value);
            grindSetting = grindSetting.replace(",", ".");
            String[] grindSettingValues = grindSetting.split("\\.");
            mLog[15] = grindSettingValues[0];
            mLog[16] = grindSettingValues[1].replaceFirst("^0+(?!$)", "");
        }
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_DOSE) {
            Log.i(TAG, "Brew dose: " + String.format("%.1f", value));
            // Update brew dose
            mLog[4] = value;
        }
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_YIELD) {
            Log.i(TAG, "Brew yield: " + String.format("%.1f", value));
            // Update brew yield
            mLog[6] = value;
        }
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_TIME) {
            Log.i(TAG, "Extraction time: " + String.format("%.0f", value));
            // Update extraction time
            long extractionTime = (long)(value * 1000);
            mLog[9] = extractionTime;
        }
        if(dialogId == CustomNumberPickerDialogFragment.DIALOG_BREW_STRENGTH) {
            Log.i(TAG, "Brew strength: " + String.format("%.1f", value));
            // Update brew concentration
            String analysisDataString = mLog[31].toString();
            // Replaces only analysis item 7 in the slot 31 brief with the one-decimal value,
            // leaving the other items unchanged.
            analysisDataString = BaristaHelper.setAnalysisItem(analysisDataString,
                    7, String.format("%.1f", value));
            mLog[31] = analysisDataString;
        }

        initOnClickListeners();
    }

    /*** Event bus events ---------------------------- ***/

    @Subscribe
    public void onEvent(ApplicationEvent.OnTouchEvent event) {
        int touchTarget = event.getParent();
        event.getSource();
        int parameter = event.getConfig();
        int duration = event.getLength();

        if(touchTarget == 3 && parameter == 1 && duration == 1) {
            showShareChartPopup();
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        // EventBus delivers on the thread that posted the event by default, so the handler runs on
        // the UI thread, where initOnClickListeners can touch the views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int source = event.getSource();
                int action = event.getAction();

                // Only source 5 with action 5 is handled. data[2] is written as analysis item 7
                // and data[3] as item 8, and only when the first value parses above zero; both use
                // one decimal.
                if(source == 5) {
                    if(action == 5) {
                        Object[] data = event.getData();
                        int result = event.getError();

                        Log.v(TAG, "record=" + Arrays.toString(data) + ", error=" + result);
                        float tds = StringHelper.getNumericFloatValue(data[2].toString(), 0f);
                        float secondaryValue = StringHelper.getNumericFloatValue(data[3].toString(), 0f);
                        if(tds > 0) {
                            String newEntry = mLog[31].toString();
                            newEntry = BaristaHelper.setAnalysisItem(newEntry, 7,
                                    String.format("%.1f", tds));

                            mLog[31] = newEntry;
                            newEntry = mLog[31].toString();
                            newEntry = BaristaHelper.setAnalysisItem(newEntry, 8,
                                    String.format("%.1f", secondaryValue));

                            mLog[31] = newEntry;
                            initOnClickListeners();
                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnNfcEvent event) {
        // Action 217 carries the same record layout as the sensor event: data[2] goes to item 7
        // and data[3] to item 8 when the first value is positive. This handler updates mLog and
        // the form directly, without switching threads.
        if(event.getAction() == 217) {
            Object[] data = event.getData();

            float tds = StringHelper.getNumericFloatValue(data[2].toString(), 0f);
            float secondaryValue = StringHelper.getNumericFloatValue(data[3].toString(), 0f);
            if(tds > 0) {
                String newEntry = mLog[31].toString();
                newEntry = BaristaHelper.setAnalysisItem(newEntry, 7,
                        String.format("%.1f", tds));

                mLog[31] = newEntry;
                newEntry = mLog[31].toString();
                newEntry = BaristaHelper.setAnalysisItem(newEntry, 8,
                        String.format("%.1f", secondaryValue));

                mLog[31] = newEntry;

                Log.v(TAG, "record=" + Arrays.toString(data));
                initOnClickListeners();
            }
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] data = event.info;

        int databaseEvent = Integer.parseInt(data[0].toString());
        int action = Integer.parseInt(data[1].toString());
        // Database event 3 with action 1, 2 or 3 posts the saved scroll position so the list can
        // restore it, and then closes this screen.
        if(databaseEvent == 3 && (action == 1 || action == 2 || action == 3)) {

            // Scroll to previously clicked position
            EventBus.getDefault().post(new ApplicationEvent.OnScrollEvent(new Object[] { mLastScrollPosition }));

            finish();
        }
    }

    /*** --- Event bus events ---------------------------- ***/

    public static int getScreenWidth() {
        // Read from system resources, so this is the full display width in pixels, not the size of
        // this activity's window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    /**
     * Display height in pixels, taken from the same system metrics as getScreenWidth.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The buttons map the image sizes to the share formats: 1080 × 540 is format 2, 1080 × 1080 is
     * format 1, and Original is format 0, which keeps the chart's current size.
     */
    private void showShareChartPopup() {
        // Don't create shared alert popup if activity has finished
        if(isFinishing())
            return;

        AlertPopup alertPopup = new AlertPopup(LogActivity.this, false);

        alertPopup.setImage(R.drawable.ic_help_share_24dp);
        alertPopup.setTitle("Share chart");
        alertPopup.setMessage("Select image size");

        alertPopup.setButtonText(0, "1080 x 540");
        alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChartWithFormat(2);
                alertPopup.hide();
                mAlertPopup = null;
            }
        });
        alertPopup.setButtonText(1, "1080 x 1080");
        alertPopup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChartWithFormat(1);
                alertPopup.hide();
                mAlertPopup = null;
            }
        });
        alertPopup.setButtonText(2, "Original");
        alertPopup.setButtonOnClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChartWithFormat(0);
                alertPopup.hide();
                mAlertPopup = null;
            }
        });

        mAlertPopup = alertPopup;
        mAlertPopup.show();
    }

    /**
     * Resizes the chart view to the chosen format and waits 50 ms for the new layout. It then
     * captures the view as a bitmap, saves it as a JPEG in Exports, shares it, and restores the
     * original size and share format after another 50 ms.
     */
    private void shareChartWithFormat(int format) {
        long timestamp = Long.parseLong(mLog[0].toString());

        String fileSave = "";
        int width, height;
        View chartView = mRootView.findViewById(R.id.scale_chart);

        ViewGroup.LayoutParams chartParams = chartView.getLayoutParams();
        // The original layout parameters, which may be match-parent or wrap-content constants, are
        // saved before being changed so that the delayed restore can put them back exactly.
        width = chartParams.width;
        height = chartParams.height;

        // Resize weight chart to match sharing format (1: 1080 x 1080, 2: 1080 x 540, else original)
        switch(format) {
            case 1:
                fileSave = "_1080_1080";
                chartParams.height = 1080;
                chartParams.width = 1080;
                break;
            case 2:
                fileSave = "_1080_540";
                chartParams.height = 540;
                chartParams.width = 1080;
                break;
            default:
                break;
        }
        chartView.setLayoutParams(chartParams);
        mScaleChart.setShareFormat(format);

        // Use handler to let view adjust to desired size
        // before making the image to share
        String finalFileSave = fileSave;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap image;
                try {
                    image = ShareHelper.getBitmapFromView(LogActivity.this, chartView, 0, 0, false);
                    String path = new File(getExternalFilesDir(null).getAbsolutePath() + "/Exports/") +
                            "/" + String.format("EL_AC%s_%d.jpeg", finalFileSave, timestamp);
                    FileOutputStream fos = new FileOutputStream(path);

                    // Quality 100 is the highest JPEG setting; the stream is closed before the
                    // file is handed to FileProvider.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    // Get image using FileProvider so that we can access it
                    File imagePath = new File(path);
                    // FileProvider turns the private file path into a content URI under the
                    // package-based authority, so the app receiving the share can read the image.
                    Uri uri = FileProvider.getUriForFile(LogActivity.this, getApplicationContext().getPackageName() + ".provider.File", imagePath);

                    ShareHelper.sendImage(LogActivity.this, String.format("EL_AC%s_%d.jpeg", finalFileSave, timestamp), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Restore the chart size and share format
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The restore also runs after an IOException, so the chart never stays at
                        // the export size.
                        ViewGroup.LayoutParams params = chartView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        chartView.setLayoutParams(params);
                        mScaleChart.setShareFormat(0);
                    }
                }, 50);
            }
        }, 50);
    }
}
