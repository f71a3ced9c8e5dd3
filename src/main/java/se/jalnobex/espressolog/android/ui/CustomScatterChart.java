/*
 * Draws a labelled map of brew zones behind a scatter plot. Shaded rectangles and text labels are
 * placed in chart value coordinates, converted to pixels through the right axis, and painted
 * before the base chart draws its points. setBrewMethod swaps the rectangle, label and label
 * position arrays between the espresso layout (3) and a second layout (9). setRegion and the
 * stored preference pick a region that gets a dashed outline. init builds the three paints that
 * onDraw relies on, and setLabelTextSize chooses which of the two label position tables is used.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;

public class CustomScatterChart extends ScatterChart {
    private static final String TAG = CustomScatterChart.class.getSimpleName();

    private Context mContext;
    private PreferenceHelper mPreferenceHelper;

    private Paint mRectPaint;
    /**
     * Starting alpha of the first background rectangle; onDraw lowers it for each rectangle and
     * resets it to this value after the loop, so every frame starts from 128.
     */
    private int mPaintAlpha = 128;

    private Paint mBorderPaint;
    private Paint mTextPaint;
    /**
     * Stays 0 until setContext or setLabelTextSize runs; onDraw uses the default label positions
     * only when it equals 36, so any other value, including 0, selects mLabelPointsSquare.
     */
    private int mLabelTextSize;

    /**
     * Index into the region tables of the private setRegion; 0 means no outline is drawn, and the
     * tables there have entries only for 0 to 3.
     */
    private int mSelectedRegion = 0;
    /**
     * Selects the layout in setBrewMethod and the region table in the private setRegion; only 3
     * and 9 have data in either.
     */
    private int mBrewMethod = 3;    // Espresso

    /**
     * Region names, rebuilt on each draw that outlines a region; index 0 is the entry for no
     * region.
     */
    private String[] COFFEE_REGIONS;

    /**
     * Rectangles as groups of four values (left x, top y, right x, bottom y) in chart units; the
     * number of groups sets how many shaded bands onDraw paints.
     */
    private float mRectPoints[] = new float[]{
            18f, 18f, 22f, 12f, // Ristretto
            18f, 12f, 22f, 8f,  // Espresso
            18f, 8f, 22f, 5f    // Lungo
    };

    /**
     * Label texts in drawing order; onDraw reads one label per coordinate pair, so this needs at
     * least half as many entries as mLabelPoints has values.
     */
    private String mLabels[] = new String[]{
            "RISTRETTO", "NORMALE", "LUNGO", "STRONG", "STRONG", "BITTER", "BITTER", "WEAK", "BITTER", "WEAK", "WEAK", "UNDER", "EXTRACTED", "UNDER", "EXTRACTED", "STRONG", "UNDER", "EXTRACTED"
    };

    /**
     * x, y pairs in chart units for each label, used when the label size is 36; each text is
     * centered on x and drawn just below y.
     */
    private float mLabelPoints[] = new float[] {
            20f, 15.25f, 20f, 10.25f, 20f, 6.75f,
            20f, 19f, 24f, 19f, 24f, 18.5f, 24f, 11f,
            24f, 3f, 24f, 2.5f, 20f, 3f,
            16f, 3.5f, 16f, 3f, 16f, 2.5f, 16f, 11f,
            16f, 10.5f, 16f, 19f, 16f, 18.5f, 16f, 18f };

    // Label positions used when the label text size is not the default one
    private float mLabelPointsSquare[] = new float[] {
            20f, 15.25f, 20f, 10.25f, 20f, 6.75f,
            20f, 19f, 24f, 19f, 24f, 18.5f, 24f, 11f,
            24f, 4f, 24f, 3.5f, 20f, 4f,
            16f, 4.5f, 16f, 4f, 16f, 3.5f, 16f, 11f,
            16f, 10.5f, 16f, 19f, 16f, 18.5f, 16f, 18f };

    public CustomScatterChart(Context context) {
        super(context);
    }

    public CustomScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScatterChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the region chosen earlier from preferences, defaulting to 0 for none, and records the
     * label size as 36 without changing mTextPaint, which init already set to 36.
     */
    public void setContext(Context context) {
        mContext = context;
        mLabelTextSize = 36;
        mPreferenceHelper = new PreferenceHelper(mContext);
        mSelectedRegion = mPreferenceHelper.getInt("pref_selected_region", 0);
    }

    @Override
    protected void init() {
        // The base setup runs first; the paints below are only created here, so onDraw depends on
        // init having run.
        super.init();

        Typeface mFont = ResourcesCompat.getFont(getContext(), R.font.google_sans_regular);
        Typeface mFontBold = ResourcesCompat.getFont(getContext(), R.font.google_sans_medium);
        Typeface mFontBoldMono = Typeface.create("monospace", Typeface.BOLD);

        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setTextSize(36f);
        mRectPaint.setTypeface(mFont);

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 30 with gaps of 15 for the region outline.
        mBorderPaint.setPathEffect(new DashPathEffect(new float[] {30, 15}, 0));
        mBorderPaint.setStrokeWidth(4);
        mBorderPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(36f);
        mTextPaint.setTypeface(mFontBold);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draw background rectangles
        for (int i = 0; i < mRectPoints.length; i += 4) {
            // setColor also replaces the paint's alpha, so the color is set on each pass before
            // setAlpha applies the fade.
            mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight));

            // Opposite corners of the band: (left, top) and (right, bottom) in chart units become
            // pixel points, for example the espresso band from 18, 12 to 22, 8.
            MPPointD pLeft = getPixelForValues(mRectPoints[i], mRectPoints[i + 1],
                    YAxis.AxisDependency.RIGHT);
            MPPointD pRight = getPixelForValues(mRectPoints[i + 2], mRectPoints[i + 3],
                    YAxis.AxisDependency.RIGHT);

            // Alpha is applied before it is lowered, and lowered only after groups 0, 4 and 8.
            // With five groups the bands get 128, 96, 64, 32 and 32; with three they get 128, 96
            // and 64.
            mRectPaint.setAlpha(mPaintAlpha);
            if (i <= 8) {
                mPaintAlpha -= 32;
            }
            canvas.drawRect((float) pLeft.x, (float) pLeft.y, (float) pRight.x, (float) pRight.y, mRectPaint);
        }

        // Restoring the start value keeps the fade the same on every redraw instead of dropping
        // further each frame.
        mPaintAlpha = 128;
        // Draw text labels
        for (int i = 0, p = 0; p < mLabelPoints.length; ++i, p += 2) {
            // Labels 0 to 2 name the shaded bands and are drawn in white; all later labels are
            // grey.
            if (i < 3) {
                mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            } else {
                mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.md_grey_400));
            }
            // Get text height and width, center the text horizontally on the plot point
            int textWidth = getTextWidth(mLabels[i]);
            int textHeight = getTextHeight(mLabels[i]);

            MPPointD pText;
            if (mLabelTextSize == 36) {
                pText = getPixelForValues(mLabelPoints[p], mLabelPoints[p + 1],
                        YAxis.AxisDependency.RIGHT);
            } else {
                pText = getPixelForValues(mLabelPointsSquare[p], mLabelPointsSquare[p + 1],
                        YAxis.AxisDependency.RIGHT);
            }

            // Half the measured width (integer division) is taken off x to center the text, so a
            // label 120 pixels wide at x 500 starts at 440. Adding 1.15 times the height to y puts
            // the baseline below the plot point.
            canvas.drawText(mLabels[i], (float) (pText.x - (textWidth / 2)),
                    ((float) pText.y + (textHeight * 1.15f)), mTextPaint);
        }

        // Drawn after the labels so the dashed outline lies over them.
        if (mSelectedRegion != 0) {
            setRegion(canvas, mSelectedRegion);
        }

        // The base chart draws last, so the scatter points appear on top of the bands, labels and
        // outline.
        super.onDraw(canvas);
    }

    /**
     * Changes the paint at once; any size other than 36 makes onDraw switch to mLabelPointsSquare
     * from the next draw.
     */
    public void setLabelTextSize(int textSize) {
        mTextPaint.setTextSize(textSize);
        mLabelTextSize = textSize;
    }

    /**
     * Stores the method first, so an unknown value leaves the current arrays in place but still
     * changes which region table is used. Each case replaces all four arrays together because
     * onDraw walks them in step.
     */
    public void setBrewMethod(int brewMethod) {
        mBrewMethod = brewMethod;

        switch (mBrewMethod) {
            case 3:
                // Espresso
                mRectPoints = new float[]{
                        18f, 18f, 22f, 12f, // Ristretto
                        18f, 12f, 22f, 8f,  // Espresso
                        18f, 8f, 22f, 5f    // Lungo
                };

                mLabels = new String[]{
                        "RISTRETTO", "NORMALE", "LUNGO", "STRONG", "STRONG", "BITTER", "BITTER", "WEAK", "BITTER", "WEAK", "WEAK", "UNDER", "EXTRACTED", "UNDER", "EXTRACTED", "STRONG", "UNDER", "EXTRACTED"
                };

                mLabelPoints = new float[] {
                        20f, 15.25f,
                        20f, 10.25f,
                        20f, 6.75f,
                        20f, 19f,
                        24f, 19f,
                        24f, 18.5f,
                        24f, 11f,
                        24f, 3f,
                        24f, 2.5f,
                        20f, 3f,
                        16f, 3.5f,
                        16f, 3f,
                        16f, 2.5f,
                        16f, 11f,
                        16f, 10.5f,
                        16f, 19f,
                        16f, 18.5f,
                        16f, 18f
                };

                mLabelPointsSquare = new float[] {
                        20f, 15.25f,
                        20f, 10.25f,
                        20f, 6.75f,
                        20f, 19f,
                        24f, 19f,
                        24f, 18.5f,
                        24f, 11f,
                        24f, 4f,
                        24f, 3.5f,
                        20f, 4f,
                        16f, 4.5f,
                        16f, 4f,
                        16f, 3.5f,
                        16f, 11f,
                        16f, 10.5f,
                        16f, 19f,
                        16f, 18.5f,
                        16f, 18f
                };

                break;
            // Layout 9 has five bands: three stacked between x 18 and 22, and one on each side (14
            // to 18 and 22 to 26) spanning y 1.15 to 1.35.
            case 9:
                mRectPoints = new float[]{
                        18f, 1.6f, 22f, 1.35f,
                        18f, 1.35f, 22f, 1.15f,
                        18f, 1.15f, 22f, 0.8f,
                        14f, 1.35f, 18f, 1.15f,
                        22f, 1.35f, 26f, 1.15f
                };

                mLabels = new String[]{
                        "STRONG", "IDEAL", "WEAK", "STRONG", "BITTER", "BITTER", "WEAK", "BITTER", "WEAK", "UNDER", "DEVELOPED", "UNDER", "DEVELOPED", "STRONG", "UNDER", "DEVELOPED"
                };

                mLabelPoints = new float[] {
                        20f, 1.50f,
                        20f, 1.25f,
                        20f, 1.00f,
                        24f, 1.50f,
                        24f, 1.475f,
                        24f, 1.25f,
                        24f, 1.00f,
                        24f, 0.975f,
                        16f, 1.025f,
                        16f, 1.00f,
                        16f, 0.975f,
                        16f, 1.275f,
                        16f, 1.25f,
                        16f, 1.525f,
                        16f, 1.50f,
                        16f, 1.475f
                };

                mLabelPointsSquare = new float[] {
                        20f, 1.50f,
                        20f, 1.25f,
                        20f, 1.00f,
                        24f, 1.50f,
                        24f, 1.475f,
                        24f, 1.25f,
                        24f, 1.00f,
                        24f, 0.975f,
                        16f, 1.025f,
                        16f, 1.00f,
                        16f, 0.975f,
                        16f, 1.275f,
                        16f, 1.25f,
                        16f, 1.525f,
                        16f, 1.50f,
                        16f, 1.475f
                };
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the choice, which shows on the chart's next draw; 0 removes the outline.
     */
    public void setRegion(int region) {
        mSelectedRegion = region;
    }

    /**
     * Draws a dashed outline around the selected region and, for method 9, also its name. The text
     * size is switched to 28 for the name and set back to its previous size at the end.
     */
    private void setRegion(Canvas canvas, int region) {
        // The color is not restored at the end; onDraw sets the label color again for each label
        // on the next frame.
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        float previousTextSize = mTextPaint.getTextSize();
        mTextPaint.setTextSize(28f);

        // Every case replaces this value, and the default case returns before it is read.
        float regionBounds[][] = {
                {0f, 0f, 0f, 0f}
        };
        switch (mBrewMethod) {
            case 3:
                // Espresso
                COFFEE_REGIONS = new String[]{ "None", "Ristretto", "Espresso", "Lungo" };

                // Left/top and right/bottom values for each region
                regionBounds = new float[][]{
                        /* No region */ { 0f, 0f, 0f, 0f },
                        /* Ristretto */ { 18f, 18f, 22f, 12f },
                        /* Espresso */ { 18f, 12f, 22f, 8f },
                        /* Lungo */ { 18f, 8f, 22f, 5f }
                };
                break;
            case 9:
                COFFEE_REGIONS = new String[]{ "None", "SCAA", "SCAE", "NCA" };

                // Left/top and right/bottom values for each region
                regionBounds = new float[][]{
                        /* No region */ { 0f, 0f, 0f, 0f },
                        /* SCAA */ { 18f, 1.35f, 22f, 1.15f },
                        /* SCAE */ { 18f, 1.45f, 22f, 1.20f },
                        /* NCA */ { 18f, 1.55f, 22f, 1.30f }
                };

                // Measured at size 28, since the size was switched above.
                String regionLabel = COFFEE_REGIONS[region].toUpperCase();
                int textWidth = getTextWidth(regionLabel);
                int textHeight = getTextHeight(regionLabel);

                // Anchored at the region's right x and top y. The text is shifted left by its full
                // width so it ends at the right edge, and up by half its height so it sits above
                // the top border.
                MPPointD pText = getPixelForValues(regionBounds[region][2], regionBounds[region][1],
                        YAxis.AxisDependency.RIGHT);

                canvas.drawText(regionLabel, (float) (pText.x - textWidth), (float) (pText.y - (textHeight / 2)), mTextPaint);
                break;
            default:
                // Other methods have no region table, so the size is put back and nothing is
                // drawn.
                mTextPaint.setTextSize(previousTextSize);
                return;
        }

        // Same corner order as the bands: point A is left/top and point B is right/bottom.
        MPPointD pRectPointA = getPixelForValues(regionBounds[region][0], regionBounds[region][1],
                YAxis.AxisDependency.RIGHT);
        MPPointD pRectPointB = getPixelForValues(regionBounds[region][2], regionBounds[region][3],
                YAxis.AxisDependency.RIGHT);

        canvas.drawRect((float) pRectPointA.x, (float) pRectPointA.y, (float) pRectPointB.x, (float) pRectPointB.y, mBorderPaint);

        mTextPaint.setTextSize(previousTextSize);
    }


    /**
     * Measures with mTextPaint at its current size, so the result depends on whether the region
     * label size of 28 is active. The bounds are tight around the glyphs, not the font's full line
     * height.
     */
    private int getTextHeight(String text) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Width of the tight glyph bounds, which can differ slightly from the advance width that
     * measureText would give.
     */
    private int getTextWidth(String text) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

}
