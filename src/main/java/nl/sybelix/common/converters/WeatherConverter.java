/*
 * Converts Celsius to Fahrenheit, rounded: 20 gives 20*1.8+32 = 68.
 */
package nl.sybelix.common.converters;

public class WeatherConverter {
    public static long CelciusToFahrenheit(int celsiusValue) { return Math.round(celsiusValue * 1.8 + 32); }
}
