/*
 * Extends a bubble chart view to paint overlays beneath its bubbles: a shaded x range, a shaded
 * band around one x value, and vertical and horizontal limit lines. init creates four shared
 * paints, setContext then colours them from app resources, and the setters store overlay data that
 * onDraw reads on the next pass. Each overlay converts chart values to pixels through the right
 * y-axis transformer and spans the full content area in the other direction. Vertical limit lines
 * last for one draw only, because onDraw clears their list, while the range, point and horizontal
 * lines persist until replaced.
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

import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;

public class ExtractionBubbleChart extends BubbleChart {
    private final static String TAG = "ExtractionBubbleChart";

    // Styles for vertical limit lines
    public static final int VLIMIT_STYLE_SOLID_GREY = 0;
    /**
     * These codes are the Integer half of each vertical limit pair: solid grey draws a faint
     * unlabelled line, dashed grey puts its label near the top, and both black styles put it near
     * the bottom.
     */
    public static final int VLIMIT_STYLE_DASHED_GREY = 1;
    public static final int VLIMIT_STYLE_SOLID_BLACK = 2;
    public static final int VLIMIT_STYLE_DASHED_BLACK = 3;

    private PreferenceHelper mPreferenceHelper;

    /**
     * The paints are shared across all overlays, and setVerticalLimitStyle changes
     * mVerticalLimitPaint and mTextPaint for each line, so after a draw they hold the state of the
     * last limit drawn.
     */
    protected Paint mHighlightPaint, mLimitPaint, mTextPaint, mVerticalLimitPaint;
    protected int mPaintAlpha = 96;
    private Context mContext;
    private Pair<Float,Float> mHighlightRange;
    /**
     * The x value in chart units, and the half-width in pixels of the band drawn around it.
     */
    private Pair<Float, Integer> mHighlightPoint;
    /**
     * Stores the caller's list object, not a copy, so the clear in onDraw also empties the
     * caller's list.
     */
    private ArrayList<Pair<Float, Integer>> mVerticalLimits;
    private ArrayList<Pair<Float, Integer>> mHorizontalLimits;

    public ExtractionBubbleChart(Context context) {
        super(context);
    }

    public ExtractionBubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractionBubbleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs init to have created the paints, and must run before setHighlightColor, which resolves
     * colours through mContext. The alpha of 64 on text and vertical lines is only a default,
     * because setVerticalLimitStyle overwrites it for each limit drawn.
     */
    public void setContext(Context context) {
        mContext = context;
        mPreferenceHelper = new PreferenceHelper(mContext);
        mHighlightPaint.setColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));
        mHighlightPaint.setAlpha(255);
        mLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mLimitPaint.setAlpha(255);
        mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mTextPaint.setAlpha(64);
        mVerticalLimitPaint.setColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        mVerticalLimitPaint.setAlpha(64);
    }

    @Override
    protected void init() {
        // The base chart constructors call init, so the paints are built here rather than in the
        // constructors. super.init runs first so the viewport and transformers exist.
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

        // Labels use the bundled font, while the highlight paint gets bold monospace, which only
        // matters when text is drawn or measured with it.
        Typeface font = ResourcesCompat.getFont(getContext(), R.font.google_sans_medium);
        Typeface boldly = Typeface.create("monospace", Typeface.BOLD);
        mHighlightPaint.setTypeface(boldly);
        mTextPaint.setTypeface(font);
    }

    @Override
    protected void onDraw(Canvas mDrawCanvas) {

        // Draw highlight, which given by parameter Pair<Float, Float> is assumed to
        // contain minX and maxX values to highlight
        if(mHighlightRange != null) {
            // Only the pixel x of each end is used, taken at y = 0, and the rectangle fills the
            // content area from top to bottom.
            float minX = mHighlightRange.first.floatValue();
            float maxX = mHighlightRange.second.floatValue();
            MPPointD highlightMinPoint = getPixelForValues(minX, 0, YAxis.AxisDependency.RIGHT);
            MPPointD highlightMaxPoint = getPixelForValues(maxX, 0, YAxis.AxisDependency.RIGHT);
            mDrawCanvas.drawRect((float)highlightMinPoint.x, mViewPortHandler.contentTop(),
                    (float)highlightMaxPoint.x, mViewPortHandler.contentBottom(),
                    mHighlightPaint);
        }

        // Draw a highlighted point
        if(mHighlightPoint != null) {
            float x = mHighlightPoint.first.floatValue();
            // The Integer is a half-width in pixels, not chart units. For example, an x that maps
            // to pixel 300 with width 6 shades pixels 294 to 306.
            float width = (float)mHighlightPoint.second.intValue();
            MPPointD highlightMinPoint = getPixelForValues(x, 0, YAxis.AxisDependency.RIGHT);
            mDrawCanvas.drawRect((float)highlightMinPoint.x-width, mViewPortHandler.contentTop(),
                    (float)highlightMinPoint.x+width, mViewPortHandler.contentBottom(),
                    mHighlightPaint);
        }

        // Draw vertical limits, if any
        if(mVerticalLimits != null) {
            for (Pair<Float, Integer> vlimit : mVerticalLimits) {
                float minX = vlimit.first.floatValue();
                int linetype = vlimit.second.intValue();
                // Rounds to a whole number, so 27.6 becomes the label "28".
                String timeText = String.format("%.0f", minX);
                MPPointD limitMinPoint = getPixelForValues(minX, 0, YAxis.AxisDependency.RIGHT);
                // The style is applied before the label is drawn because the label alpha depends
                // on it.
                setVerticalLimitStyle(linetype);
                switch (linetype) {
                    case VLIMIT_STYLE_SOLID_BLACK:
                    case VLIMIT_STYLE_DASHED_BLACK:
                        // The label sits 20 px to the right of the line and 45 px above the
                        // content bottom.
                        mDrawCanvas.drawText(timeText, (float)limitMinPoint.x+20,
                                (float)mViewPortHandler.contentBottom()-45, mTextPaint);
                        break;
                    // The label sits near the top instead. Solid grey and unknown codes fall
                    // through with no label.
                    case VLIMIT_STYLE_DASHED_GREY:
                        mDrawCanvas.drawText(timeText, (float)limitMinPoint.x+20,
                                (float)mViewPortHandler.contentTop()+45, mTextPaint);
                }
                // The line runs from the content top to the content bottom, ending one pixel to
                // the right.
                mDrawCanvas.drawLine((float)limitMinPoint.x, mViewPortHandler.contentTop(),
                        (float)limitMinPoint.x+1, mViewPortHandler.contentBottom(),
                        mVerticalLimitPaint);
            }
            // After this clear, a later redraw shows no vertical lines unless
            // setVerticalLimitLines is called again with new data.
            if(!mVerticalLimits.isEmpty()) {
                mVerticalLimits.clear();
            }
        }

        // Draw horizontal limits, if any
        if(mHorizontalLimits != null) {
            for (Pair<Float, Integer> hlimit : mHorizontalLimits) {
                float minY = hlimit.first.floatValue();
                int linetype = hlimit.second.intValue();
                // Any type other than 0 or 1 keeps whatever path effect the previous line left on
                // mLimitPaint.
                switch (linetype) {
                    case 1:
                        mLimitPaint.setPathEffect(null);
                        break;
                    case 0:
                        // Dashes are 30 px long with 15 px gaps.
                        float dashIntervals[] = {30f,15f};
                        mLimitPaint.setPathEffect(new DashPathEffect(dashIntervals, 0));
                        break;
                }
                // Only the pixel y is used, taken at x = 0, and the line spans the content area
                // from left to right.
                MPPointD limitMinPoint = getPixelForValues(0, minY, YAxis.AxisDependency.RIGHT);
                mDrawCanvas.drawLine(mViewPortHandler.contentLeft(),(float)limitMinPoint.y,
                        mViewPortHandler.contentRight(), (float)limitMinPoint.y,
                        mLimitPaint);
            }
        }

        // The overlays are drawn first so that the bubbles and axes from the base chart paint over
        // them.
        super.onDraw(mDrawCanvas);
    }

    private void setVerticalLimitStyle(int style) {

        // There is no default case, so an unknown style leaves both paints exactly as the previous
        // limit set them.
        switch(style) {
            case VLIMIT_STYLE_SOLID_BLACK:
                mVerticalLimitPaint.setPathEffect(null);
                mVerticalLimitPaint.setStrokeWidth(4f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setAlpha(255);
                break;
            case VLIMIT_STYLE_SOLID_GREY:
                mVerticalLimitPaint.setPathEffect(null);
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(32);
                // Alpha 0 makes any text from mTextPaint invisible until another style raises it
                // again.
                mTextPaint.setAlpha(0);
                break;
            case VLIMIT_STYLE_DASHED_BLACK:
                float blackDashIntervals[] = {30f,15f};
                mVerticalLimitPaint.setPathEffect(new DashPathEffect(blackDashIntervals, 0));
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(255);
                mTextPaint.setAlpha(255);
                break;
            case VLIMIT_STYLE_DASHED_GREY:
                float greyDashIntervals[] = {30f,15f};
                mVerticalLimitPaint.setPathEffect(new DashPathEffect(greyDashIntervals, 0));
                mVerticalLimitPaint.setStrokeWidth(2f);
                mVerticalLimitPaint.setAlpha(64);
                mTextPaint.setAlpha(64);
                break;
        }
    }

    /**
     * Measures the tight bounding box of txt using the highlight paint's bold monospace face at 37
     * px.
     */
    private int getTextHeight(String txt) {
        Rect bounds = new Rect();
        mHighlightPaint.getTextBounds(txt, 0, txt.length(), bounds);
        return bounds.height();
    }

    private int getTextWidth(String txt) {
        Rect bounds = new Rect();
        mHighlightPaint.getTextBounds(txt, 0, txt.length(), bounds);
        return bounds.width();
    }


    public Pair<Float, Float> getHighlightRange() {
        return mHighlightRange;
    }

    public void setHighlightRange(Pair<Float, Float> mHighlightRange) {
        this.mHighlightRange = mHighlightRange;
    }

    public void setHighlightPoint(Pair<Float, Integer> mHighlightPoint) {
        this.mHighlightPoint = mHighlightPoint;
    }

    /**
     * resId must be a colour resource. alpha ranges from 0 to 255 and overrides the alpha of that
     * colour.
     */
    public void setHighlightColor(int resId, int alpha) {
        mHighlightPaint.setColor(ContextCompat.getColor(mContext, resId));
        mHighlightPaint.setAlpha(alpha);
    }

    /**
     * List of properties for X-axis vertical limit lines:
     * pairs of Float (x value) and Integer (one of the VLIMIT_STYLE_* styles).
     * The list is cleared after it has been drawn.
     * @param vlinesList X-axis vertical limit lines.
     */
    public void setVerticalLimitLines(ArrayList<Pair<Float, Integer>> vlinesList) {
        // The Integer of each pair should be a VLIMIT_STYLE_* code. Passing null skips vertical
        // lines entirely.
        mVerticalLimits = vlinesList;
    }

    /**
     * List of properties for horizontal limit lines:
     * pairs of Float (y value) and Integer (line type, 0 dashed, 1 solid).
     * @param hlinesList horizontal limit lines.
     */
    public void setHorizontalLimitLines(ArrayList<Pair<Float, Integer>> hlinesList) {
        // Unlike the vertical list, this list is never cleared, so the lines are redrawn on every
        // pass until it is replaced.
        mHorizontalLimits = hlinesList;
    }

}
