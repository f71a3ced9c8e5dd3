/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;

/**
 * Turns a chart's touches into gestures: a tap selects the nearest entry, a pinch zooms (when
 * scaling is on), a drag pans the zoomed content or, unzoomed, selects entries (when that is on).
 * Each gesture is passed to the chart's OnChartGestureListener.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    public enum ChartGesture {
        /**
         * The library's ChartGesture also has X_ZOOM, Y_ZOOM and ROTATE, which this stub leaves
         * out.
         */
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    /**
     * Zoom step of a double tap.
     */
    private static final float DOUBLE_TAP_ZOOM = 1.4f;

    private final Chart<?> mChart;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;

    public ChartTouchListener(Chart<?> chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
        mScaleDetector = new ScaleGestureDetector(chart.getContext(), this);
        mScaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mCurrentEvent = event;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (listener != null) {
                listener.onChartGestureStart(event, mLastGesture);
            }
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartSingleTapped(e);
        }
        if (mChart.isHighlightPerTapEnabled()) {
            mChart.highlightTouch(e.getX(), e.getY(), true);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartDoubleTapped(e);
        }
        if (mChart.isDoubleTapToZoomEnabled() && mChart.isScaleEnabled()) {
            mChart.zoom(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartLongPressed(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mLastGesture = ChartGesture.DRAG;
        if (mChart.isHighlightPerDragEnabled() && !mChart.getViewPortHandler().isZoomed()) {
            mChart.highlightTouch(e2.getX(), e2.getY(), false);
        } else {
            mChart.translate(-distanceX, -distanceY);
            OnChartGestureListener listener = mChart.getOnChartGestureListener();
            if (listener != null) {
                listener.onChartTranslate(e2, -distanceX, -distanceY);
            }
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!mChart.isScaleEnabled()) {
            return false;
        }
        mLastGesture = ChartGesture.PINCH_ZOOM;
        float factor = detector.getScaleFactor();
        // A pinch always zooms both axes by the same factor here. The library can instead zoom one
        // axis alone, reported as X_ZOOM or Y_ZOOM, when pinch zoom is off.
        mChart.zoom(factor, factor, detector.getFocusX(), detector.getFocusY());
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartScale(mCurrentEvent, factor, factor);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mChart.isScaleEnabled();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
