/*
 * Draws numbered horizontal zones over an MPAndroidChart line chart, using the right axis's limit
 * lines as zone boundaries. onDraw lets the base chart draw first. It then converts each limit
 * value to a screen y and paints a light band between the first two lines, plus five colored bands
 * between the following lines, each with a solid strip at the left and a translucent remainder.
 * Callers configure the chart through setters: zone colors, live-data mode, optional proportional
 * bars, per-zone time text, and an optional highlighted x range. Once any limit line exists,
 * drawing reads seven of them and five zone colors.
 */
package se.jalnobex.espressolog.android.ui.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.List;

import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;

public class ZoneLineChart extends LineChart {

    private final static String TAG = "ZoneLineChart";

    /**
     * Five default colors, one per zone, in the form setZoneColors takes.
     */
    public static final int[] CHART_ZONE_COLORS = {
            Color.rgb(222, 222, 222), Color.rgb(150, 185, 245), Color.rgb(150, 210, 105),
            Color.rgb(247, 203, 79), Color.rgb(255, 84, 75)
    };

    private boolean mShowsLiveData;
    protected int[] mZoneColors;
    private boolean mShowZoneBars;
    private boolean mShowZoneBarText;
    private Pair<Float, Float> mHighlightRange;
    /**
     * Per-zone values formatted by longTimeFormattedSeconds, indexed 1 to 5 to match the drawn
     * zone numbers; index 0 is never drawn.
     */
    private int[] mTimeInZones = new int[6];
    /**
     * Percentage (0 to 100) for each zone, indexed 1 to 5 like mTimeInZones; it sets the length of
     * that zone's solid bar.
     */
    private float[] mPercInZones = new float[6];
    protected Paint mYAxisZonePaint;
    /**
     * Alpha, out of 255, for the translucent part of each band.
     */
    protected int mPaintAlpha = 96;

    public ZoneLineChart(Context context) {
        super(context);
    }

    public ZoneLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoneLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the single paint used for every band and label; the text size of 37 is in pixels.
     */
    @Override
    protected void init() {
        super.init();
        mYAxisZonePaint = new Paint();
        mYAxisZonePaint.setStyle(Paint.Style.FILL);
        mYAxisZonePaint.setTextSize(37.0f);
        ResourcesCompat.getFont(getContext(), R.font.google_sans_medium);
        Typeface tf = Typeface.create("monospace", Typeface.BOLD);
        mYAxisZonePaint.setTypeface(tf);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the right axis's limit lines are read, and they must be ordered so that lines i+1
        // and i+2 bound zone i, for i from 0 to 4.
        List<LimitLine> yAxisLimitLines = mAxisRight.getLimitLines();

        int lineCount = yAxisLimitLines.size();
        // With no limit lines, the view draws exactly like a plain LineChart.
        if (lineCount <= 0) {
            return;
        }

        float[] yAxisValues = new float[lineCount];
        String[] sValues = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            float limit = yAxisLimitLines.get(i).getLimit();
            // Converts the limit value to a screen y on the right axis; x does not matter here, so
            // 0 is passed.
            yAxisValues[i] = (float) getPixelForValues(0f, limit, YAxis.AxisDependency.RIGHT).y;
            sValues[i] = String.format("%.0f", limit);
        }

        // fill zones
        mYAxisZonePaint.setColor(Color.rgb(240, 240, 240));
        mYAxisZonePaint.setAlpha(mPaintAlpha);
        canvas.drawRect(mViewPortHandler.contentLeft(), yAxisValues[1], mViewPortHandler.contentRight(), yAxisValues[0], mYAxisZonePaint);
        if (!mShowsLiveData) {
            for (int i = 0; i < 5; i++) {
                mYAxisZonePaint.setColor(mZoneColors[i]);
                mYAxisZonePaint.setAlpha(mPaintAlpha);
                // The first rect uses the translucent alpha, but setColor then resets alpha to the
                // opaque zone color, so the left strip is solid. With bars on, the strip is 60 px
                // plus the zone's share of the remaining width: with a content width of 1000 and
                // 25%, 0.25 × 940 = 235, so the solid part ends 295 px from the left.
                if (mShowZoneBars) {
                    float zoneWidth = (mPercInZones[i + 1] / 100f * (mViewPortHandler.contentWidth() - 60f));
                    canvas.drawRect(mViewPortHandler.contentLeft() + zoneWidth + 60f, yAxisValues[i + 2], mViewPortHandler.contentRight(), yAxisValues[i + 1], mYAxisZonePaint);
                    mYAxisZonePaint.setColor(mZoneColors[i]);
                    canvas.drawRect(mViewPortHandler.contentLeft(), yAxisValues[i + 2], mViewPortHandler.contentLeft() + zoneWidth + 60f, yAxisValues[i + 1], mYAxisZonePaint);
                } else
                {
                    // Without bars, the solid strip is a fixed 60 px, which holds the zone number.
                    canvas.drawRect(mViewPortHandler.contentLeft() + 60f, yAxisValues[i + 2], mViewPortHandler.contentRight(), yAxisValues[i + 1], mYAxisZonePaint);
                    mYAxisZonePaint.setColor(mZoneColors[i]);
                    canvas.drawRect(mViewPortHandler.contentLeft(), yAxisValues[i + 2], mViewPortHandler.contentLeft() + 60f, yAxisValues[i + 1], mYAxisZonePaint);
                }
            }
            // White at alpha 128 across the full content height, between the pixel x of the
            // range's start and end; it is drawn only when time text is off and live mode is off.
            if (mHighlightRange != null)
                if (!mShowZoneBarText) {
                    float start = mHighlightRange.first;
                    float end = mHighlightRange.second;
                    MPPointD pixelStart = getPixelForValues(start, 0, YAxis.AxisDependency.RIGHT);
                    MPPointD pixelEnd = getPixelForValues(end, 0, YAxis.AxisDependency.RIGHT);
                    mYAxisZonePaint.setColor(Color.rgb(255, 255, 255));
                    mYAxisZonePaint.setAlpha(128);
                    canvas.drawRect((float) pixelStart.x, mViewPortHandler.contentTop(), (float) pixelEnd.x, mViewPortHandler.contentBottom(), mYAxisZonePaint);
                }
            // xOffset comes from zone 1 alone and centers the labels vertically. Lines at y 500
            // and 400 with 26 px text give (100 − 26) / 2 = 37, so the baseline is 463; other
            // zones are centered only if their bands are equally tall.
            float xOffset = 18f;

            for (int j = 1; j < 6; j++) {
                if (j == 1) {
                    xOffset = (yAxisValues[j] - yAxisValues[j + 1] - getTextHeight(String.format("%d", j))) / 2f;
                }
                // Label j is drawn in white 18 px inside the solid strip, in the band between
                // limit lines j and j+1, which is zone index j − 1.
                mYAxisZonePaint.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawText(String.format("%d", j), mViewPortHandler.contentLeft() + 18f, yAxisValues[j] - xOffset, mYAxisZonePaint);
                // Time text is drawn dark and right-aligned 18 px from the content's right edge,
                // measured with the same paint.
                if (mShowZoneBarText) {
                    mYAxisZonePaint.setColor(Color.parseColor("#212121"));
                    int textwidth = getTextWidth(StringHelper.longTimeFormattedSeconds(mTimeInZones[j]));
                    canvas.drawText(StringHelper.longTimeFormattedSeconds(mTimeInZones[j]), mViewPortHandler.contentRight() - textwidth - 18f, yAxisValues[j] - xOffset, mYAxisZonePaint);
                }
            }
        } else {
            // Live mode draws the same bands but no highlight or time text; the label color is set
            // once before the loop because nothing inside it changes the color.
            for (int i = 0; i < 5; i++) {
                mYAxisZonePaint.setColor(mZoneColors[i]);
                mYAxisZonePaint.setAlpha(mPaintAlpha);
                if (mShowZoneBars) {
                    float zoneWidth = (mPercInZones[i + 1] / 100f * (mViewPortHandler.contentWidth() - 60f));
                    canvas.drawRect(mViewPortHandler.contentLeft() + zoneWidth + 60f, yAxisValues[i + 2], mViewPortHandler.contentRight(), yAxisValues[i + 1], mYAxisZonePaint);
                    mYAxisZonePaint.setColor(mZoneColors[i]);
                    canvas.drawRect(mViewPortHandler.contentLeft(), yAxisValues[i + 2], mViewPortHandler.contentLeft() + zoneWidth + 60f, yAxisValues[i + 1], mYAxisZonePaint);
                } else
                {
                    canvas.drawRect(mViewPortHandler.contentLeft() + 60f, yAxisValues[i + 2], mViewPortHandler.contentRight(), yAxisValues[i + 1], mYAxisZonePaint);
                    mYAxisZonePaint.setColor(mZoneColors[i]);
                    canvas.drawRect(mViewPortHandler.contentLeft(), yAxisValues[i + 2], mViewPortHandler.contentLeft() + 60f, yAxisValues[i + 1], mYAxisZonePaint);
                }
            }

            float xOffset = 18f;
            mYAxisZonePaint.setColor(Color.parseColor("#FFFFFF"));
            for (int j = 1; j < 6; j++) {
                if (j == 1) {
                    xOffset = (yAxisValues[j] - yAxisValues[j + 1] - getTextHeight(String.format("%d", j))) / 2f;
                }
                canvas.drawText(String.format("%d", j), mViewPortHandler.contentLeft() + 18f, yAxisValues[j] - xOffset, mYAxisZonePaint);
            }
        }

    }

    /**
     * Returns the height of the text's tight bounds rather than the font's line height, so
     * centering follows the digit's ink.
     */
    private int getTextHeight(String text) {
        Rect bounds = new Rect();
        mYAxisZonePaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    private int getTextWidth(String text) {
        Rect bounds = new Rect();
        mYAxisZonePaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public void setZoneColor(int color) {
        mYAxisZonePaint.setColor(color);
    }

    public void showsLiveData(boolean mLiveData) {
        mShowsLiveData = mLiveData;
    }

    /**
     * Must hold at least five colors before the first draw with limit lines; the array reference
     * itself is kept.
     */
    public void setZoneColors(int[] zoneColors) {
        mZoneColors = zoneColors;
    }
    public void setShowZoneBars(boolean showZoneBars) {
        mShowZoneBars = showZoneBars;
    }
    public void setShowZoneBarText(boolean showZoneBarText) {
        mShowZoneBarText = showZoneBarText;
    }

    /**
     * A pair of x values (start, end); null turns the highlight off.
     */
    public void setHighlightRange(Pair<Float, Float> mHighlightRange) {
        this.mHighlightRange = mHighlightRange;
    }

    /**
     * Replaces the array itself; it needs at least six entries, since onDraw reads indexes 1 to 5
     * when time text is shown.
     */
    public void setTimeInZones(int[] mTimeInZones) {
        this.mTimeInZones = mTimeInZones;
    }
    /**
     * Replaces the array itself; it needs at least six entries, since bar widths read indexes 1 to
     * 5.
     */
    public void setPercInZones(float[] mPercInZones) {
        this.mPercInZones = mPercInZones;
    }
}
