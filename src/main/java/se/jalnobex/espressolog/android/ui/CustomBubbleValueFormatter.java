/*
 * Formats Y axis labels as the value divided by 1000 with no decimals, optionally after rounding
 * the value up to a multiple of a given step; labels on other axes fall back to the library's
 * default formatting.
 */
package se.jalnobex.espressolog.android.ui;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class CustomBubbleValueFormatter extends ValueFormatter {
    @SuppressWarnings("unused")
    private static final String TAG = "CustomBubbleValueFormatter";
    private Integer mRoundToNearest;

    /**
     * A null step leaves rounding switched off.
     */
    public CustomBubbleValueFormatter(Integer roundToNearest) {
        if (roundToNearest != null) {
            mRoundToNearest = roundToNearest;
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        if (axis instanceof YAxis) {
            if (mRoundToNearest != null) {
                return String.format("%.0f", roundToNearestInteger(value, mRoundToNearest)/1000f);
            } else {
                return String.format("%.0f", value/1000f);
            }
        } else {
            return super.getAxisLabel(value, axis);
        }
    }

    private int roundToNearestInteger(float value, int roundTo) {
        int intValue = (int)value;

        // Truncates to int, then adds the step minus one before integer division so non-negative
        // values round up: 2345.7 with step 1000 becomes 2345, then 3344 / 1000 * 1000 = 3000,
        // shown as 3.
        intValue = (intValue + (roundTo - 1)) / roundTo * roundTo;      // Shorthand without Math.round(double)
        return intValue;
    }
}
