/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.data;

/**
 * A point with a bubble size.
 */
public class BubbleEntry extends Entry {
    private final float mSize;

    public BubbleEntry(float x, float y, float size) {
        super(x, y);
        mSize = size;
    }

    public float getSize() {
        return mSize;
    }
}
