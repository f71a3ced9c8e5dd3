/*
 * Draws a radar chart: concentric rings, one axis per data entry with its label, a filled polygon
 * joining the entries' values and an optional dashed reference polygon. Geometry (center, pixels
 * per value step and a per-axis point table) is built lazily by calculatePoints inside onDraw
 * whenever mCalculated is false, so any change that affects layout must clear that flag and
 * invalidate. In interactive mode a tapped label becomes selected and AnimationQueue animates
 * mOffset on the main looper, forcing a recalculation on every tick so the selected axis turns to
 * the top. Registered RadarViewListeners are told about selection, value, maximum, data, touch and
 * mode changes, and the core state round-trips through a Bundle.
 */
package se.jalnobex.espressolog.android.radarchart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.R;

/**
 * Customizable View for showing various polygons on a radar-chart.
 **/
public class RadarView extends View {
    private static final String TAG = "RadarView";

    // Styles
    private static final int COLOR_CIRCLE = 0xffdedede;
    private static final int COLOR_LABEL = 0xffffffff;
    private static final int COLOR_SELECTED = 0xffef8b31;
    /**
     * The 0x80 alpha byte makes the filled polygon half transparent, so rings and axes beneath it
     * stay visible.
     */
    private static final int COLOR_POLYGON = 0x80ef8b31;
    private static final int COLOR_POLYGON_INTERACTIVE = 0x80ef8b31;
    private static final int COLOR_POLYGON_REFERENCE = 0x80000000;

    // Save Instance States
    private static final String STATE_SUPER_STATE = "super_state";
    private static final String STATE_MAX_VALUE = "max_value";
    private static final String STATE_DATA = "data";
    private static final String STATE_EDITABLE = "editable";
    private static final String STATE_OFFSET = "offset";
    private static final String STATE_SELECTED = "selected";

    // Interactive values
    public static final int TOUCH_CHART = 0;
    public static final int TOUCH_LABEL = 1;
    public static final int TOUCH_CENTER_PAD = 2;

    // Reference Data Styles
    public static final int REFERENCE_STYLE_DEFAULT = 0;
    /**
     * Chosen through setReferenceStyle, which switches the reference paint's stroke width and dash
     * pattern.
     */
    public static final int REFERENCE_STYLE_THUMBNAIL = 1;

    // Paint objects
    private final Paint mCirclePaint;
    private final Paint mOuterCirclePaint;
    private final Paint mCenterPaint;
    private final Paint mLinePaint;
    private final Paint mSelectedLinePaint;
    private final Paint mLabelPaint;
    private final Paint mSelectedLabelPaint;
    private final Paint mPolygonPaint;
    private final Paint mPolygonInteractivePaint;
    private final Paint mReferencePolygonPaint;

    // Attributes
    private int mMaxValue = 5;
    /**
     * mScale is the pixel distance between two value steps; mCenterX and mCenterY hold the chart
     * center after gravity is applied.
     */
    private int mScale, mCenterX, mCenterY;
    /**
     * Indexed [axis][step][0 = x, 1 = y]; steps 0..mMaxValue are value positions along the axis
     * and step mMaxValue + 1 is the label anchor.
     */
    private float[][][] mPoints;
    private boolean mDrawOuterCircle = true;
    private boolean mDrawInnerCircles = true;
    private boolean mDrawLabels = true;
    private boolean mInteractive;
    /**
     * Set by AnimationQueue while a rotation runs; turnCW, turnCCW and turnTo ignore requests
     * until it clears.
     */
    private boolean mIsAnimating;
    /**
     * A 300 px square around the center, rebuilt on each draw and used only for hit testing in
     * onTouchEvent.
     */
    private Rect mCenterPad;

    // The distance between the left/right side or the top/bottom in a label bound
    private static final int LABEL_BOUND_PAD = 25;

    // Gravity values
    private int mGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

    // Interactive modes
    private AnimationQueue mAnimationQueue;
    /**
     * mSelected indexes mData; mOffset is the rotation in radians added to every axis angle.
     */
    private int mSelected;
    private double mOffset;

    // Listeners
    private final ArrayList<RadarViewListener> mListeners = new ArrayList<>();

    // Data
    private ArrayList<RadarHolder> mData;
    private ArrayList<RadarHolder> mReferenceData;
    /**
     * Rebuilt on every draw with data; entries line up with mData indexes only while labels are
     * drawn.
     */
    private ArrayList<Rect> mLabelBounds;

    // Style of reference data
    private int mReferenceStyle;

    // If scale is calculated
    private boolean mCalculated = false;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs);
    }

    /**
     * Reads textColorPrimary from the theme as the default label color, then reads the RadarView
     * styleable attributes by index and derives every Paint by copying a base paint and overriding
     * a few settings.
     */
    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the color style from the themes
        int[] themeAttrs = new int[] {
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary
        };

        TypedArray a1 = context.getTheme().obtainStyledAttributes(themeAttrs);
        // Falls back to opaque white when the theme gives no primary text color.
        int textColorPrimary = a1.getColor(0, 0xffffffff);
        a1.recycle();

        // Obtain the style attributes
        TypedArray a2 = context.obtainStyledAttributes(attrs, R.styleable.RadarView);

        // Set the gravity
        int gravity = a2.getInt(1, mGravity);
        // Runs before the paints exist; it touches only mGravity, mCalculated and invalidate.
        setGravity(gravity);

        // Get labels color
        int labelColor = a2.getColor(2, textColorPrimary);

        // Get circles color
        int circleColor = a2.getColor(0, COLOR_CIRCLE);

        // Get selected color
        int selectedColor = a2.getColor(6, COLOR_SELECTED);

        // Get polygon color
        int polygonColor = a2.getColor(3, COLOR_POLYGON);

        // Get reference polygon color
        int referenceColor = a2.getColor(5, COLOR_POLYGON_REFERENCE);

        // Get interactive polygon color
        int interactiveColor = a2.getColor(4, COLOR_POLYGON_INTERACTIVE);

        a2.recycle();

        // Private font
        Typeface regular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
        Typeface semiBold = ResourcesCompat.getFont(context, R.font.google_sans_medium);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(2);
        mCirclePaint.setColor(circleColor);
        mCirclePaint.setAntiAlias(true);

        // The Paint copy constructor carries over style, color and anti-aliasing, so only the
        // stroke width differs from the inner rings.
        mOuterCirclePaint = new Paint(mCirclePaint);
        mOuterCirclePaint.setStrokeWidth(3);

        mCenterPaint = new Paint();
        mCenterPaint.setColor(circleColor);
        mCenterPaint.setAntiAlias(true);

        mLinePaint = new Paint(mCirclePaint);
        mLinePaint.setStrokeWidth(1);

        mSelectedLinePaint = new Paint(mLinePaint);
        mSelectedLinePaint.setColor(selectedColor);
        mSelectedLinePaint.setStrokeWidth(3);

        mLabelPaint = new Paint();
        mLabelPaint.setColor(labelColor);
        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setTypeface(regular);

        mSelectedLabelPaint = new Paint(mLabelPaint);
        mSelectedLabelPaint.setColor(selectedColor);
        mSelectedLabelPaint.setTypeface(semiBold);

        mPolygonPaint = new Paint(mLinePaint);
        mPolygonPaint.setColor(polygonColor);
        mPolygonPaint.setStyle(Paint.Style.FILL);
        mPolygonPaint.setStrokeWidth(5);
        mPolygonPaint.setStrokeJoin(Paint.Join.ROUND);

        mPolygonInteractivePaint = new Paint(mPolygonPaint);
        mPolygonInteractivePaint.setStrokeWidth(4);
        mPolygonInteractivePaint.setColor(interactiveColor);

        mReferencePolygonPaint = new Paint();
        mReferencePolygonPaint.setStrokeWidth(5);
        mReferencePolygonPaint.setStyle(Paint.Style.STROKE);
        // 30 px dashes with 35 px gaps, the same pattern REFERENCE_STYLE_DEFAULT restores in
        // setReferenceStyle.
        mReferencePolygonPaint.setPathEffect(new DashPathEffect(new float[] { 30, 35 }, 0));
        mReferencePolygonPaint.setColor(referenceColor);
        mReferencePolygonPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Sizes the chart to leave room for labels, places the center by gravity, then fills mPoints
     * for every axis. Example: a 600 px wide view gives text size 600 / 2 / 12 = 25; if text
     * height is 18 and the widest label 90, radius = 300 - 90 - 18 = 192 and with mMaxValue 5
     * mScale = 38.
     */
    private void calculatePoints() {
        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;

        // The size of the labels depend on the size of the View
        mLabelPaint.setTextSize(mCenterX / 12);
        mSelectedLabelPaint.setTextSize(mCenterX / 12);

        Rect bound = new Rect();
        // The "000" measurement sets a minimum width and the text height used for spacing.
        mLabelPaint.getTextBounds("000", 0, 3, bound);
        int text_height = bound.bottom - bound.top;
        int textWidth = bound.right - bound.left;

        // If data != null we've got labels to consider
        if (mData != null && mDrawLabels) {
            // Get the bounds for every label and update parameters if necessary
            for (RadarHolder holder : mData) {
                String name = holder.name;
                mLabelPaint.getTextBounds(name, 0, name.length(), bound);
                int width = bound.right - bound.left;

                // Update the textWidth
                if (width >  textWidth) {
                    textWidth = width;
                }
            }
        }

        // The new radius that must be considered
        int radius = mCenterX - Math.max(text_height, textWidth) - text_height;

        // Distance between two value steps
        mScale = radius / mMaxValue;

        // New view center based on gravity
        mCenterX = getCenterX(radius + textWidth);
        mCenterY = getCenterY(radius + 3 * text_height);

        // If data == null we can't continue, scale has been considered
        if (mData == null) {
            mCalculated = true;
            return;
        }

        final int N = mData.size();
        double[] angles = new double[N];

        // Coordinates for the values 0..mMaxValue, plus one more for the label position
        mPoints = new float[N][mMaxValue+2][2];

        // Calculate the label-angles for all names in angles array
        for (int i = 0; i < N; i++) {
            // Axis 0 points straight up (pi/2 plus offset) and later axes step clockwise by 2pi/N.
            // With N = 4 and no offset the angles are pi/2, 0, -pi/2, -pi: up, right, down, left.
            angles[i] = 2 * Math.PI * i / -N + (mOffset + Math.PI / 2);

            double cosA = Math.cos(angles[i]);
            double sinA = Math.sin(angles[i]);

            // Coordinates for values in circle
            for (int j = 0; j <= mMaxValue; j++) {
                float[] point = new float[2];
                point[0] = (float) (mCenterX + j * mScale * cosA);
                // Subtracts because screen y grows downward.
                point[1] = (float) (mCenterY - j * mScale * sinA);

                mPoints[i][j] = point;
            }

            // Coordinates for the label position
            mPoints[i][mMaxValue + 1][0] = (float) (mCenterX + (radius + mScale / 3) * cosA);
            mPoints[i][mMaxValue + 1][1] = (float) (mCenterY - (radius + mScale) * sinA) + text_height / 2;
        }

        mCalculated = true;
    }

    /**
     * LEFT places the center textWidth from the left edge and RIGHT the same distance from the
     * right edge; e.g. width 600 and 282 gives 282 or 318. Any other horizontal gravity keeps the
     * current mCenterX.
     */
    private int getCenterX(int textWidth) {
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                return textWidth;
            case Gravity.RIGHT:
                return getWidth() - textWidth;
            case Gravity.CENTER_HORIZONTAL:
            case Gravity.NO_GRAVITY:
            default:
                return mCenterX;
        }
    }

    /**
     * Same as getCenterX for the vertical axis: TOP and BOTTOM measure textHeight from that edge,
     * anything else keeps mCenterY.
     */
    private int getCenterY(int textHeight) {
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                return textHeight;
            case Gravity.BOTTOM:
                return getHeight() - textHeight;
            case Gravity.CENTER_VERTICAL:
            case Gravity.NO_GRAVITY:
            default:
                return mCenterY;
        }
    }

    /**
     * ArrayList allows duplicates, so adding a listener twice makes it receive each event twice;
     * remove drops one occurrence.
     */
    public void addRadarViewListener(RadarViewListener listener) {
        mListeners.add(listener);
    }

    public void removeRadarViewListener(RadarViewListener listener) {
        mListeners.remove(listener);
    }

    /**
     * getAbsoluteGravity turns START/END into LEFT/RIGHT for the current layout direction, since
     * getCenterX only recognizes LEFT and RIGHT.
     */
    public void setGravity(int gravity) {
        if (Build.VERSION.SDK_INT >= 17)
            gravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());

        mGravity = gravity;

        mCalculated = false;
        invalidate();
    }

    public int getGravity() {
        return mGravity;
    }

    /**
     * Affects only unselected labels; the selected label keeps mSelectedLabelPaint's color.
     */
    public void setLabelColor(int color) {
        mLabelPaint.setColor(color);

        invalidate();
    }

    public int getLabelColor() {
        return mLabelPaint.getColor();
    }

    /**
     * The center dot takes the selected color while interactive, matching setInteractive and
     * setSelectedColor.
     */
    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        mOuterCirclePaint.setColor(color);
        mCenterPaint.setColor(mInteractive ? mSelectedLinePaint.getColor() : color);
        mLinePaint.setColor(color);

        invalidate();
    }

    public int getCircleColor() {
        return mCirclePaint.getColor();
    }

    /**
     * The center dot changes only in interactive mode; otherwise it keeps the circle color.
     */
    public void setSelectedColor(int color) {
        mSelectedLabelPaint.setColor(color);
        mSelectedLinePaint.setColor(color);
        if (mInteractive) {
            mCenterPaint.setColor(color);
        }

        invalidate();
    }

    public int getSelectedColor() {
        return mSelectedLabelPaint.getColor();
    }

    public void setPolygonColor(int color) {
        mPolygonPaint.setColor(color);

        invalidate();
    }

    public int getPolygonColor() {
        return mPolygonPaint.getColor();
    }

    public void setPolygonInteractiveColor(int color) {
        mPolygonInteractivePaint.setColor(color);

        invalidate();
    }

    public int getPolygonInteractiveColor() {
        return mPolygonInteractivePaint.getColor();
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     * Negative values become 0, and existing values are only lowered to the new maximum, never
     * raised, so every value stays a valid step index into mPoints once it is rebuilt for the new
     * size.
     */
    public void setMaxValue(int maxValue) {
        if (mMaxValue == maxValue) {
            return;
        }

        mMaxValue = Math.max(0, maxValue);
        if (mData != null)
            for (RadarHolder holder : mData)
                holder.value = Math.min(mMaxValue, holder.value);
        if (mReferenceData != null)
            for (RadarHolder holder : mReferenceData)
                holder.value = Math.min(mMaxValue, holder.value);
        onMaxValueChanged(maxValue);
        mCalculated = false;

        invalidate();
    }

    public boolean hasData() {
        return mData != null && mData.size() > 0;
    }

    public boolean hasReferenceData() {
        return mReferenceData != null && mReferenceData.size() > 0;
    }

    /**
     * Returns fresh copies, so edits by the caller do not reach the chart; an empty chart yields
     * null, not an empty list.
     */
    public ArrayList<RadarHolder> getData() {
        if (!hasData()) {
            return null;
        }

        ArrayList<RadarHolder> data = new ArrayList<>();
        for (RadarHolder holder : mData) {
            data.add(new RadarHolder(holder.name, holder.value));
        }

        return data;
    }

    /**
     * Clamps each caller holder in place to 0..mMaxValue (e.g. 8 becomes 5 and -2 becomes 0 with a
     * maximum of 5) and stores copies. Selection and offset reset only when the data is null or
     * the old index no longer fits; otherwise both are kept.
     */
    public void setData(List<RadarHolder> data) {
        if (data != null) {
            mData = new ArrayList<>();
            for (RadarHolder holder : data) {
                holder.value = Math.max(0, holder.value);
                holder.value = Math.min(mMaxValue, holder.value);
                mData.add(new RadarHolder(holder.name, holder.value));
            }
        }
        else
            mData = null;

        if (mData == null || mSelected >= mData.size()) {
            mSelected = 0;
            mOffset = 0;
        }

        onDataChanged();
        mCalculated = false;

        invalidate();
    }

    /**
     * An unknown style is stored but leaves the paint unchanged; nothing is invalidated, so the
     * change shows on the next draw.
     */
    public void setReferenceStyle(int referenceStyle) {
        mReferenceStyle = referenceStyle;

        switch (referenceStyle) {
            case REFERENCE_STYLE_DEFAULT: {
                mReferencePolygonPaint.setStrokeWidth(5);
                mReferencePolygonPaint.setPathEffect(new DashPathEffect(new float[] { 30, 35 }, 0));

                break;
            }

            case REFERENCE_STYLE_THUMBNAIL: {
                mReferencePolygonPaint.setStrokeWidth(3);
                mReferencePolygonPaint.setPathEffect(new DashPathEffect(new float[] { 10, 15 }, 0));

                break;
            }
        }
    }

    /**
     * Uses the same in-place clamp and copy as setData but does not invalidate. onDraw reads one
     * reference entry per data axis by index, so this list needs at least as many entries as the
     * data.
     */
    public void setReferenceData(List<RadarHolder> data) {
        if (data != null) {
            mReferenceData = new ArrayList<>();
            for (RadarHolder holder : data) {
                holder.value = Math.max(0, holder.value);
                holder.value = Math.min(mMaxValue, holder.value);
                mReferenceData.add(new RadarHolder(holder.name, holder.value));
            }
        }
        else
            mReferenceData = null;
    }

    /**
     * The third flag only decides whether to notify listeners and redraw now; the two circle flags
     * are stored either way and used on the next draw.
     */
    public void setDrawCircles(boolean drawOuterCircle, boolean drawInnerCircles, boolean drawCircles) {
        mDrawOuterCircle = drawOuterCircle;
        mDrawInnerCircles = drawInnerCircles;

        if (drawCircles) {
            onDataChanged();
            mCalculated = false;

            invalidate();
        }
    }

    /**
     * Labels change the reserved radius, so a redraw also forces calculatePoints to run again.
     */
    public void setDrawLabels(boolean drawLabels, boolean redraw) {
        mDrawLabels = drawLabels;

        if (redraw) {
            onDataChanged();
            mCalculated = false;

            invalidate();
        }
    }

    public boolean isInteractive() {
        return this.mInteractive;
    }

    /**
     * Turning on with no data leaves the view non-interactive. When turning off, turnTo(0) runs
     * while mInteractive is still true, because turnTo does nothing otherwise; this rotates the
     * first axis back to the top.
     */
    public void setInteractive(boolean interactive) {
        if (mInteractive == interactive) {
            return;
        }

        if (!interactive || !hasData()) {
            mCenterPaint.setColor(mCirclePaint.getColor());

            if (hasData()) {
                turnTo(0);
            }

            mInteractive = false;
        }
        else {
            mCenterPaint.setColor(mSelectedLinePaint.getColor());
            if (mAnimationQueue == null) {
                // Created only here, before mInteractive becomes true; turn() relies on this
                // because it is reached only through turnTo, which requires interactive mode.
                mAnimationQueue = new AnimationQueue();
            }

            mInteractive = true;
        }

        onInteractiveModeChanged(interactive);

        invalidate();
    }

    /**
     * Selects the next index, wrapping from the last back to 0 (5 axes: 4 goes to 0); the larger
     * offset rotates the chart counterclockwise.
     */
    public void turnCCW() {
        if (mInteractive && !mIsAnimating && mData != null) {
            turnTo(mSelected == mData.size() - 1 ? 0 : mSelected + 1);
        }
    }

    /**
     * Selects the previous index, wrapping from 0 to the last axis.
     */
    public void turnCW() {
        if (mInteractive && !mIsAnimating && mData != null) {
            turnTo(mSelected == 0 ? mData.size() - 1 : mSelected - 1);
        }
    }

    /**
     * Ignored when not interactive, while a rotation is running, or for an index outside the data.
     * Listeners are told before the animation starts.
     */
    public void turnTo(int index) {
        if (mInteractive && !mIsAnimating && mData != null && index >= 0 && index < mData.size()) {
            mSelected = index;
            onSelectedItemChanged();
            turn();
        }
    }

    public int getSelectedIndex() {
        return mSelected;
    }

    public String getSelectedName() {
        return !hasData() ? null : mData.get(mSelected).name;
    }

    public int getSelectedValue() {
        return !hasData() ? 0 : mData.get(mSelected).value;
    }

    public int[] getValues() {
        if (!hasData()) {
            return null;
        }

        final int n = mData.size();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = mData.get(i).value;
        }

        return values;
    }

    /**
     * Clamps to 0..mMaxValue (7 becomes 5 with a maximum of 5) and edits the stored entry
     * directly; this does not require interactive mode.
     */
    public void setSelectedValue(int value) {
        if (!hasData()) {
            return;
        }

        value = Math.max(0, value);
        value = Math.min(mMaxValue, value);

        mData.get(mSelected).value = value;
        onSelectedValueChanged(value);

        invalidate();
    }

    /**
     * An offset of 2pi * index / N brings that axis to the top, because its angle becomes exactly
     * pi/2. Example: 6 axes with index 2 gives about 2.094 rad.
     */
    private void turn() {
        mAnimationQueue.animateOffset(Math.PI / mData.size() * 2 * mSelected);
    }

    /**
     * Always measures a square of the smaller available side; an UNSPECIFIED dimension counts as
     * Integer.MAX_VALUE so the other dimension decides.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = widthMode == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = heightMode == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        int size = Math.min(widthSize, heightSize);

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is recomputed only after a change cleared mCalculated, including every
        // animation tick.
        if (!mCalculated) {
            calculatePoints();
        }

        // Draw the inner circles, only every third one when mMaxValue > 5
        if (mDrawInnerCircles)
            for (int i = 1; i < mMaxValue; i++)
                if (mMaxValue > 5) {
                    // With a maximum of 9 only rings 3 and 6 are drawn; with 5 or less every ring
                    // from 1 to mMaxValue - 1 is drawn. The outer ring is handled separately.
                    if (i % 3 == 0) {
                        canvas.drawCircle(
                                mCenterX,
                                mCenterY,
                                i * mScale,
                                mCirclePaint
                        );
                    }
                }
                else
                    canvas.drawCircle(
                            mCenterX,
                            mCenterY,
                            i * mScale,
                            mCirclePaint
                    );

        // Draw outer circle
        if (mDrawOuterCircle)
            canvas.drawCircle(
                    mCenterX,
                    mCenterY,
                    mMaxValue * mScale,
                    mOuterCirclePaint
            );

        // If data == null only the center point is drawn, otherwise continue
        if (!hasData()) {
            // Only a 6 px center dot is drawn when there are no data.
            canvas.drawCircle(mCenterX, mCenterY, 6, mCenterPaint);
            return;
        }

        // Set two paths, one for data points and one for reference points
        RadarHolder first = mData.get(0);
        RadarHolder refFirst = null;
        Path chartPath = new Path();
        // A holder's value is used directly as the step index on its axis, so value 0 lands on the
        // center.
        chartPath.moveTo(mPoints[0][first.value][0], mPoints[0][first.value][1]);
        Path referenceChartPath = new Path();

        // If reference data is Set
        if (mReferenceData != null) {
            refFirst = mReferenceData.get(0);
            referenceChartPath.moveTo(mPoints[0][refFirst.value][0], mPoints[0][refFirst.value][1]);
        }

        mLabelBounds = new ArrayList<>();

        // Set the areas within the empty circle
        mCenterPad = new Rect();
        // 150 px on each side of the center, giving a 300 px square.
        mCenterPad.set(mCenterX - 150, mCenterY - 150, mCenterX + 150, mCenterY + 150);

        // Draw the axes
        for (int i = 0; i < mData.size(); i++) {
            RadarHolder holder = mData.get(i);

            // Reference data
            if (mReferenceData != null)
                refFirst = mReferenceData.get(i);

            Paint linePaint = mLinePaint;
            Paint labelPaint = mLabelPaint;

            // Only the selected label is highlighted; axis lines all use mLinePaint.
            if (mInteractive && mSelected == i) {
                labelPaint = mSelectedLabelPaint;
            }

            canvas.drawLine(
                    mCenterX,
                    mCenterY,
                    mPoints[i][mMaxValue][0],
                    mPoints[i][mMaxValue][1],
                    linePaint
            );

            float name_x = mPoints[i][mMaxValue + 1][0];
            float name_y = mPoints[i][mMaxValue + 1][1];

            if (mDrawLabels) {
                Rect bound = new Rect();
                labelPaint.getTextBounds(holder.name, 0, holder.name.length(), bound);

                Rect labelBound = new Rect();
                labelBound.top = (int) (name_y - Math.abs(bound.top)) - LABEL_BOUND_PAD;
                labelBound.bottom = (int) name_y + LABEL_BOUND_PAD;

                // Center
                if (Math.abs(name_x - mCenterX) < mScale) {
                    labelPaint.setTextAlign(Paint.Align.CENTER);
                    // left and right are stored swapped; see the note on LABEL_BOUND_PAD.
                    labelBound.left = (int) (name_x + bound.right / 2f) + LABEL_BOUND_PAD;
                    labelBound.right = (int) (name_x - bound.right / 2f) - LABEL_BOUND_PAD;
                }
                // Right
                else if (name_x > mCenterX) {
                    // Labels right of center start at the anchor and extend outward.
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    labelBound.left = (int) (name_x + bound.right) + LABEL_BOUND_PAD;
                    labelBound.right = (int) name_x - LABEL_BOUND_PAD;
                }
                // Left
                else {
                    // Labels left of center end at the anchor and extend outward.
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    labelBound.left = (int) name_x + LABEL_BOUND_PAD;
                    labelBound.right = (int) (name_x - bound.right) - LABEL_BOUND_PAD;
                }

                mLabelBounds.add(labelBound);
                canvas.drawText(holder.name, 0, holder.name.length(), name_x, name_y, labelPaint);
            }

            chartPath.lineTo(mPoints[i][holder.value][0], mPoints[i][holder.value][1]);

            // If reference data
            if (mReferenceData != null)
                referenceChartPath.lineTo(mPoints[i][refFirst.value][0], mPoints[i][refFirst.value][1]);
        }

        chartPath.close();

        // A PathShape of standard size 200 drawn into 0..200 bounds has a scale of 1, so the
        // path's view coordinates are drawn unchanged.
        ShapeDrawable chartShapeDrawable = new ShapeDrawable(new PathShape(chartPath, 200, 200));

        Paint chartPaint = chartShapeDrawable.getPaint();
        Paint usePaint = mInteractive ? mPolygonInteractivePaint : mPolygonPaint;
        // Copies every setting from the chosen paint into the drawable's own paint.
        chartPaint.set(usePaint);

        chartShapeDrawable.setBounds(0, 0, 200, 200);
        chartShapeDrawable.draw(canvas);

        // If reference data should be drawn
        if (mReferenceData != null) {
            referenceChartPath.close();

            ShapeDrawable referenceChartShapeDrawable = new ShapeDrawable(new PathShape(referenceChartPath, 200, 200));
            Paint chartReferencePaint = referenceChartShapeDrawable.getPaint();
            chartReferencePaint.set(mReferencePolygonPaint);
            referenceChartShapeDrawable.setBounds(0, 0, 200, 200);
            referenceChartShapeDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If not interactive, return
        if (!mInteractive) {
            // Returning false lets the parent receive touches when the chart is not interactive.
            return false;
        }

        // Mask out the pointer index
        int index = event.getAction();
        int action = index & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN) {
            // Notify that the chart was touched
            onTouchEvent(TOUCH_CHART, 0);

            float x0 = event.getX();
            float y0 = event.getY();

            Log.v(TAG, "x0 = " + x0 + ", y0 = " + y0);

            // Check every label for finger collision
            for (int i = 0; mData != null && i < mData.size() && i < mLabelBounds.size(); i++) {
                Rect labelBound = mLabelBounds.get(i);
                // Matches the swapped left/right storage of the label rectangles.
                if (x0 < labelBound.left && x0 > labelBound.right && y0 < labelBound.bottom && y0 > labelBound.top) {
                    onTouchEvent(TOUCH_LABEL, i);
                    turnTo(i);

                    break;
                }
            }

            // Runs after the label check, so a label hit that started a turn has already changed
            // mSelected before this reports it.
            if (x0 > mCenterPad.left && x0 < mCenterPad.right && y0 < mCenterPad.bottom && y0 > mCenterPad.top) {
                onTouchEvent(TOUCH_CENTER_PAD, mSelected);
            }

            return true;
        } else {
            // Every other action is consumed so the gesture stays with this view.
            return true;
        }
    }

    /**
     * Keeps the maximum, data, selection, offset and interactive flag. Reference data, drawing
     * flags, colors and gravity are not saved. putParcelableArrayList requires RadarHolder to be
     * Parcelable.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(STATE_MAX_VALUE, mMaxValue);
        bundle.putParcelableArrayList(STATE_DATA, mData);
        bundle.putInt(STATE_SELECTED, mSelected);
        bundle.putDouble(STATE_OFFSET, mOffset);
        bundle.putBoolean(STATE_EDITABLE, mInteractive);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            mMaxValue = bundle.getInt(STATE_MAX_VALUE, mMaxValue);
            mData = bundle.getParcelableArrayList(STATE_DATA);
            mSelected = bundle.getInt(STATE_SELECTED, 0);
            mOffset = bundle.getDouble(STATE_OFFSET, 0d);

            // Runs after the data are restored, so the hasData check inside setInteractive sees
            // them.
            setInteractive(bundle.getBoolean(STATE_EDITABLE, false));
            if (mData != null) {
                onDataChanged();
            }

            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Moves mOffset linearly from a start value to a target over a set duration, ticking every 33
     * ms on the main looper. Each tick clears mCalculated and invalidates so calculatePoints
     * rebuilds the points at the new angle.
     */
    private class AnimationQueue {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private static final int DELAY_MS = 33;
        private long mStartTime;
        private double mDuration;
        private double mOriginalValue;
        private double mTargetValue;

        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // Elapsed fraction of the duration, e.g. 200 ms into a 400 ms turn gives 0.5.
                double progress = (System.currentTimeMillis() - mStartTime) / mDuration;
                if (progress >= 1) {
                    // The final tick snaps exactly to the target and ends the animation.
                    mOffset = mTargetValue;
                    mIsAnimating = false;
                }
                else {
                    mOffset = mOriginalValue + (mTargetValue - mOriginalValue) * progress;

                    mHandler.postDelayed(this, DELAY_MS);
                }

                mCalculated = false;
                invalidate();
            }
        };

        void animateOffset(double to, double duration) {
            mStartTime = System.currentTimeMillis();

            mDuration = duration;

            mOriginalValue = mOffset;
            // A threshold of 3 radians, just under pi, chooses the shorter direction across the 0
            // / 2pi seam. With 5 axes, going from 0 to 5.03 starts at 6.28 and moves back 1.26
            // rad; going from 5.03 to 0 starts at -1.26.
            if (mOffset == 0 && to > 3) {
                mOriginalValue = Math.PI * 2;
            }
            else if (to == 0 && mOffset > 3) {
                mOriginalValue = mOffset - Math.PI * 2;
            }
            mTargetValue = to;

            // Removing a pending tick first keeps a restarted animation from running two loops.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, DELAY_MS);

            mIsAnimating = true;
        }

        /**
         * Default duration of 400 ms.
         */
        void animateOffset(double to) {
            animateOffset(to, 400);
        }
    }

    public interface RadarViewListener {
        void onSelectedItemChanged(int index, String name, int value);
        void onSelectedValueChanged(int value);
        void onMaxValueChanged(int maxValue);
        void onDataChanged(ArrayList<RadarHolder> data);
        void onTouchEvent(int touchItem, int index);
        void onInteractiveModeChanged(boolean mode);
    }

    /**
     * Called only from turnTo after its range check, so mSelected is a valid index.
     */
    private void onSelectedItemChanged() {
        RadarHolder holder = mData.get(mSelected);

        for (RadarViewListener listener : mListeners) {
            listener.onSelectedItemChanged(mSelected, holder.name, holder.value);
        }
    }

    private void onSelectedValueChanged(int value) {
        for (RadarViewListener listener : mListeners) {
            listener.onSelectedValueChanged(value);
        }
    }

    private void onMaxValueChanged(int maxValue) {
        for (RadarViewListener listener : mListeners) {
            listener.onMaxValueChanged(maxValue);
        }
    }

    private void onTouchEvent(int touchItem, int index) {
        for (RadarViewListener listener : mListeners) {
            listener.onTouchEvent(touchItem, index);
        }
    }

    /**
     * Listeners get a new list, or an empty one when there are no data, but the ArrayList copy
     * constructor shares the holder objects, so changing a holder's value changes the chart.
     */
    private void onDataChanged() {
        if (mListeners.isEmpty()) {
            return;
        }

        ArrayList<RadarHolder> data = mData == null ? new ArrayList<RadarHolder>() : new ArrayList<>(mData);

        for (RadarViewListener listener : mListeners) {
            listener.onDataChanged(data);
        }
    }

    private void onInteractiveModeChanged(boolean mode) {
        for (RadarViewListener listener : mListeners) {
            listener.onInteractiveModeChanged(mode);
        }
    }
}
