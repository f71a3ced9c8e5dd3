/*
 * Extends the MPAndroidChart line chart so that, after the library draws its data, onDraw paints
 * overlays on the same canvas: a shaded time range, a shaded band around one time point, labelled
 * vertical lines at given times and full-width horizontal lines at given values. Callers pass
 * these in through setters as lists or pairs, and onDraw maps each X or Y value to pixels through
 * the right Y axis transformer. The paints are built in init, which the library's constructors
 * call, but setContext must run before any vertical limit is drawn or setHighlightColor is used,
 * since both resolve colours through the stored context.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;

public class BrewLineChart extends LineChart {
    @SuppressWarnings("unused")
    private static final String TAG = "BrewLineChart";
    /**
     * Fill paint shared by the highlight range and the highlight point; its bold monospace face
     * and 37px size are also what getTextHeight and getTextWidth measure with.
     */
    protected Paint mHighlightPaint;
    /**
     * Stroke paint for horizontal limit lines; its dash effect is set per line in onDraw and stays
     * on the paint until another style changes it.
     */
    protected Paint mLimitPaint;
    /**
     * Restyled, together with mTextPaint, by setVerticalLimitStyle before each vertical line, so
     * both keep the last line's style after a draw.
     */
    protected Paint mVerticalLimitPaint;
    protected Paint mTextPaint;
    /**
     * Alpha out of 255 that setContext gives the highlight paint, so the shaded areas are about
     * 38% opaque and the data stays visible beneath them.
     */
    protected int mPaintAlpha = 96;
    /**
     * Start and end X values in milliseconds of the shaded band; null draws no band.
     */
    private Pair<Long, Long> mHighlightRange;
    /**
     * X value in milliseconds and half width in pixels of a band centred on one point; null draws
     * none.
     */
    private Pair<Long, Integer> mHighlightPoint;

    /**
     * Each pair is an X value in milliseconds and one of the VLIMIT_STYLE constants; null draws no
     * vertical lines.
     */
    private ArrayList<Pair<Long, Integer>> mVerticalLimits;
    /**
     * Only affects lines of VLIMIT_STYLE_DASHED_GREY; the other styles always draw their label.
     */
    private boolean mVerticalLimitLabelsEnabled = true;
    /**
     * Each pair is a right-axis Y value and a style; only the first two style constants change the
     * dash effect.
     */
    private ArrayList<Pair<Float, Integer>> mHorizontalLimits;

    private Context mContext;
    private PreferenceHelper mPreferenceHelper;

    /**
     * For vertical lines, dashed styles use a 30px dash with a 15px gap at 2px width and solid
     * styles a 4px stroke; horizontal lines reuse the first two values.
     */
    public static final int VLIMIT_STYLE_DASHED_GREY = 0;
    public static final int VLIMIT_STYLE_SOLID_BLACK = 1;
    public static final int VLIMIT_STYLE_DASHED_BLACK = 2;
    public static final int VLIMIT_STYLE_DASHED_DEFAULT = 3;
    public static final int VLIMIT_STYLE_SOLID_DEFAULT = 4;

    @SuppressWarnings("unused")
    public BrewLineChart(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public BrewLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public BrewLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the starting colours and alphas of all four paints from colour resources and keeps the
     * context that setVerticalLimitStyle and setHighlightColor later use to resolve colours.
     */
    public void setContext(Context context) {
        mContext = context;
        mPreferenceHelper = new PreferenceHelper(mContext);
        mHighlightPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
        mHighlightPaint.setAlpha(mPaintAlpha);
        mLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mLimitPaint.setAlpha(255);
        mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mTextPaint.setAlpha(64);
        mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mVerticalLimitPaint.setAlpha(64);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void init() {
        super.init();

        mHighlightPaint = new Paint();
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setTextSize(37f);

        mLimitPaint = new Paint();
        mLimitPaint.setStyle(Paint.Style.STROKE);
        mLimitPaint.setStrokeWidth(4f);
        mLimitPaint.setTextSize(37f);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(37f);

        mVerticalLimitPaint = new Paint();
        mVerticalLimitPaint.setStyle(Paint.Style.STROKE);
        mVerticalLimitPaint.setStrokeWidth(2f);
        mVerticalLimitPaint.setTextSize(37f);

        // The font resource is used for limit labels, while the highlight paint, which the text
        // measuring methods use, gets a bold monospace face.
        Typeface tfRegular = ResourcesCompat.getFont(getContext(), R.font.google_sans_medium);
        Typeface monoBold = Typeface.create("monospace", Typeface.BOLD);
        mHighlightPaint.setTypeface(monoBold);
        mTextPaint.setTypeface(tfRegular);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The library draws axes and data first, so every overlay below lands on top of the chart.
        super.onDraw(canvas);

        if (mHighlightRange != null) {
            long startMillis = mHighlightRange.first;
            long endMillis = mHighlightRange.second;
            // Only the X pixel of the result is used, so the Y value passed in does not matter
            // here.
            MPPointD startCoord = getPixelForValues(startMillis, 0f, YAxis.AxisDependency.RIGHT);
            MPPointD endCoord = getPixelForValues(endMillis, 0f, YAxis.AxisDependency.RIGHT);
            // The band spans the full content height, from the start time's pixel to the end
            // time's pixel.
            canvas.drawRect((float)startCoord.x, mViewPortHandler.contentTop(), (float)endCoord.x, mViewPortHandler.contentBottom(), mHighlightPaint);
        }

        if (mHighlightPoint != null) {
            long startMillis = mHighlightPoint.first;
            long margins = mHighlightPoint.second;
            MPPointD startCoord = getPixelForValues(startMillis, 0f, YAxis.AxisDependency.RIGHT);

            // The margin is a half width in pixels, not in chart units: a point mapped to x pixel
            // 300 with a margin of 10 shades 290 to 310 at any zoom level.
            canvas.drawRect((float)startCoord.x - (float)margins, mViewPortHandler.contentTop(), (float)startCoord.x + (float)margins, mViewPortHandler.contentBottom(), mHighlightPaint);
        }

        if (mVerticalLimits != null) {
            for (Pair<Long, Integer> pair : mVerticalLimits) {
                long seconds = pair.first;
                int style = pair.second;
                // Integer division truncates milliseconds to whole seconds, so 25400 gives the
                // label 25.
                String time = String.format("%d", seconds/1000);

                MPPointD textCoord = getPixelForValues(seconds, 0f, YAxis.AxisDependency.RIGHT);
                // Restyles the shared line and text paints before drawing, so each line gets its
                // own look; an unknown style keeps the previous line's paints.
                setVerticalLimitStyle(style);

                // Solid styles put the label 45px above the content bottom and dashed styles 45px
                // below the top, each 20px right of the line; unknown styles get no label.
                switch (style) {
                    case VLIMIT_STYLE_DASHED_GREY:
                        // Text
                        if (mVerticalLimitLabelsEnabled) {
                            canvas.drawText(time, (float) textCoord.x + 20, mViewPortHandler.contentTop() + 45f, mTextPaint);
                        }
                        break;
                    case VLIMIT_STYLE_SOLID_BLACK:
                        // Text
                        canvas.drawText(time, (float)textCoord.x + 20, mViewPortHandler.contentBottom() - 45f, mTextPaint);
                        break;
                    case VLIMIT_STYLE_DASHED_BLACK:
                    case VLIMIT_STYLE_DASHED_DEFAULT:
                        // Text
                        canvas.drawText(time, (float)textCoord.x + 20, mViewPortHandler.contentTop() + 45f, mTextPaint);
                        break;
                    case VLIMIT_STYLE_SOLID_DEFAULT:
                        // Text
                        canvas.drawText(time, (float)textCoord.x + 20, mViewPortHandler.contentBottom() - 45f, mTextPaint);
                        break;
                    default:
                        break;
                }
                // Line
                canvas.drawLine((float)textCoord.x, mViewPortHandler.contentTop(), (float)textCoord.x + 1f, mViewPortHandler.contentBottom(), mVerticalLimitPaint);
            }
        }

        if (mHorizontalLimits != null) {
            for (Pair<Float, Integer> pair : mHorizontalLimits) {
                float value = pair.first;
                int style = pair.second;
                // Styles other than the first two leave whatever dash effect the previous line or
                // draw left on mLimitPaint.
                switch (style) {
                    case VLIMIT_STYLE_DASHED_GREY:
                        mLimitPaint.setPathEffect(new DashPathEffect(new float[] {30, 15}, 0));
                        break;
                    case VLIMIT_STYLE_SOLID_BLACK:
                        mLimitPaint.setPathEffect(null);
                        break;
                    default:
                        break;
                }
                // Only the Y pixel is used; the line always spans the full content width.
                MPPointD cords = getPixelForValues(0f ,value, YAxis.AxisDependency.RIGHT);
                canvas.drawLine(mViewPortHandler.contentLeft(), (float)cords.y, mViewPortHandler.contentRight(), (float)cords.y, mLimitPaint);
            }
        }
    }

    /**
     * Each known style sets colour, dash, width and alpha on both paints together, and alpha comes
     * after colour because setColor also replaces the alpha.
     */
    private void setVerticalLimitStyle(int style) {
        switch (style) {
            case VLIMIT_STYLE_DASHED_GREY:
                mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mVerticalLimitPaint.setPathEffect(new DashPathEffect(new float[] {30, 15}, 0));
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(64);
                mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mTextPaint.setAlpha(64);
                break;
            case VLIMIT_STYLE_DASHED_BLACK:
                mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mVerticalLimitPaint.setPathEffect(new DashPathEffect(new float[] {30, 15}, 0));
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mTextPaint.setAlpha(255);
                break;
            case VLIMIT_STYLE_SOLID_BLACK:
                mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mVerticalLimitPaint.setPathEffect(null);
                mVerticalLimitPaint.setStrokeWidth(4f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                mTextPaint.setAlpha(255);
                break;
            case VLIMIT_STYLE_DASHED_DEFAULT:
                mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
                mVerticalLimitPaint.setPathEffect(new DashPathEffect(new float[] {30, 15}, 0));
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
                mTextPaint.setAlpha(255);
                break;
            case VLIMIT_STYLE_SOLID_DEFAULT:
                mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
                mVerticalLimitPaint.setPathEffect(null);
                mVerticalLimitPaint.setStrokeWidth(4f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
                mTextPaint.setAlpha(255);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private int getTextHeight(String text) {
        Rect bounds = new Rect();
        mHighlightPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    @SuppressWarnings("SameParameterValue")
    private int getTextWidth(String text) {
        Rect bounds = new Rect();
        mHighlightPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @SuppressWarnings("unused")
    public Pair<Long, Long> getHighlightRange() {
        return mHighlightRange;
    }

    @SuppressWarnings("unused")
    public void setHighlightRange(Pair<Long, Long> range) {
        mHighlightRange = range;
    }

    /**
     * The second element is the half width in pixels of the band drawn around the point.
     */
    public void setHighlightPoint(Pair<Long, Integer> point) {
        mHighlightPoint = point;
    }

    @SuppressWarnings("SameParameterValue")
    public void setHighlightColor(int color, int alpha) {
        mHighlightPaint.setColor(ContextCompat.getColor(mContext, color));
        mHighlightPaint.setAlpha(alpha);
    }

    /**
     * Takes ArrayList with pairs of milliseconds and limit type
     * @param list pairs of milliseconds on X-axis and style of line and text
     */
    @SuppressWarnings("WeakerAccess")
    public void setVerticalLimitLines(ArrayList<Pair<Long, Integer>> list) {
        // The list is stored by reference and read on every draw; none of these setters invalidate
        // the view, so changes show at the next redraw.
        mVerticalLimits = list;
    }

    @SuppressWarnings("SameParameterValue")
    public void setVerticalLimitLabelsEnabled(boolean enabled) {
        mVerticalLimitLabelsEnabled = enabled;
    }

    public void setHorizontalLimitLines(ArrayList<Pair<Float, Integer>> list) {
        // Each pair is a right-axis Y value and a style constant; the list is stored as given.
        mHorizontalLimits = list;
    }

}
