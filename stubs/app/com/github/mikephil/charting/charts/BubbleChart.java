/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.interfaces.dataprovider.BubbleDataProvider;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;

/**
 * A chart whose entries are bubbles, drawn by its BubbleChartRenderer (which the app may replace):
 * the bubbles, then their labels, then the renderer's extras.
 */
public class BubbleChart extends Chart<BubbleData> implements BubbleDataProvider {

    private BubbleChartRenderer mRenderer;

    public BubbleChart(Context context) {
        super(context);
    }

    public BubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mRenderer = new BubbleChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public void setRenderer(BubbleChartRenderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public BubbleData getBubbleData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderer.drawData(canvas);
        mRenderer.drawValues(canvas);
        mRenderer.drawExtras(canvas);
    }
}
