/*
 * Shows live brew sensor readings from a scale, a pressure and temperature transducer and a
 * thermometer as line charts and four value labels, next to a legend that describes the selected
 * coffee and its last log. Device singletons post OnSensorEvent updates over EventBus, and onEvent
 * copies them into SENSOR_VALUES, appends averaged points to the charts picked by mChartValueType,
 * and refreshes the labels, while mSensorUpdatesEnabled stops this during chart resets and while
 * paused. Recording is started and stopped from popups, the volume-up key or OnTimerEvent, and
 * startTimer and initCharts rebuild the main chart from SensorData, with an optional reference
 * series prepared by loadReferenceDataForValueType from the last reference log. AlertPopup dialogs
 * drive scanning, disconnects, CSV export and clearing, and each one is stored in mAlertPopup so
 * onDestroy can hide it. Shop mode hides the side buttons and widgets and narrows what the popups
 * offer.
 */
package se.jalnobex.espressolog.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.thermometer.Thermometer;
import se.jalnobex.espressolog.android.timebox.Timebox;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.CustomToast;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.LiveLineChart;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrinderTypes;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogTypes;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class PressureProfilingActivity extends AppCompatActivity implements
        LiveLineChart.LiveLineChartListener,
        CustomNumberPickerDialogFragment.OnDialogInteractionListener {

    private static final String TAG = PressureProfilingActivity.class.getSimpleName();

    /**
     * Indices into SENSOR_VALUES. Their order differs from the chart value types and the export
     * indices: here pressure is 2 and temperature is 3, but an export of index 2 writes
     * temperature and chart type 3 plots pressure.
     */
    private final int SENSOR_VALUE_WEIGHT = 0;
    private final int SENSOR_VALUE_FLOW = 1;
    private final int SENSOR_VALUE_PRESSURE = 2;
    private final int SENSOR_VALUE_TEMPERATURE = 3;
    private final int SENSOR_VALUE_TIMER_BREW = 4;
    private final int SENSOR_VALUE_TIMER_CAPTURE = 5;
    private final int SENSOR_VALUE_BREW_DOSE = 6;
    private final int SENSOR_VALUE_BREW_RECIPE = 7;

    private View mRootView;
    private PreferenceHelper mPreferenceHelper;
    private CustomToast mToast;
    private AlertPopup mAlertPopup;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private LogsDatabase mLogsDatabase;
    /**
     * mLineChart is the main chart (chart_0), and its content follows mChartValueType. Each of the
     * other four plots one quantity, and setMixedChartsVisibility shows them as a group in place
     * of the main chart.
     */
    private LiveLineChart mLineChart, mWeightChart, mFlowChart, mPressureChart, mTemperatureChart;
    private Scale mScaleDevice;
    private Senstat mSenstatDevice;
    private Thermometer mTempDevice;
    private Timebox mTimeboxDevice;
    /**
     * Shared store of recorded samples. initCharts replays it into mLineChart when the screen is
     * rebuilt during a shot, and saveSensorData exports it.
     */
    private SensorData mSensorData;
    /**
     * Held while the brew-dose picker is open so that scale data updates can write the live weight
     * into it. It is cleared when the dose is confirmed.
     */
    private CustomNumberPickerDialogFragment mNumberPicker;
    /**
     * mTimerRunning tracks whether the scale is sampling and blocks most chart-type changes.
     * mSensorUpdatesEnabled gates the data-update part of onEvent(OnSensorEvent) and is false
     * while paused and while initCharts refills the charts.
     */
    private boolean mTimerRunning, mSensorUpdatesEnabled = true, mShopMode, mChartShowRefValues;
    /**
     * Holds the latest value for each SENSOR_VALUE_* index. startTimer and resetSensorData replace
     * the whole array with zeros, so the brew dose at index 6 is cleared as well.
     */
    private float[] SENSOR_VALUES;
    /**
     * mChartValueType selects what onEvent plots: 0 weight, 1 flow, 2 temperature and 3 pressure
     * on the main chart; 4 the four separate charts; 6 weight and flow, and 7 flow and pressure,
     * on two data sets. mTimerStartDelay is in milliseconds, and mWindowSize is the size passed to
     * SensorData.windowReady.
     */
    private int mChartValueType = 6, mChartColorSet = 2, mScaleModel, mTimerStartDelay, mWindowSize;
    /**
     * Database rows held as object arrays and read by position. mLog and mRefLog are the last logs
     * for the selected coffee and grinder, queried with a last argument of 0 and 1; a null first
     * entry means there is no such log.
     */
    private Object[] mLog = null, mRefLog = null, mGrinder = null, mCoffee = null;
    /**
     * Reference series for the current chart type, added to mLineChart as data set 8. Null means
     * no overlay.
     */
    private String[] mRefValueTypeData = null;
    /**
     * Chart x values are System.currentTimeMillis() timestamps, so 45000 keeps the last 45 seconds
     * in view.
     */
    private int mVisibleXRange = 45000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(TAG, "ON_CREATE");

        setContentView(R.layout.activity_pressure_profiling);

        // The content view holds every widget this class looks up by id, so all later findViewById
        // calls go through mRootView.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setKeepScreenOn(true);
        mPreferenceHelper = new PreferenceHelper(this);

        // Eight zeros, one for each SENSOR_VALUE_* index from 0 to 7.
        SENSOR_VALUES = new float[]{0f, 0f, 0f, 0f, 0, 0, 0, 0};

        mScaleDevice = Scale.getInstance();
        mTempDevice = Thermometer.getInstance();
        mSenstatDevice = Senstat.getInstance();
        mTimeboxDevice = Timebox.getInstance();
        mSensorData = SensorData.getInstance();

        mLogsDatabase = new LogsDatabase(this);
        mGrindersDatabase = new GrindersDatabase(this);
        mCoffeeDatabase = new CoffeeDatabase(this);

        // The selected coffee and grinder ids default to 1 when no preference is stored.
        int coffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        int grinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        mChartShowRefValues = mPreferenceHelper.getBoolean("pref_show_ref_values", false);
        mShopMode = mPreferenceHelper.getBoolean("pref_shop_mode", true);

        // The logs and the coffee and grinder rows must be loaded before updateChartLegend runs
        // below, because it reads mLog[0] and coffee and grinder columns.
        mLog = mLogsDatabase.getLastLogForCoffeeWithGrinder(coffeeId, grinderId, 0);
        mRefLog = mLogsDatabase.getLastLogForCoffeeWithGrinder(coffeeId, grinderId, 1);
        mCoffee = mCoffeeDatabase.getCoffee(coffeeId);
        mGrinder = mGrindersDatabase.getGrinder(grinderId);

        // Carries over a brew dose already set on the scale, so the legend and the dose picker
        // start from it.
        if (mScaleDevice != null) {
            SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] = mScaleDevice.getBrewDose();
            mScaleModel = mScaleDevice.getModel();
        }

        mChartValueType = mPreferenceHelper.getInt("pref_selected_chart_value_type", 6);
        // chartFlag must be false here, because mLineChart does not exist until createCharts runs
        // and initCharts would dereference it.
        loadReferenceDataForValueType(mChartValueType, false);

        // Order matters: the charts must exist before initCharts runs, and initButtons reads
        // mChartValueType and mChartShowRefValues for its initial highlight colours.
        updateChartLegend(null);
        createCharts();
        initCharts(true, false);
        initButtons();
        initInfoLabels();
        updateInfoTextColor();
        updateInfoText(false);
        setStatusIcons();

        // Registered last, so no event handler runs before the charts and labels exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "ON_RESUME");

        // Events are unregistered in onPause()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The preference is in seconds. The default of 3 gives 3000 ms, the threshold initCharts
        // uses to choose between full and tail data.
        mTimerStartDelay = mPreferenceHelper.getInt(
                "pref_timer_start_delay", 3) * 1000;

        mSensorUpdatesEnabled = true;
        mChartValueType = mPreferenceHelper.getInt(
                "pref_selected_chart_value_type", 6);

        mLineChart.setValueType(mChartValueType);
        // Pairs the colour set with the value type the same way the WF and FP buttons do: 2 for
        // type 6 and 3 for type 7. Other types keep whatever colour set the chart already has.
        if (mChartValueType == 7) {
            mLineChart.setColorSet(3);
        }
        if (mChartValueType == 6) {
            mLineChart.setColorSet(2);
        }

        if (mScaleDevice != null) {
            mScaleModel = mScaleDevice.getModel();
            // A non-zero sampling start means a shot is being recorded, so initCharts below
            // switches to live view mode and replays the stored data.
            mTimerRunning = mScaleDevice.getSamplingStart() > 0L;
        }

        Log.i(TAG, "onResume() - timer=" + (mTimerRunning ? "running" : "stopped") + ", chartValueType=" + mChartValueType);

        initCharts(true, false);
        loadReferenceDataForValueType(mChartValueType, false);
        // The legend image and the link popup handlers are set up here rather than in onCreate, so
        // the coffee thumbnail is reloaded on every resume.
        initChartLegend(mShopMode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w(TAG, "ON_PAUSE");
        // Stops chart updates and event delivery until onResume. Because of the unregister here,
        // onResume registers again.
        mSensorUpdatesEnabled = false;
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "ON_DESTROY");

        // Hides any popup that is still open. The popup buttons clear mAlertPopup themselves when
        // they close their popup.
        if (mAlertPopup != null) {
            mAlertPopup.hide();
            mAlertPopup = null;
        }

        CustomToast.cancel();
    }

    /**
     * Create all charts views...
     * the charts are selectively made visible depending on what
     * sensor values are currently shown.
     */
    private void createCharts() {
        // Window size passed to SensorData.windowReady for the combined chart types in onEvent.
        mWindowSize = 3;

        // Main chart defaults to configuration 4, value type 6 and colour set 2. onResume and the
        // buttons change the type and colour set later.
        mLineChart = new LiveLineChart(this, mRootView, R.id.chart_0);
        mLineChart.setVisibleXRange(mVisibleXRange);
        mLineChart.setScaleable(false);
        mLineChart.setConfiguration(4);
        mLineChart.setValueType(6);
        mLineChart.setNoDataText("");
        mLineChart.setColorSet(2);
        mLineChart.setViewMode(1);

        // Each single-quantity chart uses configuration 3 and the colour of its info label, so
        // weight is brown, flow blue, pressure green and temperature red in both places.
        mWeightChart = new LiveLineChart(this, mRootView, R.id.chart_1);
        mWeightChart.setVisibleXRange(mVisibleXRange);
        mWeightChart.setScaleable(false);
        mWeightChart.setConfiguration(3);
        mWeightChart.setNoDataText("");
        mWeightChart.setColor(0, R.color.md_brown_400);
        mWeightChart.setViewMode(1);

        mFlowChart = new LiveLineChart(this, mRootView, R.id.chart_2);
        mFlowChart.setVisibleXRange(mVisibleXRange);
        mFlowChart.setScaleable(false);
        mFlowChart.setConfiguration(3);
        mFlowChart.setNoDataText("");
        mFlowChart.setColor(0, R.color.md_blue_600);
        mFlowChart.setViewMode(1);

        mPressureChart = new LiveLineChart(this, mRootView, R.id.chart_3);
        mPressureChart.setVisibleXRange(mVisibleXRange);
        mPressureChart.setScaleable(false);
        mPressureChart.setConfiguration(3);
        mPressureChart.setNoDataText("");
        mPressureChart.setColor(0, R.color.md_green_500);
        mPressureChart.setViewMode(1);

        mTemperatureChart = new LiveLineChart(this, mRootView, R.id.chart_4);
        mTemperatureChart.setVisibleXRange(mVisibleXRange);
        mTemperatureChart.setScaleable(false);
        mTemperatureChart.setConfiguration(3);
        mTemperatureChart.setNoDataText("");
        mTemperatureChart.setColor(0, R.color.md_red_400);
        mTemperatureChart.setViewMode(1);
    }

    /**
     * Initialize chart and populate it with a reset value.
     *
     * @param unknown  if true, populate the charts with initial values
     * @param refData  if true, also add the reference values while the timer is running
     */
    private void initCharts(boolean unknown, boolean refData) {
        long currentMillis = System.currentTimeMillis();

        // Live view mode 3 with a highlight point is used only while the timer runs. onEvent
        // checks for mode 3 to decide whether to gate new points with SensorData.windowReady.
        mLineChart.setConfiguration(4);

        if (mTimerRunning) {
            mLineChart.setViewMode(3);
            mLineChart.setShowHighlightPoint(true);
        } else {
            mLineChart.setViewMode(1);
            mLineChart.setShowHighlightPoint(false);
        }

        // Cleared while the charts are reset and refilled, so data-update events that arrive
        // meanwhile skip adding points. It always ends true, whatever its value on entry.
        mSensorUpdatesEnabled = false;

        mLineChart.reset();
        if (unknown) {
            mLineChart.setFilledSets(new int[]{1});
            mLineChart.setDescription(R.color.md_clear_1000, "");
            // Recorded samples are replayed only when a shot is in progress and the scale is
            // connected. Otherwise the main chart gets zero-valued seed points.
            if (mTimerRunning && mScaleDevice.isConnected()) {

                long duration = currentMillis - mScaleDevice.getSamplingStart();
                String dataType = "all";

                // Example with the default 3 s delay: if sampling started 5000 ms ago, 5000 > 3000
                // and every stored series is replayed. At 2000 ms, only the tail data for the
                // current type is loaded.
                if (duration > mTimerStartDelay) {
                    boolean loaded = loadSensorData();
                    if (!loaded) {
                        dataType = "error";
                    }
                } else {
                    boolean loaded = loadSensorTailData(mChartValueType);
                    dataType = "tail";
                    if (!loaded) {
                        dataType = "error";
                    }
                }

                // The logged data type is "error" when the chosen loader reports nothing loaded.
                // The delta is in whole seconds.
                Log.e(TAG, "initCharts() - data=" + dataType + " delta=" + duration / 1000);

                // The reference overlay is added only here, inside the running-and-connected
                // branch, so it appears only while a shot is being recorded.
                if (mRefValueTypeData != null && refData) {
                    mLineChart.addRawValues(mRefValueTypeData,
                            8, 0, 2, null, null, null);
                }
            } else {
                lineChartDummyValuesWithTimestamp(currentMillis);
            }
        }

        // Each mixed chart is seeded with two points one millisecond apart, with values 0 and then
        // 1.
        mWeightChart.reset();
        if (unknown) {
            mWeightChart.addLiveValue(currentMillis - 1, 0f, 0, -1, true);
            mWeightChart.addLiveValue(currentMillis, 1f, 0, -1, true);
        }
        mFlowChart.reset();
        if (unknown) {
            mFlowChart.addLiveValue(currentMillis - 1, 0f, 0, -1, true);
            mFlowChart.addLiveValue(currentMillis, 1f, 0, -1, true);
        }
        mPressureChart.reset();
        if (unknown) {
            mPressureChart.addLiveValue(currentMillis - 1, 0f, 0, -1, true);
            mPressureChart.addLiveValue(currentMillis, 1f, 0, -1, true);
        }
        mTemperatureChart.reset();
        if (unknown) {
            mTemperatureChart.addLiveValue(currentMillis - 1, 0f, 0, -1, true);
            mTemperatureChart.addLiveValue(currentMillis, 1f, 0, -1, true);
        }

        mSensorUpdatesEnabled = true;
    }

    /**
     * Seeds data set 0 with two zero points one millisecond apart. Types 6 and 7 draw two data
     * sets, so set 1 gets the same pair.
     */
    public void lineChartDummyValuesWithTimestamp(long timeInMillis) {
        mLineChart.addLiveValue(timeInMillis - 1, 0f, 0, -1, true);
        mLineChart.addLiveValue(timeInMillis, 0f, 0, -1, true);
        if (mChartValueType == 6 || mChartValueType == 7) {
            mLineChart.addLiveValue(timeInMillis - 1, 0f, 1, -1, true);
            mLineChart.addLiveValue(timeInMillis, 0f, 1, -1, true);
        }
    }

    /**
     * Tapping a label switches the main chart to that label's quantity (weight 0, flow 1, pressure
     * 3, temperature 2), shows chart_0, hides the mixed charts and clears the side button
     * highlights. Taps are ignored while the timer runs. A long press offers a CSV export, and the
     * index it passes selects the series and the file name in saveSensorData.
     */
    private void initInfoLabels() {
        TextView label = mRootView.findViewById(R.id.info_text_1);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTimerRunning) {
                    return;
                }
                // Unlike the side buttons, this choice is not saved to preferences, so the next
                // onResume restores the saved type.
                mChartValueType = 0;
                mLineChart.setValueType(mChartValueType);
                mLineChart.setColorSet(4);
                initCharts(true, false);

                mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                setMixedChartsVisibility(View.INVISIBLE, false);
                resetButtons();
            }
        });
        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Export index 0 writes the weight series; saveSensorData maps the indices to
                // names.
                showExportDataPopup(SENSOR_VALUE_WEIGHT);
                return true;
            }
        });

        label = mRootView.findViewById(R.id.info_text_2);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTimerRunning) {
                    return;
                }
                mChartValueType = 1;
                mLineChart.setValueType(mChartValueType);
                mLineChart.setColorSet(5);
                initCharts(true, false);
                mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                setMixedChartsVisibility(View.INVISIBLE, false);
                resetButtons();
            }
        });
        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showExportDataPopup(SENSOR_VALUE_FLOW);
                return true;
            }
        });

        label = mRootView.findViewById(R.id.info_text_3);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTimerRunning) {
                    return;
                }
                // Chart value type 3 plots transducer pressure, which matches the pressure value
                // shown on this label.
                mChartValueType = 3;
                mLineChart.setValueType(mChartValueType);
                mLineChart.setColorSet(6);
                initCharts(true, false);
                mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                setMixedChartsVisibility(View.INVISIBLE, false);
                resetButtons();
            }
        });
        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showExportDataPopup(3);  // pressure export
                return true;
            }
        });

        label = mRootView.findViewById(R.id.info_text_4);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTimerRunning) {
                    return;
                }
                mChartValueType = 2;
                mLineChart.setValueType(mChartValueType);
                mLineChart.setColorSet(7);
                initCharts(true, false);
                mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                setMixedChartsVisibility(View.INVISIBLE, false);
                resetButtons();
            }
        });
        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showExportDataPopup(2);  // temperature export
                return true;
            }
        });
    }

    /**
     * Posts to the UI thread. The colours match those given to the single-quantity charts in
     * createCharts.
     */
    private void updateInfoTextColor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView label = mRootView.findViewById(R.id.info_text_1);
                label.setTextColor(ContextCompat.getColor(
                        PressureProfilingActivity.this, R.color.md_brown_400));

                label = mRootView.findViewById(R.id.info_text_2);
                label.setTextColor(ContextCompat.getColor(
                        PressureProfilingActivity.this, R.color.md_blue_600));

                label = mRootView.findViewById(R.id.info_text_3);
                label.setTextColor(ContextCompat.getColor(
                        PressureProfilingActivity.this, R.color.md_green_500));

                label = mRootView.findViewById(R.id.info_text_4);
                label.setTextColor(ContextCompat.getColor(
                        PressureProfilingActivity.this, R.color.md_red_400));
            }
        });
    }

    /**
     * EventBus handlers call this and may run off the main thread, so the label updates are posted
     * to the UI thread. Each text has the "value unit\nLABEL" shape that getSpannableInfo expects;
     * a weight of 36.04 gives "36.0 g\nWEIGHT". String.format uses the default locale, so the
     * decimal separator follows it.
     */
    private void updateInfoText(boolean fromApplicationEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView info = mRootView.findViewById(R.id.info_text_1);
                info.setText(getSpannableInfo(
                        String.format("%.1f g\nWEIGHT", SENSOR_VALUES[SENSOR_VALUE_WEIGHT])));
                info = mRootView.findViewById(R.id.info_text_2);
                info.setText(getSpannableInfo(
                        String.format("%.1f mL/s\nFLOW", SENSOR_VALUES[SENSOR_VALUE_FLOW])));
                info = mRootView.findViewById(R.id.info_text_3);
                info.setText(getSpannableInfo(
                        String.format("%.1f bar\nPRESSURE", SENSOR_VALUES[SENSOR_VALUE_PRESSURE])));
                info = mRootView.findViewById(R.id.info_text_4);
                info.setText(getSpannableInfo(
                        String.format("%.1f \u00B0C\nTEMPERATURE", SENSOR_VALUES[SENSOR_VALUE_TEMPERATURE])));
            }
        });
    }

    /**
     * Returns all four side buttons to the primary text colour. An info label calls this when it
     * picks a single-quantity chart that none of the buttons represents.
     */
    private void resetButtons() {
        Button tab = mRootView.findViewById(R.id.button_1);
        tab.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        tab = mRootView.findViewById(R.id.button_2);
        tab.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        tab = mRootView.findViewById(R.id.button_3);
        tab.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        tab = mRootView.findViewById(R.id.button_4);
        tab.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
    }

    /**
     * Left side tab buttons
     */
    private void initButtons() {
        Button button1, button2, button3, button4;

        // The highlight colour marks the button that matches the current value type or reference
        // state. In shop mode all four buttons are hidden.
        button1 = mRootView.findViewById(R.id.button_1);
        button1.setText(" WF ");
        if (mChartValueType == 6) {  // Weight + Flow
            button1.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
        }
        if (mShopMode) {
            button1.setVisibility(View.GONE);
        }
        button2 = mRootView.findViewById(R.id.button_2);
        button2.setText(" FP ");
        if (mChartValueType == 7) {  // Flow + Pressure
            button2.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
        }
        if (mShopMode) {
            button2.setVisibility(View.GONE);
        }
        button3 = mRootView.findViewById(R.id.button_3);
        button3.setText(" REF ");
        if (mChartShowRefValues) {
            button3.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
        }
        if (mShopMode) {
            button3.setVisibility(View.GONE);
        }
        button4 = mRootView.findViewById(R.id.button_4);
        button4.setText("\u00B7 \u00B7 \u00B7");
        // On this path type 4 comes only from the saved preference, because the button's own click
        // leaves mChartValueType unchanged.
        if (mChartValueType == 4) {
            button4.setTextColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));
        }
        if (mShopMode) {
            button4.setVisibility(View.GONE);
        }

        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored while recording, and in shop mode while either sensor is connected.
                    if (mTimerRunning) {
                        return;
                    }
                    if (mShopMode && (mScaleDevice.isConnected() || mSenstatDevice.isConnected())) {
                        return;
                    }
                    mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button1.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    button2.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    button4.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    updateInfoTextColor();
                    // The type is saved either way, but the charts are rebuilt and the reference
                    // data reloaded only on a real change, so a repeated tap keeps the current
                    // plot.
                    boolean changed = (mChartValueType != 6);
                    mChartValueType = 6;
                    mChartColorSet = 2;
                    mPreferenceHelper.putInt("pref_selected_chart_value_type", mChartValueType);
                    mLineChart.setValueType(mChartValueType);
                    mLineChart.setColorSet(mChartColorSet);
                    if (changed) {
                        initCharts(true, false);
                        loadReferenceDataForValueType(mChartValueType, false);
                    }
                }
            });
            button1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press toggles the reference overlay only when weight-flow is already
                    // shown. Returning false otherwise leaves the press unconsumed, so the normal
                    // click on release selects type 6. Unlike button3, this toggle is not written
                    // to preferences.
                    if (mTimerRunning) return true;
                    if (mChartValueType != 6) {
                        return false;
                    }
                    mChartShowRefValues = !mChartShowRefValues;
                    button3.setTextColor(ContextCompat.getColor(PressureProfilingActivity.this,
                            mChartShowRefValues ? R.color.colorAppDefaultLight : R.color.textColorPrimary));
                    setStatusIcons();
                    // Passing -1 clears mRefValueTypeData, and passing 6 loads the flow reference
                    // series. chartFlag true rebuilds the chart.
                    loadReferenceDataForValueType(mChartShowRefValues ? 6 : -1, true);
                    return true;
                }
            });
        }
        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTimerRunning) {
                        return;
                    }
                    if (mShopMode && (mScaleDevice.isConnected() || mSenstatDevice.isConnected())) {
                        return;
                    }
                    mRootView.findViewById(R.id.chart_0).setVisibility(View.VISIBLE);
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button1.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    button2.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    button4.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    updateInfoTextColor();
                    boolean changed = (mChartValueType != 7);
                    mChartValueType = 7;
                    mChartColorSet = 3;
                    mPreferenceHelper.putInt("pref_selected_chart_value_type", mChartValueType);
                    mLineChart.setValueType(mChartValueType);
                    mLineChart.setColorSet(mChartColorSet);
                    if (changed) {
                        initCharts(true, false);
                        loadReferenceDataForValueType(mChartValueType, false);
                    }
                }
            });
            button2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mTimerRunning) return true;
                    if (mChartValueType != 7) {
                        return false;
                    }
                    mChartShowRefValues = !mChartShowRefValues;
                    button3.setTextColor(ContextCompat.getColor(PressureProfilingActivity.this,
                            mChartShowRefValues ? R.color.colorAppDefaultLight : R.color.textColorPrimary));
                    setStatusIcons();
                    // Passing 7 loads the pressure reference series for the flow-pressure chart.
                    loadReferenceDataForValueType(mChartShowRefValues ? 7 : -1, true);
                    return true;
                }
            });
        }
        if (button3 != null) {
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // There is no timer check here, so the overlay can be toggled during a shot,
                    // which is the only time initCharts draws it. The new state is saved to
                    // preferences.
                    if (mShopMode && (mScaleDevice.isConnected() || mSenstatDevice.isConnected())) {
                        return;
                    }
                    mChartShowRefValues = !mChartShowRefValues;
                    button3.setTextColor(ContextCompat.getColor(PressureProfilingActivity.this,
                            mChartShowRefValues ? R.color.colorAppDefaultLight : R.color.textColorPrimary));
                    mPreferenceHelper.putBoolean("pref_show_ref_values", mChartShowRefValues);
                    loadReferenceDataForValueType(mChartShowRefValues ? mChartValueType : -1, true);
                }
            });
        }
        if (button4 != null) {
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTimerRunning) {
                        return;
                    }
                    if (mShopMode && (mScaleDevice.isConnected() || mSenstatDevice.isConnected())) {
                        return;
                    }
                    // Swaps the main chart for the four single-quantity charts without changing
                    // mChartValueType, so onEvent keeps plotting according to the current type.
                    mRootView.findViewById(R.id.chart_0).setVisibility(View.INVISIBLE);
                    setMixedChartsVisibility(View.VISIBLE, false);
                    button1.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    button2.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.textColorPrimary));
                    button4.setTextColor(
                            ContextCompat.getColor(PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    updateInfoTextColor();
                }
            });
        }

        LinearLayout sensorWidget = mRootView.findViewById(R.id.sensor_widget);
        sensorWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a sensor connected, a tap opens the clear and save popup. Otherwise the
                // discovery popup offers to stop scanning (0) while a scan runs, or to start one
                // (1).
                if (mScaleDevice.isConnected() || mSenstatDevice.isConnected()) {
                    showSensorDataPopup();
                } else if (mScaleDevice.isScanning() || mSenstatDevice.isScanning()) {
                    showSensorDiscoveryActionPopup(0);
                } else {
                    showSensorDiscoveryActionPopup(1);
                }
            }
        });
        sensorWidget.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mScaleDevice.isConnected() || mSenstatDevice.isConnected()) {
                    showSensorActionsPopup();
                } else if (mScaleDevice.isScanning() || mSenstatDevice.isScanning()) {
                    showSensorDiscoveryActionPopup(0);
                } else {
                    showSensorDiscoveryActionPopup(1);
                }
                return true;
            }
        });
        if (mShopMode) {
            sensorWidget.setVisibility(View.GONE);
        }

        LinearLayout doseWidget = mRootView.findViewById(R.id.dose_widget);
        doseWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCoffee[13] is the coffee's default dose. A positive measured brew dose is shown
                // instead, formatted with one decimal, so 18.04 becomes "18.0".
                String defaultValue = mCoffee[13].toString();
                String currentValue = SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] > 0f ? String.format("%.1f", SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE]) : defaultValue;

                CustomNumberPickerDialogFragment numberPicker = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", currentValue);
                // The picker allows up to 70 whole units and a decimal digit from 0 to 9. The
                // confirmed value comes back through onNumberPickerDialogPositiveButtonClick.
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_DOSE);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 70);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);
                numberPicker.setArguments(args);
                numberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
                // Stored so that scale data updates can write the live weight into the open
                // dialog.
                mNumberPicker = numberPicker;
            }
        });
        if (mShopMode) {
            doseWidget.setVisibility(View.GONE);
        }

        LinearLayout tareWidget = mRootView.findViewById(R.id.tare_widget);
        tareWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tare is sent only to a connected scale; otherwise the tap does nothing.
                if (mScaleDevice.isConnected()) {
                    mScaleDevice.tare(false);
                }
            }
        });
        if (mShopMode) {
            tareWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Both the image and the legend text open the QR link popup.
     */
    private void initChartLegend(boolean shopMode) {
        final ImageView legendImage = mRootView.findViewById(R.id.chart_legend_image);
        legendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showLinkPopup();
            }
        });
        final TextView legendLabel = mRootView.findViewById(R.id.chart_legend);
        legendLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showLinkPopup();
            }
        });

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) legendImage.getLayoutParams();

        Bitmap b;
        RoundedBitmapDrawable d = null;
        // The thumbnail is read from Images/TN_<coffee id>.jpg under the app's external files
        // directory, so coffee 12 uses TN_12.jpg. If the file is missing, the logo drawable is
        // used instead. Both are cropped to 162x162 and drawn as a circle.
        int coffeeId = Integer.parseInt(mCoffee[0].toString());
        File image = new File(getExternalFilesDir(null).getAbsolutePath() + "/Images/");
        File file = new File(image, "TN_" + coffeeId + ".jpg");
        if (file.exists()) {
            b = BitmapFactory.decodeFile(file.getAbsolutePath());
            b = ThumbnailUtils.extractThumbnail(b, 162, 162);
            d = RoundedBitmapDrawableFactory.create(getResources(), b);
            d.setCircular(true);
        } else {
            b = ShareHelper.getBitmapFromDrawable(this, R.drawable.ic_espresso_log_logo_grey_24dp, 162, 162);
            d = RoundedBitmapDrawableFactory.create(getResources(), b);
            d.setCircular(true);
        }
        if (d != null) {
            legendImage.setImageDrawable(d);
            // Displayed at LayoutHelper.px(48) for both width and height.
            params.width = (int) LayoutHelper.px(this, 48f);
            params.height = (int) LayoutHelper.px(this, 48f);
        }
        legendImage.setLayoutParams(params);
        legendImage.requestLayout();
    }

    /**
     * Encodes the content as a QR bit matrix of the requested size, then paints each set module in
     * the given colour and every other pixel white into an RGB_565 bitmap. Returns null if
     * encoding throws WriterException.
     */
    private Bitmap getQRCode(String content, int width, int height, int color) {
        Bitmap qrCode = null;
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = qrCodeWriter.encode(content,
                    BarcodeFormat.QR_CODE, width, height);
            int bMatrixWidth = bitMatrix.getWidth();
            int bMatrixHeight = bitMatrix.getHeight();
            qrCode = Bitmap.createBitmap(bMatrixWidth, bMatrixHeight, Bitmap.Config.RGB_565);
            // Calls setPixel once per pixel, so a 512 by 512 code takes 262144 calls.
            for (int i = 0; i < bMatrixWidth; i++) {
                for (int j = 0; j < bMatrixHeight; j++) {
                    qrCode.setPixel(i, j, bitMatrix.get(i, j) ? color : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        return qrCode;
    }

    /**
     * Action 0 offers to stop scanning and action 1 to start. Any other value shows a popup
     * without a configured button. The method returns early when the activity is finishing.
     */
    private void showSensorDiscoveryActionPopup(int action) {
        if (isFinishing()) {
            return;
        }
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(R.drawable.ic_btle_discover_24dp);
        popup.setImageColor("#1976D2");
        popup.setTitle("Sensor discovery");

        if (action == 0) { // Stop scanning..
            popup.setMessage(null);
            popup.setButtonText(0, "Stop scanning");
            popup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posts sensor event 10 with target 0. The sensor handler in this class has no
                    // case for action 10.
                    ApplicationEvent.OnSensorEvent event =
                            new ApplicationEvent.OnSensorEvent(10);
                    event.setTarget(0);
                    EventBus.getDefault().post(event);
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        if (action == 1) {  // Start scanning...
            popup.setMessage(null);
            popup.setButtonText(0, "Start scanning");
            popup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The start event is posted only when the Bluetooth permission check under
                    // request code 815 passes and the adapter check succeeds; the popup closes
                    // either way. onActivityResult posts the same start event when the enable
                    // request returns OK.
                    if (IOHelper.checkPermissions(PressureProfilingActivity.this,
                            Integer.valueOf(815), BluetoothHelper.BLUETOOTH_PERMISSIONS)) {
                        if (BluetoothHelper.isAdapterEnabled(PressureProfilingActivity.this, true)) {
                            ApplicationEvent.OnSensorEvent event =
                                    new ApplicationEvent.OnSensorEvent(1);
                            event.setTarget(0);
                            EventBus.getDefault().post(event);
                        }
                    }
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        // Stored so onDestroy can hide it.
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Show a short-lived information popup.
     *
     * @param iconId     drawable resource of the icon
     * @param iconColor  (Nullable) icon color, e.g. "#ef8b31"
     * @param title      popup title
     * @param message    popup message
     */
    private void showInfoPopup(final int iconId, final String iconColor,
                               final String title, final String message) {
        // The popup closes by itself after 2000 ms and has no button. A null iconColor keeps the
        // default tint.
        if (isFinishing()) {
            return;
        }
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setTimeout(2000);
        popup.setImage(iconId);
        if (iconColor != null) {
            popup.setImageColor(iconColor);
        }
        popup.setTitle(title);
        popup.setMessage(message);
        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Show a short-lived sensor status popup.
     *
     * @param title    popup title
     * @param message  popup message
     */
    private void showSensorPopup(final String title, final String message) {
        // Same two-second, buttonless layout as showInfoPopup, with a fixed Bluetooth icon. The
        // callers wrap it in runOnUiThread because they run inside event handlers.
        if (isFinishing()) {
            return;
        }
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setTimeout(2000);
        popup.setImage(R.drawable.ic_btle_24dp);
        popup.setImageColor("#1976d2");
        popup.setTitle(title);
        popup.setMessage(message);
        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Show sensor options depending of devices are connected or not.
     */
    private void showSensorActionsPopup() {
        // Button 0 posts a disconnect for everything (action 3, target 0) when both sensors are
        // connected, and otherwise a start-scan event (action 1, target 0). Buttons 1 and 2 appear
        // only for a connected scale or transducer and post action 3 with targets 1 and 4.
        if (isFinishing()) {
            return;
        }
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(R.drawable.ic_btle_24dp);
        popup.setImageColor("#1976d2");
        popup.setMessage(null);
        if (mScaleDevice.isConnected() && mSenstatDevice.isConnected()) {
            popup.setTitle("Sensor disconnect");
            popup.setButtonText(0, "All sensors");
        } else {
            popup.setTitle("Sensor discovery");
            popup.setButtonText(0, "Start scanning");
        }
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection state is read again at click time, so it can differ from what the
                // title showed when the popup opened.
                if (mScaleDevice.isConnected() && mSenstatDevice.isConnected()) {
                    ApplicationEvent.OnSensorEvent event =
                            new ApplicationEvent.OnSensorEvent(3);
                    event.setTarget(0);
                    EventBus.getDefault().post(event);
                } else {
                    ApplicationEvent.OnSensorEvent event =
                            new ApplicationEvent.OnSensorEvent(1);
                    event.setTarget(0);
                    EventBus.getDefault().post(event);
                }
                popup.hide();
                mAlertPopup = null;
            }
        });
        if (mScaleDevice.isConnected()) {
            int model = mScaleDevice.getModel();
            String name = LogTypes.SOURCE_NAMES[model];
            popup.setButtonText(1, "Scale");
            popup.setButtonOnClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationEvent.OnSensorEvent event =
                            new ApplicationEvent.OnSensorEvent(3);
                    event.setTarget(1);
                    EventBus.getDefault().post(event);
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        if (mSenstatDevice.isConnected()) {
            int model = mSenstatDevice.getModel();
            String name = LogTypes.SOURCE_NAMES[model];
            popup.setButtonText(2, "Transducer");
            popup.setButtonOnClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationEvent.OnSensorEvent event =
                            new ApplicationEvent.OnSensorEvent(3);
                    event.setTarget(4);
                    EventBus.getDefault().post(event);
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Ask to export the measurements of one sensor value type to a CSV file.
     */
    private void showExportDataPopup(Integer valueType) {
        // The generic title and message are set first and replaced for indices 0 to 3. Any other
        // index keeps the generic text and is passed on to saveSensorData unchanged.
        if (isFinishing()) {
            return;
        }
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(R.drawable.ic_help_export_24dp);
        popup.setTitle("Export sensor data");
        popup.setMessage("Save sensor measurements to CSV file");
        switch (valueType) {
            case 0:
                popup.setTitle("Export weight data");
                popup.setMessage("Save weight measurements\nto CSV file");
                popup.setImageColor(R.color.md_brown_400);
                break;
            case 1:
                popup.setTitle("Export flow data");
                popup.setMessage("Save flow measurements\nto CSV file");
                popup.setImageColor(R.color.md_blue_600);
                break;
            case 2:
                popup.setTitle("Export temperature data");
                popup.setMessage("Save temperature measurements\nto CSV file");
                popup.setImageColor(R.color.md_red_400);
                break;
            case 3:
                popup.setTitle("Export pressure data");
                popup.setMessage("Save pressure measurements\nto CSV file");
                popup.setImageColor(R.color.md_green_500);
                break;
        }
        popup.setButtonText(0, "Export");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null file name makes saveSensorData build "<millis>_<type>_data.csv" itself.
                saveSensorData(valueType, null);
                popup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Opened by the touch event with parent 3 and config 4. It first refreshes mTimerRunning from
     * the scale's sampling duration, then offers clear and save in shop mode with a sensor
     * connected, a weight-flow or flow-pressure choice in shop mode without one, or start and stop
     * outside shop mode.
     */
    private void showTimerTogglePopup() {
        if (isFinishing()) {
            return;
        }
        mTimerRunning = mScaleDevice.getSamplingDuration() > 0;
        Log.v(TAG, "/TIMER_RUNNING " + (mTimerRunning ? "YES" : "NO"));
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setMessage(null);
        if (mShopMode) {

            if (mScaleDevice.isConnected() || mSenstatDevice.isConnected()) {
                popup.setImage(R.drawable.ic_help_chart_bell_curve_24dp);
                popup.setTitle("Sensor data");
                popup.setButtonText(0, "Clear");
                popup.setButtonOnClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetSensorData(true, true);
                        popup.hide();
                        mAlertPopup = null;
                    }
                });
                popup.setButtonText(1, "Save");
                popup.setButtonOnClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveSensorData(null, null);
                        popup.hide();
                        mAlertPopup = null;
                    }
                });

            } else {
                popup.setImage(R.drawable.ic_help_chart_bell_curve_24dp);
                popup.setTitle("Chart data");
                popup.setButtonText(0, "Weight / Flow");
                popup.setButtonOnClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same switch as the WF button: the type is saved, and the charts and
                        // reference data are rebuilt only when the type changes.
                        boolean changed = (mChartValueType != 6);
                        mChartValueType = 6;
                        mChartColorSet = 2;
                        mPreferenceHelper.putInt("pref_selected_chart_value_type", mChartValueType);
                        mLineChart.setValueType(mChartValueType);
                        mLineChart.setColorSet(mChartColorSet);
                        if (changed) {
                            initCharts(true, false);
                            loadReferenceDataForValueType(mChartValueType, false);
                        }
                        popup.hide();
                        mAlertPopup = null;
                    }
                });
                popup.setButtonText(1, "Flow / Pressure");
                popup.setButtonOnClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean changed = (mChartValueType != 7);
                        mChartValueType = 7;
                        mChartColorSet = 3;
                        mPreferenceHelper.putInt("pref_selected_chart_value_type", mChartValueType);
                        mLineChart.setValueType(mChartValueType);
                        mLineChart.setColorSet(mChartColorSet);
                        if (changed) {
                            initCharts(true, false);
                            loadReferenceDataForValueType(mChartValueType, false);
                        }
                        popup.hide();
                        mAlertPopup = null;
                    }
                });
            }
        } else {
            popup.setImage(R.drawable.ic_help_timer_24dp);
            popup.setTitle("Brew timer");
            popup.setButtonText(0, (mTimerRunning ? "Stop" : "Start"));
            // Captured now, so the button does what its label says even if the timer state changes
            // before the tap.
            final boolean timerRunning = mTimerRunning;
            popup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stop posts timer action 0 and start posts action 2. The timer handler in
                    // this class ignores both actions, so the local state is changed directly
                    // afterwards.
                    if (timerRunning) {
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnTimerEvent(0));
                        stopTimer();
                    } else {
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnTimerEvent(2));
                        startTimer();
                    }
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        mAlertPopup = popup;
        popup.show();
    }

    private void showLinkPopup() {
        // mCoffee[12] holds the coffee's link. The "-" placeholder is replaced by a fixed default,
        // then the "url:" prefix is added and the text is encoded as a 512x512 black QR image.
        String link = mCoffee[12].toString();
        String qrContent = String.format("url:%s", link.equals("-") ? "https://roaster-info.example" : link);

        Log.v(TAG, "qr_content=" + qrContent);

        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(getQRCode(qrContent, 512, 512, Color.BLACK));
        popup.setImageSize(512, 512);
        // The title is the bean name alone, because a null divider makes getCoffeeName return just
        // the name. The message is the producer.
        popup.setTitle(getCoffeeName(false, null));
        popup.setMessage(getCoffeeProducer());

        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * Offers the same Clear and Save actions as the shop-mode branch of showTimerTogglePopup.
     * Clear posts sensor event 15 through resetSensorData, and Save exports all four series.
     */
    private void showSensorDataPopup() {
        if (isFinishing()) {
            return;
        }
        mTimerRunning = mScaleDevice.getSamplingDuration() > 0;
        Log.v(TAG, "/TIMER_RUNNING " + (mTimerRunning ? "YES" : "NO"));
        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(R.drawable.ic_help_bluetooth_24dp);
        popup.setTitle("Sensor data");
        popup.setMessage(null);
        popup.setButtonText(0, "Clear");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSensorData(true, true);
                popup.hide();
                mAlertPopup = null;
            }
        });
        popup.setButtonText(1, "Save");
        popup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSensorData(null, null);
                popup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        popup.show();
    }

    /**
     * initCharts receives mChartShowRefValues as its reference flag, so the overlay is drawn when
     * it is enabled and available. Replacing SENSOR_VALUES also zeroes the brew dose, so
     * updateChartLegend falls back to the coffee's default dose until a new dose arrives.
     */
    private void startTimer() {
        mTimerRunning = true;
        mSensorUpdatesEnabled = true;
        initCharts(true, mChartShowRefValues);
        SENSOR_VALUES = new float[]{0f, 0f, 0f, 0f, 0, 0, 0, 0};
        updateInfoText(false);
        updateChartLegend(null);
    }

    /**
     * Changes only local flags. The charts keep their points until the next reset or start, and
     * new data updates are ignored.
     */
    private void stopTimer() {
        mTimerRunning = false;
        mSensorUpdatesEnabled = false;
    }

    /**
     * The database and sensor-17 handlers call this with postEvent false, so only the
     * user-triggered clears post sensor event 15. With updateLegend false, the current legend text
     * stays.
     */
    private void resetSensorData(boolean postEvent, boolean updateLegend) {
        Log.v(TAG, "resetSensorData() - postEvent=" + (postEvent ? "yes" : "no"));
        if (postEvent) {
            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(15));
        }
        // Forces the stopped state, so initCharts replays nothing and only seeds zero points.
        mTimerRunning = false;
        mSensorUpdatesEnabled = true;
        initCharts(true, false);
        SENSOR_VALUES = new float[]{0f, 0f, 0f, 0f, 0, 0, 0, 0};
        updateInfoText(false);
        if (updateLegend) {
            updateChartLegend(null);
        }
    }

    /**
     * Write sensor values to an external CSV file.
     * Without a value type all of weight, flow, temperature & pressure are written,
     * otherwise only the requested value type.
     *
     * @param sensorValueType  (Nullable) which sensor value type to export, also used in naming of output file
     * @param exportFileName   (Nullable) name of the output file instead of a generated one
     */
    private void saveSensorData(Integer sensorValueType, String exportFileName) {
        long currentMillis = System.currentTimeMillis();

        // Maps the index to the name used in the file: 0 weight, 1 flow, 2 temperature, 3
        // pressure. An index above 3 throws ArrayIndexOutOfBoundsException here.
        String[] sensorTypeName = new String[]{"weight", "flow", "temperature", "pressure"};
        String logName = sensorValueType == null ? "sensor" : sensorTypeName[sensorValueType];
        String fileName = exportFileName == null ?
                String.format("%d_%s_data.csv", currentMillis, logName) :
                exportFileName;
        // Exports go to Exports/ under the app's external files directory, for example
        // "<millis>_flow_data.csv".
        String fullFileName = getExternalFilesDir(null).getAbsolutePath() + "/Exports/" + fileName;
        StringBuilder sBuffer = new StringBuilder();
        // Builds four pipe-separated fields in the order weight|flow|temperature|pressure, with
        // "-" for a series that is missing or not requested. Exporting only flow, with data
        // present, gives "-|<flow values>|-|-".
        if (sensorValueType == null || sensorValueType == 0) {
            String[] values = mSensorData.getValues(0, true);
            sBuffer.append(values != null ? ArrayHelper.stringArrayToString(values) : "-").append("|");
        } else {
            sBuffer.append("-|");
        }
        if (sensorValueType == null || sensorValueType == 1) {
            String[] values = mSensorData.getValues(1, true);
            sBuffer.append(values != null ? ArrayHelper.stringArrayToString(values) : "-").append("|");
        } else {
            sBuffer.append("-|");
        }
        if (sensorValueType == null || sensorValueType == 2) {
            String[] values = mSensorData.getValues(2, true);
            sBuffer.append(values != null ? ArrayHelper.stringArrayToString(values) : "-").append("|");
        } else {
            sBuffer.append("-|");
        }
        if (sensorValueType == null || sensorValueType == 3) {
            String[] values = mSensorData.getValues(3, true);
            sBuffer.append(values != null ? ArrayHelper.stringArrayToString(values) : "-");
        } else {
            sBuffer.append("-");
        }

        String sensorData = sBuffer.toString();
        Log.v(TAG, "sensorData = " + sensorData);
        // When all four fields are "-", nothing is written and no toast is shown.
        if (sensorData.equals("-|-|-|-")) {
            return;
        }
        // The CSV header fields come from coffee columns 1, 4, 6 and 7. getCoffeeName reads column
        // 1 as the bean name and column 6 as the producer.
        Object[] log = new Object[]{mCoffee[1], mCoffee[4], mCoffee[6], mCoffee[7]};
        String csvSensorData = StringHelper.getSensorDataCSV(log, sensorData);
        IOHelper.saveDataToTextFile(fullFileName, csvSensorData, false);

        // Cancels any earlier toast so repeated exports do not queue messages.
        CustomToast.cancel();
        CustomToast.show(this, null, "Sensor data saved",
                R.color.textColorPrimary, Toast.LENGTH_SHORT);
    }

    /**
     * "-" is the placeholder for an empty field and is replaced by readable text. With twoLines
     * the result is the name, the divider and the producer; otherwise it is the name followed by
     * the divider if one is given, so getCoffeeName(false, ", ") returns "Name, " ready for the
     * coffee age.
     */
    private String getCoffeeName(boolean twoLines, String divider) {
        String name = mCoffee[1].toString();
        String roaster = mCoffee[6].toString();

        if (name.equals("-")) {
            name = "Unknown beans";
        }
        if (roaster.equals("-")) {
            roaster = "Unknown producer";
        }
        if (twoLines) {
            return name + divider + roaster;
        }
        return divider != null ? name + divider : name;
    }

    /**
     * Returns the producer from coffee column 6, with the "-" placeholder replaced by "Unknown
     * producer".
     */
    private String getCoffeeProducer() {
        String roaster = mCoffee[6].toString();

        if (roaster.equals("-")) {
            roaster = "Unknown producer";
        }
        return roaster;
    }

    /**
     * A null label builds the default two-line legend; a label that is passed in is only styled.
     */
    private void updateChartLegend(String label) {
        TextView legend = mRootView.findViewById(R.id.chart_legend);
        Typeface type = ResourcesCompat.getFont(this, R.font.google_sans_regular);

        if (label == null) {

            String roastingDate = mCoffee[10].toString();
            long brewDate = System.currentTimeMillis();
            String dose = "?";
            String yield = "?";
            String coffeeAge = "?";
            // When a previous log exists, its brew time, dose, yield and roast date (columns 0,
            // 15, 16 and 12) replace the defaults. Otherwise the age runs from the coffee's roast
            // date to now, and dose and yield stay "?".
            if (mLog[0] != null) {  // use the last log if there is one
                brewDate = Long.parseLong(mLog[0].toString());
                dose = mLog[15].toString();
                yield = mLog[16].toString();
                roastingDate = mLog[12].toString();
            }
            // An empty age string from BaristaHelper is shown as "?".
            coffeeAge = BaristaHelper.getCoffeeAge(roastingDate, brewDate);
            coffeeAge = coffeeAge.equals("") ? "?" : coffeeAge;

            // The coffee's default dose is used when SENSOR_VALUES holds no positive brew dose.
            // Float.parseFloat requires this column to be numeric.
            float dose2 = Float.parseFloat(mCoffee[13].toString());

            // Shop mode shows only the bean name and producer on two lines.
            if (mShopMode) {
                label = "";
                label += getCoffeeName(true, "\n");
            } else {
                label = getCoffeeName(false, ", ") + coffeeAge;
                label += "\n";
                // Outside shop mode, the second line shows the last dose and yield, the short
                // grinder model from grinder column 3, and then the target dose with one decimal.
                label += dose + " \u2022 " + yield + " (" + GrinderTypes.getShortGrinderModel(mGrinder[3].toString()) + ") \u279e ";
                label += String.format("%.1f g", SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] > 0f ? SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] : dose2);
            }
        }

        // Every caller passes a label with a line break, so divider is the index of the first one.
        // The whole label gets 18sp primary styling, and a later 15sp secondary span overrides it
        // from the break to the end.
        int len = label.length();
        int divider = label.indexOf("\n");
        SpannableString labelString = new SpannableString(label);
        labelString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorPrimary)), 0, len, 0);
        labelString.setSpan(new TypefaceSpan(type), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        labelString.setSpan(new AbsoluteSizeSpan(18, true), 0, len, 0);
        labelString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorSecondary)), divider, len, 0);
        labelString.setSpan(new TypefaceSpan(type), divider, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        labelString.setSpan(new AbsoluteSizeSpan(15, true), divider, len, 0);
        legend.setText(labelString);
    }

    /**
     * Posted to the UI thread because sensor events call it. Each icon gets the active colour for
     * a connected device or a set dose, and grey otherwise. All four icons are updated inside the
     * transducer null check.
     */
    private void setStatusIcons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView statusIcon = mRootView.findViewById(R.id.transducer_status);
                if (mSenstatDevice != null) {
                    // Models 12 and 11 select different drawables. Any other model leaves the icon
                    // as it is.
                    switch (mSenstatDevice.getModel()) {
                        case 12:
                            statusIcon.setImageResource(R.drawable.ic_transducer_24dp);
                            break;
                        case 11:
                            statusIcon.setImageResource(R.drawable.ic_gauge_24dp);
                            break;
                    }
                    if (mSenstatDevice.isConnected()) {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    } else {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.md_grey_300));
                    }
                    statusIcon = mRootView.findViewById(R.id.scale_status);
                    if (mScaleDevice.isConnected()) {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    } else {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.md_grey_300));
                    }
                    statusIcon = mRootView.findViewById(R.id.dose_status);
                    // The dose icon follows the brew dose stored on the scale, not SENSOR_VALUES.
                    if (mScaleDevice.getBrewDose() > 0f) {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    } else {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.md_grey_300));
                    }
                    statusIcon = mRootView.findViewById(R.id.tare_status);
                    if (mScaleDevice.isConnected()) {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.colorAppDefaultLight));
                    } else {
                        statusIcon.setColorFilter(ContextCompat.getColor(
                                PressureProfilingActivity.this, R.color.md_grey_300));
                    }
                }
            }
        });
    }

    /**
     * Applies the visibility to chart_1 through chart_4 together. With reset true, each chart's
     * data is cleared first; every call in this class passes false.
     */
    private void setMixedChartsVisibility(int visibility, boolean reset) {
        if (reset) {
            mWeightChart.reset();
        }
        mRootView.findViewById(R.id.chart_1).setVisibility(visibility);
        if (reset) {
            mFlowChart.reset();
        }
        mRootView.findViewById(R.id.chart_2).setVisibility(visibility);
        if (reset) {
            mPressureChart.reset();
        }
        mRootView.findViewById(R.id.chart_3).setVisibility(visibility);
        if (reset) {
            mTemperatureChart.reset();
        }
        mRootView.findViewById(R.id.chart_4).setVisibility(visibility);
    }

    /**
     * @param sensorValueType  chart value type to load reference data for, negative to clear it
     * @param chartFlag        if true also initiate the chart after data is loaded
     */
    private void loadReferenceDataForValueType(int sensorValueType, boolean chartFlag) {
        // A negative type clears the overlay. With chartFlag set, the chart is rebuilt so the old
        // overlay disappears.
        if (sensorValueType < 0) {
            mRefValueTypeData = null;
            if (chartFlag) {
                initCharts(true, true);
            }
            return;
        }
        // A null mRefLog[0] means there is no reference log. The toast appears only for
        // user-triggered loads, which pass chartFlag true.
        if (mRefLog[0] == null) {  // no reference log
            if (chartFlag) {
                CustomToast.cancel();
                CustomToast.show(this, null, "No Recipe",
                        R.color.textColorPrimary , Toast.LENGTH_SHORT);
            }
            return;
        }

        // Each combined chart type maps to one reference series: weight-flow uses flow (1) and
        // flow-pressure uses pressure (3).
        if (sensorValueType == 6) {
            sensorValueType = 1;
        }
        if (sensorValueType == 7) {
            sensorValueType = 3;
        }

        // Column 32 holds the recorded sensor string in the "w|f|t|p" shape that saveSensorData
        // builds. An all-"-" value returns early and leaves any previous mRefValueTypeData in
        // place.
        String sensorData = mRefLog[32].toString();
        if (sensorData.equals("-|-|-|-")) {
            return;
        }
        // A value above 150 in coffee column 15 selects the pour-over analysis; for example 250
        // does and 36 does not. Only the brew analysis passes its bloom points (output index 4) on
        // to the series extraction.
        boolean isPourOverRecipe = Float.parseFloat(mCoffee[15].toString()) > 150;
        Object[] analysisOutput = isPourOverRecipe ?
                BaristaHelper.getPourOverAnalysis(this, sensorData, false) :
                BaristaHelper.getBrewAnalysis(this, sensorData, false, false);
        Long[] bloomPoints = (Long[]) analysisOutput[4];
        String[] rawData = BaristaHelper.getSensorDataForValueType(sensorValueType,
                sensorData, isPourOverRecipe ? null : bloomPoints);
        // A null series keeps the previous data and skips the chart rebuild.
        if (rawData != null) {
            mRefValueTypeData = rawData;
            if (chartFlag) {
                initCharts(true, true);
            }
        }
    }

    /**
     * Format a "value unit\nLABEL" text with a smaller unit and label.
     *
     * @param text  info text
     * @return styled info text
     */
    private SpannableStringBuilder getSpannableInfo(String text) {
        // Use small font on labels
        Typeface type = ResourcesCompat.getFont(this, R.font.google_sans_regular);
        // Every caller passes a value, a space, a unit, a line break and a label. Worked example
        // for "36.0 g\nWEIGHT": len is 13, nl is 6 and as is 4.
        int len = text.length();
        int nl = text.contains("\n") ? text.indexOf("\n") : 0;
        int as = text.indexOf(" ");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        stringBuilder.setSpan(new TypefaceSpan(type), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // In the example, [4,6), the " g" unit, becomes half size and secondary colour. [6,13),
        // the break plus "WEIGHT", becomes 0.4 size and also secondary colour.
        stringBuilder.setSpan(new RelativeSizeSpan(0.5f), as, nl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                this, R.color.textColorSecondary)), as, nl, 0);
        stringBuilder.setSpan(new RelativeSizeSpan(0.4f), nl, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (nl > 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                    this, R.color.textColorSecondary)), nl, len, 0);
        }
        return stringBuilder;
    }

    /**
     * /---------------------------\
     * |   ACTIVITY EVENT HOOKS   |
     * \---------------------------/
     */

    @Override
    public void onNumberPickerDialogPositiveButtonClick(int id, float value) {

        // Only the brew-dose dialog is handled; results from other dialog ids are ignored.
        if (id == CustomNumberPickerDialogFragment.DIALOG_BREW_DOSE) {  // brew dose dialog
            Log.i(TAG, "Brew dose: " + String.format("%.1f", value));
            // Index 6 is SENSOR_VALUE_BREW_DOSE. The value is also written to the scale, where
            // setStatusIcons and the dose-picker defaults read it.
            SENSOR_VALUES[6] = value;
            mScaleDevice.setBrewDose(value);
            // The info array is {value, true}. The action-14 handler in this class reads the
            // second entry as an already-set flag and shows the dose-detected popup only when that
            // flag is false.
            ApplicationEvent.OnSensorEvent sensorEvent = new ApplicationEvent.OnSensorEvent(1, 14);
            sensorEvent.setInfo(new Object[]{value, true});
            EventBus.getDefault().post(sensorEvent);
            // Clearing the reference stops scale updates from writing into the closed dialog.
            mNumberPicker = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the screen when the device turns to portrait. Android calls this method only for
        // configuration changes that the activity declares it handles itself.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // When the Bluetooth enable request returns OK, posts the same start-scan event
            // (action 1, target 0) that the discovery popup posts. A cancelled request posts
            // nothing.
            case ApplicationTypes.BLUETOOTH_REQUEST_ENABLE:
                Log.v(TAG, "BLUETOOTH_REQUEST_ENABLE");
                if (resultCode != RESULT_OK) {
                    break;
                }
                ApplicationEvent.OnSensorEvent event =
                        new ApplicationEvent.OnSensorEvent(1);
                event.setTarget(0);
                EventBus.getDefault().post(event);
                break;
        }
    }

    /**
     * info[0] is a type and info[1] a row id, both parsed from strings. Only type 3 with row 1 in
     * shop mode triggers a response: the scale is tared at once, and 250 ms later on the main
     * thread the sensor data is reset without posting a reset event or redrawing the legend.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] log = event.info;
        int type = Integer.parseInt(log[0].toString());
        int rowId = Integer.parseInt(log[1].toString());

        if (type == 3 && rowId == 1) {
            if (mShopMode) {
                mScaleDevice.tare(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSensorData(false, false);
                    }
                }, 250);
            }
        }
    }

    /**
     * Action 3 starts recording, action 1 stops it outside shop mode, and action 6 carries a
     * summary array; other actions are ignored. In shop mode stopTimer is skipped, so chart
     * updates stay enabled.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnTimerEvent event) {

        switch (event.getAction()) {
            case 3:
                startTimer();
                break;
            case 1:
                if (!mShopMode) {
                    stopTimer();
                }
                break;
            case 6:
                Object[] info = event.getInfo();
                if (info != null) {
                    Log.v(TAG, "/INFO " + Arrays.toString(info));
                    // Positions in the summary array: 2 flow, 6 pressure, 5 temperature and 3 the
                    // brew timer value, each parsed with 0 as the default argument.
                    SENSOR_VALUES[SENSOR_VALUE_FLOW] = StringHelper.getNumericFloatValue(info[2].toString(), 0f);
                    SENSOR_VALUES[SENSOR_VALUE_PRESSURE] = StringHelper.getNumericFloatValue(info[6].toString(), 0f);
                    SENSOR_VALUES[SENSOR_VALUE_TEMPERATURE] = StringHelper.getNumericFloatValue(info[5].toString(), 0f);
                    SENSOR_VALUES[SENSOR_VALUE_TIMER_BREW] = StringHelper.getNumericFloatValue(info[3].toString(), 0f);
                    updateInfoText(false);
                    // The recipe uses the measured brew dose when it is positive and the coffee's
                    // default dose otherwise, together with the current weight.
                    float coffeeDose = Float.parseFloat(mCoffee[13].toString());
                    float coffeeDose2 = SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] > 0f ? SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] : coffeeDose;
                    String brewRecipe = BaristaHelper.getBrewRecipe(coffeeDose2, SENSOR_VALUES[SENSOR_VALUE_WEIGHT], null, 0, false);
                    String title = getCoffeeName(false, "\n");
                    String legend = title;
                    // Example: info[0] "18", info[3] "36" and info[1] "28" give the numbers 18, 36
                    // and then "28 s" on the second line. info[3] is used both here and as the
                    // brew timer value.
                    legend += String.format("%.0f \u279e %.0f  |  %.0f s",
                            StringHelper.getNumericFloatValue(info[0].toString(), Float.valueOf(0f)),
                            StringHelper.getNumericFloatValue(info[3].toString(), Float.valueOf(0f)),
                            StringHelper.getNumericFloatValue(info[1].toString(), Float.valueOf(0f)));
                    // The recipe text and the literal " %EBF" are appended. The title's line break
                    // keeps the two-line styling in updateChartLegend.
                    legend += " \u2022 " + brewRecipe + " %EBF";
                    updateChartLegend(legend);
                }
                break;
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnTouchEvent event) {
        // Only parent 3 with config 4 opens the timer popup. getSource is read but its value is
        // not used.
        int target = event.getParent();
        event.getSource();
        int action = event.getConfig();

        if (target == 3 && action == 4) {
            showTimerTogglePopup();
        }
    }

    /**
     * First handles status actions (4 disconnect, 2 connect, 14 brew dose, 17 delayed reset).
     * Then, if updates are enabled, it plots action 5 data by source: 1 scale, 2 thermometer, 3 or
     * 4 transducer.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {

        int action = event.getAction();
        int target = event.getSource();

        switch (action) {
            case 4:  // disconnected
                setStatusIcons();
                switch (target) {
                    case 1:
                        final String scaleName = mScaleDevice.getModelName();
                        // The model name is read now. The popup is posted to the UI thread because
                        // EventBus may deliver this event off the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSensorPopup(scaleName + " Disconnected", "Connection lost to scale.");
                            }
                        });
                        break;
                    case 3:
                    case 4:
                        final String sensorName = mSenstatDevice.getModelName();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSensorPopup(sensorName + " Disconnected", "Connection lost to transducer.");
                            }
                        });
                        break;
                }
                break;
            case 2:  // connected
                setStatusIcons();
                // Only a scale connection rebuilds the charts, and only while updates are enabled.
                if (target == 1) {
                    mScaleModel = mScaleDevice.getModel();
                    if (mSensorUpdatesEnabled) {
                        initCharts(true, false);
                    }
                }
                break;
            case 14:  // brew dose
                Object[] sensorData = event.getInfo();
                if (sensorData != null) {
                    // info[0] must be a Float. Unlike setStatusIcons, the icon is tinted directly
                    // here, without runOnUiThread.
                    float doseData = (Float) sensorData[0];
                    SENSOR_VALUES[SENSOR_VALUE_BREW_DOSE] = doseData;
                    ImageView statusIcon = mRootView.findViewById(R.id.dose_status);
                    statusIcon.setColorFilter(ContextCompat.getColor(
                            this, R.color.colorAppDefaultLight));
                    updateChartLegend(null);
                    // The dose-detected popup appears only when the second entry is false; the
                    // picker confirmation path sends true.
                    boolean isSet = Boolean.parseBoolean(sensorData[1].toString());
                    if (!isSet) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInfoPopup(R.drawable.ic_help_dose_24dp, "#ef8b31",
                                        "Dose Detected", "Received weight close to target.");
                            }
                        });
                    }
                }
                break;
            case 17:
                // Reset the sensor data after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSensorData(false, true);
                    }
                }, 250);
                break;
        }

        // Every action reaches this check. While paused or during initCharts, data updates are
        // dropped here.
        if (!mSensorUpdatesEnabled) {
            return;
        }
        if (action == 5) {  // data update

            long currentMillis;
            float avgWeight, avgFlow, avgTemp, avgPressure, currentWeight, currentFlow, currentTemp, currentPressure;
            long timerTimeSpan = 0l;

            switch (target) {
                case 1:  // scale

                    currentMillis = System.currentTimeMillis();

                    // The averaged values (argument 1) go to the charts; the raw values go to the
                    // labels and the dose picker.
                    avgWeight = mScaleDevice.getAvgWeight(1);
                    avgFlow = mScaleDevice.getAvgFlow(1);
                    currentWeight = mScaleDevice.getWeight(1);
                    currentFlow = mScaleDevice.getFlow(1);
                    timerTimeSpan = mScaleDevice.getSamplingDuration();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mNumberPicker != null) {
                                String message = "Brew dose\n" +
                                        "Receiving weight data from " +
                                        LogTypes.SOURCE_NAMES[mScaleModel] + ".";
                                // A negative weight, for example after a tare, is shown as 0.0 in
                                // the picker.
                                float weight = currentWeight > 0f ? currentWeight : 0f;
                                mNumberPicker.setPickerValue(message, String.format("%.1f", weight));
                            }
                        }
                    });

                    SENSOR_VALUES[SENSOR_VALUE_WEIGHT] = currentWeight;
                    SENSOR_VALUES[SENSOR_VALUE_FLOW] = currentFlow;
                    // The brew timer slot is overwritten only while the scale reports a positive
                    // sampling duration, so it keeps its last value after a stop.
                    if (timerTimeSpan > 0l) {
                        SENSOR_VALUES[SENSOR_VALUE_TIMER_BREW] = timerTimeSpan;
                    }
                    switch (mChartValueType) {
                        case 0:
                            mLineChart.addLiveValue(currentMillis, avgWeight, 0, -1, true);
                            break;
                        case 1:
                            mLineChart.addLiveValue(currentMillis, avgFlow, 0, -1, true);
                            break;
                        case 4:
                            mWeightChart.addLiveValue(currentMillis, avgWeight, 0, -1, true);
                            mFlowChart.addLiveValue(currentMillis, avgFlow, 0, -1, true);
                            break;
                        case 6:  // Weight-flow
                            // In live view mode 3, set while the timer runs, a point is added only
                            // when SensorData reports its window of mWindowSize ready for type 6.
                            // Outside live mode, every update is drawn.
                            if (mLineChart.getViewMode() != 3 ||
                                    mSensorData.windowReady(6, mWindowSize)) {
                                mLineChart.addLiveValue(currentMillis, avgWeight, 0, -1, true);
                                mLineChart.addLiveValue(currentMillis, avgFlow, 1, -1, true);
                                mWeightChart.addLiveValue(currentMillis, avgWeight, 0, -1, true);
                                mFlowChart.addLiveValue(currentMillis, avgFlow, 0, -1, true);
                            }
                            break;
                        case 7:  // Flow-pressure
                            if (mLineChart.getViewMode() != 3 ||
                                    mSensorData.windowReady(6, mWindowSize)) {
                                // For flow-pressure, the scale supplies only flow on set 0;
                                // pressure for set 1 comes from the transducer branch.
                                mLineChart.addLiveValue(currentMillis, avgFlow, 0, -1, true);
                            }
                            break;
                    }
                    break;
                case 2:  // thermometer

                    currentMillis = System.currentTimeMillis();
                    currentTemp = mTempDevice.getTemperature(1);

                    // Non-positive thermometer temperatures are neither stored nor plotted.
                    if (currentTemp > 0) {
                        SENSOR_VALUES[SENSOR_VALUE_TEMPERATURE] = currentTemp;
                    }
                    switch (mChartValueType) {
                        case 2:
                            if (currentTemp > 0) {
                                mLineChart.addLiveValue(currentMillis, currentTemp, 0, -1, false);
                            }
                            break;
                        case 4:
                            if (currentTemp > 0) {
                                mTemperatureChart.addLiveValue(currentMillis, currentTemp, 0, -1, false);
                            }
                            break;
                    }
                    break;
                case 3:
                case 4:  // transducer

                    currentMillis = System.currentTimeMillis();

                    avgPressure = mSenstatDevice.getAvgPressure(1);
                    avgTemp = mSenstatDevice.getAvgTemperature(1);
                    currentPressure = mSenstatDevice.getPressure();
                    currentTemp = mSenstatDevice.getTemperature();

                    // Pressure is stored raw on every update, while temperature is stored only
                    // when the averaged value is positive.
                    SENSOR_VALUES[SENSOR_VALUE_PRESSURE] = currentPressure;
                    if (avgTemp > 0) {
                        SENSOR_VALUES[SENSOR_VALUE_TEMPERATURE] = avgTemp;
                    }
                    switch (mChartValueType) {
                        case 2:
                            if (avgTemp > 0) {
                                mLineChart.addLiveValue(currentMillis, avgTemp, 0, -1, false);
                            }
                            break;
                        case 3:
                            mLineChart.addLiveValue(currentMillis, avgPressure, 0, -1, false);
                            break;
                        case 4:
                            mPressureChart.addLiveValue(currentMillis, avgPressure, 0, -1, false);
                            if (avgTemp > 0) {
                                mTemperatureChart.addLiveValue(currentMillis, avgTemp, 0, -1, false);
                            }
                            break;
                        case 7:
                            // In the flow-pressure chart, pressure is gated by window type 7,
                            // drawn on set 1, and also added to the single pressure and
                            // temperature charts.
                            if (mLineChart.getViewMode() != 3 ||
                                    mSensorData.windowReady(7, mWindowSize)) {
                                mLineChart.addLiveValue(currentMillis, avgPressure, 1, -1, true);
                                mPressureChart.addLiveValue(currentMillis, avgPressure, 0, -1, false);
                                if (avgTemp > 0) {
                                    mTemperatureChart.addLiveValue(currentMillis, avgTemp, 0, -1, false);
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs for every action that passes the enabled check, not only for data updates.
        updateInfoText(true);
    }

    @Override
    public void onDataChanged(Object[] data) {
        // Logs the chart payload. The two parse calls throw NumberFormatException if either of the
        // first two entries is not an integer string.
        Log.v(TAG, "data = " + Arrays.toString(data));
        Integer.parseInt(data[0].toString());
        Integer.parseInt(data[1].toString());
    }

    /**
     * Replays the stored series 0 to 3 into mLineChart according to the current type. Returns true
     * if any series is non-null, even when none of them matched the chart type.
     */
    private boolean loadSensorData() {
        boolean dataReceived = false;

        for (int i = 0; i < 4; i++) {

            ArrayList<Pair<Long, Float>> rawData = mSensorData.getPairArray(i);

            if (rawData != null) {
                switch (i) {
                    case 0:  // weight
                        if (mChartValueType == 6) {  // if Weight-flow
                            for (Pair<Long, Float> pair : rawData) {
                                mLineChart.addLiveValue(pair.first, pair.second, 0, -1, true);
                            }
                        }
                        break;
                    case 1:  // flow
                        // Flow goes to set 1, beside weight, for type 6, and to set 0 otherwise.
                        int dataset = mChartValueType == 6 ? 1 : 0;
                        for (Pair<Long, Float> pair : rawData) {
                            mLineChart.addLiveValue(pair.first, pair.second, dataset, -1, true);
                        }
                        break;
                    case 3:  // pressure
                        if (mChartValueType == 7) {  // if Flow-pressure
                            for (Pair<Long, Float> pair : rawData) {
                                mLineChart.addLiveValue(pair.first, pair.second, 1, -1, true);
                            }
                        }
                        break;
                }
                dataReceived = true;
            }

            Log.i(TAG, "loadSensorData() - type=" + i + " size=" +
                    (rawData != null ? rawData.size() : "0"));
        }

        return dataReceived;
    }

    /**
     * Only types 6 and 7 load anything; any other type returns true with nothing added. Each
     * series is handled on its own, so false can mean that one of the two series was empty while
     * the other was drawn. isEmpty is called directly, so getTailData must return a non-null list.
     */
    private boolean loadSensorTailData(int sensorValueType) {
        boolean dataReceived = true;

        switch (sensorValueType) {
            case 6:

                ArrayList<Pair<Long, Float>> rawData = mSensorData.getTailData(0);
                if (!rawData.isEmpty()) {
                    for (Pair<Long, Float> pair : rawData) {
                        mLineChart.addLiveValue(pair.first, pair.second, 0, -1, true);
                    }
                } else {
                    dataReceived = false;
                }
                rawData = mSensorData.getTailData(1);
                if (!rawData.isEmpty()) {
                    for (Pair<Long, Float> pair : rawData) {
                        mLineChart.addLiveValue(pair.first, pair.second, 1, -1, true);
                    }
                } else {
                    dataReceived = false;
                }
                break;
            case 7:
                // Flow-pressure puts flow (series 1) on set 0 and pressure (series 3) on set 1,
                // the same layout loadSensorData uses.
                rawData = mSensorData.getTailData(1);
                if (!rawData.isEmpty()) {
                    for (Pair<Long, Float> pair : rawData) {
                        mLineChart.addLiveValue(pair.first, pair.second, 0, -1, true);
                    }
                } else {
                    dataReceived = false;
                }
                rawData = mSensorData.getTailData(3);
                if (!rawData.isEmpty()) {
                    for (Pair<Long, Float> pair : rawData) {
                        mLineChart.addLiveValue(pair.first, pair.second, 1, -1, true);
                    }
                } else {
                    dataReceived = false;
                }
                break;
        }

        return dataReceived;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume down is swallowed on press. Volume up toggles recording on press and posts the
        // timer event before changing local state. Holding the key repeats ACTION_DOWN, and each
        // repeat toggles again.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        boolean timerRunning = mScaleDevice.getSamplingDuration() > 0;
                        if (timerRunning) {
                            EventBus.getDefault().post(
                                    new ApplicationEvent.OnTimerEvent(0));
                            stopTimer();
                        } else {
                            EventBus.getDefault().post(
                                    new ApplicationEvent.OnTimerEvent(2));
                            startTimer();
                        }
                        return true;
                }
                break;
        }
        // Volume-up and Enter events with other actions, such as the release, are consumed, so
        // they reach neither the system volume control nor the views. Everything else, including
        // the volume-down release, goes to the default dispatch.
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                super.dispatchKeyEvent(event);
    }
}
