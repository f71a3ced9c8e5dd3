/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

/**
 * A text drawn on the chart: at the position that was set (in pixels), or else at the bottom right.
 */
public class Description extends ComponentBase {
    private String mText = "";
    private Paint.Align mTextAlign = Paint.Align.RIGHT;
    private boolean mHasPosition = false;
    private float mPositionX;
    private float mPositionY;

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTextAlign(Paint.Align align) {
        mTextAlign = align;
    }

    public Paint.Align getTextAlign() {
        return mTextAlign;
    }

    public void setPosition(float x, float y) {
        mHasPosition = true;
        mPositionX = x;
        mPositionY = y;
    }

    public boolean hasPosition() {
        return mHasPosition;
    }

    public float getPositionX() {
        return mPositionX;
    }

    public float getPositionY() {
        return mPositionY;
    }
}
