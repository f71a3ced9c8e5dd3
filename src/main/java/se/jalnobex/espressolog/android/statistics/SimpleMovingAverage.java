/*
 * Computes a simple moving average over an array, rounding each average to two decimals, and keeps
 * the result on the instance so that getSMA returns it after calculate has run, or null before.
 */
package se.jalnobex.espressolog.android.statistics;

import java.util.Arrays;

public class SimpleMovingAverage {

    private double[] results;

    public SimpleMovingAverage calculate(double[] values, int period) throws Exception {

        if (values.length < period) {
            throw new Exception("Not enough data points, given data size less then the indicated period");
        }

        // The first period-1 slots are never written and stay 0.0, so values {1,2,3,4} with period
        // 2 give {0, 1.5, 2.5, 3.5}.
        results = new double[values.length];

        // Each average is stored at the index of the last value in its window
        for (int i = 0, l = values.length - period; i <= l; i++) {
            results[i + period - 1] = NumberFormatter.round(Arrays.stream(Arrays.copyOfRange(values, i, i + period))
                    .sum() / period);
        }

        return this;
    }

    public double[] getSMA() {
        return results;
    }
}
