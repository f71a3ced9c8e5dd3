/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels and back for one y axis: the axis range fills the content area of
 * the ViewPortHandler, stretched and moved by its zoom.
 */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f;
    private float mXRange = 1f;
    private float mYMin = 0f;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Sets the value ranges that the content area shows when not zoomed.
     */
    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange;
        mYMin = yMin;
        mYRange = yRange;
    }

    /**
     * Turns pairs of (x, y) values into pixels, in place.
     */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = pixelX(pts[i]);
            pts[i + 1] = pixelY(pts[i + 1]);
        }
    }

    public MPPointD getPixelForValues(float x, float y) {
        return new MPPointD(pixelX(x), pixelY(y));
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        ViewPortHandler h = mViewPortHandler;
        double valueX = mXMin + (x - h.contentLeft() - h.getTransX())
                / (h.contentWidth() * h.getScaleX()) * mXRange;
        double valueY = mYMin + mYRange - (y - h.contentTop() - h.getTransY())
                / (h.contentHeight() * h.getScaleY()) * mYRange;
        return new MPPointD(valueX, valueY);
    }

    private float pixelX(float x) {
        ViewPortHandler h = mViewPortHandler;
        return h.contentLeft() + h.getTransX() + (x - mXMin) / mXRange * h.contentWidth() * h.getScaleX();
    }

    private float pixelY(float y) {
        ViewPortHandler h = mViewPortHandler;
        return h.contentTop() + h.getTransY() + (mYMin + mYRange - y) / mYRange * h.contentHeight() * h.getScaleY();
    }
}
