/*
 * Shows statistics for the current application week, either caffeine intake per weekday or log
 * counts per drink type, as a radar chart with an HTML summary below it. onCreate reads the
 * section from the intent and calls loadStatsSection, and menu choices reset the selection and
 * load a section again. When mQueryDatabase is true, loadStatsSection runs one of the query
 * helpers, which fill mRadarData, mDailyValues and mWeeklySum, and then rebuilds the chart. The
 * chart listener stores the selected index, clears mQueryDatabase and calls loadStatsSection
 * again, so only the text is rewritten from the cached values. Section 0 and unknown sections hide
 * the chart.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.xml.sax.XMLReader;

import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;

public class StatisticsActivity extends AppCompatActivity {

    private static final String TAG = "StatisticsActivity";

    /**
     * Start and end date strings of the week. They are compared against log_date in the SQL and
     * also formatted for the summary text.
     */
    private Pair<String, String> mDateRange;

    private LogsDatabase mLogsDatabase;
    private GrindersDatabase mGrindersDatabase;
    private CoffeeDatabase mCoffeeDatabase;
    private PreferenceHelper mPreferenceHelper;

    private TextView mTitle;

    private RadarView mRadarView;
    private RadarView.RadarViewListener mRadarViewListener;
    private ArrayList<RadarHolder> mRadarData;
    private float[] mNormalizedValues;
    private ArrayList<Float> mDailyValues;
    /**
     * Stays null here and is passed as-is to setReferenceData in initRadarChart.
     */
    private ArrayList<RadarHolder> mReferenceRadarData = null;

    private int mYear, mWeek;
    /**
     * Index into mDailyValues and into the label array of the current section (WEEKDAY_NAMES or
     * DRINK_TYPES). It is set by the chart listener and reset to 0 on every menu choice.
     */
    private int mSelectedRadarItem = 0;
    /**
     * Total number of logs found by the caffeine queries. It is the divisor for the per-shot or
     * per-brew average.
     */
    private int mDailyValuesCount = 0;
    private float mWeeklySum = 0;

    /**
     * When true, the next loadStatsSection re-runs the queries and rebuilds the chart. The chart
     * listener sets it to false, and it stays false until a menu item sets it back to true.
     */
    private boolean mQueryDatabase = true;
    private boolean mHideMenu;
    private boolean mPourOverModeEnabled;

    private AlertPopup mAlertPopup;

    private View mRootView;
    private int mRootViewOrientation = Configuration.ORIENTATION_PORTRAIT;

    private int mSelectedSection;
    private int mParagraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Statistics");

            // The cast assumes the toolbar's first child is its title TextView. loadStatsSection
            // writes the section name into it on every call.
            mTitle = (TextView) toolbar.getChildAt(0);
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            toolbar.setPadding(4, 0, 0, 0);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        // Content root, used to find the summary TextView and to hide the keyboard in clearScreen.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        mLogsDatabase = new LogsDatabase(this);
        mGrindersDatabase = new GrindersDatabase(this);
        mCoffeeDatabase = new CoffeeDatabase(this);
        mPreferenceHelper = new PreferenceHelper(this);

        // Retrieve extras
        mSelectedSection = getIntent().getIntExtra("EXTRA_SECTION", -1);
        // A missing section extra leaves -1, which falls into the default case and shows the "no
        // statistics" message without the chart.
        mParagraph = getIntent().getIntExtra("EXTRA_PARAGRAPH", -1);
        mHideMenu = getIntent().getBooleanExtra("EXTRA_HIDE_MENU", false);

        // Cache pour over mode control
        mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        loadStatsSection(mSelectedSection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!mHideMenu) {
            getMenuInflater().inflate(R.menu.menu_stats, menu);
            MenuCompat.setGroupDividerEnabled(menu, true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Switching sections always re-queries and starts from the first item, because the old
        // index belongs to the previous section's label array.
        mQueryDatabase = true;
        mSelectedRadarItem = 0;

        if (id == R.id.stats_section_caffeine)
        {
            mSelectedSection = 1;

            loadStatsSection(mSelectedSection);

            return true;
        }
        else if (id == R.id.stats_section_drink_types)
        {
            mSelectedSection = 2;

            loadStatsSection(mSelectedSection);

            return true;
        }
        else if (id == R.id.stats_action_share)
        {
            // Sharing does not return early, so the item still goes on to the superclass handler.
            ShareHelper.shareTasteChart(this, mRadarView, null, true);
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadStatsSection(int section)
    {
        // A new list is made on every call, but only the query helpers fill it and only
        // initRadarChart reads it, both of which run when mQueryDatabase is true.
        mRadarData = new ArrayList<>();

        boolean displayRadarChart = true;
        String statisticName = "Statistics";
        String content = "";
        TextView message = mRootView.findViewById(R.id.message_stats);

        // Debug
        Log.i(TAG, "section = " + mSelectedSection + ", paragraph = " + mParagraph);

        switch (section)
        {
            case 0:
            {
                displayRadarChart = false;

                break;
            }

            case 1:
            {
                if (mQueryDatabase) {
                    getCaffeineIntakeStats();
                }

                statisticName = "Caffeine";

                // For example, "<formatted start> - <formatted end>, 2024"-style text built from
                // mDateRange and mYear, shown above the weekly total.
                String weekrange = CalendarHelper.getFormattedDate(mDateRange.first) + " - " + CalendarHelper.getFormattedDate(mDateRange.second) + ", " + mYear;

                content += "<p>" +
                        "<font color=\"#212121\">" + weekrange + "</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", mWeeklySum) + "</big> mg" +
                        "</p>";

                content += "<p>" +
                        "<font color=\"#212121\">" + CalendarHelper.WEEKDAY_NAMES[mSelectedRadarItem] + "</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", mDailyValues.get(mSelectedRadarItem)) + "</big> mg" +
                        "</p>";

                // Always divides by 7, whether or not every day has logs. For example, 840 mg
                // gives 120 mg per day.
                content += "<p>" +
                        "<font color=\"#212121\">Average per day</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", mWeeklySum / 7) + "</big> mg" +
                        "</p>";

                // Divides by the number of logs, not days. For example, 360 mg over 4 logs gives
                // 90. With no logs this is 0f/0, which is NaN and is shown as 0.
                float average = mWeeklySum / mDailyValuesCount;

                if (Float.isNaN(average)) {
                    average = 0;
                }

                content += "<p>" +
                        "<font color=\"#212121\">Average per " + (mPourOverModeEnabled ? "brew" : "shot") + "</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", average) + "</big>" + " mg" +
                        "</p>";

                break;
            }

            case 2:
            {
                if (mQueryDatabase) {
                    getDrinkTypeStats();
                }

                statisticName = "Drink types";

                String weekrange = CalendarHelper.getFormattedDate(mDateRange.first) + " - " + CalendarHelper.getFormattedDate(mDateRange.second) + ", " + mYear;

                // In this section the weekly total is the number of logs in the range, and the
                // next paragraph shows the count for the selected drink type.
                content += "<p>" +
                        "<font color=\"#212121\">" + weekrange + "</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", mWeeklySum) + "</big>" +
                        "</p>";

                content += "<p>" +
                        "<font color=\"#212121\">" + CoffeeTypes.DRINK_TYPES[mSelectedRadarItem] + "</font><br>" +
                        "<big style=\"text-align: center\">" + String.format("%.0f", mDailyValues.get(mSelectedRadarItem)) + "</big>" +
                        "</p>";

                break;
            }

            default:
            {
                displayRadarChart = false;
                content = "<b>Oopps...</b><p>No statistics available for this section.</p>";

                break;
            }
        }

        // Only a fresh query rebuilds the chart and turns it back to the first item. Selection
        // changes leave the chart as it is.
        if (mQueryDatabase) {
            initRadarChart();
            resetRadarChart();
        }

        if (displayRadarChart) {
            mRadarView.setVisibility(View.VISIBLE);
        } else {
            mRadarView.setVisibility(View.GONE);
        }

        mTitle.setText(statisticName);
        // Flag 0 parses in legacy mode. The ImageGetter resolves an img source name as an app
        // drawable first and a framework drawable second, returns null if neither exists, and
        // draws it at twice its intrinsic size, so a 24x24 drawable is laid out at 48x48. The
        // TagHandler ignores unknown tags.
        message.setText(HtmlCompat.fromHtml(content, 0, new Html.ImageGetter() {
            @SuppressWarnings("deprecation")
            @Override
            public Drawable getDrawable(String filePath) {
                int drawableResourceId = getResources().getIdentifier(filePath, "drawable", getPackageName());

                if (drawableResourceId == 0) {
                    // TODO: Customize fallback drawable, and empty source
                    drawableResourceId = getResources().getIdentifier(filePath, "drawable", "android");
                }

                if (drawableResourceId == 0) {
                    return null;
                }

                Drawable drawable = ContextCompat.getDrawable(StatisticsActivity.this, drawableResourceId);
                int multipier = 2;

                drawable.setBounds(0, 0, (drawable.getIntrinsicWidth() * multipier), (drawable.getIntrinsicHeight() * multipier));

                return drawable;
            }

        }, new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            }
        }));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.w(TAG, "ON_DESTROY");

        // Hides any popup still showing so it doesn't outlive the activity.
        if (mAlertPopup != null) {
            mAlertPopup.hide();
            mAlertPopup = null;
        }
    }

    /**
     * Derives the year and week from the application date and asks CalendarHelper for that week's
     * range. It sets mYear, mWeek and mDateRange, which both query helpers and the summary text
     * read.
     */
    private void getDateRange()
    {
        Date today = CalendarHelper.getApplicationDate(this);

        mYear = CalendarHelper.getYearOfDate(today);
        mWeek = CalendarHelper.getWeekOfYear(today);
        mDateRange = CalendarHelper.getWeekRange(mYear, mWeek, 2);
    }

    /**
     * Sums estimated caffeine per weekday in two passes over the week's logs, counts the logs, and
     * turns the seven totals into radar items scaled for the chart.
     */
    private void getCaffeineIntakeStats()
    {
        ArrayList<Float> dailyValues = new ArrayList<>();
        int rowCount = 0;

        for (int i = 0; i < CalendarHelper.WEEKDAY_NAMES.length; i += 1) {
            dailyValues.add(0F);
        }

        getDateRange();

        int brewMethodEspresso = 9;
        int baseWeekday = 6;
        // Logs with any brew method other than 9 are read first, one row per calendar day, coffee
        // and brew method. This pass adds each row onto the day's value, and the espresso pass
        // below adds onto it as well.
        String sqlQuery = "SELECT STRFTIME('%w', log_date), SUM(brew_yield), coffee_id, COUNT(log_id), brew_method FROM logs WHERE brew_method != " + brewMethodEspresso + " AND log_date >= '" + mDateRange.first + "' AND log_date <= '" + mDateRange.second + "' GROUP BY STRFTIME('%Y-%m-%d', log_date), coffee_id, brew_method";
        // Both queries build their SQL by string concatenation with the date range placed inside
        // quotes, and each result row comes back as an Object[] in SELECT column order.
        sqlQuery += ";";
        Log.v(TAG, "SQL = " + sqlQuery);

        List<Object[]> sqlResult = mLogsDatabase.getResultSet(sqlQuery);

        for (int i = 0; i < sqlResult.size(); i += 1)
        {
            Object[] res = sqlResult.get(i);

            // SQLite's %w yields 0 for Sunday through 6 for Saturday. Subtracting 1 puts Monday at
            // 0, and Sunday's -1 becomes baseWeekday 6. For example, '3' (Wednesday) gives 2, and
            // '0' gives 6.
            int day = Integer.parseInt(res[0].toString()) - 1; // Fix day
            if (day < 0) {
                day = baseWeekday;
            }

            float brewYield = Float.parseFloat(res[1].toString());
            int coffeeID = Integer.parseInt(res[2].toString());
            // COUNT(log_id) is per group, so summing it counts individual logs, not groups.
            rowCount += Integer.parseInt(res[3].toString());
            int brewMethodId = Integer.parseInt(res[4].toString());
            // Uses the group's summed yield, the coffee's blend ratio and the brew method. Rows
            // for the same day but different coffees or methods each add their own share.
            float intakeCaffeine = BaristaHelper.getCaffeineLevel(brewYield, mCoffeeDatabase.getBlendRatio(coffeeID), brewMethodId);

            Log.v(TAG, "/CAFFEINE = " + intakeCaffeine);

            dailyValues.set(day, dailyValues.get(day) + intakeCaffeine);

            Log.v(TAG, "/RES " + Arrays.toString(res));
        }

        // The espresso pass groups only by day and coffee, since the method is fixed by the WHERE
        // clause. It applies the same day mapping and adds onto the same slots.
        sqlQuery = "SELECT STRFTIME('%w', log_date), SUM(brew_yield), coffee_id, COUNT(log_id), brew_method FROM logs WHERE brew_method = " + brewMethodEspresso + " AND log_date >= '" + mDateRange.first + "' AND log_date <= '" + mDateRange.second + "' GROUP BY STRFTIME('%Y-%m-%d', log_date), coffee_id";
        sqlQuery += ";";
        Log.v(TAG, "SQL = " + sqlQuery);

        sqlResult = mLogsDatabase.getResultSet(sqlQuery);

        for (int i = 0; i < sqlResult.size(); i += 1)
        {
            Object[] res = sqlResult.get(i);

            int day = Integer.parseInt(res[0].toString()) - 1; // Fix day
            if (day < 0) {
                day = baseWeekday;
            }

            float brewYield = Float.parseFloat(res[1].toString());
            int coffeeID = Integer.parseInt(res[2].toString());
            rowCount += Integer.parseInt(res[3].toString());
            int brewMethodId = Integer.parseInt(res[4].toString());
            float intakeCaffeine = BaristaHelper.getCaffeineLevel(brewYield, mCoffeeDatabase.getBlendRatio(coffeeID), brewMethodId);
            float newDailyValue = dailyValues.get(day) + intakeCaffeine;

            Log.v(TAG, "/CAFFEINE = " + newDailyValue);

            dailyValues.set(day, newDailyValue);

            Log.v(TAG, "/RES " + Arrays.toString(res));
        }

        mDailyValues = dailyValues;
        mDailyValuesCount = rowCount;
        // The sum is taken before normalization, so the text shows real milligrams while the chart
        // shows scaled values.
        mWeeklySum = ArrayHelper.getFloatSum(dailyValues);

        // Normalize values
        float[] normalizedValues = ArrayHelper.toNormalizedFloatRange(dailyValues, 1f, 12f);

        Log.v(TAG, "/DAILY " + dailyValues.toString());
        Log.v(TAG, "/NORMALIZED " + Arrays.toString(normalizedValues));
        Log.v(TAG, "/SUM " + mWeeklySum);


        // Set caffeine intake data for radar chart
        for (int i = 0; i < CalendarHelper.WEEKDAY_NAMES.length; i += 1) {
            // Items are added in index order, so item i of the chart lines up with mDailyValues[i]
            // and WEEKDAY_NAMES[i], which mSelectedRadarItem relies on.
            mRadarData.add(new RadarHolder(CalendarHelper.WEEKDAY_NAMES[i], Math.round(normalizedValues[i])));
        }
    }

    /**
     * Counts the week's logs per drink type and feeds the counts to the chart the same way the
     * caffeine stats do.
     */
    private void getDrinkTypeStats()
    {
        ArrayList<Float> dailyValues = new ArrayList<>();

        for (int i = 0; i < CoffeeTypes.DRINK_TYPES.length; i += 1) {
            dailyValues.add(0F);
        }

        getDateRange();

        // Reads every log row in the range without grouping, so each log adds exactly 1.
        String sqlQuery = "SELECT STRFTIME('%w', log_date), coffee_drink_type FROM logs WHERE log_date >= '" + mDateRange.first + "' AND log_date <= '" + mDateRange.second + "'";
        sqlQuery += ";";
        Log.v(TAG, "SQL = " + sqlQuery);

        List<Object[]> sqlResult = mLogsDatabase.getResultSet(sqlQuery);

        for (int i = 0; i < sqlResult.size(); i += 1)
        {
            Object[] res = sqlResult.get(i);
            int day = Integer.parseInt(res[0].toString());
            int drinkTypeId = Integer.parseInt(res[1].toString());

            // coffee_drink_type is used directly as a list index, so stored ids must lie between 0
            // and DRINK_TYPES.length - 1.
            dailyValues.set(drinkTypeId, dailyValues.get(drinkTypeId) + 1);

            Log.v(TAG, "Result = " + Arrays.toString(res));
        }

        mDailyValues = dailyValues;
        // The weekly sum here is the total number of logs in the week.
        mWeeklySum = ArrayHelper.getFloatSum(dailyValues);

        // Normalize values
        float[] normalizedValues = ArrayHelper.toNormalizedFloatRange(dailyValues, 1f, 12f);

        Log.v(TAG, "/DAILY " + dailyValues.toString());
        Log.v(TAG, "/NORMALIZED " + Arrays.toString(normalizedValues));


        // Set drink type data for radar chart
        for (int i = 0; i < CoffeeTypes.DRINK_TYPES.length; i += 1) {
            mRadarData.add(new RadarHolder(CoffeeTypes.DRINK_TYPES[i], Math.round(normalizedValues[i])));
        } 
    }



    /**
     * Looks up the view again, loads the current mRadarData into it, and hooks up the shared
     * listener through setTarget.
     */
    public void initRadarChart()
    {
        mRadarView = findViewById(R.id.radar);
        mRadarView.setMaxValue(12);
        mRadarView.setReferenceData(mReferenceRadarData);
        mRadarView.setData(mRadarData);
        mRadarView.setInteractive(true);
        mRadarView.setDrawCircles(true, true, false);
        setTarget(mRadarView);

        // One-shot layout hook. It removes itself first so the layout pass that setLayoutParams
        // triggers doesn't run it again, then sets the height to 80% of the screen width. For
        // example, 1080 px gives 864.
        mRadarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                mRadarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.LayoutParams layoutParams = mRadarView.getLayoutParams();

                layoutParams.height = Math.round(getScreenWidth() * 0.8F);

                mRadarView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Moves the single shared listener to a new view. The listener is created once, lazily, and
     * reused. Because initRadarChart has already assigned mRadarView, the remove and add here act
     * on the same view.
     */
    public void setTarget(RadarView radarView)
    {
        if (mRadarView != null)
        {
            // Unregister from previous RadarView changing events
            if (mRadarViewListener != null) {
                mRadarView.removeRadarViewListener(mRadarViewListener);
            }
        }

        mRadarView = radarView;

        // Register to RadarView changing events
        if (mRadarView != null)
        {
            // Set-up listener.
            if (mRadarViewListener == null) {
                setupRadarViewListener();
            }

            mRadarView.addRadarViewListener(mRadarViewListener);
        }
    }

    private void setupRadarViewListener()
    {
        mRadarViewListener = new RadarView.RadarViewListener()
        {
            @Override
            public void onDataChanged(ArrayList<RadarHolder> data)
            {
                // With no data the selection falls back to index 0 with no name. Otherwise a
                // selected index past the end of the new data is clamped to 0.
                if (data.isEmpty()) {
                    onSelectedItemChanged(0, null, 0);
                } else {
                    int position = mRadarView.getSelectedIndex();

                    if (position >= data.size()) {
                        position = 0;
                    }

                    RadarHolder item = data.get(position);

                    onSelectedItemChanged(position, item.name, item.value);
                }
            }

            @Override
            public void onSelectedItemChanged(int position, String name, int value)
            {
                mSelectedRadarItem = position;
                // Clearing the flag makes the reload rewrite only the text from cached values,
                // without querying again or rebuilding the chart.
                mQueryDatabase = false;

                loadStatsSection(mSelectedSection);
            }

            @Override
            public void onSelectedValueChanged(int value)
            {
            }

            @Override
            public void onMaxValueChanged(int value)
            {
            }

            @Override
            public void onTouchEvent(int type, int offset)
            {
                // Any touch on the chart drops focus and hides the keyboard. Event type 2 also
                // turns the chart back to its first item.
                clearScreen();

                if (type == 2) {
                    resetRadarChart();
                }
            }

            @Override
            public void onInteractiveModeChanged(boolean interactiveMode)
            {
            }
        };
    }

    public void resetRadarChart()
    {
        // Posts turnTo(0) to the main thread 150 ms later. mRadarView is read when the task runs,
        // so it turns whichever view is current at that moment.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mRadarView.turnTo(0);
            }

        }, 150);
    }

    public void clearScreen()
    {
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(this, mRootView);
    }

    /**
     * System resources report the metrics of the whole display in pixels, not of this window.
     */
    public static int getScreenWidth()
    {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight()
    {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
