/*
 * Formats chart axis labels as whole numbers rounded to a multiple of the step given at
 * construction.
 */
package se.jalnobex.espressolog.android.ui;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class CustomRightAxisValueFormatter extends ValueFormatter {
    private int mRoundToNearest;
    private static final String TAG = "CustomXAxisValueFormatter";

    public CustomRightAxisValueFormatter(int roundToNearest) {
        mRoundToNearest = roundToNearest;
    }

    @Override
    public String getFormattedValue(float v) {
        return String.valueOf(roundToNearestInteger(v, mRoundToNearest));
    }

    /**
     * Truncates toward zero, then for non-negative v rounds up to the step: v 23.7 with step 5
     * gives (23+4)/5*5 = 25.
     */
    private int roundToNearestInteger(float v, int roundToNearest) {
        return (((int)v + (roundToNearest - 1)) / roundToNearest) * roundToNearest;
    }

    private float roundToNearestFraction(float v, float roundToNearest) {
        return Math.round(v * (1.0f / roundToNearest)) / (1.0f / roundToNearest);
    }
}
