/*
 * Holds the selected range as doubles inside absolute bounds and maps them to and from x positions
 * along a line that is inset by one thumb radius at each end. A touch down grabs the nearer thumb,
 * and moves drag it while keeping it from crossing the other thumb. A release clears the grab and
 * reports the rounded values. Nothing is drawn and no touch is taken until setRangeValues has
 * given the bounds.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * The range values are Integers, and a dragged value is rounded to a whole number. The listener
 * hears of a change when a thumb is let go, and also on every move when notify while dragging is
 * on.
 */
public class RangeSeekBar<T extends Number> extends View {
    private static final String TAG = RangeSeekBar.class.getSimpleName();

    private static final int COLOR_RANGE = 0xffef8b31;
    private static final int COLOR_LINE = 0xffdedede;

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint mLinePaint;
    private final Paint mRangePaint;
    private final Paint mThumbPaint;
    private final float mThumbRadius;

    /**
     * Both bounds stay null until setRangeValues; onDraw and onTouchEvent check the minimum alone
     * for that.
     */
    private T mAbsoluteMinValue;
    private T mAbsoluteMaxValue;
    /**
     * Held as doubles so that the pixel mapping stays smooth; every write clamps one against the
     * other, so min never exceeds max.
     */
    private double mSelectedMinValue;
    private double mSelectedMaxValue;

    /**
     * The thumb the current gesture drags. It is THUMB_NONE between gestures, so a move or release
     * whose down was refused returns false.
     */
    private int mPressedThumb = THUMB_NONE;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 10f * density;

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStrokeWidth(4f * density);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setColor(COLOR_LINE);

        mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangePaint.setStrokeWidth(4f * density);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mRangePaint.setColor(COLOR_RANGE);

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(COLOR_RANGE);
    }

    /**
     * Gets the selected minimum and maximum after a change made by the user.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Sets the absolute range and selects all of it.
     */
    public void setRangeValues(T minValue, T maxValue) {
        mAbsoluteMinValue = minValue;
        mAbsoluteMaxValue = maxValue;
        mSelectedMinValue = minValue.doubleValue();
        mSelectedMaxValue = maxValue.doubleValue();
        invalidate();
    }

    /**
     * The value is kept between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        mSelectedMinValue = Math.max(mAbsoluteMinValue.doubleValue(), Math.min(value.doubleValue(), mSelectedMaxValue));
        invalidate();
    }

    /**
     * The value is kept between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(T value) {
        mSelectedMaxValue = Math.min(mAbsoluteMaxValue.doubleValue(), Math.max(value.doubleValue(), mSelectedMinValue));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one thumb diameter plus vertical padding; the width is whatever the
        // parent allows.
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Insetting the line by the thumb radius keeps a thumb at either end wholly inside the view.
     */
    private float getLineStart() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float getLineEnd() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float valueToX(double value) {
        double range = mAbsoluteMaxValue.doubleValue() - mAbsoluteMinValue.doubleValue();
        // For example, with bounds 0 to 100 and a line from x 10 to 410, value 25 gives fraction
        // 0.25 and x 110. A zero range puts both thumbs at the line start.
        double fraction = (range > 0) ? (value - mAbsoluteMinValue.doubleValue()) / range : 0;
        return (float) (getLineStart() + fraction * (getLineEnd() - getLineStart()));
    }

    private double xToValue(float x) {
        float width = getLineEnd() - getLineStart();
        double fraction = (width > 0) ? (x - getLineStart()) / width : 0;
        // Clamping the fraction makes a drag past either end give the absolute minimum or maximum.
        // With the line from 10 to 410, x 500 gives 1.225, clamped to 1, which is the maximum.
        fraction = Math.max(0, Math.min(1, fraction));
        return mAbsoluteMinValue.doubleValue() + fraction * (mAbsoluteMaxValue.doubleValue() - mAbsoluteMinValue.doubleValue());
    }

    /**
     * Turns a value back into the number type of the range values, Integer (the only type that
     * the app gives).
     */
    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        return (T) Integer.valueOf((int) Math.round(value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAbsoluteMinValue == null) return;

        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float xMin = valueToX(mSelectedMinValue);
        float xMax = valueToX(mSelectedMaxValue);

        canvas.drawLine(getLineStart(), cy, getLineEnd(), cy, mLinePaint);
        canvas.drawLine(xMin, cy, xMax, cy, mRangePaint);
        canvas.drawCircle(xMin, cy, mThumbRadius, mThumbPaint);
        canvas.drawCircle(xMax, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing to drag until the range is set.
        if (mAbsoluteMinValue == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken, if the touch is within two thumb radii of it.
                float minDistance = Math.abs(event.getX() - valueToX(mSelectedMinValue));
                float maxDistance = Math.abs(event.getX() - valueToX(mSelectedMaxValue));
                if (Math.min(minDistance, maxDistance) > 2 * mThumbRadius) {
                    return false;
                }
                // Equal distances mean the thumbs overlap. When they sit at the absolute maximum,
                // the min thumb is taken so that it can move left. Otherwise the max thumb is
                // taken so that it can move right. For example, with both thumbs at 100 of 0 to
                // 100, the min thumb is grabbed.
                mPressedThumb = (minDistance < maxDistance || (minDistance == maxDistance
                        && mSelectedMinValue >= mAbsoluteMaxValue.doubleValue())) ? THUMB_MIN : THUMB_MAX;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag away while a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb == THUMB_NONE) return false;
                // Rounding through toNumber snaps the thumb to whole numbers: a touch mapping to
                // 37.6 stores 38.
                double value = toNumber(xToValue(event.getX())).doubleValue();
                if (mPressedThumb == THUMB_MIN) {
                    // Each thumb is clamped against the other, so the thumbs can meet but not
                    // pass.
                    mSelectedMinValue = Math.min(value, mSelectedMaxValue);
                } else {
                    mSelectedMaxValue = Math.max(value, mSelectedMinValue);
                }
                invalidate();
                if (mNotifyWhileDragging) {
                    notifyListener();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb == THUMB_NONE) return false;
                mPressedThumb = THUMB_NONE;
                setPressed(false);
                if (getParent() != null) {
                    // Hands touch interception back to the parent once the thumb is let go.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // The listener hears of the release even when no move happened, so a tap on a
                // thumb reports the unchanged range too.
                notifyListener();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyListener() {
        // The stored doubles are already whole after a drag, but values from the setters may not
        // be. Rounding here hands the listener Integers, e.g. 12.5 becomes 13.
        T minValue = toNumber(mSelectedMinValue);
        T maxValue = toNumber(mSelectedMaxValue);
        Log.v(TAG, "notifyListener() min=" + minValue + " max=" + maxValue);
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, minValue, maxValue);
        }
    }
}
