/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart that draws each data set as a line through its entries, in entry order. While animateX
 * runs, only the share of the entries reached so far is drawn.
 */
public class LineChart extends Chart<LineData> {
    /**
     * Maps each visible, non-empty set's entries, up to the share animateX has reached, to pixels,
     * then draws the optional fill, the stroked path, circles and entry icons, reusing the two
     * paints made in init.
     */
    private static final float CIRCLE_RADIUS_DP = 4f;

    private Paint mLinePaint;
    private Paint mFillPaint;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(canvas, set);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        Transformer trans = getTransformer(set.getAxisDependency());
        int count = (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
        if (count < 1) {
            return;
        }
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry entry = set.getEntryForIndex(i);
            points[2 * i] = entry.getX();
            points[2 * i + 1] = entry.getY();
        }
        trans.pointValuesToPixel(points);

        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 1; i < count; i++) {
            float x = points[2 * i];
            float y = points[2 * i + 1];
            if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (points[2 * i - 2] + x) / 2f;
                path.cubicTo(midX, points[2 * i - 1], midX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled()) {
            // The fill reaches down to the minimum of the set's axis.
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            // The fill here always closes at the axis minimum, whereas the library's default fill
            // formatter closes at zero when the data spans zero and at the axis maximum when all
            // values are negative.
            float bottom = (float) trans.getPixelForValues(0f, axis.getAxisMinimum()).y;
            Path fill = new Path(path);
            fill.lineTo(points[2 * count - 2], bottom);
            fill.lineTo(points[0], bottom);
            fill.close();
            mFillPaint.setColor(set.getFillColor());
            mFillPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mFillPaint);
        }

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth());
        mLinePaint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, mLinePaint);
        mLinePaint.setPathEffect(null);

        float radius = Utils.convertDpToPixel(CIRCLE_RADIUS_DP);
        mLinePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            if (set.isDrawCirclesEnabled()) {
                // Circles use the line color and a fixed radius here, while the library uses the
                // set's own circle colors and circle radius.
                canvas.drawCircle(points[2 * i], points[2 * i + 1], radius, mLinePaint);
            }
            Drawable icon = set.getEntryForIndex(i).getIcon();
            if (icon != null) {
                int x = (int) points[2 * i];
                int y = (int) points[2 * i + 1];
                int halfWidth = icon.getIntrinsicWidth() / 2;
                int halfHeight = icon.getIntrinsicHeight() / 2;
                icon.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
                icon.draw(canvas);
            }
        }
    }
}
