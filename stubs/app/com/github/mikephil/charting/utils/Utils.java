/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Unit conversion for chart sizes.
 */
public final class Utils {

    private Utils() {}

    /**
     * Converts density-independent pixels to pixels with the display density of the system.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
