/*
 * Wraps a CustomScatterChart found in a parent view and sets it up as a scatter plot against a
 * right-hand Y axis and a fixed 14 to 26 X axis. Callers add points by series through addValue or
 * addEntry, and each point carries an Object array payload. The brew method and region settings
 * are passed on to the chart, which is then redrawn. A tap on a point, or on empty space, becomes
 * an OnTouchEvent posted on the default EventBus. A parallel list of color resource ids and their
 * string forms backs the two getColor lookups.
 */
package se.jalnobex.espressolog.android.ui.extractions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.CustomScatterChart;

/**
 * Brew Control chart
 */
public class BrewControlChart implements OnChartValueSelectedListener {
    private final static String TAG = "BrewControlChart";
    private Context mContext;
    /**
     * Holds color resource ids, not resolved colors. mColorStrings always holds their string forms
     * at the same indices, because getColors and setColor update both together.
     */
    private ArrayList<Integer> mColors;
    private String[] mColorStrings;
    private Typeface mMediumTypeFace;
    private Typeface mRegularTypeFace;

    private CustomScatterChart mChart;
    /**
     * The region index starts at 0 and is handed to the chart both in the constructor and in
     * setRegion.
     */
    private int mSelectedRegion = 0;
    /**
     * Only createSet reads this, so a change through setShapeSize affects only series created
     * afterwards.
     */
    private float mShapeSize = 24f;
    /**
     * Starts at 3, which matches the Y range the constructor sets up; that is the same range
     * setBrewMethod(3) applies.
     */
    private int mBrewMethod = 3;

    private YAxis mYAxis;
    private XAxis mXAxis;

    /**
     * The chart is looked up by id in parent, so parent must already contain a CustomScatterChart
     * with that id. Only the right axis is drawn. Scaling is turned off, but touch stays on so
     * that points can still be selected.
     */
    public BrewControlChart(Context context, View parent, int id) {
        mContext = context;

        mColors = getColors(0);

        mMediumTypeFace = ResourcesCompat.getFont(mContext, R.font.google_sans_medium);
        mRegularTypeFace = ResourcesCompat.getFont(mContext, R.font.google_sans_regular);

        CustomScatterChart chart = parent.findViewById(id);

        chart.setContext(mContext);

        chart.setOnChartValueSelectedListener(this);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(true);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(true);

        chart.setRegion(mSelectedRegion);

        mYAxis = chart.getAxisRight();

        mYAxis.setGridColor(Color.rgb(189, 189, 189));
        mYAxis.setTypeface(mRegularTypeFace);
        mYAxis.setTextColor(Color.rgb(189, 189, 189));
        mYAxis.setTextSize(11f);
        mYAxis.setDrawAxisLine(false);

        mXAxis = chart.getXAxis();
        mXAxis.setGridColor(Color.rgb(189, 189, 189));
        mXAxis.setTypeface(mRegularTypeFace);
        mXAxis.setTextColor(Color.rgb(189, 189, 189));
        mXAxis.setTextSize(11f);
        mXAxis.setYOffset(10f);
        mXAxis.setDrawAxisLine(false);
        mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Thirteen forced labels over 14 to 26 put one label on each whole number: (26 - 14) / (13
        // - 1) = 1.
        mXAxis.setAxisMinimum(14);
        mXAxis.setAxisMaximum(26);
        mXAxis.setLabelCount(13, true);

        // Twenty forced labels over 1 to 20 give a step of (20 - 1) / 19 = 1.
        mYAxis.setAxisMinimum(1);
        mYAxis.setAxisMaximum(20f);
        mYAxis.setLabelCount(20, true);

        chart.getLegend().setEnabled(false);
        chart.setExtraOffsets(0, 0f, 0, 2f);

        mChart = chart;
    }

    public void setLabelTextSize(int size) {
        mChart.setLabelTextSize(size);
    }

    /**
     * Stores the region, passes it to the chart and redraws; the data points are left unchanged.
     */
    public void setRegion(int region) {
        mSelectedRegion = region;
        mChart.setRegion(mSelectedRegion);
        mChart.invalidate();
    }

    public void setBrewMethod(int brewMethod) {
        mBrewMethod = brewMethod;

        // Only methods 3 and 9 change the Y range. For 9, the 17 forced labels over 0.8 to 1.6
        // step by (1.6 - 0.8) / 16 = 0.05. Any other value keeps the range already on the axis,
        // but it is still passed to the chart.
        switch (mBrewMethod) {
            case 3:

                mYAxis.setAxisMinimum(1);
                mYAxis.setAxisMaximum(20f);
                mYAxis.setLabelCount(20, true);

                break;
            case 9:
                mYAxis.setAxisMinimum(0.8f);
                mYAxis.setAxisMaximum(1.6f);
                mYAxis.setLabelCount(17, true);

                break;
        }

        mChart.setBrewMethod(mBrewMethod);
        mChart.invalidate();
    }

    /**
     * addEntry alone does not refresh the chart. This wrapper calls notifyDataSetChanged and
     * invalidate so that the axes and the drawing pick up the new point.
     */
    public void addValue(int series, float x, float y, Object[] data) {
        addEntry(series, x, y, data);
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

    /**
     * Creates the chart data on first use. A series index above the current set count is clamped
     * to that count, so it becomes the next new set. For example, with 1 set and series 5, series
     * becomes 1, the lookup finds nothing, and createSet(1) is appended. The shape then follows
     * the clamped index, not the requested one.
     */
    public void addEntry(int series, float x, float y, Object[] data) {
        ScatterData scatterData = mChart.getData();

        if (scatterData == null) {
            scatterData = new ScatterData();
            mChart.setData(scatterData);
        }

        int setCount = scatterData.getDataSetCount();

        if (series > setCount) {
            series = setCount;
        }

        IScatterDataSet set = (IScatterDataSet) scatterData.getDataSetByIndex(series);

        if (set == null) {
            set = createSet(series);
            Log.v(TAG, "Create dataSet = " + series + " (" + setCount + ")");
            scatterData.addDataSet(set);
        }

        Log.v(TAG, "" + Arrays.toString(data));

        // The payload array is attached to the entry itself, and the entry is added to the set at
        // the clamped series index.
        Entry entry = new Entry(x, y);
        entry.setData(data);

        scatterData.addEntry(entry, series);
    }

    /**
     * Every set uses the primary text color rather than the mColors list. Sets draw no value
     * labels, and each gets its marker shape from its series index.
     */
    private ScatterDataSet createSet(int series) {
        ScatterDataSet set = new ScatterDataSet(null, String.valueOf(series));
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        set.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        set.setScatterShapeSize(mShapeSize);
        set.setScatterShape(getShape(series));
        set.setDrawValues(false);
        set.setHighLightColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        set.setHighlightEnabled(true);

        return set;
    }

    /**
     * Series 0 maps to a triangle, 1 to a square and 2 to a circle; any other index falls back to
     * a square.
     */
    public ScatterChart.ScatterShape getShape(int type) {
        switch (type) {
            case 0:
                return ScatterChart.ScatterShape.TRIANGLE;
            case 1:
                return ScatterChart.ScatterShape.SQUARE;
            case 2:
                return ScatterChart.ScatterShape.CIRCLE;
            default:
                return ScatterChart.ScatterShape.SQUARE;
        }
    }

    /**
     * The line sits at value on the right Y axis, while its label shows value divided by 1000 with
     * no decimals; for example, 12400 gives the label 12. Each call adds another line, and reset
     * removes them all.
     */
    public void setLimitLine(float value) {
        String fValue = String.format("%.0f", value / 1000f);
        LimitLine ll = new LimitLine(value, fValue);
        ll.setLineWidth(1f);
        ll.enableDashedLine(16f, 16f, 0f);
        ll.setLineColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll.setYOffset(6f);
        ll.setTextSize(11f);
        ll.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        ll.setTypeface(mRegularTypeFace);
        mYAxis.addLimitLine(ll);
        mYAxis.setDrawLimitLinesBehindData(true);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The index is looked up in the selected set. The event carries {3, series, index}, and
        // onNothingSelected sends -1 in the index slot.
        ScatterData data = mChart.getData();
        int series = h.getDataSetIndex();
        IScatterDataSet set = (IScatterDataSet) data.getDataSetByIndex(series);
        // Gives the position of this entry object within its set's entry list.
        int entryIndex = set.getEntryIndex(e);
        EventBus.getDefault().post(new ApplicationEvent.OnTouchEvent(
                new Object[] { 3,
                        series,
                        entryIndex
                }));
    }

    @Override
    public void onNothingSelected() {
        // Posts series 0 in the middle slot, with the same leading 3 that onValueSelected uses.
        EventBus.getDefault().post(new ApplicationEvent.OnTouchEvent(
                new Object[] { 3,
                        0,
                        -1
                }));
    }

    /**
     * Updates the chart's own description component in place with the regular typeface and fixed
     * offsets; the chart is not redrawn here.
     */
    public void setDescription(String description) {
        Description desc = mChart.getDescription();
        desc.setTypeface(mRegularTypeFace);
        desc.setText(description);
        desc.setTextSize(12f);
        desc.setXOffset(8f);
        desc.setYOffset(8f);
    }

    public void setShapeSize(float size) {
        mShapeSize = size;
    }

    /**
     * Replaces the resource id at index and re-reads its string form so that getColor(index,
     * alpha) matches. The index must lie inside the current list, which has six entries for sets 0
     * and 1.
     */
    public void setColor(int index, int value) {
        mColors.set(index, value);
        mColorStrings[index] = mContext.getResources().getString(mColors.get(index));
    }

    /**
     * Set which colors used
     * @param set
     */
    public void setColorSet(int set) {
        // Rebuilds both the id list and the string array. Any value other than 0 or 1 yields empty
        // lists, after which every index lookup fails.
        mColors = getColors(set);
    }

    public int getColor(int index) {
        return mColors.get(index);
    }

    /**
     * alpha is a percentage: 2.55 * alpha is truncated and written as two hex digits, so 50 gives
     * 127, written 7f. These digits replace the first three characters of the stored string. For a
     * string shaped #AARRGGBB, the result is #7FRRGGBB.
     */
    public int getColor(int index, int alpha) {
        String str = "#" + String.format("%02x", (int) (2.55f * alpha)) + mColorStrings[index].substring(3);
        Log.v(TAG, "colorString = " + str);
        return Color.parseColor(str.toUpperCase());
    }

    /**
     * Get a set of colors
     * @param set 0 or 1
     */
    private ArrayList<Integer> getColors(int set) {
        // Both sets begin with the app default color followed by five material shades.
        // getColorStrings runs before returning, so the string array always matches the returned
        // list.
        ArrayList<Integer> value = new ArrayList<>();
        switch (set) {
            // material 700
            case 0:
                value.add(R.color.colorAppDefaultLight);
                value.add(R.color.md_green_700);
                value.add(R.color.md_blue_700);
                value.add(R.color.md_cyan_700);
                value.add(R.color.md_brown_700);
                value.add(R.color.md_deep_purple_700);
                break;

            // material 300
            case 1:
                value.add(R.color.colorAppDefaultLight);
                value.add(R.color.md_green_300);
                value.add(R.color.md_blue_300);
                value.add(R.color.md_cyan_300);
                value.add(R.color.md_brown_300);
                value.add(R.color.md_deep_purple_300);
                break;
        }

        getColorStrings(value);

        return value;
    }

    /**
     * Get resource ids for colors as strings
     * @param colors
     */
    private void getColorStrings(ArrayList<Integer> colors) {
        // Reads each id as a resource string and replaces mColorStrings as a side effect, instead
        // of returning the array.
        String[] str = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            str[i] = mContext.getResources().getString(colors.get(i));
        }
        mColorStrings = str;
    }

    /**
     * Does nothing while the chart has no data. Otherwise it drops all limit lines and points and
     * redraws, while the axis ranges, brew method, region and colors are kept.
     */
    public void reset() {
        ScatterData data = mChart.getData();

        if (data != null) {
            mYAxis.removeAllLimitLines();
            mChart.clearValues();
            mChart.invalidate();
        }
    }
}
