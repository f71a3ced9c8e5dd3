/*
 * Drives a BrewLineChart view with brewing time series and their markers, either replayed from
 * stored samples or fed live. Stored samples arrive as "timestamp,value" strings in addValues and
 * addRawValues, are optionally averaged, and are applied on the UI thread after a delay. Live
 * samples go through addLiveValue into the per-set lists mTimestamps and mValues, then into a
 * scrolling or fitted chart view. Configuration, value type, view mode, brew method, colors and
 * filled sets are read when sets are created and axes scaled, so they must be set before data
 * arrives. reset must run before live markers are drawn, since it creates mVerticalLimits.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.thermometer.Thermometer;

/**
 * Class for displaying a line chart along colored and styled markers in real time
 */
public class LiveLineChart implements OnChartValueSelectedListener, OnChartGestureListener {

    private static final String TAG = "LiveLineChart";

    /**
     * Color set ids for setColorSet; getColors maps each to a list of color resources whose
     * positions match the data set indexes that createSet colors.
     */
    public static final int COLOR_SET_DEFAULT = 0;              // App default, green, blue, cyan, brown, deep-purple
    public static final int COLOR_SET_DEFAULT_LIGHT = 1;        // App default, green, blue, cyan, brown, deep-purple
    public static final int COLOR_SET_WEIGHT_FLOW = 2;          // Brown, blue, blue
    public static final int COLOR_SET_FLOW_PRESSURE = 3;        // Blue, green, green
    public static final int COLOR_SET_WEIGHT = 4;               // Brown
    public static final int COLOR_SET_FLOW = 5;                 // Blue
    public static final int COLOR_SET_PRESSURE = 6;             // Green
    public static final int COLOR_SET_TEMPERATURE = 7;          // Red red

    /**
     * Kind of value plotted, chosen by setValueType; it picks axis ranges, the unit on the limit
     * line, the no-data text and what a tap shows, and the two paired types give fixed ranges to
     * both axes.
     */
    public static final int VALUE_TYPE_WEIGHT       = 0;
    public static final int VALUE_TYPE_FLOW         = 1;
    public static final int VALUE_TYPE_TEMPERATURE  = 2;
    public static final int VALUE_TYPE_PRESSURE     = 3;
    public static final int VALUE_TYPE_MIXED        = 4;
    public static final int VALUE_TYPE_TIME         = 5;
    public static final int VALUE_TYPE_WEIGHT_FLOW  = 6;
    public static final int VALUE_TYPE_FLOW_PRESSURE= 7;

    /**
     * Screen layouts set by setConfiguration; the stored value also steers axis dependency in
     * createSet, axis scaling for incoming data, axis text colors and what a tap does.
     */
    public static final int CONFIG_PORTRAIT_TIMER           = 0;
    public static final int CONFIG_LANDSCAPE_LOG            = 1;
    public static final int CONFIG_LANDSCAPE_CHARTS         = 2;
    public static final int CONFIG_LANDSCAPE_CHARTS_MIXED   = 3;
    public static final int CONFIG_LANDSCAPE_PRESSURE_PROFILE = 4;

    /**
     * How addLiveEntry frames live data: WINDOW scrolls a fixed span to the newest entry, ALL fits
     * the whole series, MINUTE shows mVisibleXRange from zero.
     */
    public static final int VIEW_MODE_WINDOW = 1;
    public static final int VIEW_MODE_ALL    = 2;
    public static final int VIEW_MODE_MINUTE = 3;
    
    /**
     * Layouts for sharing the chart as an image, applied by setShareFormat.
     */
    public static final int SHARE_FORMAT_ORIGINAL = 0;
    public static final int SHARE_FORMAT_1080_1080 = 1;
    public static final int SHARE_FORMAT_1080_540 = 2;

    private BrewLineChart mChart;
    private Context mContext;
    private View mRootView;
    private int mBrewMethod;
    private CustomToast mToast;
    private Scale mScaleDevice;
    private Thermometer mTempDevice;

    /**
     * Visible span in milliseconds for the WINDOW and MINUTE view modes; setVisibleXRange keeps
     * mWindowSize in step with it.
     */
    private int mVisibleXRange = 30000;
    /**
     * Count of most recent samples used for y-axis scaling and kept in a live data set; 300
     * matches ten samples per second over the default 30000 ms span.
     */
    private int mWindowSize = 5 * 60;
    private int mChartConfig;
    /**
     * Starts as VIEW_MODE_ALL.
     */
    private int mChartViewMode = 2;
    /**
     * Starts as VALUE_TYPE_MIXED, which none of the type-specific switch cases handle.
     */
    private int mValueType = 4;
    private boolean mScalable;
    /**
     * True only while reset runs; addLiveValue drops any sample that arrives while it is set.
     */
    private boolean mIsBusy;
    private String mNoDataText = "";
    private boolean mShowHighlightPoint = false;
    private boolean mBrewDoseMarked;
    private long mStartTimestamp = -1;
    private long mStopTimestamp = -1;
    private long mStartTimeDelta = -1;
    private long mStopTimeDelta = -1;
    private String[] mBrewInfo = new String[10];
    private float mBrewDose = 0;
    /**
     * Cleared by fling, scale and drag gestures and set again when a gesture starts, so a long
     * press fires only when it is not part of another gesture.
     */
    private boolean mLongPressAllowed = true;

    /**
     * Color resource ids indexed by data set; mColorStrings holds the matching resource strings,
     * and getColors rebuilds both together.
     */
    private ArrayList<Integer> mColors;
    private String[] mColorStrings;
    /**
     * Data set indexes drawn as filled areas; createSet reads it, so it only affects sets created
     * afterwards.
     */
    private ArrayList<Integer> mFilledSets;
    private Drawable mChartBulletIcon;
    private Drawable mChartErrorIcon;
    private Drawable mChartTargetIcon;
    private Typeface mRegularTypeFace;
    private Typeface mMediumTypeFace;
    private Typeface mMonospaceTypeFace;
    private YAxis mLeftAxis;
    private YAxis mRightAxis;
    private XAxis mXAxis;

    /**
     * Live samples per data set as parallel lists: mTimestamps.get(n).get(i) is the time of
     * mValues.get(n).get(i). Only two inner lists exist, as built by init2dArrays(2).
     */
    private ArrayList<ArrayList<Long>> mTimestamps;
    private ArrayList<ArrayList<Float>> mValues;
    /**
     * Vertical markers gathered during live recording as (x offset in ms, tag value) pairs; only
     * reset creates this list.
     */
    private ArrayList<Pair<Long, Integer>> mVerticalLimits;

    private RangeSeekBar<Integer> mRangeSeekBar;

    /**
     * Binds to the BrewLineChart with the given id inside rootView and applies the default
     * styling. The context must be an Activity for the later UI-thread posts, and must also
     * implement LiveLineChartListener for addRawValues.
     */
    public LiveLineChart(Context context, View rootView, int resourceId) {
        Log.v(TAG, "/NEW_LIVE_LINE_CHART");

        mContext = context;
        mRootView = rootView;
        mScaleDevice = Scale.getInstance();
        mTempDevice = Thermometer.getInstance();
        mColors = getColors(COLOR_SET_DEFAULT);
        // Two empty series, so addLiveValue can store sets 0 and 1 before any reset.
        init2dArrays(2);

        mChartBulletIcon = ContextCompat.getDrawable(context, R.drawable.ic_bullet_24dp);
        mChartErrorIcon = ContextCompat.getDrawable(context, R.drawable.ic_close_circle_24dp);
        mChartTargetIcon = ContextCompat.getDrawable(context, R.drawable.ic_vertical_target_24dp);
        mMediumTypeFace = ResourcesCompat.getFont(context, R.font.google_sans_medium);
        mRegularTypeFace = ResourcesCompat.getFont(context, R.font.google_sans_regular);
        mMonospaceTypeFace = Typeface.create("monospace", Typeface.NORMAL);

        BrewLineChart chart = mRootView.findViewById(resourceId);
        chart.setContext(mContext);
        chart.setOnChartValueSelectedListener(this);
        chart.setOnChartGestureListener(this);
        chart.setDrawBorders(false);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setNoDataText(mNoDataText);
        chart.setNoDataTextTypeface(mMediumTypeFace);
        chart.setNoDataTextColor(Color.rgb(235, 235, 235));
        // The info paint draws the no-data text, so this size sets how large that message appears.
        Paint paint = chart.getPaint(Chart.PAINT_INFO);
        paint.setTextSize(Utils.convertDpToPixel(32));

        mLeftAxis = chart.getAxisLeft();
        mLeftAxis.setGranularity(1.0f);
        mLeftAxis.setGridColor(Color.rgb(189, 189, 189));
        mLeftAxis.setTypeface(mRegularTypeFace);
        mLeftAxis.setTextSize(12f);
        mLeftAxis.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mLeftAxis.setLabelCount(6, true);
        // Left axis labels stay hidden until a paired value type turns them on.
        mLeftAxis.setDrawLabels(false);

        mRightAxis = chart.getAxisRight();
        mRightAxis.setGranularity(1.0f);
        mRightAxis.setGridColor(Color.rgb(189, 189, 189));
        mRightAxis.setTypeface(mRegularTypeFace);
        mRightAxis.setTextSize(12f);
        mRightAxis.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mRightAxis.setLabelCount(6, true);

        mXAxis = chart.getXAxis();
        mXAxis.setTypeface(mRegularTypeFace);
        mXAxis.setTextColor(Color.rgb(189, 189, 189));
        mXAxis.setTextSize(12f);
        mXAxis.setYOffset(16f);
        mXAxis.setDrawAxisLine(false);
        mXAxis.setDrawGridLines(false);
        mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        Legend legend = chart.getLegend();
        legend.setTypeface(mRegularTypeFace);
        legend.setTextSize(12f);
        legend.setXOffset(-10f);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setEnabled(false);

        chart.setExtraOffsets(0f,0f,0f,2f);
        // mScalable is still false here, so pinch zoom starts disabled until setScaleable enables
        // it.
        chart.setScaleEnabled(mScalable);
        chart.invalidate();

        mChart = chart;
        // Empty description in a transparent color until a tap or a caller sets one.
        setDescription(R.color.md_clear_1000, "");
        mIsBusy = false;
        // Brew method 3 is the default; 3 and 9 are the values the code checks to change marker
        // spacing and axis maxima.
        mBrewMethod = 3;
    }

    /**
     * Both fixed-size share formats hide the x axis and the marker labels, and the original format
     * restores them; an unknown format only redraws.
     */
    public void setShareFormat(int format) {
        switch (format) {
            case SHARE_FORMAT_ORIGINAL:
                mXAxis.setEnabled(true);
                mChart.setVerticalLimitLabelsEnabled(true);
                break;
            case SHARE_FORMAT_1080_1080:
                mXAxis.setEnabled(false);
                mChart.setVerticalLimitLabelsEnabled(false);
                break;
            case SHARE_FORMAT_1080_540:
                mXAxis.setEnabled(false);
                mChart.setVerticalLimitLabelsEnabled(false);
                break;
        }
        mChart.invalidate();
    }

    /**
     * Replaces both series lists with size empty inner lists; the old lists are dropped rather
     * than cleared.
     */
    private void init2dArrays(int size) {
        mTimestamps = new ArrayList<>(size);
        mValues = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            mTimestamps.add(new ArrayList<>());
        }
        for (int i = 0; i < size; i++) {
            mValues.add(new ArrayList<>());
        }
    }

    /**
     * Each case sets only the properties it names, so values from an earlier configuration stay
     * until another case overrides them; the right axis label count of 2 from the mixed case, for
     * example, survives a switch to CONFIG_LANDSCAPE_CHARTS.
     */
    public void setConfiguration(int config) {
        mChartConfig = config;
        switch (config) {
            case CONFIG_PORTRAIT_TIMER:
                mXAxis.setDrawGridLines(false);
                mXAxis.setDrawLabels(false);
                mRightAxis.setDrawAxisLine(false);
                mLeftAxis.setDrawAxisLine(false);
                break;
            case CONFIG_LANDSCAPE_LOG:
                mXAxis.setDrawGridLines(true);
                mXAxis.setDrawLabels(true);
                mRightAxis.setDrawAxisLine(true);
                mLeftAxis.setDrawAxisLine(true);
                break;
            case CONFIG_LANDSCAPE_CHARTS:
                mXAxis.setDrawGridLines(false);
                mXAxis.setDrawLabels(true);
                mRightAxis.setDrawAxisLine(true);
                mLeftAxis.setDrawAxisLine(true);
                break;
            case CONFIG_LANDSCAPE_CHARTS_MIXED:
                mXAxis.setDrawGridLines(false);
                mXAxis.setDrawLabels(false);
                mRightAxis.setDrawAxisLine(false);
                mRightAxis.setLabelCount(2, true);
                mRightAxis.setDrawGridLines(true);
                mLeftAxis.setDrawAxisLine(false);
                mLeftAxis.setDrawGridLines(false);
                // The info paint governs the no-data text, reduced here from 32 dp to 18 dp for
                // the mixed layout.
                Paint paint = mChart.getPaint(Chart.PAINT_INFO);
                paint.setTextSize(Utils.convertDpToPixel(18));
                break;
            case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                mXAxis.setDrawGridLines(false);
                mXAxis.setDrawLabels(false);
                mRightAxis.setDrawAxisLine(false);
                mRightAxis.setLabelCount(7, true);
                mLeftAxis.setDrawAxisLine(false);
                mLeftAxis.setLabelCount(7, true);
                Description desc = mChart.getDescription();
                desc.setEnabled(true);
                break;
        }
    }

    public int getConfiguration() {
        return mChartConfig;
    }

    public int getValueType() {
        return mValueType;
    }

    /**
     * addValues reads this on the UI thread only when its delay ends, so a change made in between
     * applies to that pending update.
     */
    public void setValueType(int type) {
        mValueType = type;
    }

    /**
     * Serializes a live set back into the "timestamp,value" strings that addValues parses, with
     * one decimal place.
     */
    private String[] getStringArray(int set) {
        String[] data = new String[mTimestamps.get(set).size()];
        for (int i = 0; i < mTimestamps.get(set).size(); i++) {
            data[i] = String.format("%d,%.1f", mTimestamps.get(set).get(i), mValues.get(set).get(i));
        }
        return data;
    }

    /**
     * Keys each value by its whole second, so samples at 1500 ms and 1900 ms both get key 1 and
     * the later one replaces the earlier. Math.toIntExact throws if a timestamp in seconds exceeds
     * the int range.
     */
    public SparseArray getSparseArray(int set) {
        SparseArray data = new SparseArray();
        for (int i = 0; i < mTimestamps.get(set).size(); i++) {
            data.put(Math.toIntExact(mTimestamps.get(set).get(i) / 1000), String.format("%.1f", mValues.get(set).get(i)));
        }
        return data;
    }

    /**
     * Replays stored samples into data set set. data holds "timestamp,value" strings, averageCount
     * (or null) groups samples, delay postpones the chart update in ms, id is attached to each
     * entry for tap lookup, and input optionally carries brew parameters for markers. Parsing and
     * averaging run on the caller's thread; the chart is touched only later on the UI thread.
     */
    public void addValues(final String[] data, final Integer averageCount, final int delay, final int set, final String id, final Object[] input) {
        ArrayList<Float> tempValues = new ArrayList<>();
        ArrayList<Long> tempTimestamps = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            String[] entry = data[i].split(",");
            tempTimestamps.add(Long.parseLong(entry[0]));
            tempValues.add(Float.parseFloat(entry[1]));
        }
        ArrayList<Float> values = new ArrayList<>();
        ArrayList<Long> timestamps = new ArrayList<>();

        // Each group of averageCount samples becomes one point at the group's last timestamp, and
        // the first group also includes sample 0, hence the divisor averageCount + 1. With
        // averageCount 2 and six samples v0..v5, the loop stops before v5 and yields (v0+v1+v2)/3
        // at t2 and (v3+v4)/2 at t4.
        if (averageCount != null) {
            float total = 0f;
            // Starts as the last raw value, so the closing point still has a value when no group
            // completes.
            float average = tempValues.size() > 0 ? tempValues.get(tempValues.size() - 1) : 0f;

            for (int i = 0; i < tempTimestamps.size() - 1; i++) {
                total = total + tempValues.get(i);
                if (i > 0 && i % averageCount == 0) {
                    average = total / (i == averageCount ? averageCount + 1 : averageCount);
                    values.add(average);
                    timestamps.add(tempTimestamps.get(i));
                    total = 0;
                }
            }
            // Adds a lead point at t0 - 1 with value 0 so the averaged line starts from zero, plus
            // a closing point at the last raw timestamp. For the six samples above, the result is
            // 0 at t0-1, the two averages at t2 and t4, and a final point at t5.
            if (tempTimestamps.size() > 0) {
                if (averageCount > 0) {
                    timestamps.add(0, tempTimestamps.get(0) - 1);
                }
                timestamps.add(tempTimestamps.get(tempTimestamps.size() - 1));
            }
            if (tempValues.size() > 0) {
                if (averageCount > 0) {
                    values.add(0, 0f);
                }
                // The closing point repeats the last group average when the last raw value is
                // positive; otherwise it keeps that raw value, and a negative one is later skipped
                // by the entry loop.
                values.add(tempValues.get(tempValues.size() - 1) > 0 ? average : tempValues.get(tempValues.size() - 1));
            }
        }
        final ArrayList<Float> rawValues = averageCount != null ? values : tempValues;
        final ArrayList<Long> rawTimestamps = averageCount != null ? timestamps : tempTimestamps;

        // With nothing to draw, only the four single value types set a no-data text and the method
        // returns without touching the chart; other types keep the current text.
        if (rawValues.size() == 0 || rawTimestamps.size() == 0) {
            switch (mValueType) {
                case VALUE_TYPE_WEIGHT:
                    setNoDataText("No Weight Data");
                    break;
                case VALUE_TYPE_FLOW:
                    setNoDataText("No Flow Data");
                    break;
                case VALUE_TYPE_TEMPERATURE:
                    setNoDataText("No Temperature Data");
                    break;
                case VALUE_TYPE_PRESSURE:
                    setNoDataText("No Pressure Data");
                    break;
                case VALUE_TYPE_TIME:
                    break;
            }
            return;
        }
        setNoDataText("");

        // A fresh HandlerThread per call only supplies the delay. After it, the work moves to the
        // UI thread, and the thread quits right after posting, without waiting for the UI runnable
        // to run.
        HandlerThread handlerThread = new HandlerThread("ChartThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Single value types scale the right axis from the data. The paired types
                        // use fixed ranges, wider for brew method 9, and show left axis labels for
                        // the second series.
                        switch (mValueType) {
                            case VALUE_TYPE_WEIGHT:
                            case VALUE_TYPE_FLOW:
                            case VALUE_TYPE_TEMPERATURE:
                            case VALUE_TYPE_PRESSURE:
                                mLeftAxis.setDrawLabels(false);
                                setYAxisMinMax(rawValues);
                                break;
                            case VALUE_TYPE_WEIGHT_FLOW:
                                mRightAxis.setAxisMinimum(0f);
                                mRightAxis.setAxisMaximum(48f);
                                if (mBrewMethod == 9) {
                                    mRightAxis.setAxisMaximum(350f);
                                }
                                mLeftAxis.setDrawLabels(true);
                                mLeftAxis.setAxisMinimum(0f);
                                mLeftAxis.setAxisMaximum(3f);
                                if (mBrewMethod == 9) {
                                    mLeftAxis.setAxisMaximum(12f);
                                }
                                break;
                            case VALUE_TYPE_FLOW_PRESSURE:
                                mRightAxis.setAxisMinimum(0f);
                                mRightAxis.setAxisMaximum(3f);
                                if (mBrewMethod == 9) {
                                    mRightAxis.setAxisMaximum(12f);
                                }
                                mLeftAxis.setDrawLabels(true);
                                mLeftAxis.setAxisMinimum(0f);
                                mLeftAxis.setAxisMaximum(12f);
                                break;
                        }
                        // One x label per five seconds of the series: 0 to 32000 ms gives 32 / 5 =
                        // 6 labels. When the chart already has sets, the count changes only if
                        // this series has at least as many samples as the last set, so a shorter
                        // series does not shrink the labels.
                        LineData lineData = mChart.getData();
                        if (lineData != null) {
                            int dataSetCount = lineData.getDataSetCount();
                            if (dataSetCount > 0) {
                                ILineDataSet accDataSet = lineData.getDataSetByIndex(dataSetCount - 1);
                                int entryCount = accDataSet.getEntryCount();
                                if (rawTimestamps.size() >= entryCount) {
                                    long elapsedTime = (rawTimestamps.get(rawTimestamps.size() - 1) - rawTimestamps.get(0)) / 1000 / 5;
                                    mChart.getXAxis().setLabelCount(Math.round(elapsedTime), false);
                                }

                            }
                        } else {
                            long elapsedTime = (rawTimestamps.get(rawTimestamps.size() - 1) - rawTimestamps.get(0)) / 1000 / 5;
                            mChart.getXAxis().setLabelCount(Math.round(elapsedTime), false);
                        }
                        // Formats x values given in ms as seconds: 0 shows "0", 7000 shows ":07"
                        // and 75000 shows "1:15".
                        ValueFormatter xAxisFormatter = new ValueFormatter() {
                            private int cnt = -1;
                            @Override
                            public String getFormattedValue(float value) {
                                cnt++;
                                int seconds = (int) value / 1000;
                                if (seconds < 60) {
                                    return seconds != 0 ? String.format(":%02d", seconds) : "0";
                                } else {
                                    return String.format("%01d:%02d", (seconds / 60), seconds % 60);
                                }
                            }
                        };
                        mChart.getXAxis().setValueFormatter(xAxisFormatter);

                        // Starts a 550 ms reveal animation along x.
                        mChart.animateX(550);

                        // Each entry's x is its offset from the first sample, so the series starts
                        // at 0; with averaging, real samples sit 1 ms later because of the t0 - 1
                        // lead point. Negative values are not plotted.
                        for (int i = 0; i < rawTimestamps.size(); i++) {
                            float yValue = rawValues.get(i);
                            long timestamp = rawTimestamps.get(i);
                            long timeDelta = rawTimestamps.get(i) - rawTimestamps.get(0);
                            if (yValue >= 0) {
                                addEntry(new Entry(timeDelta, yValue), set, timestamp, id);
                            }
                        }
                        // For brew method 9, index 13 holds pour timestamps; otherwise indexes 6
                        // and 7 hold values whose string forms are seconds.
                        if (input != null) {
                            ArrayList<Pair<Long, Integer>> vectors = new ArrayList<>();

                            // Brew method 9 marks its pour timestamps
                            if (mBrewMethod == 9) {
                                if (input.length > 13) {
                                    Long[] pour = (Long[]) input[13];                                 // Index 13 = pour time timestamps
                                    Log.v(TAG, "/POUR " + Arrays.toString(pour));
                                    // With at least four pour timestamps, each one after the first
                                    // becomes a marker at its offset from pour[0], not from the
                                    // first sample. Markers from pour[2] and pour[3] get tag 2 and
                                    // frame the shaded band. For pour offsets 5000, 20000 and
                                    // 60000 ms, the markers are 5000 (0), 20000 (2) and 60000 (2),
                                    // and the band spans 20000 to 60000.
                                    if (pour.length > 3) {
                                        for (int i = 0; i < pour.length; i++) {
                                            if (i > 0) {
                                                float millis = pour[i] - pour[0];
                                                Log.v(TAG, "/POUR_MILLIS " + millis);
                                                if (i == 2 || i == 3) {
                                                    vectors.add(new Pair<>((long) millis, 2));
                                                } else {
                                                    vectors.add(new Pair<>((long) millis, 0));
                                                }
                                            }
                                        }
                                        long pourStart = pour[2] - pour[0];
                                        long pourFinish = pour[3] - pour[0];
                                        mChart.setHighlightRange(new Pair<>(pourStart, pourFinish));
                                        mChart.setHighlightColor(R.color.colorAppDefaultLight, 0x10);
                                    }
                                }
                            } else {
                                // The markers sit at the pre-infusion end and at that point plus
                                // the ramp time; values 4.5 and 2 give markers at 4500 and 6500
                                // ms.
                                float preMillis = Float.parseFloat(input[6].toString()) * 1000;                                 // Index 6 = pre infusion time in float seconds
                                float rampMillis = Float.parseFloat(input[7].toString()) * 1000;                                // Index 7 = ramp time in float seconds
                                vectors.add(new Pair<>((long) preMillis, 0));
                                vectors.add(new Pair<>((long) preMillis + (long) rampMillis, 0));
                            }
                            mChart.setVerticalLimitLines(vectors);
                        }

                        if (mRangeSeekBar != null) {
                            mRangeSeekBar = mRootView.findViewById(R.id.range_seekbar);
                            mRangeSeekBar.setVisibility(View.INVISIBLE);
                        }

                        // Other brew methods clear any band or point left by an earlier call;
                        // method 9 keeps the pour band set above.
                        if(mBrewMethod != 9) {
                            mChart.setHighlightRange(null);
                            mChart.setHighlightPoint(null);
                        }

                        // Entries went straight into LineData, so the chart must recompute its
                        // bounds; fitScreen then drops any zoom before the redraw.
                        mChart.notifyDataSetChanged();
                        mChart.fitScreen();
                        mChart.invalidate();
                    }
                });
                handlerThread.quit();
            }
        }, delay);
    }

    /**
     * Replays stored samples like addValues, with these differences: the first two strings of data
     * are skipped, negative values are plotted, spikes put an error icon on entries, and ranges
     * draws a shaded band. Afterwards the context, which must implement LiveLineChartListener, is
     * told which value type and set changed.
     */
    public void addRawValues(final String[] data, final Integer averageCount, final int delay, final int dataSet, final String id, final Long[] ranges, final Long[] spikes) {
        ArrayList<Float> tempValues = new ArrayList<>();
        ArrayList<Long> tempTimestamps = new ArrayList<>();

        for (int i = 2; i < data.length; i++) {
            String[] entry = data[i].split(",");
            tempTimestamps.add(Long.parseLong(entry[0]));
            tempValues.add(Float.parseFloat(entry[1]));
        }
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Float> values = new ArrayList<>();

        // Same grouping as addValues but with no zero lead point: six samples with averageCount 2
        // give (v0+v1+v2)/3 at t2, (v3+v4)/2 at t4 and the raw v5 at t5. At least one sample is
        // needed after the two skipped strings, because the last one is read unconditionally.
        if (averageCount != null) {
            float total = 0f;

            for (int i = 0; i < tempValues.size() - 1; i++) {
                total = total + tempValues.get(i);
                if (i > 0 && i % averageCount == 0) {
                    values.add(total / (i == averageCount ? averageCount + 1 : averageCount));
                    timestamps.add(tempTimestamps.get(i));
                    total = 0;
                }
            }
            timestamps.add(tempTimestamps.get(tempTimestamps.size() - 1));
            values.add(tempValues.get(tempValues.size() - 1));
        }
        final ArrayList<Long> rawTimestamps = averageCount != null ? timestamps : tempTimestamps;
        final ArrayList<Float> rawValues = averageCount != null ? values : tempValues;

        HandlerThread handlerThread = new HandlerThread("RawChartThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only these layouts rescale the y axis from the data; the log and
                        // pressure-profile layouts keep their current range.
                        switch (mChartConfig) {
                            case CONFIG_PORTRAIT_TIMER:
                            case CONFIG_LANDSCAPE_CHARTS:
                            case CONFIG_LANDSCAPE_CHARTS_MIXED:
                                setYAxisMinMax(rawValues);
                                break;
                        }
                        // dataSetCount is taken before this call's entries are added, and is
                        // reused below to decide whether to style the set.
                        LineData lineData = mChart.getData();
                        int dataSetCount = 0;
                        if (lineData != null) {
                            dataSetCount = lineData.getDataSetCount();
                            if (dataSetCount > 0) {
                                ILineDataSet accDataSet = lineData.getDataSetByIndex(dataSetCount - 1);
                                int entryCount = accDataSet.getEntryCount();
                                if (rawTimestamps.size() >= entryCount) {
                                    long elapsedTime = (rawTimestamps.get(rawTimestamps.size() - 1) - rawTimestamps.get(0)) / 1000 / 5;
                                    mChart.getXAxis().setLabelCount(Math.round(elapsedTime), false);
                                }
                            }
                        } else {
                            long elapsedTime = (rawTimestamps.get(rawTimestamps.size() - 1) - rawTimestamps.get(0)) / 1000 / 5;
                            mChart.getXAxis().setLabelCount(Math.round(elapsedTime), false);
                        }
                        ValueFormatter xAxisFormatter = new ValueFormatter() {
                            private int cnt = -1;
                            @Override
                            public String getFormattedValue(float value) {
                                cnt++;
                                int seconds = (int) value / 1000;
                                if (seconds < 60) {
                                    return seconds != 0 ? String.format(":%02d", seconds) : "0";
                                } else {
                                    return String.format("%01d:%02d", (seconds / 60), seconds % 60);
                                }
                            }
                        };
                        mChart.getXAxis().setValueFormatter(xAxisFormatter);

                        mChart.animateX(550);

                        // For each entry after the first, a spike timestamp between the previous
                        // and current sample, both ends included, puts the error icon on the entry
                        // just added. A spike at 2500 ms between samples at 2000 and 3000 marks
                        // the 3000 entry.
                        for (int i = 0; i < rawTimestamps.size(); i++) {
                            float yValue = rawValues.get(i);
                            long timestamp = rawTimestamps.get(i);
                            long timeDelta = rawTimestamps.get(i) - rawTimestamps.get(0);
                            addEntry(new Entry(timeDelta, yValue), dataSet, timestamp, id);
                            if (i > 0 && spikes != null) {
                                for (Long ts : spikes) {
                                    if (ts <= timestamp && ts >= rawTimestamps.get(i - 1)) {
                                        Log.v(TAG, "/SPIKE = " + ts);
                                        int entryIndex = ((LineData) mChart.getData())
                                                .getDataSetByIndex(dataSet).getEntryCount() - 1;
                                        ILineDataSet spikeDataSet = ((LineData) mChart.getData())
                                                .getDataSetByIndex(dataSet);
                                        Entry entry = spikeDataSet.getEntryForIndex(entryIndex);
                                        if (entry != null) {
                                            entry.setIcon(mChartErrorIcon);
                                        }
                                    }
                                }
                            }
                        }

                        Log.v(TAG, "/SET_COUNT " + dataSetCount + " /SET " + dataSet);
                        // Styling applies only when the chart already held sets before this call.
                        // In the log layout the set is dashed unless the value type is a single
                        // one, which gets a solid line in a fixed color; the pressure-profile
                        // layout always dashes it.
                        if (dataSetCount > 0) {
                            LineDataSet set = (LineDataSet) lineData.getDataSetByIndex(dataSet);
                            if (set != null) {
                                switch (mChartConfig) {
                                    case CONFIG_LANDSCAPE_LOG:
                                        set.enableDashedLine(20f, 15f, 0f);
                                        if(mValueType == LiveLineChart.VALUE_TYPE_WEIGHT ||
                                                mValueType == LiveLineChart.VALUE_TYPE_FLOW ||
                                                mValueType == LiveLineChart.VALUE_TYPE_PRESSURE ||
                                                mValueType == LiveLineChart.VALUE_TYPE_TEMPERATURE) {
                                            set.disableDashedLine();
                                            set.setColor(Color.parseColor("#80000000"));
                                        }
                                        break;
                                    case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                                        set.enableDashedLine(20f, 15f, 0f);
                                        break;
                                }
                            }
                        }

                        // Records the first sample's absolute time.
                        mStartTimestamp = rawTimestamps.get(0);
                        // ranges holds absolute start and end times. They are turned into offsets
                        // from the first sample, shaded as a band and marked with two vertical
                        // lines.
                        if (ranges != null) {
                            long minLimit = ranges[0] - rawTimestamps.get(0);
                            long maxLimit = ranges[1] - rawTimestamps.get(0);

                            mChart.setHighlightRange(new Pair<>(minLimit, maxLimit));
                            mChart.setHighlightColor(R.color.colorAppDefaultLight, 0x10);
                            ArrayList<Pair<Long, Integer>> vectors = new ArrayList<>();
                            vectors.add(new Pair<>(minLimit, 0));
                            vectors.add(new Pair<>(maxLimit, 0));
                            mChart.setVerticalLimitLines(vectors);
                            mRangeSeekBar = null;
                            if (mRangeSeekBar != null) {
                                mRangeSeekBar.setNotifyWhileDragging(true);
                                mRangeSeekBar.setVisibility(View.VISIBLE);
                                mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                                    @Override
                                    public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, Integer minValue, Integer maxValue) {
                                        if (minValue < tempTimestamps.size() - 1 && maxValue < tempTimestamps.size() - 1) {
                                            // Highlight the selected range
                                            long minLimit = tempTimestamps.get(minValue) - tempTimestamps.get(0);
                                            long maxLimit = tempTimestamps.get(maxValue) - tempTimestamps.get(0);
                                            mChart.setHighlightRange(new Pair<>(minLimit, maxLimit));
                                            mChart.setHighlightColor(R.color.colorAppDefaultLight, 0x10);
                                            mChart.invalidate();
                                        }
                                    }
                                });
                                mRangeSeekBar.setRangeValues(0, tempTimestamps.size() - 1);
                                long minRef = Long.parseLong(ranges[0].toString());
                                long maxRef = Long.parseLong(ranges[1].toString());
                                int minIndex = tempTimestamps.indexOf(minRef);
                                if (minIndex < 0 || minIndex > tempTimestamps.size()) {
                                    minIndex = 0;
                                }
                                int maxIndex = tempTimestamps.indexOf(maxRef);
                                if (maxIndex < 0 || maxIndex > tempTimestamps.size()) {
                                    maxIndex = tempTimestamps.size();
                                }
                                mRangeSeekBar.setSelectedMinValue(minIndex);
                                mRangeSeekBar.setSelectedMaxValue(maxIndex);
                            }
                        }

                        ((LiveLineChartListener) mContext).onDataChanged(new Object[] {mValueType, dataSet});

                        mChart.notifyDataSetChanged();
                        mChart.fitScreen();
                        mChart.invalidate();
                    }
                });
                handlerThread.quit();
            }
        }, delay);
    }

    /**
     * Adds one live sample to set dataSet on the UI thread; dataSet must be 0 or 1, the only lists
     * in mTimestamps. Values not strictly above minValue are dropped, so minValue 0 ignores zero
     * readings. setYAxisMinZero pins the axis floor at zero in the landscape chart layouts.
     */
    public void addLiveValue(final long timestamp, final float value, final int dataSet, final int minValue, final boolean setYAxisMinZero) {
        if (mIsBusy) return;

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (value > minValue) {
                    mTimestamps.get(dataSet).add(timestamp);
                    mValues.get(dataSet).add(value);

                    // Portrait timer and pressure profile use fixed axis ranges per value type,
                    // wider for brew method 9; the landscape chart layouts fit the right axis to
                    // the stored samples.
                    switch (mChartConfig) {
                        case CONFIG_PORTRAIT_TIMER:
                        case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                            switch (mValueType) {
                                case VALUE_TYPE_WEIGHT:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(48f);
                                    if (mBrewMethod == 9) {
                                        mRightAxis.setAxisMaximum(350f);
                                    }
                                    mLeftAxis.setDrawLabels(false);
                                    break;
                                case VALUE_TYPE_FLOW:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(3f);
                                    if (mBrewMethod == 9) {
                                        mRightAxis.setAxisMaximum(12f);
                                    }
                                    mLeftAxis.setDrawLabels(false);
                                    break;
                                case VALUE_TYPE_TEMPERATURE:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(120f);
                                    mLeftAxis.setDrawLabels(false);
                                    break;
                                case VALUE_TYPE_PRESSURE:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(12f);
                                    mLeftAxis.setDrawLabels(false);
                                    break;
                                case VALUE_TYPE_WEIGHT_FLOW:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(48f);
                                    if (mBrewMethod == 9) {
                                        mRightAxis.setAxisMaximum(350f);
                                    }
                                    mLeftAxis.setDrawLabels(true);
                                    mLeftAxis.setAxisMinimum(0f);
                                    mLeftAxis.setAxisMaximum(3f);
                                    if (mBrewMethod == 9) {
                                        mLeftAxis.setAxisMaximum(12f);
                                    }
                                    break;
                                case VALUE_TYPE_FLOW_PRESSURE:
                                    mRightAxis.setAxisMinimum(0f);
                                    mRightAxis.setAxisMaximum(3f);
                                    if (mBrewMethod == 9) {
                                        mRightAxis.setAxisMaximum(12f);
                                    }
                                    mLeftAxis.setDrawLabels(true);
                                    mLeftAxis.setAxisMinimum(0f);
                                    mLeftAxis.setAxisMaximum(12f);
                                    break;
                            }
                            break;
                        case CONFIG_LANDSCAPE_CHARTS:
                        case CONFIG_LANDSCAPE_CHARTS_MIXED:
                            // The computed range is applied to the right axis only.
                            Pair<Float, Float> yAxisMinMax = setLiveYAxisMinMax(dataSet, setYAxisMinZero);
                            mRightAxis.setAxisMinimum(yAxisMinMax.first);
                            mRightAxis.setAxisMaximum(yAxisMinMax.second);
                            break;
                    }
                    // The first sample only fixes time zero for the set; entries start with the
                    // second sample, at its offset from that first timestamp.
                    if (mTimestamps.get(dataSet).size() > 1) {
                        long timeDelta = timestamp - mTimestamps.get(dataSet).get(0);
                        Entry entry = new Entry(timeDelta, value);
                        addLiveEntry(entry, dataSet);

                        // Outside window mode, the highlight point follows the newest time of set
                        // 1, measured from its first sample.
                        if (mShowHighlightPoint) {
                            long xValue = !(mChartViewMode == VIEW_MODE_WINDOW) && mTimestamps.size() > 1 && mTimestamps.get(1).size() > 1 ?
                                    mTimestamps.get(1).get(mTimestamps.get(1).size() - 1)
                                            - mTimestamps.get(1).get(0) : 0;
                            if (!(mChartViewMode == VIEW_MODE_WINDOW) && mTimestamps.size() > 1 && mTimestamps.get(1).size() > 1) {
                                mChart.setHighlightPoint(new Pair<>(xValue, 10));
                                mChart.setHighlightColor(R.color.textColorPrimary, 0x10);
                            }

                            // Vertical marker every 5 s; brew method 3 uses 10 s after 30 s, brew method 9 uses 30 s
                            long seconds = timeDelta / 1000;
                            // timeDelta is cut to whole seconds before the tests, so with method
                            // 3, 35 s gives no marker while 40 s gives one at 40000 ms.
                            seconds = seconds > 0 && seconds % 5 == 0 ? seconds : 0;
                            if (mBrewMethod == 3 && seconds > 30) {
                                seconds = seconds > 0 && seconds % 10 == 0 ? seconds : 0;
                            }
                            if (mBrewMethod == 9) {
                                seconds = seconds > 0 && seconds % 30 == 0 ? seconds : 0;
                            }
                            // Many samples fall within the same second, and the contains check
                            // compares pair contents, so each marker is added once; the full list
                            // is passed to the chart each time.
                            if (seconds > 0) {
                                Pair<Long, Integer> limit = new Pair<>(seconds * 1000, 0);
                                if (!mVerticalLimits.contains(limit)) {
                                    mVerticalLimits.add(limit);
                                }
                                mChart.setVerticalLimitLines(mVerticalLimits);
                            }
                        }
                    }
                }
            }
        });
    }

    public void setBrewDose(float dose) {
        mBrewDose = dose;
    }

    /**
     * Enables both the moving highlight point and the timed vertical markers in addLiveValue.
     */
    public void setShowHighlightPoint(boolean b) {
        mShowHighlightPoint = b;
    }

    /**
     * Labels x positions by index with the given strings and forces one label per string; a later
     * addValues or addRawValues replaces this formatter.
     */
    public void setFixedXAxisValues(String[] values) {
        mXAxis.setLabelCount(values.length, true);
        ArrayList<String> valueList = new ArrayList<>(Arrays.asList(values));
        IndexAxisValueFormatter xAxisFormatter = new IndexAxisValueFormatter(valueList);
        mXAxis.setValueFormatter(xAxisFormatter);
    }

    /**
     * Sets the right axis from 0 to 115% of the peak. In window mode the peak is over the last
     * mWindowSize values, so 40 gives a maximum of 46. Otherwise the peak is over all values and
     * never lowers the current maximum, which is why reset sets that maximum back to 0.
     * Collections.min and max throw on an empty list, so values must not be empty.
     */
    private void setYAxisMinMax(ArrayList<Float> values) {
        List<Float> selection = values.size() > mWindowSize ? values.subList(values.size() - mWindowSize, values.size()) : values;

        float min = Collections.min(selection);
        float max = Collections.max(selection);
        Log.i(TAG, "/MIN " + min + " /MAX = " + max);
        max *= 1.15f;

        if (mChartViewMode == VIEW_MODE_WINDOW) {
            mRightAxis.setAxisMinimum(0);
            mRightAxis.setAxisMaximum(max);
        } else {
            max = Collections.max(values) * 1.15f;
            float currentMax = mRightAxis.getAxisMaximum();
            max = max > currentMax ? max : currentMax;
            mRightAxis.setAxisMinimum(0);
            mRightAxis.setAxisMaximum(max);
        }
    }

    /**
     * Returns the range for a live set instead of applying it. In window mode, over the last
     * mWindowSize values, a span of 10 to 20 gives 8.5 to 23. Otherwise the whole set is used with
     * 5% headroom, so 10 to 20 gives 8.5 to 21. setYAxisMinZero replaces the floor with 0 in both
     * modes.
     */
    private Pair<Float, Float> setLiveYAxisMinMax(int set, boolean setYAxisMinZero) {
        List<Float> selection = mValues.get(set).size() > mWindowSize ? mValues.get(set).subList(mValues.get(set).size() - mWindowSize, mValues.get(set).size()) : mValues.get(set);

        float min = Collections.min(selection);
        float max = Collections.max(selection);
        Log.i(TAG, "/MIN " + min + " /MAX = " + max);
        max *= 1.15;
        min *= 0.85;
        min = min < 0 ? 0 : min;

        if (mChartViewMode == VIEW_MODE_WINDOW) {
            min = setYAxisMinZero ? 0 : min;
            return new Pair<>(min, max);
        } else {
            max = (float) (Collections.max(mValues.get(set)) * 1.05);
            min = (float) (Collections.min(mValues.get(set)) * 0.85);
            min = setYAxisMinZero ? 0 : min;
            return new Pair<>(min, max);
        }
    }

    /**
     * True only when the first data set has at least one entry; entries in later sets alone do not
     * count.
     */
    public boolean hasData() {
        boolean hasData = false;

        final LineData lineData = mChart.getData();
        if (lineData != null && lineData.getDataSetCount() > 0) {
            hasData = lineData.getDataSetByIndex(0).getEntryCount() > 0;
        }
        return hasData;
    }

    /**
     * A null text falls back to "No Data"; the chart draws this text only while it has no data.
     */
    public void setNoDataText(String noDataText) {
        String text = "No Data";
        if (noDataText != null) text = noDataText;
        mNoDataText = text;
        mChart.setNoDataText(text);
        mChart.invalidate();
    }

    /**
     * mWindowSize assumes ten samples per second: 30000 ms gives 300, and integer division makes
     * 2500 ms give 20.
     */
    public void setVisibleXRange(int ms) {
        mVisibleXRange = ms;
        mWindowSize = ms / 1000 * 10;
    }

    public void setScaleable(boolean isEnabled) {
        mChart.setScaleEnabled(isEnabled);
        mScalable = isEnabled;
    }

    /**
     * Read when stored data is applied or a live sample arrives; 3 and 9 are the values the code
     * checks.
     */
    public void setBrewMethod(int method) {
        mBrewMethod = method;
    }

    /**
     * resId is a color resource; the text is drawn left-aligned in a monospace face at pixel
     * position (72, 96).
     */
    public void setDescription(int resId, String description) {
        Description desc = mChart.getDescription();
        desc.setTypeface(mMonospaceTypeFace);
        desc.setTextColor(ContextCompat.getColor(mContext, resId));
        desc.setTextSize(13);
        desc.setText(description);
        desc.setTextAlign(Paint.Align.LEFT);
        desc.setPosition(72, 96);
    }

    /**
     * Draws one dashed horizontal line on the right axis at the given value. Its label has one
     * decimal and a unit by value type: the scale unit, mL/s, the thermometer unit, or none.
     * Earlier limit lines are removed first.
     */
    public void setLimitLine(float brewDose) {
        String limitText = String.format("%.1f", brewDose);
        switch (mValueType) {
            case VALUE_TYPE_WEIGHT:
                limitText += " " + mScaleDevice.getUnit();
                break;
            case VALUE_TYPE_FLOW:
                limitText += " mL/s";
                break;
            case VALUE_TYPE_TEMPERATURE:
                limitText += " " + mTempDevice.getUnit();
                break;
        }
        LimitLine limitLine = new LimitLine(brewDose, limitText);
        limitLine.setLineWidth(1);
        limitLine.enableDashedLine(16f, 16f, 0);
        limitLine.setLineColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        limitLine.setYOffset(6f);
        limitLine.setTextSize(12);
        limitLine.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        limitLine.setTypeface(mRegularTypeFace);

        mRightAxis.removeAllLimitLines();
        mRightAxis.addLimitLine(limitLine);
        mRightAxis.setDrawLimitLinesBehindData(true);
    }

    /**
     * Appends an entry to set index set, creating the chart data or the set when missing. An index
     * past the current count is lowered to the count, so asking for set 3 on a chart with one set
     * creates set 1. Each entry carries {set, timestamp, id}, which onValueSelected reads back.
     */
    private void addEntry(Entry entry, int set, long timestamp, String id) {
        LineData lineData = mChart.getData();

        if (lineData == null) {
            lineData = new LineData();
            mChart.setData(lineData);
        }
        int dataSetCount = lineData.getDataSetCount();
        set = set > dataSetCount ? dataSetCount : set;
        ILineDataSet accDataSet = lineData.getDataSetByIndex(set);
        if (accDataSet == null) {
            Log.v(TAG, "/DATASET /CREATE " + set + " (" + dataSetCount + ")");
            accDataSet = createSet(set);
            lineData.addDataSet(accDataSet);
        }
        entry.setData(new Object[]{set, timestamp, id});
        lineData.addEntry(entry, set);
    }

    /**
     * Adds a live entry, trims the set to mWindowSize entries by dropping the oldest, and frames
     * the view by mChartViewMode. firstRun means the chart had no data, which after reset applies
     * to the first entry again.
     */
    private void addLiveEntry(Entry entry, int set) {
        LineData lineData = mChart.getData();
        boolean firstRun = false;

        if (lineData == null) {
            lineData = new LineData();
            firstRun = true;
            mChart.setData(lineData);
        }

        ILineDataSet dataSet = lineData.getDataSetByIndex(set);
        if (dataSet == null) {
            dataSet = createSet(set);
            lineData.addDataSet(dataSet);
        }
        lineData.addEntry(entry, set);
        lineData.notifyDataChanged();
        try {
            mChart.notifyDataSetChanged();
        }
        catch(java.lang.NullPointerException e) {e.printStackTrace();}

        // The count is read after the add, so the set holds at most mWindowSize entries; with 300,
        // the 301st entry drops the first.
        int entryCount = dataSet.getEntryCount();
        if (entryCount > mWindowSize) {
            lineData.getDataSetByIndex(set).removeFirst();
        }
        if (firstRun) {
            // Live labels pad minutes to two digits, so 75000 ms shows "01:15".
            ValueFormatter xAxisFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    int seconds = (int) value / 1000;
                    if (seconds < 60) {
                        return seconds != 0 ? String.format(":%02d", seconds) : "0";
                    } else {
                        return String.format("%02d:%02d", (seconds / 60), seconds % 60);
                    }
                }
            };
            mChart.getXAxis().setValueFormatter(xAxisFormatter);
        }
        // ALL and MINUTE refit and redraw on every entry, while WINDOW refits only on the first
        // entry and afterwards just moves the view to the newest x.
        switch (mChartViewMode) {
            case VIEW_MODE_WINDOW:
                mChart.setVisibleXRangeMaximum(mVisibleXRange);
                if (firstRun) {
                    mChart.setVisibleXRange(0f, entryCount);
                    mChart.fitScreen();
                    mChart.invalidate();
                } else {
                    mChart.moveViewToX(entry.getX());
                }
                break;
            case VIEW_MODE_ALL:
                mChart.setVisibleXRangeMaximum(mChart.getXRange());
                mChart.setVisibleXRange(0f, mChart.getXRange());
                mChart.fitScreen();
                mChart.invalidate();
                break;
            case VIEW_MODE_MINUTE:
                mChart.setVisibleXRangeMaximum(mVisibleXRange);
                mChart.setVisibleXRange(0f, mVisibleXRange);
                mChart.fitScreen();
                mChart.invalidate();
                break;
        }
    }

    /**
     * Builds a new set colored from mColorStrings[set], so set must be below the size of the
     * current color set. Later sets are fainter: opacity 100 for set 0, 85 for set 1 and 70 for
     * set 2. A filled set gets a line at 10% opacity and a full-color fill at alpha 0x20.
     */
    private LineDataSet createSet(int set) {
        int color = getColor(set, (set > 0) ? 100 - (set * 15) : 100);
        LineDataSet dataSet = new LineDataSet(null, String.valueOf(set));
        dataSet.setLineWidth(2f);
        dataSet.setDrawValues(false);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTypeface(mRegularTypeFace);

        dataSet.setColor(color);
        if (mFilledSets != null && mFilledSets.indexOf(set) != -1) {
            dataSet.setLineWidth(0f);
            dataSet.setColor(getColor(set, 10));
            dataSet.setFillColor(color);
            dataSet.setFillAlpha(0x20);
            dataSet.setDrawFilled(true);
        }
        dataSet.setDrawCircles(false);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawVerticalHighlightIndicator(false);
        dataSet.setHighLightColor(color);

        // Axis dependency by layout. Portrait timer and pressure profile put set 0 on the right
        // and sets 1 and 2 on the left. The log layout puts every set on the right except sets 1
        // and 2 of paired types. The landscape chart layouts put all sets on the right. Other
        // indexes keep the set's default.
        switch (mChartConfig) {
            case CONFIG_PORTRAIT_TIMER:
                if (set == 0) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                }
                if (set == 1) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                }
                if (set == 2) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                }
                break;
            case CONFIG_LANDSCAPE_LOG:
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                if (mValueType == VALUE_TYPE_WEIGHT_FLOW || mValueType == VALUE_TYPE_FLOW_PRESSURE) {
                    if (set == 1) {
                        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    }
                    if (set == 2) {
                        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    }
                }
                dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                dataSet.setCubicIntensity(0.35f);
                break;
            case CONFIG_LANDSCAPE_CHARTS:
            case CONFIG_LANDSCAPE_CHARTS_MIXED:
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                dataSet.setCubicIntensity(0.35f);
                break;
            case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                if (set == 0) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                }
                if (set == 1) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                }
                if (set == 2) {
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                }
                dataSet.setMode(LineDataSet.Mode.LINEAR);
                break;
        }
        return dataSet;
    }

    /**
     * Call after reset, which replaces this list with an empty one, and before the sets are
     * created.
     */
    public void setFilledSets(int[] filledSets) {
        mFilledSets = new ArrayList<>();
        for (int i : filledSets) {
            mFilledSets.add(i);
        }
    }

    public int getViewMode() {
        return mChartViewMode;
    }

    public void setViewMode(int viewMode) {
        mChartViewMode = viewMode;
    }

    /**
     * color is a color resource id. Its resource string is stored as well, so getColor(set,
     * opacity) uses the new color for sets created later.
     */
    public void setColor(int index, int color) {
        mColors.set(index, color);
        mColorStrings[index] = mContext.getResources().getString(mColors.get(index) + 0x0000000);
    }

    /**
     * Replaces both the color ids and their strings, then restyles the axis text; existing data
     * sets keep their colors.
     */
    public void setColorSet(int which) {
        mColors = getColors(which);
        updateChartColors();
    }

    /**
     * Returns a color resource id, not a color value; callers pass it through
     * ContextCompat.getColor.
     */
    public int getColor(int index) {
        return mColors.get(index);
    }

    /**
     * Builds a color from the set's resource string, treated as #AARRGGBB, with its two alpha
     * digits replaced. Opacity 85 gives 85 × 2.55 = 216.75, cut to 216, hex d8.
     */
    public int getColor(int set, int opacity) {
        String colorString = "#" + Integer.toString((int)((float) opacity * 2.55f), 16) + mColorStrings[set].substring(3);
        Log.v(TAG,"colorString = " + colorString);
        return Color.parseColor(colorString.toUpperCase());
    }

    /**
     * List positions are the data set indexes that createSet colors, and sets beyond the list size
     * have no color. The call also refreshes mColorStrings as a side effect.
     */
    private ArrayList<Integer> getColors(int which) {
        ArrayList<Integer> colors = new ArrayList<>();
        switch (which) {
            case COLOR_SET_DEFAULT:
                colors.add(R.color.colorAppDefaultLight);   // 0
                colors.add(R.color.md_green_700);           // 1
                colors.add(R.color.md_blue_700);            // 2
                colors.add(R.color.md_cyan_700);            // 3
                colors.add(R.color.md_brown_600);           // 4
                colors.add(R.color.md_deep_purple_700);     // 5
                break;
            case COLOR_SET_DEFAULT_LIGHT:
                colors.add(R.color.colorAppDefaultLight);   // 0
                colors.add(R.color.md_green_300);
                colors.add(R.color.md_blue_300);
                colors.add(R.color.md_cyan_300);
                colors.add(R.color.md_brown_200);
                colors.add(R.color.md_deep_purple_300);
                break;
            case COLOR_SET_WEIGHT_FLOW:
                colors.add(R.color.md_brown_600);
                colors.add(R.color.md_blue_700);
                colors.add(R.color.md_blue_300);
                break;
            case COLOR_SET_FLOW_PRESSURE:
                colors.add(R.color.md_blue_700);
                colors.add(R.color.md_green_700);
                colors.add(R.color.md_green_300);
                break;
            case COLOR_SET_WEIGHT:
                colors.add(R.color.md_brown_600);
                colors.add(R.color.md_brown_200);
                break;
            case COLOR_SET_FLOW:
                colors.add(R.color.md_blue_700);
                colors.add(R.color.md_blue_300);
                break;
            case COLOR_SET_PRESSURE:
                colors.add(R.color.md_green_700);
                colors.add(R.color.md_green_300);
                break;
            case COLOR_SET_TEMPERATURE:
                colors.add(R.color.md_red_500);
                colors.add(R.color.md_red_300);
                break;
        }
        getColorStrings(colors);
        return colors;
    }

    /**
     * getString on a color resource returns its text form, which getColor(set, opacity) slices.
     */
    private void getColorStrings(ArrayList<Integer> colors) {
        String[] colorStrings = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorStrings[i] = mContext.getResources().getString(colors.get(i) + 0x0000000);
        }
        mColorStrings = colorStrings;
    }

    /**
     * Only axis text is restyled. The portrait and landscape chart layouts use the primary text
     * color. In the pressure-profile and log layouts, paired types color the right axis like set 0
     * and the left axis like set 1.
     */
    private void updateChartColors() {
        switch (mChartConfig) {
            case CONFIG_PORTRAIT_TIMER:
            case CONFIG_LANDSCAPE_CHARTS:
            case CONFIG_LANDSCAPE_CHARTS_MIXED:
                mRightAxis.setTypeface(mRegularTypeFace);
                mRightAxis.setTextSize(12f);
                mRightAxis.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                break;
            case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                mRightAxis.setTypeface(mMediumTypeFace);
                mRightAxis.setTextSize(12f);
                mLeftAxis.setTypeface(mMediumTypeFace);
                mLeftAxis.setTextSize(12f);
                switch (mValueType) {
                    case VALUE_TYPE_WEIGHT:
                    case VALUE_TYPE_FLOW:
                    case VALUE_TYPE_TEMPERATURE:
                    case VALUE_TYPE_PRESSURE:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, getColor(0)));
                        break;
                    case VALUE_TYPE_WEIGHT_FLOW:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, getColor(0)));
                        mLeftAxis.setTextColor(ContextCompat.getColor(mContext, getColor(1)));
                        break;
                    case VALUE_TYPE_FLOW_PRESSURE:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, getColor(0)));
                        mLeftAxis.setTextColor(ContextCompat.getColor(mContext, getColor(1)));
                        break;
                }
                break;
            case CONFIG_LANDSCAPE_LOG:
                mRightAxis.setTypeface(mMediumTypeFace);
                mRightAxis.setTextSize(12f);
                mLeftAxis.setTypeface(mMediumTypeFace);
                mLeftAxis.setTextSize(12f);
                switch (mValueType) {
                    case VALUE_TYPE_WEIGHT:
                    case VALUE_TYPE_FLOW:
                    case VALUE_TYPE_TEMPERATURE:
                    case VALUE_TYPE_PRESSURE:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                        break;
                    case VALUE_TYPE_WEIGHT_FLOW:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, getColor(0)));
                        mLeftAxis.setTextColor(ContextCompat.getColor(mContext, getColor(1)));
                        break;
                    case VALUE_TYPE_FLOW_PRESSURE:
                        mRightAxis.setTextColor(ContextCompat.getColor(mContext, getColor(0)));
                        mLeftAxis.setTextColor(ContextCompat.getColor(mContext, getColor(1)));
                        break;
                }
                break;
        }
    }

    /**
     * Activities hosting a chart that receives addRawValues must implement this; params is
     * {valueType, dataSet}.
     */
    public interface LiveLineChartListener {
        void onDataChanged(Object[] params);
    }

    // Listeners

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Pixel position of the tapped point, used to place the toast.
        Point point = new Point(new Point((int) h.getXPx(), (int) h.getYPx()));

        // The pressure-profile layout turns any tap into a touch event. The log layout with a
        // single value type shows details only for entries that carry an id.
        switch (mChartConfig) {
            case CONFIG_LANDSCAPE_PRESSURE_PROFILE:
                ApplicationEvent.OnTouchEvent event = new ApplicationEvent.OnTouchEvent(3, 0);
                event.setConfig(mChartConfig);
                EventBus.getDefault().post(event);
                break;
            case CONFIG_LANDSCAPE_LOG:
                switch (mValueType) {
                    case VALUE_TYPE_WEIGHT:
                    case VALUE_TYPE_FLOW:
                    case VALUE_TYPE_TEMPERATURE:
                    case VALUE_TYPE_PRESSURE:
                        // Entries from addEntry carry {set, timestamp, id}; live entries carry
                        // nothing and are ignored. With more than two sets, the id goes into the
                        // description in that set's color. Otherwise a toast shows seconds and
                        // value: x 12400 and y 18.26 give "12  •  18.3".
                        Object[] data = (Object[]) e.getData();
                        Log.v(TAG, "/DATA " + Arrays.toString(data));
                        if (data != null && data.length >= 3) {
                            int colorIndex = Integer.parseInt(data[0].toString());
                            String id = null;
                            if (data[2] != null) {
                                id = data[2].toString();
                            }
                            if (id != null && !id.equals("")) {
                                if (mChart.getData().getDataSetCount() > 2) {
                                    setDescription(mColors.get(colorIndex), id);
                                } else {
                                    String timeValue = String.format("%.0f  \u2022  %.1f", (e.getX() / 1000), e.getY());
                                    CustomToast.cancel();
                                    CustomToast.show((Activity) mContext, point, timeValue, mColors.get(colorIndex), 0);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected() {
        // Deselecting closes any toast a tap left open.
        CustomToast.cancel();
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Each new gesture allows a long press again until a fling, scale or drag clears it.
        mLongPressAllowed = true;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        int action = me.getAction();
        // Fires only while a long press is still allowed and the reported action is a down event;
        // unlike the tap event, this event carries length 1.
        if (mLongPressAllowed && action == MotionEvent.ACTION_DOWN) {
            ApplicationEvent.OnTouchEvent event = new ApplicationEvent.OnTouchEvent(3, 0);
            event.setConfig(mChartConfig);
            event.setLength(1);
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        // Fling, scale and drag all block a long press for the rest of the gesture.
        mLongPressAllowed = false;
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        mLongPressAllowed = false;
        if (mRangeSeekBar != null) {
            // Zooming in hides the seek bar, and zooming back out shows it again.
            if(scaleX > 1 || scaleY > 1) {
                mRangeSeekBar.setVisibility(View.INVISIBLE);
            } else {
                mRangeSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        mLongPressAllowed = false;
    }

    /**
     * Clears series, markers, highlights and chart data for a new recording, holding mIsBusy true
     * meanwhile so addLiveValue drops samples. The axis maximum drops to 0 because setYAxisMinMax
     * only grows it outside window mode. Clearing the chart makes the next live entry a first run
     * again.
     */
    public void reset() {
        mIsBusy = true;
        mFilledSets = new ArrayList<>();
        mVerticalLimits = new ArrayList<>();
        mChart.setVerticalLimitLines(null);
        mChart.setHighlightRange(null);
        mChart.setHighlightPoint(null);
        mTimestamps.clear();
        mValues.clear();
        // Two fresh series, so live samples again go only to sets 0 and 1.
        init2dArrays(2);
        mStartTimestamp = -1;
        LineData data = mChart.getData();
        if (data != null) {
            mRightAxis.setAxisMinimum(0f);
            mRightAxis.setAxisMaximum(0f);
            mChart.clear();
        }
        mBrewDose = 0;
        mBrewDoseMarked = false;
        mIsBusy = false;
    }

}
