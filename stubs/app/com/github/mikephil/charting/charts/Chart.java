/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A chart view: it keeps the data, an x axis, a left and a right y axis, the legend and the
 * description. Before each draw it takes the axis ranges from the data (or from the minimum and
 * maximum set on an axis), leaves room for the axis labels and maps values to pixels over the rest
 * of the view through a Transformer per y axis. It draws the grid and axis lines, the y axes' limit
 * lines, the entries (drawData, in the subclass), the axis labels and the description; with no
 * data it draws the no-data text. Touches go to a ChartTouchListener, which selects entries for
 * the OnChartValueSelectedListener, zooms and pans.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final String TAG = "Chart";

    /**
     * The paint of the no-data text.
     */
    public static final int PAINT_INFO = 7;

    /**
     * Room kept on each side of the content, for the ends of the axis labels.
     */
    private static final float MIN_OFFSET_DP = 10f;
    /**
     * How far from a tap an entry may lie and still be selected.
     */
    private static final float MAX_HIGHLIGHT_DISTANCE_DP = 48f;

    protected T mData;
    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Legend mLegend;
    protected Description mDescription;
    protected ViewPortHandler mViewPortHandler;
    protected ChartAnimator mAnimator;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;

    private Paint mInfoPaint;
    private Paint mLinePaint;
    private Paint mLabelPaint;
    private Paint mDescriptionPaint;
    private Paint mGridBackgroundPaint;
    private Paint mBorderPaint;

    private String mNoDataText;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private ChartTouchListener mTouchListener;
    private Highlight mHighlight;

    private boolean mTouchEnabled;
    private boolean mHighlightPerTapEnabled;
    private boolean mHighlightPerDragEnabled;
    private boolean mDoubleTapToZoomEnabled;
    private boolean mScaleEnabled;
    private boolean mDrawBorders;
    private boolean mDrawGridBackground;
    private float mExtraLeftOffset;
    private float mExtraTopOffset;
    private float mExtraRightOffset;
    private float mExtraBottomOffset;
    /**
     * 0 leaves the visible x range unbounded on that side.
     */
    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum;
    /**
     * The x value to bring to the left edge at the next draw, or NaN.
     */
    private float mMoveViewToX;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets the chart up. Called by the constructors, before a subclass's field initializers run.
     */
    protected void init() {
        mViewPortHandler = new ViewPortHandler();
        mAnimator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        // The legend only keeps its settings: this stub never draws it and leaves no room for it,
        // unlike the library, which draws the legend and takes space for it out of the content
        // area.
        mLegend = new Legend();
        mDescription = new Description();
        mTouchListener = new ChartTouchListener(this);

        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The no-data text is dark grey here, where the library's default colour for it is orange.
        mInfoPaint.setColor(Color.DKGRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDescriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);

        mNoDataText = "No chart data available.";
        mTouchEnabled = true;
        mHighlightPerTapEnabled = true;
        mHighlightPerDragEnabled = true;
        mDoubleTapToZoomEnabled = true;
        mScaleEnabled = true;
        mMoveViewToX = Float.NaN;
    }

    /**
     * Draws the entries of the data, within the content area.
     */
    protected abstract void drawData(Canvas canvas);

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        Log.v(TAG, "setData " + data);
        mData = data;
        mHighlight = null;
        invalidate();
    }

    /**
     * Drops the data; the no-data text shows.
     */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /**
     * Removes every data set, keeping the (empty) data.
     */
    public void clearValues() {
        if (mData != null) {
            mData.getDataSets().clear();
        }
        mHighlight = null;
        invalidate();
    }

    /**
     * Brings ranges and the value-to-pixel mapping up to date with the data.
     */
    public void notifyDataSetChanged() {
        if (mData != null) {
            prepareViewPort();
        }
    }

    public Paint getPaint(int which) {
        // Only PAINT_INFO gives a paint; any other value gives null, whereas the library's chart
        // also returns its description paint for PAINT_DESCRIPTION.
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        mInfoPaint.setTypeface(typeface);
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        return getTransformer(axis).getPixelForValues(x, y);
    }

    public float getLowestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentLeft(), 0f).x;
        return Math.max(mXAxis.getAxisMinimum(), x);
    }

    public float getHighestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentRight(), 0f).x;
        return Math.min(mXAxis.getAxisMaximum(), x);
    }

    /**
     * The x axis's range, from its minimum to its maximum.
     */
    public float getXRange() {
        return mXAxis.getAxisRange();
    }

    /**
     * Animates the lines in from the left.
     */
    public void animateX(int durationMillis) {
        mAnimator.animateX(durationMillis);
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    // Zoom and visible range

    /**
     * The widest x range shown at once: the chart zooms in so that no more than this shows.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        // The limit is only stored and is turned into a minimum x scale at every draw, from the x
        // range at that time. The library instead computes the scale once, at the call, from the
        // range it has then, so it needs the data to be set first; this stub does not.
        mVisibleXRangeMaximum = maxXRange;
    }

    /**
     * The narrowest and the widest x range shown at once.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMinimum = minXRange;
        mVisibleXRangeMaximum = maxXRange;
    }

    /**
     * Drops any zoom (the visible x range still applies).
     */
    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    /**
     * Moves the zoomed content so that x lies at the left edge, as far as the content reaches.
     */
    public void moveViewToX(float x) {
        mMoveViewToX = x;
        invalidate();
    }

    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    public void translate(float dX, float dY) {
        mViewPortHandler.translate(dX, dY);
        invalidate();
    }

    // Touch

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return mScaleEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        return mTouchListener.onTouch(this, event);
    }

    /**
     * Selects the entry nearest to the pixel (x, y), if one lies close enough. With toggle (a tap)
     * a touch that finds nothing, or finds the selected entry, clears the selection; without it (a
     * drag) only a new entry changes the selection.
     */
    public void highlightTouch(float x, float y, boolean toggle) {
        if (mData == null) {
            return;
        }
        float nearestDistance = Utils.convertDpToPixel(MAX_HIGHLIGHT_DISTANCE_DP);
        Entry nearestEntry = null;
        Highlight nearest = null;
        List<? extends IDataSet<? extends Entry>> dataSets = mData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            IDataSet<? extends Entry> set = dataSets.get(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry entry = set.getEntryForIndex(j);
                MPPointD pixel = trans.getPixelForValues(entry.getX(), entry.getY());
                float distance = (float) Math.hypot(pixel.x - x, pixel.y - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestEntry = entry;
                    nearest = new Highlight(entry.getX(), entry.getY(), (float) pixel.x, (float) pixel.y, i);
                }
            }
        }
        if (nearest == null || nearest.equalTo(mHighlight)) {
            if (toggle) {
                Log.v(TAG, "nothing selected");
                mHighlight = null;
                if (mSelectionListener != null) {
                    mSelectionListener.onNothingSelected();
                }
            }
        } else {
            Log.v(TAG, "selected " + nearestEntry + " of set " + nearest.getDataSetIndex());
            mHighlight = nearest;
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(nearestEntry, nearest);
            }
        }
        invalidate();
    }

    // Drawing

    /**
     * The ranges, offsets and transformers are brought up to date before anything is drawn, so a
     * subclass that maps values in onDraw before it calls super.onDraw gets the current mapping.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mData != null) {
            prepareViewPort();
        }
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        float[] xLabels = mXAxis.computeLabels(getLowestVisibleX(), getHighestVisibleX());
        float[] leftLabels = visibleYLabels(mAxisLeft);
        float[] rightLabels = visibleYLabels(mAxisRight);

        drawXAxisLines(canvas, xLabels);
        drawYAxisLines(canvas, mAxisLeft, leftLabels);
        drawYAxisLines(canvas, mAxisRight, rightLabels);
        drawLimitLines(canvas, mAxisLeft, true);
        drawLimitLines(canvas, mAxisRight, true);

        int save = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(save);

        drawLimitLines(canvas, mAxisLeft, false);
        drawLimitLines(canvas, mAxisRight, false);
        drawXAxisLabels(canvas, xLabels);
        drawYAxisLabels(canvas, mAxisLeft, leftLabels);
        drawYAxisLabels(canvas, mAxisRight, rightLabels);
        if (mDrawBorders) {
            canvas.drawRect(content, mBorderPaint);
        }
        drawDescription(canvas);
    }

    private void prepareViewPort() {
        calcMinMax();
        calculateOffsets();
        float xRange = mXAxis.getAxisRange();
        float minScaleX = mVisibleXRangeMaximum > 0f ? xRange / mVisibleXRangeMaximum : 1f;
        float maxScaleX = mVisibleXRangeMinimum > 0f ? xRange / mVisibleXRangeMinimum : Float.MAX_VALUE;
        mViewPortHandler.limitScaleX(minScaleX, maxScaleX);
        if (!Float.isNaN(mMoveViewToX)) {
            mViewPortHandler.setTransX(-(mMoveViewToX - mXAxis.getAxisMinimum()) / xRange
                    * mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX());
            mMoveViewToX = Float.NaN;
        }
        mLeftAxisTransformer.prepare(mXAxis.getAxisMinimum(), xRange,
                mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisRange());
        mRightAxisTransformer.prepare(mXAxis.getAxisMinimum(), xRange,
                mAxisRight.getAxisMinimum(), mAxisRight.getAxisRange());
    }

    /**
     * Takes the x range from all entries and each y range from the entries of the sets on that
     * axis; an axis with no sets takes the other's.
     */
    private void calcMinMax() {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float leftMin = Float.MAX_VALUE;
        float leftMax = -Float.MAX_VALUE;
        float rightMin = Float.MAX_VALUE;
        float rightMax = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                if (left) {
                    leftMin = Math.min(leftMin, entry.getY());
                    leftMax = Math.max(leftMax, entry.getY());
                } else {
                    rightMin = Math.min(rightMin, entry.getY());
                    rightMax = Math.max(rightMax, entry.getY());
                }
            }
        }
        if (leftMin > leftMax) {
            leftMin = rightMin;
            leftMax = rightMax;
        }
        if (rightMin > rightMax) {
            rightMin = leftMin;
            rightMax = leftMax;
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(leftMin, leftMax);
        mAxisRight.calculate(rightMin, rightMax);
    }

    private void calculateOffsets() {
        float minOffset = Utils.convertDpToPixel(MIN_OFFSET_DP);
        float left = Math.max(minOffset, yAxisLabelWidth(mAxisLeft)) + mExtraLeftOffset;
        float right = Math.max(minOffset, yAxisLabelWidth(mAxisRight)) + mExtraRightOffset;
        float xLabelHeight = 0f;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyLabelStyle(mXAxis);
            xLabelHeight = mLabelPaint.descent() - mLabelPaint.ascent() + mXAxis.getYOffset();
        }
        boolean labelsAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = Math.max(minOffset, labelsAtBottom ? 0f : xLabelHeight) + mExtraTopOffset;
        float bottom = Math.max(minOffset, labelsAtBottom ? xLabelHeight : 0f) + mExtraBottomOffset;
        mViewPortHandler.setContent(left, top, getWidth() - right, getHeight() - bottom);
    }

    private float yAxisLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        applyLabelStyle(axis);
        float width = 0f;
        for (float value : axis.computeLabels(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            width = Math.max(width, mLabelPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + 2f * axis.getXOffset();
    }

    /**
     * The labels of the y range that the content shows.
     */
    private float[] visibleYLabels(YAxis axis) {
        Transformer trans = getTransformer(axis.getAxisDependency());
        float top = (float) trans.getValuesByTouchPoint(0f, mViewPortHandler.contentTop()).y;
        float bottom = (float) trans.getValuesByTouchPoint(0f, mViewPortHandler.contentBottom()).y;
        return axis.computeLabels(Math.max(axis.getAxisMinimum(), bottom), Math.min(axis.getAxisMaximum(), top));
    }

    private void applyLabelStyle(AxisBase axis) {
        mLabelPaint.setTypeface(axis.getTypeface());
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setColor(axis.getTextColor());
    }

    private void drawXAxisLines(Canvas canvas, float[] labels) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        if (mXAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mXAxis.getGridColor());
            mLinePaint.setStrokeWidth(1f);
            for (float value : labels) {
                float x = (float) mLeftAxisTransformer.getPixelForValues(value, 0f).x;
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            mLinePaint.setStrokeWidth(1f);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
        }
    }

    private void drawYAxisLines(Canvas canvas, YAxis axis, float[] labels) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawGridLinesEnabled()) {
            Transformer trans = getTransformer(axis.getAxisDependency());
            mLinePaint.setColor(axis.getGridColor());
            mLinePaint.setStrokeWidth(1f);
            for (float value : labels) {
                float y = (float) trans.getPixelForValues(0f, value).y;
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(axis.getAxisLineColor());
            mLinePaint.setStrokeWidth(1f);
            float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT
                    ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, boolean behindData) {
        if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
            return;
        }
        Transformer trans = getTransformer(axis.getAxisDependency());
        for (LimitLine limitLine : axis.getLimitLines()) {
            float y = (float) trans.getPixelForValues(0f, limitLine.getLimit()).y;
            if (y < mViewPortHandler.contentTop() || y > mViewPortHandler.contentBottom()) {
                continue;
            }
            mLinePaint.setColor(limitLine.getLineColor());
            mLinePaint.setStrokeWidth(limitLine.getLineWidth());
            mLinePaint.setPathEffect(limitLine.getDashPathEffect());
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            mLinePaint.setPathEffect(null);
            String label = limitLine.getLabel();
            if (!TextUtils.isEmpty(label)) {
                mLabelPaint.setTypeface(limitLine.getTypeface());
                mLabelPaint.setTextSize(limitLine.getTextSize());
                mLabelPaint.setColor(limitLine.getTextColor());
                mLabelPaint.setTextAlign(Paint.Align.RIGHT);
                // RIGHT_BOTTOM: under the line at its right end.
                canvas.drawText(label, mViewPortHandler.contentRight() - limitLine.getXOffset(),
                        y + limitLine.getYOffset() - mLabelPaint.ascent(), mLabelPaint);
                mLabelPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private void drawXAxisLabels(Canvas canvas, float[] labels) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        applyLabelStyle(mXAxis);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() + mXAxis.getYOffset() - mLabelPaint.ascent()
                : mViewPortHandler.contentTop() - mXAxis.getYOffset() - mLabelPaint.descent();
        for (float value : labels) {
            float x = (float) mLeftAxisTransformer.getPixelForValues(value, 0f).x;
            canvas.drawText(mXAxis.getFormattedLabel(value), x, y, mLabelPaint);
        }
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawYAxisLabels(Canvas canvas, YAxis axis, float[] labels) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        Transformer trans = getTransformer(axis.getAxisDependency());
        applyLabelStyle(axis);
        float x;
        if (axis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            mLabelPaint.setTextAlign(Paint.Align.RIGHT);
            x = mViewPortHandler.contentLeft() - axis.getXOffset();
        } else {
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = mViewPortHandler.contentRight() + axis.getXOffset();
        }
        float baselineShift = -(mLabelPaint.ascent() + mLabelPaint.descent()) / 2f;
        for (float value : labels) {
            float y = (float) trans.getPixelForValues(0f, value).y;
            canvas.drawText(axis.getFormattedLabel(value), x, y + baselineShift, mLabelPaint);
        }
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawDescription(Canvas canvas) {
        if (!mDescription.isEnabled() || TextUtils.isEmpty(mDescription.getText())) {
            return;
        }
        mDescriptionPaint.setTypeface(mDescription.getTypeface());
        mDescriptionPaint.setTextSize(mDescription.getTextSize());
        mDescriptionPaint.setColor(mDescription.getTextColor());
        mDescriptionPaint.setTextAlign(mDescription.getTextAlign());
        float x;
        float y;
        if (mDescription.hasPosition()) {
            x = mDescription.getPositionX();
            y = mDescription.getPositionY();
        } else {
            // Without a set position, the description sits at the view's own bottom-right corner.
            // The library also subtracts the content area's right and bottom offsets, which places
            // the text at the corner of the content.
            x = getWidth() - mDescription.getXOffset();
            y = getHeight() - mDescription.getYOffset();
        }
        canvas.drawText(mDescription.getText(), x, y, mDescriptionPaint);
    }
}
