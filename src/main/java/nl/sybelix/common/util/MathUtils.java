/*
 * Rounding helpers: both round overloads go to the nearest whole number, and roundWithDecimals
 * scales by ten to the power decimals, rounds, then divides back.
 */
package nl.sybelix.common.util;

public class MathUtils {

    public static int round(float value) {
        return Math.round(value);
    }

    public static int round(double value) {
        return (int) Math.round(value);
    }

    /**
     * For example roundWithDecimals(52.0907449, 5) gives 52.09074.
     */
    public static double roundWithDecimals(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        // For example value 1.25 with decimals 1 gives factor 10, Math.round(12.5) gives 13, and
        // 13 / 10 gives 1.3.
        return Math.round(value * factor) / factor;
    }
}
