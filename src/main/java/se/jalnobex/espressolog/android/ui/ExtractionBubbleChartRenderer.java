package se.jalnobex.espressolog.android.ui;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Bubble renderer that can take one color per entry and draws no highlight extras.
 */
public class ExtractionBubbleChartRenderer extends BubbleChartRenderer {

    private float[] sizeBuffer = new float[4];
    private float[] pointBuffer = new float[2];

    private ArrayList<Integer> mBubbleColors;

    public ExtractionBubbleChartRenderer(BubbleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    public void setBubbleColors(ArrayList<Integer> bubbleColors) {
        // The list is copied, so later changes to the caller's list do not change the colors.
        mBubbleColors = new ArrayList<>(bubbleColors);
    }

    @Override
    public void drawData(Canvas c) {
        for (IBubbleDataSet set : mChart.getBubbleData().getDataSets()) {
            if (set.isVisible())
                drawDataSet(c, set);
        }
    }

    /**
     * Draws the bubbles of a data set. When per-entry colors have been set with
     * setBubbleColors and their count matches the entry count, they are used
     * instead of the data set colors.
     * @param c Canvas to draw on
     * @param dataSet Data set whose entries are drawn
     */
    @Override
    protected void drawDataSet(Canvas c, IBubbleDataSet dataSet) {

        int entryCount = dataSet.getEntryCount();

        if (entryCount < 1)
            return;

        final Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        final float phaseY = mAnimator.getPhaseY();

        mXBounds.set(mChart, dataSet);

        // Mapping the x values 0 and 1 to pixels gives the pixel width of one x step.
        sizeBuffer[0] = 0f;
        sizeBuffer[2] = 1f;

        trans.pointValuesToPixel(sizeBuffer);

        boolean normalizeSize = dataSet.isNormalizeSizeEnabled();

        // calculate the full width of 1 step on the x-axis
        float maxBubbleWidth = Math.abs(sizeBuffer[2] - sizeBuffer[0]);
        final float maxBubbleHeight = Math.abs(mViewPortHandler.contentBottom() - mViewPortHandler.contentTop());
        // A bubble's reference diameter is limited by whichever is smaller, one x step or the
        // content height.
        final float referenceSize = Math.min(maxBubbleHeight, maxBubbleWidth);

        // The bound is inclusive, so range + 1 entries are visited.
        for (int j = mXBounds.min; j <= mXBounds.range + mXBounds.min; j++) {

            final BubbleEntry entry = dataSet.getEntryForIndex(j);

            pointBuffer[0] = entry.getX();
            pointBuffer[1] = entry.getY() * phaseY;
            trans.pointValuesToPixel(pointBuffer);

            float shapeHalf = getShapeSize(entry.getSize(), dataSet.getMaxSize(), referenceSize, normalizeSize) / 2f;


            if (!mViewPortHandler.isInBoundsTop(pointBuffer[1] + shapeHalf)
                    || !mViewPortHandler.isInBoundsBottom(pointBuffer[1]
                    - shapeHalf))
                continue;

            if (!mViewPortHandler.isInBoundsLeft(pointBuffer[0] + shapeHalf))
                continue;

            // Entries are ordered by x, so once a bubble lies past the right edge, all later ones
            // do too.
            if (!mViewPortHandler.isInBoundsRight(pointBuffer[0] - shapeHalf))
                break;

            final int color;

            // Per-entry colors apply only when their count equals the entry count, and they are
            // indexed by entry index. Otherwise the data set colors are used.
            if((mBubbleColors != null) && (mBubbleColors.size() == entryCount)) {
                color = mBubbleColors.get(j).intValue();
            } else {
                color = dataSet.getColor(j);
            }

            mRenderPaint.setColor(color);
            c.drawCircle(pointBuffer[0], pointBuffer[1], shapeHalf, mRenderPaint);

        }
    }

    @Override
    public void drawValues(Canvas c) {
        super.drawValues(c);
    }

    /**
     * Returns the shape size. When normalizing, a factor of 1 is used if maxSize
     * is zero, avoiding a division by zero.
     * @param entrySize size of the entry
     * @param maxSize maximum entry size of the data set
     * @param reference reference size in pixels
     * @param normalizeSize normalize?
     * @return shape size
     */
    @Override
    protected float getShapeSize(float entrySize, float maxSize, float reference, boolean normalizeSize) {

        final float factor;
        if (normalizeSize) {
            if (maxSize == 0f) {
                factor = 1f;
            } else {
                // With the square root, the bubble area grows with the entry size. For example,
                // size 4 with a maximum of 16 gives 0.5 times the reference diameter.
                factor = (float) Math.sqrt(entrySize / maxSize);
            }
        } else {
            // Without normalizing, the entry size multiplies the reference directly, so size 2
            // gives twice the reference.
            factor = entrySize;
        }
        return reference * factor;
    }

    @Override
    public void drawExtras(Canvas c) {
        // Nothing is drawn here, so highlighted bubbles get no extra outline.
        return;
    }
}
