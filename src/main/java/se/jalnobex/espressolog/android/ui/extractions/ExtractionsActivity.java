/*
 * Shows the logged extractions for one coffee and roast date as a list and as a bubble chart, and
 * can export them to a CSV file that is then uploaded to Google Drive. onCreate reads the coffee
 * id, roast date and display preferences, and then updateRecyclerView builds a fresh list and
 * adapter, resets the chart and calls loadExtractions. loadExtractions queries the logs, fills the
 * list rows and the chart series from each log, and sets the header title. Menu actions, the
 * number picker callback, the roast date picker and database events change shared state such as
 * mCoffeeRoastDate, mBubbleSizeValueType or mExtractionLimits and then rerun updateRecyclerView,
 * while chart touch events highlight the matching row.
 */
package se.jalnobex.espressolog.android.ui.extractions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.GoogleApiHelper;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.NotesActivity;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.ExtractionsBubbleChart;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.cardview.CardViewActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class ExtractionsActivity extends AppCompatActivity implements CustomNumberPickerDialogFragment.OnDialogInteractionListener {

    private static final String TAG = ExtractionsActivity.class.getSimpleName();

    /**
     * These values are positions in the "Bubble value type" dialog in onOptionsItemSelected, whose
     * chosen index is stored as is, so their order must match that item list. They pick the y
     * value and the label of each bubble, while the bubble size always comes from the coffee age.
     */
    public static final int BUBBLE_VALUE_DOSE           = 0;
    public static final int BUBBLE_VALUE_YIELD          = 1;
    public static final int BUBBLE_VALUE_RECIPE         = 2;
    public static final int BUBBLE_VALUE_GRIND_SIZE     = 3;
    public static final int BUBBLE_VALUE_STRENGTH       = 4;

    private Toolbar mToolbar;
    private View mRootView;
    private Menu mToolbarMenu;
    private TextView mToolbarMessage;

    private ExtractionsBubbleChart mChart;
    private RecyclerView mRecyclerView;
    private ExtractionRecyclerAdapter mExtractionAdapter;
    /**
     * Backing list shared with mExtractionAdapter. updateRecyclerView replaces both on every
     * reload, and loadExtractions appends to it, newest log first.
     */
    private List<ExtractionData> mExtractions;

    /**
     * Position restored after each reload; it starts at 0, so each reload scrolls to the top.
     */
    private int mLastScrollPosition = 0;

    private int mCoffeeId;
    /**
     * Null when the intent has no roast date extra, in which case loadExtractions falls back to
     * the roast date stored in the coffee record. It is set from the roast date dialog.
     */
    private String mCoffeeRoastDate;
    private boolean mPourOverModeEnabled;

    private PreferenceHelper mPreferenceHelper;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private LogsDatabase mLogsDatabase;

    /**
     * Two limits as read by getExtractionLimits; each is multiplied by 1000 before it is drawn as
     * a limit line on the chart's time axis.
     */
    private Pair<Float, Float> mExtractionLimits;

    /**
     * Held in a field so that the item click listener created together with the dialog can dismiss
     * it.
     */
    private AlertDialog mListAdapterDialog;

    private int mBubbleSizeValueType = BUBBLE_VALUE_RECIPE;

    /**
     * Read again on each reload and passed to the adapter, so a changed preference shows up on the
     * next reload.
     */
    private int mRowAccessoryType = 0;
    /**
     * When set, loadExtractions also builds CSV lines, writes the file and tries the Drive upload.
     */
    private boolean mSaveDataFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extractions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is cleared because the header TextView filled in by loadExtractions shows the
        // coffee name instead.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon ends the activity without returning a result.
                finish();
            }
        });

        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);    // Helper for hiding the virtual keypad
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().getDecorView().clearFocus();
                LayoutHelper.hideKeyboardFromView(ExtractionsActivity.this, mRootView);
            }
        });

        // The databases and the preference helper must exist before the preferences below are read
        // and before updateRecyclerView runs.
        mLogsDatabase = new LogsDatabase(this);
        mGrindersDatabase = new GrindersDatabase(this);
        mCoffeeDatabase = new CoffeeDatabase(this);
        mPreferenceHelper = new PreferenceHelper(this);

        // Registered here and unregistered in onDestroy, so the two onEvent subscribers only
        // receive events while the activity exists.
        EventBus.getDefault().register(this);

        /* Get the coffee id */
        mCoffeeId = getIntent().getIntExtra("EXTRA_COFFEE_ID", -1);
        // -1 above is the value used when the intent carries no coffee id.
        mCoffeeRoastDate = getIntent().getStringExtra("EXTRA_COFFEE_ROAST_DATE");

        // With the default "35.25", getExtractionLimits yields 35 and 25, which become limit lines
        // at 35000 and 25000 on the time axis.
        mExtractionLimits = getExtractionLimits(mPreferenceHelper.getString("pref_extraction_time_limits", "35.25"));
        mBubbleSizeValueType = mPreferenceHelper.getInt("pref_bubble_size_value_type", BUBBLE_VALUE_RECIPE);
        mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        mChart = new ExtractionsBubbleChart(this, mRootView, R.id.bubble_chart);
        // 9 in pour-over mode, otherwise 3; the same two values are passed as EXTRA_BREW_METHOD to
        // BrewControlActivity.
        mChart.setBrewMethod(mPourOverModeEnabled ? 9 : 3);

        // The chart must be created first, because initRecyclerView calls updateRecyclerView,
        // which resets mChart.
        initRecyclerView(mRootView);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initRecyclerView(View parent) {
        mRecyclerView = parent.findViewById(R.id.rv_extractions);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        updateRecyclerView();
    }

    /**
     * Rebuilds the view state from the database: a new list and adapter, a cleared chart and at
     * most 50 of the newest logs. Every change of roast date, bubble type, limits or logged data
     * goes through here.
     */
    private void updateRecyclerView() {

        mRowAccessoryType = mPreferenceHelper.getInt("pref_history_row_accessory_type", 0);
        mSaveDataFile = mPreferenceHelper.getBoolean("pref_save_data_file", false);

        mExtractions = new ArrayList<>();
        mExtractionAdapter = new ExtractionRecyclerAdapter(mExtractions);
        mExtractionAdapter.setContext(this);
        mExtractionAdapter.setAccessoryType(mRowAccessoryType);

        mRecyclerView.setAdapter(mExtractionAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Without this reset, the values added by loadExtractions would be drawn on top of the
        // previous series.
        mChart.reset();

        loadExtractions(mCoffeeId, mCoffeeRoastDate, 50);

        mRecyclerView.getLayoutManager().scrollToPosition(mLastScrollPosition);
    }

    /**
     * Reads the coffee record once, then for each log returned by the query builds a list row, one
     * chart point and, when enabled, one CSV line. The chart, header title and optional file are
     * filled in after the loop. Columns of the coffee, log and grinder records are read by their
     * fixed indices.
     */
    private void loadExtractions(int coffeeId, String coffeeRoastDate, int limit) {
        final Object[] coffee = mCoffeeDatabase.getCoffee(coffeeId);
        final String COFFEE_NAME = coffee[1].toString();
        final String COFFEE_COUNTRY = coffee[6].toString();
        final float COFFEE_AGING_FACTOR = Float.parseFloat(coffee[5].toString());

        /* Get all extractions for the given coffee */
        /* Escape quotes in the roast date for the SQL literal */
        String escapedRoastDate = (coffeeRoastDate == null ? coffee[10].toString() : coffeeRoastDate).replace("'", "''");
        String querySQL;
        // Pour-over mode adds a brew_method = 9 filter; otherwise logs of every brew method for
        // the coffee and roast date are listed. Both queries sort by log_id with the newest first
        // and stop at limit rows.
        if (mPourOverModeEnabled) {
            querySQL = "SELECT * FROM logs WHERE brew_method = 9 AND coffee_id = '" + coffeeId + "' AND coffee_roast_date = '" + escapedRoastDate + "' ORDER BY log_id DESC LIMIT " + limit + ";";
        } else {
            querySQL = "SELECT * FROM logs WHERE coffee_id = '" + coffeeId + "' AND coffee_roast_date = '" + escapedRoastDate + "' ORDER BY log_id DESC LIMIT " + limit + ";";
        }

        Log.v(TAG, "SQL = "+ querySQL );
        final List<Object[]> extractions = mLogsDatabase.getLogs(querySQL);

        /* Init arrays for the bubble chart */
        ArrayList<Float> xValues = new ArrayList<>();
        ArrayList<Float> yValues = new ArrayList<>();
        ArrayList<Float> bubbleSizeValues = new ArrayList<>();
        ArrayList<String> bubbleLabelValues = new ArrayList<>();
        ArrayList<Integer> bubbleGroupValues = new ArrayList<>();
        ArrayList<Integer> grinderIds = new ArrayList<>();

        final long CURRENT_TIME = System.currentTimeMillis();

        // Sum of all doses, shown in the header, for example three logs of 18.0 g give 54.0 g.
        float totalCoffee = 0.0f;

        /* Init data file content */
        StringBuilder dataFileLines = new StringBuilder();
        // Set again by each log from the bubble type, so after the loop it holds the text of the
        // last log; with no logs it stays empty and is not used.
        String chartGraphDescription = "";

        /* Scan extractions for the given coffee and roast date, create extraction and bubble chart data */
        for (int i = 0; i < extractions.size(); i++) {
            Object[] data = extractions.get(i);

            final long LOG_TIME_STAMP = Long.parseLong(data[0].toString());
            final int LOG_BREW_METHOD = Integer.parseInt(data[3].toString());
            final int LOG_TIME = Integer.parseInt(data[9].toString());
            final int GRINDER_ID = Integer.parseInt(data[14].toString());

            final Object[] grinder = mGrindersDatabase.getGrinder(GRINDER_ID);
            final String GRINDER_BRAND = grinder[3].toString();
            final String GRINDER_MODEL = grinder[2].toString();
            final String GRINDER_SETTING_MACRO = data[15].toString();
            final int GRINDER_SETTING_MACRO_TYPE = Integer.parseInt(grinder[5].toString());
            final String GRINDER_SETTING_MICRO = data[16].toString();
            final int GRINDER_SETTING_MICRO_TYPE = Integer.parseInt(grinder[7].toString());
            final String GRINDER_SETTING_NOTE = data[17].toString();

            final float BREW_DOSE = Float.parseFloat(data[4].toString());
            final float BREW_YIELD = Float.parseFloat(data[6].toString());
            // Recipe mode 1 is passed to getBrewRecipe in pour-over mode and 0 otherwise, which
            // matches the ":1" ratio and "%" formats used for the titles and labels below.
            final float BREW_RECIPE_VALUE = mPourOverModeEnabled ? Float.parseFloat(BaristaHelper.getBrewRecipe(BREW_DOSE, BREW_YIELD, null, 1, false)) : Float.parseFloat(BaristaHelper.getBrewRecipe(BREW_DOSE, BREW_YIELD, null, 0, false));
            final int BREW_RATING = Integer.parseInt(data[13].toString());
            // A log counts as having refractometer numbers unless column 32 holds exactly
            // "-|-|-|-".
            final boolean BREW_HAS_REFRACTOMETER_NUMBERS = !data[32].toString().equals("-|-|-|-");

            // Brew method 7 gets a left-aligned accessory icon; every other method gets none (0).
            final int ACCESSORY_ICON = (LOG_BREW_METHOD == 7) ? R.drawable.ic_nespresso_left_align_24dp : 0;

            totalCoffee = totalCoffee + BREW_DOSE;

            // Only used for the caffeine column of the data file.
            float caffeineLevel = BaristaHelper.getCaffeineLevel(BREW_YIELD, COFFEE_AGING_FACTOR, LOG_BREW_METHOD);

            Date date = CalendarHelper.dateFromJavaTimestamp(LOG_TIME_STAMP);
            final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d - HH:mm");
            String extractionTitle;

            final String LOG_COFFEE_ROAST_DATE = data[12].toString();

            // Taste scores from log columns 19 to 24, in the fixed order Aroma, Flavour,
            // Aftertaste, Acidity, Body, Balance that the coffee reference below also uses.
            List<RadarHolder> logRadarValues = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", Integer.parseInt(data[19].toString())));
                add(new RadarHolder("Flavour", Integer.parseInt(data[20].toString())));
                add(new RadarHolder("Aftertaste", Integer.parseInt(data[21].toString())));
                add(new RadarHolder("Acidity", Integer.parseInt(data[22].toString())));
                add(new RadarHolder("Body", Integer.parseInt(data[23].toString())));
                add(new RadarHolder("Balance", Integer.parseInt(data[24].toString())));
            }};

            final String[] COFFEE_REFERENCE = coffee[8].toString().split(",");
            // The comma-separated reference in coffee column 8 is used only when it has at least
            // two parts; otherwise the row gets null. Its parts 1 to 6 are read, and part 0 is
            // skipped.
            List<RadarHolder> coffeeRadarValues = COFFEE_REFERENCE.length < 2 ? null : new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma",  Integer.parseInt(COFFEE_REFERENCE[1])));
                add(new RadarHolder("Flavour",  Integer.parseInt(COFFEE_REFERENCE[2])));
                add(new RadarHolder("Aftertaste",  Integer.parseInt(COFFEE_REFERENCE[3])));
                add(new RadarHolder("Acidity",  Integer.parseInt(COFFEE_REFERENCE[4])));
                add(new RadarHolder("Body",  Integer.parseInt(COFFEE_REFERENCE[5])));
                add(new RadarHolder("Balance",  Integer.parseInt(COFFEE_REFERENCE[6])));
            }};

            final String LOG_ANALYSIS_STRENGTH = data[31].toString();
            // Item 7 of the analysis string is taken as the TDS value; a value above zero adds the
            // refractometer icon to the row.
            final float LOG_ANALYSIS_TDS = BaristaHelper.getAnalysisItem(LOG_ANALYSIS_STRENGTH, 7);
            final int ACCESSORY_ICON_1 = (LOG_ANALYSIS_TDS > 0) ? R.drawable.ic_refractometer_24dp : 0;

            if (mPourOverModeEnabled) {
                // For dose 18 and yield 36 the default title reads "18.0 → 36.0 g • R:1" in
                // pour-over mode and "18.0 → 36.0 g • R %" otherwise, where R is the recipe value
                // rounded to a whole number.
                extractionTitle = String.format("%.1f \u2192 %.1f g  \u2022  %.0f:1", BREW_DOSE, BREW_YIELD, BREW_RECIPE_VALUE);
            }else {
                extractionTitle = String.format("%.1f \u2192 %.1f g  \u2022  %.0f %%", BREW_DOSE, BREW_YIELD, BREW_RECIPE_VALUE);
            }
            String dateString = dateFormat.format(date);

            SpannableString subTitle = new SpannableString(extractionTitle);
            String infoText;

            // A setting of "0" and "0" is shown as the grinder name only; otherwise it is prefixed
            // as "macro • micro". A model of "-" is left out, so only the brand is shown.
            if (GRINDER_SETTING_MACRO.equals("0") && GRINDER_SETTING_MICRO.equals("0")) {
                infoText = (GRINDER_MODEL.equals("-") ? "" : GRINDER_MODEL + " ") + GRINDER_BRAND;
            } else {
                infoText = GRINDER_SETTING_MACRO + " \u2022 " + GRINDER_SETTING_MICRO + "  " + (GRINDER_MODEL.equals("-") ? "" : GRINDER_MODEL + " ") + GRINDER_BRAND;
            }

            // Age in whole days between the roast date stored on the log and the log time, using
            // 86400000 ms per day; it becomes the bubble size.
            long COFFEE_AGE_DAYS = BaristaHelper.getCoffeeAge(LOG_COFFEE_ROAST_DATE, LOG_TIME_STAMP, 86400000);
            float coffeeDoseDiff = Math.abs(Float.parseFloat(coffee[13].toString()) - BREW_DOSE);

            String bubbleLabel;
            float bubbleValue;

            // The selected type sets the y value, the bubble label and the chart description, and
            // for dose, yield and recipe it also replaces the row title with one that leaves out
            // the value already shown by the bubble. Grind size and strength keep the default
            // title, and an unknown stored type gives an empty label at y = 0.
            switch (mBubbleSizeValueType) {
                case BUBBLE_VALUE_DOSE:
                    bubbleLabel = String.format("%.1f", BREW_DOSE);
                    subTitle = mPourOverModeEnabled ? new SpannableString(String.format("%.1f g  \u2022  %.0f:1", BREW_YIELD, BREW_RECIPE_VALUE)) : new SpannableString(String.format("%.1f g  \u2022  %.0f %%", BREW_YIELD, BREW_RECIPE_VALUE));
                    chartGraphDescription = "Dose";
                    bubbleValue = BREW_DOSE;
                    break;

                case BUBBLE_VALUE_YIELD:
                    if (mPourOverModeEnabled) {
                        bubbleLabel = String.format("%.0f", BREW_YIELD);
                        subTitle = new SpannableString(String.format("%.1f g  \u2022  %.0f:1", BREW_DOSE, BREW_RECIPE_VALUE));
                    }else{
                        bubbleLabel = String.format("%.1f", BREW_YIELD);
                        subTitle = new SpannableString(String.format("%.1f g  \u2022  %.0f %%", BREW_DOSE, BREW_RECIPE_VALUE));
                    }
                    chartGraphDescription = "Yield";
                    bubbleValue = BREW_YIELD;
                    break;

                case BUBBLE_VALUE_RECIPE:
                    chartGraphDescription = mPourOverModeEnabled ? "Recipe (Ratio)" : "Recipe (EBF)";
                    if (mPourOverModeEnabled) {
                        bubbleLabel = String.format("%.0f:1", BREW_RECIPE_VALUE);
                        subTitle = new SpannableString(String.format("%.0f \u2192 %.1f g", BREW_DOSE, BREW_YIELD));
                    }else{
                        bubbleLabel = String.format("%.0f%%", BREW_RECIPE_VALUE);
                        subTitle = new SpannableString(String.format("%.1f \u2192 %.1f g", BREW_DOSE, BREW_YIELD));
                    }
                    bubbleValue = BREW_RECIPE_VALUE;
                    break;

                case BUBBLE_VALUE_GRIND_SIZE:
                    chartGraphDescription = "Grind Size";
                    // The two settings are joined as a decimal, for example macro "12" and micro
                    // "3" give the label "12.3" and the value 12.3.
                    bubbleLabel = GRINDER_SETTING_MACRO + "." + GRINDER_SETTING_MICRO;
                    bubbleValue = Float.parseFloat(bubbleLabel);
                    break;

                case BUBBLE_VALUE_STRENGTH:
                    chartGraphDescription = "Strength (% TDS)";
                    bubbleLabel = String.format("%.1f%%", LOG_ANALYSIS_TDS);
                    // A missing TDS reading gives 0, so the label shows "?" while the point still
                    // sits at y = 0.
                    if (LOG_ANALYSIS_TDS == 0.0f) bubbleLabel = "?";
                    bubbleValue = LOG_ANALYSIS_TDS;
                    break;

                default:
                    bubbleLabel = "";
                    bubbleValue = 0.0f;
                    break;
            }

            /* Add values to the chart */
            xValues.add((float) LOG_TIME);
            yValues.add(bubbleValue);
            bubbleSizeValues.add((float) COFFEE_AGE_DAYS);
            bubbleLabelValues.add(bubbleLabel);

            // Grinders are numbered in the order they are first seen, so grinder ids 5, 2, 5 give
            // groups 0, 1, 0 and the chart can group the bubbles by grinder.
            if (grinderIds.indexOf(GRINDER_ID) == -1) grinderIds.add(GRINDER_ID);
            bubbleGroupValues.add(grinderIds.indexOf(GRINDER_ID));

            final int color = ContextCompat.getColor(this, R.color.textColorPrimary);
            mExtractions.add(new ExtractionData(LOG_TIME_STAMP, ACCESSORY_ICON, ACCESSORY_ICON_1, -1, color, subTitle, dateString, infoText, (ArrayList<RadarHolder>) logRadarValues, (ArrayList<RadarHolder>) coffeeRadarValues, BREW_HAS_REFRACTOMETER_NUMBERS, BREW_RATING));

            // Builds one CSV line per log. g_macro holds two comma-separated values, so the nine
            // format fields fill the ten header columns, with the setting note under the second
            // header column and the two grind values under G_MACRO and G_MICRO.
            if (mSaveDataFile) {
                SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                String dose_col = String.format("%.1f", BREW_DOSE);
                String yield_col = String.format("%.1f", BREW_YIELD);
                String grindSetting_col;

                String g_macro;
                // When the micro type of the grinder is 1, the micro setting is used as an index
                // into ApplicationTypes.ALPHABET_LETTERS; otherwise, a macro type of 1 indexes the
                // macro setting. When neither is 1, both numbers are written as they are.
                if (GRINDER_SETTING_MICRO_TYPE == 1) {
                    g_macro = String.format("%s,%s", GRINDER_SETTING_MACRO, ApplicationTypes.ALPHABET_LETTERS[ Integer.parseInt(GRINDER_SETTING_MICRO)]);
                }else if (GRINDER_SETTING_MACRO_TYPE == 1) {
                    g_macro = String.format("%s,%s", ApplicationTypes.ALPHABET_LETTERS[ Integer.parseInt(GRINDER_SETTING_MACRO)], GRINDER_SETTING_MICRO);
                }else{
                    g_macro = String.format("%s,%s", GRINDER_SETTING_MACRO, GRINDER_SETTING_MICRO);
                }
                grindSetting_col = GRINDER_SETTING_MACRO + "," + GRINDER_SETTING_MICRO;

                String recipe_col = (mPourOverModeEnabled ? String.format("%.0f:1", BREW_RECIPE_VALUE) : String.format("%.0f", BREW_RECIPE_VALUE));
                // Extraction time rounded to whole seconds, for example 27400 becomes "27".
                String shotLength_col = String.format("%.0f", LOG_TIME /  1000.0f);
                String caffeine_col = String.format("%.1f", caffeineLevel);
                // Double quotes are doubled because the notes are written inside a quoted CSV
                // field, so a "b" becomes a ""b"".
                String tastingNotes_col = data[29].toString().replace("\"", "\"\"");
                String line = String.format("\"%s\",%s,%s,%s,%s,%s,%s,%s,\"%s\"\n", fileFormat.format(date), GRINDER_SETTING_NOTE, g_macro, dose_col, yield_col, shotLength_col, recipe_col, caffeine_col, tastingNotes_col);
                dataFileLines.append(line);
            }
        }

        // With no logs, the chart gets no values, limit lines or description and stays as reset.
        if (extractions.size() > 0) {
            mChart.addValues(bubbleGroupValues, xValues, yValues, bubbleLabelValues, bubbleSizeValues);

            /* Add lines to bubble chart */
            mChart.setLimitLine((mExtractionLimits.first * 1000.0f));
            mChart.setLimitLine((mExtractionLimits.second * 1000.0f));

            mChart.setDescription(chartGraphDescription);
        }

        /* Get roast dates */
        final List<String> roastDates = mLogsDatabase.getRoastDatesForCoffee(mCoffeeId, 30);

        final String pluralItem = mPourOverModeEnabled ? "brews" : "shots";

        final TextView titleView = mRootView.findViewById(R.id.title_extractions);
        // Same fallback as the query: coffee column 10 when no roast date was chosen.
        String roastDateString = mCoffeeRoastDate == null ? coffee[10].toString() : mCoffeeRoastDate;
        final String displayCoffeeName = COFFEE_NAME.equals("-") ? "Unknown beans" : COFFEE_NAME;
        final String displayRoastDate = String.format("Roasted %s", BaristaHelper.getCoffeeRoastDate(roastDateString, "?", false));
        // Three lines: name, roast date, and count and total dose, for example "3 shots • 54.0 g".
        // The count is capped by the query limit.
        final String title = String.format("%s\n%s\n%d %s  \u2022  %.1f g", displayCoffeeName, displayRoastDate, extractions.size(), pluralItem, totalCoffee);

        titleView.setText(LayoutHelper.getSpannableTitle(this, title, 0.75f));
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoastDatesForCoffee(roastDates);
            }
        });

        // The chevron is only shown when a roast date list was returned; a null list also makes
        // the title click do nothing.
        Integer titleIcon = (roastDates != null) ? R.drawable.ic_chevron_right_24dp : null;
        LayoutHelper.setTextViewDrawable(this, titleView, titleIcon, R.color.textColorPrimary, 5, 12);

        /* Write data file to the app's external files directory */
        if (mSaveDataFile) {
            // The coffee name is lowercased with spaces turned into underscores, and the hyphens
            // in the roast date also become underscores, so each coffee and roast date pair keeps
            // its own file, which is rewritten on every reload.
            String fileName = COFFEE_NAME.replace(" ", "_").toLowerCase() + "_" + roastDateString.replace("-", "_") + ".csv";
            String directoryPath = getExternalFilesDir(null).getAbsolutePath() + "/Exports/";

            String fileHeader;
            if (mPourOverModeEnabled) {
                fileHeader = "\"DATE\",\"G_TIMER [s]\",\"G_MACRO\",\"G_MICRO\",\"DOSE [g]\",\"YIELD [g]\",\"LENGTH [s]\",\"BREW_RATIO\",\"CAFFEINE [mg]\",\"NOTES\"\n";
            }else {
                fileHeader = "\"DATE\",\"G_TIMER [s]\",\"G_MACRO\",\"G_MICRO\",\"DOSE [g]\",\"YIELD [g]\",\"LENGTH [s]\",\"EBF [%]\",\"CAFFEINE [mg]\",\"NOTES\"\n";
            }
            // The header is added last, at the front, because its column names depend on the
            // pour-over mode.
            dataFileLines.insert(0, fileHeader);

            IOHelper.saveDataToTextFile(directoryPath + fileName, dataFileLines.toString(), false);

            /* Use Drive API to upload/update extractions */
            final GoogleApiHelper googleAPI = GoogleApiHelper.getInstance();
            // Upload only happens when signed in; otherwise the file just stays in the Exports
            // directory.
            if (googleAPI.isSignedIn()) {
                googleAPI.drive_UploadFile(fileName, "text/plain", new File(directoryPath, fileName)).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        Exception exception = task.getException();
                        // After a successful upload the local copy is deleted, so the exported
                        // file only stays on the device when the upload fails or is not attempted.
                        if (exception == null) {
                            String fileId = task.getResult();
                            Log.v(TAG, "uploadFileToDrive() - fileId=" + fileId);

                            String directoryPath = getExternalFilesDir(null).getAbsolutePath() + "/Exports/";
                            IOHelper.deleteFile(ExtractionsActivity.this, directoryPath, fileName);

                        } else if (exception.getClass().getName().contains("UserRecoverableAuthIOException")) {
                            // The consent intent from the exception is not launched while
                            // IOHelper.isTaskRunning reports FilteringRedirectActivity. The intent
                            // is tagged with REQUEST_AUTHORIZATION so that the result callback can
                            // recognise it.
                            if (!IOHelper.isTaskRunning(ExtractionsActivity.this, "FilteringRedirectActivity")) {
                                Intent permissionRequestIntent = ((UserRecoverableAuthIOException) exception).getIntent();
                                permissionRequestIntent.putExtra("EXTRA_REQUEST_CODE", GoogleApiHelper.REQUEST_AUTHORIZATION);
                                mRecoverableAuthActivityResultLauncher.launch(permissionRequestIntent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the roast dates as a single-choice list and reloads with the picked one. A null list
     * returns at once, and an empty list shows nothing.
     */
    private void showRoastDatesForCoffee(List<String> roastDates) {
        Log.v(TAG, "/DATES "+ roastDates);
        if (roastDates == null) return;

        if (roastDates.size() > 0) {
            // Stays -1, meaning no row is checked, when the current roast date is null or not in
            // the list.
            int checkedItem = -1;

            // Parallel arrays by position: the raw date used on selection, the checkbox icon and
            // the shown text, where "-" is shown as "Unknown".
            String[] ids = new String[roastDates.size()];
            Integer[] markIds = new Integer[roastDates.size()];
            String[] values = new String[roastDates.size()];

            for (int i=0; i<roastDates.size(); i++) {
                String item = roastDates.get(i);
                if (item.equals(mCoffeeRoastDate)) {
                    checkedItem = i;
                }
                ids[i] = item;
                markIds[i] = item.equals(mCoffeeRoastDate) ? R.drawable.ic_checkbox_marked_outline_24dp : R.drawable.ic_checkbox_outline_24dp;
                values[i] = item.equals("-") ? "Unknown" : item;
            }

            mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(this, "Select roast date", markIds, values, checkedItem, null, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedRoastDate = ids[position];
                    // The raw date is stored, not the shown text, because loadExtractions puts it
                    // into the query.
                    mCoffeeRoastDate = selectedRoastDate;

                    Log.v(TAG, "roastDate = "+ mCoffeeRoastDate);

                    updateRecyclerView();
                    mListAdapterDialog.dismiss();
                }
            });
            mListAdapterDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_extractions, menu);
        mToolbarMenu = menu;

        /* Hide some of the items */
        mToolbarMenu.getItem(6).setVisible(false);
        mToolbarMenu.getItem(7).setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only this branch returns true; the other actions start their work and then fall through
        // to the super call.
        if (id == R.id.action_help) {
            Intent helpActivityIntent = new Intent(this, HelpActivity.class);
            helpActivityIntent.putExtra("EXTRA_SECTION", 7);
            startActivity(helpActivityIntent);
            return true;
        }

        if (id == R.id.action_limits) {
            CustomNumberPickerDialogFragment dialogFragment = new CustomNumberPickerDialogFragment();
            Bundle args = new Bundle();

            // Both limits are shown as whole numbers joined by a dot, for example 35 and 25 give
            // "35.25". The picker limits both parts to 15 through 300.
            String timeLimits_min_sec = String.format("%.0f.%.0f", mExtractionLimits.first, mExtractionLimits.second );
            args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", timeLimits_min_sec);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_LIMITS);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 300);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MIN", 15);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 300);
            args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MIN", 15);

            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
        }

        if (id == R.id.action_bubbles) {
            String title = "Bubble value type";
            // The order must match the BUBBLE_VALUE_* constants, because the chosen index is
            // stored directly as the type.
            String[] items = new String[] {"Dose", "Yield", mPourOverModeEnabled ? "Recipe (EBR)" : "Recipe (EBF)", "Grind Size", "Strength (% TDS)" };
            int preSelectedItem = mBubbleSizeValueType;

            AlertHelper.createAlertDialogWithRadioButton(this, title, items, preSelectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBubbleSizeValueType = which;
                    mPreferenceHelper.putInt("pref_bubble_size_value_type", mBubbleSizeValueType);
                    updateRecyclerView();
                    dialog.dismiss();
                }
            });
        }

        if (id == R.id.action_chart) {
            // The mode is read again from the preferences instead of using mPourOverModeEnabled.
            boolean pourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
            Intent intent = new Intent(this, BrewControlActivity.class);
            intent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
            intent.putExtra("EXTRA_COFFEE_ROAST_DATE", mCoffeeRoastDate);
            intent.putExtra("EXTRA_BREW_METHOD", pourOverModeEnabled ? 9 : 3);
            startActivity(intent);
        }

        if (id == R.id.action_notes) {
            Intent notesActivityIntent = new Intent(this, NotesActivity.class);
            // These flags reuse an existing NotesActivity instance if one is already on the back
            // stack instead of stacking a new one.
            notesActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notesActivityIntent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
            notesActivityIntent.putExtra("EXTRA_COFFEE_ROAST_DATE", mCoffeeRoastDate);
            startActivity(notesActivityIntent);
        }

        if (id == R.id.action_card_view) {
            Intent cardViewActivityIntent = new Intent(this, CardViewActivity.class);
            cardViewActivityIntent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
            cardViewActivityIntent.putExtra("EXTRA_COFFEE_ROAST_DATE", mCoffeeRoastDate);
            startActivity(cardViewActivityIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Get extraction limits in seconds
     */
    private Pair<Float, Float> getExtractionLimits (String timeLimitsInMinutesAndSecond) {
        // The comma is turned into a dot first, because the picker callback formats with
        // String.format and the default locale, which can produce "35,25". Parts before and after
        // the dot become the two limits, so "30.50" gives 30 and 50.
        String[] values = timeLimitsInMinutesAndSecond.replace(",", ".").split("\\.");
        float time_min = Float.parseFloat(values[0]);
        float time_sec = Float.parseFloat(values[1]);
        return new Pair<Float, Float>(new Float (time_min), new Float(time_sec));
    }

    @Override
    public void onNumberPickerDialogPositiveButtonClick(int dialogId, float value) {
        if (dialogId == CustomNumberPickerDialogFragment.DIALOG_EXTRACTION_LIMITS) {
            // Two decimals keep the second part as two digits, for example 30.5 becomes "30.50"
            // and so 30 and 50.
            final String timeLimits_min_sec = String.format ("%.2f", value );
            mExtractionLimits = getExtractionLimits(timeLimits_min_sec);

            mPreferenceHelper.putString("pref_extraction_time_limits",  timeLimits_min_sec);
        }
        // The list and chart are reloaded for every dialog id, not only for the limits dialog.
        updateRecyclerView();
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] info = event.info;
        final int LOG_ID = Integer.parseInt(info[0].toString());
        final int QUERY_TYPE = Integer.parseInt(info[1].toString());

        // Reloads only for log id 3 with query types 1, 2 or 3; all other database events are
        // ignored.
        if (LOG_ID == 3 && (QUERY_TYPE == 1 || QUERY_TYPE == 2 || QUERY_TYPE == 3)) {
            updateRecyclerView();
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnTouchEvent event) {
        final Object[] info = event.getInfo();
        if (info == null) return;

        // Only info[0] equal to 2 is handled; info[2] is taken as the touched point index, which
        // matches a row position because both lists are filled in the same order.
        if ((Integer)info[0] == 2) {
            final int index = (Integer)info[2];

            // EventBus delivers a plain @Subscribe on the thread that posted the event, so the
            // view changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /* Highlight the touched extraction and reset the others */
                    int itemCount = mExtractionAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        // The span is set on the Spannable held by the row data itself, so
                        // notifyItemChanged is needed for the view to redraw with the new colour.
                        final Spannable title = mExtractionAdapter.get(i).getTitle();
                        if (i==index) {
                            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtractionsActivity.this, R.color.colorAppDefaultLight)), 0, title.length(), 0);
                        }else {
                            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ExtractionsActivity.this, R.color.textColorPrimary)), 0, title.length(), 0);
                        }
                        mExtractionAdapter.notifyItemChanged(i);
                    }

                    mRecyclerView.getLayoutManager().scrollToPosition(index);
                }
            });
        }
    }

    /**
     * Registered as a field initialiser, because androidx requires registerForActivityResult to be
     * called before the activity is started.
     */
    private ActivityResultLauncher<Intent> mRecoverableAuthActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultData = result.getData();
                        if (resultData != null) {
                            Bundle data = resultData.getExtras();
                            if (data != null) {
                                // Only results carrying the REQUEST_AUTHORIZATION code added
                                // before the launch are handled; the error code defaults to 0 when
                                // absent and is only logged.
                                if (data.containsKey("EXTRA_REQUEST_CODE") && data.getInt("EXTRA_REQUEST_CODE") == GoogleApiHelper.REQUEST_AUTHORIZATION) {
                                    int errorCode = data.containsKey("errorCode") ?  data.getInt("errorCode") : 0;
                                    Log.e(TAG, "errorCode="+ errorCode);
                                }
                            }
                        }
                    }
                }
            });
}
