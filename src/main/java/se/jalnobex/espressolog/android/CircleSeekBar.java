package se.jalnobex.espressolog.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round seek bar: a ring in the unreached colour with an arc in the reached colour that runs
 * clockwise from the top, ending in a thumb. The arc covers curProcess / maxProcess of the ring.
 * Dragging the thumb around the ring sets the current value and reports it to the listener.
 */
public class CircleSeekBar extends View {
    private static final String TAG = CircleSeekBar.class.getSimpleName();

    private static final int DEFAULT_REACHED_COLOR = 0xffef8b31;
    private static final int DEFAULT_UNREACHED_COLOR = 0xffdedede;
    private static final float STROKE_WIDTH_DP = 6f;

    private final Paint mReachedPaint;
    private final Paint mUnreachedPaint;
    private final Paint mThumbPaint;
    private final RectF mArcRect = new RectF();
    private final float mStrokeWidth;

    private int mMaxProcess = 100;
    private int mCurProcess = 0;
    // Set by the owner to tell its dials apart; the view draws every type the same way.
    private int mValueType;
    private int mRequestCode;

    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mStrokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;

        mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnreachedPaint.setStyle(Paint.Style.STROKE);
        mUnreachedPaint.setStrokeWidth(mStrokeWidth);
        mUnreachedPaint.setColor(DEFAULT_UNREACHED_COLOR);

        mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mReachedPaint.setStyle(Paint.Style.STROKE);
        mReachedPaint.setStrokeWidth(mStrokeWidth);
        mReachedPaint.setStrokeCap(Paint.Cap.ROUND);
        mReachedPaint.setColor(DEFAULT_REACHED_COLOR);

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(DEFAULT_REACHED_COLOR);
    }

    /**
     * Gets the value each time the user drags the thumb.
     */
    public interface OnSeekBarChangeListener {
        void onChanged(CircleSeekBar seekbar, int curValue);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    public void setValueType(int valueType) {
        mValueType = valueType;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    /**
     * The value of one full turn of the ring.
     */
    public void setMaxProcess(int maxProcess) {
        mMaxProcess = maxProcess;
        invalidate();
    }

    /**
     * A value above the maximum fills the whole ring.
     */
    public void setCurProcess(int curProcess) {
        mCurProcess = curProcess;
        invalidate();
    }

    public void setReachedColor(int color) {
        mReachedPaint.setColor(color);
        mThumbPaint.setColor(color);
        invalidate();
    }

    public void setUnreachedColor(int color) {
        mUnreachedPaint.setColor(color);
        invalidate();
    }

    private float getRadius() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The thumb is twice the ring's width across, so it has to fit inside the view too.
        return Math.min(width, height) / 2f - mStrokeWidth;
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float radius = getRadius();
        if (radius <= 0) return;

        float cx = getCenterX();
        float cy = getCenterY();

        canvas.drawCircle(cx, cy, radius, mUnreachedPaint);

        float sweep = (mMaxProcess > 0) ? 360f * Math.min(mCurProcess, mMaxProcess) / mMaxProcess : 0f;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is the top of the ring.
        canvas.drawArc(mArcRect, -90f, sweep, false, mReachedPaint);

        double angle = Math.toRadians(sweep - 90f);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), mStrokeWidth, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Angle clockwise from the top, 0..360: a touch right of the center gives 90.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getCenterX(), getCenterY() - event.getY()));
                if (angle < 0) angle += 360;

                mCurProcess = (int) Math.round(angle / 360d * mMaxProcess);
                invalidate();

                Log.v(TAG, "onTouchEvent() requestCode=" + mRequestCode + " value=" + mCurProcess);
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onChanged(this, mCurProcess);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
