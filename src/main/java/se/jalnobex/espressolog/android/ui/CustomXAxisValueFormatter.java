/*
 * Turns an x-axis index into elapsed time: the value picks an entry from a list of times, the
 * reference is subtracted, and the difference in seconds is formatted by StringHelper.
 */
package se.jalnobex.espressolog.android.ui;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.StringHelper;

public class CustomXAxisValueFormatter extends ValueFormatter {
    private static final String TAG = CustomXAxisValueFormatter.class.getSimpleName();

    private ArrayList<Long> mValues;
    private long mReference;

    public CustomXAxisValueFormatter(ArrayList<Long> values, long reference) {
        mValues = values;
        mReference = reference;
    }

    @Override
    public String getFormattedValue(float value) {
        // Fractional values truncate to an index, so 2.7 uses entry 2. With entries 5000 and 65000
        // and a reference of 5000, value 1 gives 60 seconds.
        if (!mValues.isEmpty() && value < mValues.size()) {
            return StringHelper.timeFormattedSeconds((int) ((mValues.get((int) value) - mReference) / 1000));
        }
        // An empty list or an out-of-range index falls back to the number rounded to a whole, so
        // 3.6 prints 4.
        return String.format("%.0f", value);
    }

}
