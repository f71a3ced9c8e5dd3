/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its range (from the data, or the minimum and maximum that were set), how many labels it
 * shows and how they read, its grid and axis lines and its limit lines.
 */
public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {};
    /**
     * Bounds for a label count that is not forced, so labels neither vanish nor crowd.
     */
    private static final int MIN_LABEL_COUNT = 2;
    private static final int MAX_LABEL_COUNT = 25;

    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 1f;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled = false;
    private ValueFormatter mValueFormatter;
    private int mGridColor = Color.GRAY;
    private int mAxisLineColor = Color.GRAY;
    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    private boolean mDrawLabels = true;
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private boolean mDrawLimitLinesBehindData = false;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisRange() {
        return mAxisMaximum - mAxisMinimum;
    }

    /**
     * Sets the range from the data, where no minimum or maximum was set. dataMin above dataMax
     * means no data. An empty range is widened by 1.
     */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        if (!mCustomAxisMin) {
            mAxisMinimum = dataMin;
        }
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax;
        }
        if (mAxisMaximum <= mAxisMinimum) {
            if (mCustomAxisMax && !mCustomAxisMin) {
                mAxisMinimum = mAxisMaximum - 1f;
            } else {
                mAxisMaximum = mAxisMinimum + 1f;
            }
        }
    }

    /**
     * force puts exactly count labels from the minimum to the maximum; otherwise about count labels
     * fall on round steps.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    /**
     * The label values within min and max, in rising order.
     */
    public float[] computeLabels(float min, float max) {
        float range = max - min;
        if (!(range > 0f)) {
            return new float[0];
        }
        if (mForceLabels) {
            if (mLabelCount < 1) {
                return new float[0];
            }
            if (mLabelCount == 1) {
                return new float[] { min };
            }
            float[] labels = new float[mLabelCount];
            float step = range / (mLabelCount - 1);
            for (int i = 0; i < mLabelCount; i++) {
                labels[i] = min + i * step;
            }
            return labels;
        }
        int count = Math.max(MIN_LABEL_COUNT, Math.min(MAX_LABEL_COUNT, mLabelCount));
        double step = roundStep(range / count);
        if (mGranularityEnabled && step < mGranularity) {
            step = mGranularity;
        }
        long first = (long) Math.ceil(min / step);
        long last = (long) Math.floor(max / step);
        if (last < first) {
            return new float[0];
        }
        float[] labels = new float[(int) (last - first + 1)];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (float) ((first + i) * step);
        }
        return labels;
    }

    /**
     * The nearest of 1, 2, 5 and 10 times a power of ten.
     */
    private static double roundStep(double rawStep) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double digit = rawStep / magnitude;
        if (digit < 1.5) {
            return magnitude;
        } else if (digit < 3.5) {
            return 2 * magnitude;
        } else if (digit < 7.5) {
            return 5 * magnitude;
        }
        return 10 * magnitude;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_FORMATTER;
    }

    public String getFormattedLabel(float value) {
        return getValueFormatter().getAxisLabel(value, this);
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        mDrawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return mDrawLimitLinesBehindData;
    }
}
