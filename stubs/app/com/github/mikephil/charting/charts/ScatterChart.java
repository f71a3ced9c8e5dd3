/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;

/**
 * A chart that draws each entry as a shape, centred on its point, in its set's color and size.
 */
public class ScatterChart extends Chart<ScatterData> {

    /**
     * Draws every entry of each visible set as a filled shape centred on its pixel point; this
     * stub knows only three shapes, while the library also offers others such as a cross and an X.
     */
    public enum ScatterShape {
        SQUARE, CIRCLE, TRIANGLE
    }

    private Paint mShapePaint;

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScatterChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (IScatterDataSet set : mData.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            float half = set.getScatterShapeSize() / 2f;
            mShapePaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                MPPointD point = trans.getPixelForValues(entry.getX(), entry.getY());
                float x = (float) point.x;
                float y = (float) point.y;
                switch (set.getScatterShape()) {
                    case CIRCLE:
                        canvas.drawCircle(x, y, half, mShapePaint);
                        break;
                    case TRIANGLE:
                        Path triangle = new Path();
                        triangle.moveTo(x, y - half);
                        triangle.lineTo(x + half, y + half);
                        triangle.lineTo(x - half, y + half);
                        triangle.close();
                        canvas.drawPath(triangle, mShapePaint);
                        break;
                    default:
                        canvas.drawRect(x - half, y - half, x + half, y + half, mShapePaint);
                        break;
                }
            }
        }
    }
}
