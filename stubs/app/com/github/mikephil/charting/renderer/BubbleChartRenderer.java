/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The base of a bubble chart's renderer: it draws each visible entry's label (the set's formatter)
 * at the entry's centre when the set draws values, and gives the entries in the visible x range.
 */
public class BubbleChartRenderer {

    protected BubbleDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint;
    protected Paint mValuePaint;
    protected XBounds mXBounds;

    private final float[] mPointBuffer = new float[2];

    public BubbleChartRenderer(BubbleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mXBounds = new XBounds();
    }

    /**
     * The app's renderer draws the data itself (drawData, drawDataSet and getShapeSize are its
     * own); only the values and the bounds come from here.
     */
    public void drawData(Canvas c) {
    }

    protected void drawDataSet(Canvas c, IBubbleDataSet dataSet) {
    }

    public void drawValues(Canvas c) {
        BubbleData data = mChart.getBubbleData();
        if (data == null) {
            return;
        }
        for (IBubbleDataSet set : data.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled() || set.getEntryCount() < 1) {
                continue;
            }
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            ValueFormatter formatter = set.getValueFormatter();
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(set.getValueTextSize());
            mValuePaint.setTypeface(set.getValueTypeface());
            // The baseline that centres the text vertically on the bubble.
            float baselineShift = -(mValuePaint.ascent() + mValuePaint.descent()) / 2f;
            mXBounds.set(mChart, set);
            for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
                BubbleEntry entry = set.getEntryForIndex(j);
                mPointBuffer[0] = entry.getX();
                mPointBuffer[1] = entry.getY() * mAnimator.getPhaseY();
                trans.pointValuesToPixel(mPointBuffer);
                c.drawText(formatter.getBubbleLabel(entry), mPointBuffer[0], mPointBuffer[1] + baselineShift, mValuePaint);
            }
        }
    }

    /**
     * Nothing extra is drawn by default.
     */
    public void drawExtras(Canvas c) {
    }

    protected float getShapeSize(float entrySize, float maxSize, float reference, boolean normalizeSize) {
        return reference * entrySize;
    }

    /**
     * The indexes of a set's entries that lie in the visible x range: min to min + range. range is
     * -1 when none does.
     */
    protected class XBounds {
        public int min;
        public int max;
        public int range;

        public void set(BubbleDataProvider chart, IBubbleDataSet dataSet) {
            float low = chart.getLowestVisibleX();
            float high = chart.getHighestVisibleX();
            int count = dataSet.getEntryCount();
            min = 0;
            while (min < count && dataSet.getEntryForIndex(min).getX() < low) {
                min++;
            }
            max = count - 1;
            while (max >= min && dataSet.getEntryForIndex(max).getX() > high) {
                max--;
            }
            range = max - min;
        }
    }
}
