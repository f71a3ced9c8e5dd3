/*
 * Drives a bubble chart of extractions in which each bubble sits at its list position on the x
 * axis, at its coffee-out value on the right y axis, and has a size scaled from its pressure. The
 * constructor styles the chart once. setBrewMethod picks the y range, and addValues builds one
 * data set through addEntry and createSet, then installs label formatters and a renderer. The
 * x-axis formatter fills mVerticalLimits while the chart draws, and the chart reads that same list
 * to place its vertical limit lines. Colors come from a resource list whose strings getColor
 * re-parses with a new alpha, and reset clears data and limits before the next addValues.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.R;

/**
 * Also acts as the chart's selection listener, so tapping a bubble posts an event carrying its x
 * index.
 */
public class ExtractionsBubbleChart implements OnChartValueSelectedListener {
    private static final String TAG = ExtractionsBubbleChart.class.getSimpleName();

    private Context mContext;
    private ExtractionBubbleChart mChart;
    private YAxis mLeftAxis;
    private YAxis mRightAxis;
    private XAxis mXAxis;
    /**
     * Shown, in a 32dp medium font, when the chart has no entries.
     */
    private String mNoDataText = "No Data";
    private Typeface mMediumTypeFace;
    private Typeface mRegularTypeFace;
    /**
     * Only 3 and 9 have y-axis ranges in setBrewMethod and addValues; any other value leaves the
     * right axis range untouched.
     */
    private int mBrewMethod = 3;
    private ArrayList<Integer> mColors;
    private ArrayList<Integer> mFilledSets;
    /**
     * Parallel to mColors: the resource string of each color, read back by getColor(index,
     * opacity) to build a color with a new alpha.
     */
    private String[] mColorStrings;
    /**
     * Each pair holds an x index where the x-axis label value changes. The x-axis formatter fills
     * it during drawing, and the chart is handed this same list object.
     */
    private ArrayList<Pair<Float,Integer>> mVerticalLimits;

    public ExtractionsBubbleChart(Context context, View view, int resourceId) {
        this.mContext = context;

        // Also fills mColorStrings, which getColor below needs, so it must run before any color
        // lookup.
        mColors = getColors(0);

        mMediumTypeFace = ResourcesCompat.getFont(context, R.font.google_sans_medium);
        mRegularTypeFace = ResourcesCompat.getFont(context, R.font.google_sans_regular);
        mVerticalLimits = new ArrayList<>();

        ExtractionBubbleChart chart = (ExtractionBubbleChart) view.findViewById(resourceId);
        chart.getDescription().setEnabled(true);
        chart.getAxisLeft().setEnabled(true);
        chart.getAxisRight().setEnabled(true);
        chart.setOnChartValueSelectedListener(this);
        chart.setScaleEnabled(false);

        chart.setNoDataText(mNoDataText);
        chart.setNoDataTextTypeface(mMediumTypeFace);
        chart.setNoDataTextColor(Color.rgb(235,235,235));
        // The info paint draws the no-data text, so its size is set here rather than through a
        // chart setter.
        chart.getPaint(Chart.PAINT_INFO).setTextSize(Utils.convertDpToPixel(32f)); // Size for no data text

        mLeftAxis = chart.getAxisLeft();
        mLeftAxis.setAxisLineColor(Color.rgb(189,189,189));
        // The left axis keeps its line but shows no labels or grid, and the data sets are bound to
        // the right axis in createSet.
        mLeftAxis.setDrawLabels(false);
        mLeftAxis.setDrawGridLines(false);

        mRightAxis = chart.getAxisRight();
        mRightAxis.setAxisLineColor(Color.rgb(189,189,189));
        mRightAxis.setGridColor(Color.rgb(189,189,189));
        mRightAxis.setTypeface(mRegularTypeFace);
        mRightAxis.setTextColor(Color.rgb(189,189,189));
        mRightAxis.setTextSize(11);

        mXAxis = chart.getXAxis();
        mXAxis.setGridColor(Color.rgb(189,189,189));
        mXAxis.setDrawGridLines(false);
        mXAxis.setTypeface(mRegularTypeFace);
        mXAxis.setTextColor(Color.rgb(189,189,189));
        mXAxis.setTextSize(11);
        mXAxis.setDrawAxisLine(false);
        mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.getLegend().setEnabled(false);

        mChart = chart;
    }

    public void setBrewMethod(int brewMethod) {
        mBrewMethod = brewMethod;
        switch (brewMethod) {
            case 3:
                // Coffee-out values are plotted on a fixed right-axis range per brew method, so
                // every extraction shares one scale no matter what the data holds.
                mRightAxis.setAxisMinimum(10000f);
                mRightAxis.setAxisMaximum(60000f);
                mRightAxis.setLabelCount(11, true);
                break;

            case 9:
                mRightAxis.setAxisMinimum(120000f);
                mRightAxis.setAxisMaximum(300000f);
                mRightAxis.setLabelCount(11, true);
                break;
        }
        // Redraws so that the new range shows without waiting for the next data change.
        mChart.invalidate();
    }

    public void addValues(ArrayList<Integer> extractionIds,
                          ArrayList<Float> coffeeOut,
                          ArrayList<Float> pressure,
                          ArrayList<String> labels,
                          ArrayList<Float> verticalAxisLabels) {

        // The x axis runs from -1 to the entry count, which pads one slot on each side. With 5
        // entries the bubbles sit at 0..4 on an axis spanning -1..5.
        mXAxis.setAxisMinimum(-1);
        mXAxis.setAxisMaximum(coffeeOut.size());
        mXAxis.setLabelCount(coffeeOut.size(), false);

        switch (mBrewMethod) {
            case 3:
                mRightAxis.setAxisMinimum(10000f);
                mRightAxis.setAxisMaximum(60000f);
                mRightAxis.setLabelCount(11, true);
                break;

            case 9:
                mRightAxis.setAxisMinimum(120000f);
                mRightAxis.setAxisMaximum(300000f);
                mRightAxis.setLabelCount(10, true);
                break;
        }

        // The right axis labels are formatted by CustomBubbleValueFormatter, built here with a
        // null argument.
        CustomBubbleValueFormatter formatter = new CustomBubbleValueFormatter(null);
        mRightAxis.setValueFormatter(formatter);

        // At most 10 x positions are shown at once, so longer series scroll horizontally, since
        // scaling is off.
        mChart.setVisibleXRangeMaximum(10);
        mChart.setVisibleXRange(0,10);

        ArrayList<Integer> selectedColors = new ArrayList<>();
        // Pressures map to bubble sizes between 1.2 and 2.2, and sizes[i] belongs to the entry at
        // index i. The lists passed in are read by the same index, so all of them need at least
        // coffeeOut.size() items.
        float[] sizes = ArrayHelper.toNormalizedFloatRange(pressure, 1.2f, 2.2f);
        for (int i = 0; i < coffeeOut.size(); i++) {

            final int extractionId = extractionIds.get(i);
            addEntry(extractionId, i, coffeeOut.get(i), sizes[i]);
            // Colors cycle by extraction id, not by position: with six colors, id 7 takes color
            // index 1 at 60 percent opacity.
            selectedColors.add(getColor(extractionId % mColorStrings.length, 60));
        }

        // Assumes addEntry above created data set 0, which is not the case when coffeeOut is
        // empty.
        mChart.getBubbleData().getDataSetByIndex(0).setValueFormatter(
                new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getBubbleLabel(BubbleEntry entry) {
                // The bubble's x value is its list position, so it indexes straight into labels.
                final int index = (int)entry.getX();
                final int id = (Integer) ((Object[]) entry.getData())[0];
                return String.format("%s", labels.get(index));
            }
        });

        mChart.getXAxis().setValueFormatter(
                new com.github.mikephil.charting.formatter.ValueFormatter() {

            // Holds the label value of the last index seen. It is reset when index 0 is formatted,
            // so correct output depends on labels being asked for in ascending order starting at
            // 0.
            float prevValue;

            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                if (axis instanceof XAxis) {
                    final int index = (int)value;

                    if (index == 0) {
                        prevValue = verticalAxisLabels.get(0);
                    }

                    // A label is written only where the value differs from the one before, and
                    // that index is also stored as a vertical limit. For values [3, 3, 5], indexes
                    // 0 and 1 get "" and index 2 gets "5d" plus a limit line at x = 2. Pair
                    // equality keeps repeated redraws from adding duplicates.
                    if (index > 0 && index < verticalAxisLabels.size()) {
                        float val = verticalAxisLabels.get(index);
                        if (val != prevValue) {
                            Pair<Float, Integer> limit = new Pair<>((float)index, 0);
                            if (!mVerticalLimits.contains(limit)) {
                                mVerticalLimits.add(limit);
                            }
                            prevValue = val;
                            return String.format("%.0fd", verticalAxisLabels.get(index));
                        }
                    }

                    return "";
                }

                return super.getAxisLabel(value, axis);
            }
        });


        // The custom renderer draws each bubble in its color from selectedColors, which is filled
        // in entry order.
        ExtractionBubbleChartRenderer renderer = new ExtractionBubbleChartRenderer(mChart,
                mChart.getAnimator(),
                mChart.getViewPortHandler());
        renderer.setBubbleColors(selectedColors);
        mChart.setRenderer(renderer);

        // Passes the live list, so limits the x-axis formatter adds during later draws reach the
        // chart without another call.
        mChart.setVerticalLimitLines(mVerticalLimits);

        mChart.notifyDataSetChanged();
        // Scrolls to the left padding slot so that the first entries are visible.
        mChart.moveViewToX(-1f);

        mChart.invalidate();
    }

    /**
     * Creates the BubbleData and its single data set on first use. Each entry stores its
     * extraction id in an Object[] as extra data, which the bubble label formatter reads back.
     */
    public void addEntry(int id, float x, float y, float size) {

        BubbleData data = mChart.getData();

        if (data == null) {
            data = new BubbleData();
            mChart.setData(data);
        }

        int dataIndex = data.getDataSetCount();
        // dataIndex comes out as 0 whenever the set count is zero or more, so entries go into the
        // first data set.
        dataIndex = (dataIndex < 0) ? dataIndex : 0;
        IBubbleDataSet dataSet = data.getDataSetByIndex(dataIndex);

        if (dataSet == null) {
            Log.v(TAG, "Create dataSet = " + dataIndex + " (" + data.getDataSetCount() + ")");

            dataSet = createSet(dataIndex);
            data.addDataSet(dataSet);
        }

        BubbleEntry entry = new BubbleEntry(x, y, size);
        entry.setData(new Object[] { id } );
        data.addEntry(entry, dataIndex);
    }

    private BubbleDataSet createSet(int setIndex) {

        // Alpha drops by 15 for each set index: 0 gives 60, 1 gives 45 and 2 gives 30.
        int alpha = (setIndex > 0) ? 60 - setIndex * 15: 60;
        final int colorIndex = setIndex;
        int itemColor = getColor(colorIndex, alpha);

        BubbleDataSet set = new BubbleDataSet(null, String.valueOf(setIndex));
        // Sizes stay raw because addValues already scaled them to 1.2..2.2.
        set.setNormalizeSizeEnabled(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set.setColor(itemColor);
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(12f);
        set.setHighLightColor(itemColor);

        return set;
    }

    public void setLimitLine(float limitValue) {

        // The label shows the value divided by 1000 with no decimals, so 25000 is labelled "25".
        // Each call adds one more dashed line to the right axis.
        final String label = String.format("%.0f", limitValue / 1000);
        LimitLine ll1 = new LimitLine(limitValue, label);
        ll1.setLineWidth(1f);
        ll1.enableDashedLine(16f, 16f, 0);
        ll1.setLineColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll1.setYOffset(6f);
        ll1.setTextSize(11f);
        ll1.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        ll1.setTypeface(mRegularTypeFace);
        mRightAxis.addLimitLine(ll1);

        mRightAxis.setDrawLimitLinesBehindData(true);
    }

    public void setDescription(String description) {
        Description desc = mChart.getDescription();
        desc.setTypeface(mRegularTypeFace);
        desc.setText(description);
        desc.setTextSize(12f);
        desc.setXOffset(8f);
        desc.setYOffset(8f);
    }

    @Override
    public void onValueSelected(Entry entry, Highlight h) {
        // The x value is the entry's list position, which is sent as the last element of the event
        // payload.
        final int val = (int)entry.getX();

        EventBus.getDefault().post(new ApplicationEvent.OnTouchEvent(new Object[] { 2, 0, val }));
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Rounds to n decimals.
     */
    private float roundToDecimals(int nrOfDecimals, float numberToRound) {
        // Converting the float to a BigDecimal keeps its exact binary value, so HALF_EVEN works on
        // that value rather than on its printed form.
        BigDecimal bd = new BigDecimal(numberToRound);
        bd = bd.setScale(nrOfDecimals, RoundingMode.HALF_EVEN);
        return bd.floatValue();
    }

    /**
     * Takes a color resource id, replaces the entry at index and re-reads its string so that
     * getColor(index, opacity) uses the new color. The index must already exist in both lists.
     */
    public void setColor(int index, int resourceId) {
        mColors.set(index, resourceId);
        mColorStrings[index] = mContext.getResources().getString(mColors.get(index)+0);
    }

    /**
     * getColors replaces mColorStrings, but its returned list is not stored, so mColors keeps the
     * ids it held before.
     */
    public void setColorSet(int type) {
        getColors(type);
    }

    public int getColor(int index) {
        return mColors.get(index);
    }

    /**
     * Opacity is a percentage scaled by 2.55 and truncated, written in hex and put in place of the
     * first two digits after '#' of the stored "#AARRGGBB" string, which substring(3) drops. The
     * result is upper-cased before parsing.
     */
    public int getColor(int index, int opacity) {
        String opacityHex = Integer.toString((int)(opacity * 2.55f), 16);
        String colorString = mColorStrings[index];
        colorString = "#" + opacityHex + colorString.substring(3);

        Log.v(TAG, "/COLOR /HEX " +colorString);
        return Color.parseColor(colorString.toUpperCase());
    }

    private ArrayList<Integer> getColors(int type) {
        ArrayList<Integer> colors = new ArrayList<>();

        // Type 0 lists the 700 shades and type 1 the 300 shades, and any other type yields empty
        // lists.
        switch (type) {
            case 0:
                colors.add(R.color.colorAppDefaultLight);
                colors.add(R.color.md_green_700);
                colors.add(R.color.md_blue_700);
                colors.add(R.color.md_cyan_700);
                colors.add(R.color.md_brown_700);
                colors.add(R.color.md_deep_purple_700);
                break;

            case 1:
                colors.add(R.color.colorAppDefaultLight);
                colors.add(R.color.md_green_300);
                colors.add(R.color.md_blue_300);
                colors.add(R.color.md_cyan_300);
                colors.add(R.color.md_brown_300);
                colors.add(R.color.md_deep_purple_300);
                break;
        }

        getColorStrings(colors);
        return colors;
    }


    private void getColorStrings(ArrayList<Integer> colorResources) {
        String[] colorStrings = new String[colorResources.size()];
        for (int i = 0; i < colorResources.size(); i++) {
            colorStrings[i] = mContext.getResources().getString(colorResources.get(i)+0);
        }
        this.mColorStrings = colorStrings;
    }

    public void reset() {
        BubbleData data = mChart.getData();
        // Does nothing when no data was ever set. Otherwise it gives mVerticalLimits a new list
        // and detaches the chart from the old one, so the next addValues starts with no limits.
        if (data != null) {
            mFilledSets = new ArrayList<>();
            mVerticalLimits = new ArrayList<>();
            mChart.setVerticalLimitLines(null);

            mRightAxis.removeAllLimitLines();
            mChart.clearValues();
            mChart.invalidate();
        }
    }

}
