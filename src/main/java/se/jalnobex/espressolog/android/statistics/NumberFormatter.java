/*
 * Rounds doubles to a given number of decimals through BigDecimal with half-up rounding, two
 * places by default, so 2.345 becomes 2.35.
 */
package se.jalnobex.espressolog.android.statistics;

import java.math.BigDecimal;

public class NumberFormatter {

    private NumberFormatter(){}

    public static double round(double value) {
        return round(value, 2);
    }

    public static double round(double value, int decimals) {
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
