/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import java.util.List;

/**
 * Entries drawn as bubbles. With size normalizing on, sizes are taken relative to the set's largest.
 */
public class BubbleDataSet extends DataSet<BubbleEntry> implements IBubbleDataSet {
    private boolean mNormalizeSize = true;

    public BubbleDataSet(List<BubbleEntry> entries, String label) {
        super(entries, label);
    }

    public void setNormalizeSizeEnabled(boolean enabled) {
        mNormalizeSize = enabled;
    }

    @Override
    public boolean isNormalizeSizeEnabled() {
        return mNormalizeSize;
    }

    @Override
    public float getMaxSize() {
        float max = 0f;
        for (BubbleEntry entry : mEntries) {
            max = Math.max(max, entry.getSize());
        }
        return max;
    }
}
