/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

/**
 * The share of the chart that is drawn while it animates: phase x runs from 0 to 1 during animateX
 * (lines are drawn up to that share of their entries); phase y stays 1.
 */
public class ChartAnimator {
    private final ValueAnimator.AnimatorUpdateListener mListener;
    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    /**
     * The listener is told of each animation step, to redraw the chart.
     */
    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (float) animation.getAnimatedValue();
                mListener.onAnimationUpdate(animation);
            }
        });
        animator.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
