/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's content area (the view minus the room for axis labels and offsets) and its zoom: a
 * scale of 1 or more on each axis and a translation in pixels, which is never allowed to move the
 * zoomed content away from the content edges.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;

    public void setContent(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public boolean isInBoundsLeft(float x) {
        return x >= mContentRect.left;
    }

    public boolean isInBoundsRight(float x) {
        return x <= mContentRect.right;
    }

    public boolean isInBoundsTop(float y) {
        return y >= mContentRect.top;
    }

    public boolean isInBoundsBottom(float y) {
        return y <= mContentRect.bottom;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    public boolean isZoomed() {
        return mScaleX > 1f || mScaleY > 1f;
    }

    /**
     * Multiplies the scales by the factors, keeping the content under the pixel (x, y) in place.
     */
    public void zoom(float factorX, float factorY, float x, float y) {
        float newScaleX = Math.max(1f, mScaleX * factorX);
        float newScaleY = Math.max(1f, mScaleY * factorY);
        float focusX = x - mContentRect.left;
        float focusY = y - mContentRect.top;
        mTransX = focusX - (focusX - mTransX) * (newScaleX / mScaleX);
        mTransY = focusY - (focusY - mTransY) * (newScaleY / mScaleY);
        mScaleX = newScaleX;
        mScaleY = newScaleY;
        limitTranslation();
    }

    public void translate(float dX, float dY) {
        mTransX += dX;
        mTransY += dY;
        limitTranslation();
    }

    public void setTransX(float transX) {
        mTransX = transX;
        limitTranslation();
    }

    /**
     * Drops any zoom.
     */
    public void fitScreen() {
        mScaleX = 1f;
        mScaleY = 1f;
        mTransX = 0f;
        mTransY = 0f;
    }

    /**
     * Keeps the x scale within the given bounds (and both scales at 1 or more).
     */
    public void limitScaleX(float minScaleX, float maxScaleX) {
        mScaleX = Math.max(Math.max(1f, minScaleX), Math.min(mScaleX, maxScaleX));
        mScaleY = Math.max(1f, mScaleY);
        limitTranslation();
    }

    private void limitTranslation() {
        float minTransX = -mContentRect.width() * (mScaleX - 1f);
        float minTransY = -mContentRect.height() * (mScaleY - 1f);
        mTransX = Math.min(0f, Math.max(minTransX, mTransX));
        mTransY = Math.min(0f, Math.max(minTransY, mTransY));
    }
}
