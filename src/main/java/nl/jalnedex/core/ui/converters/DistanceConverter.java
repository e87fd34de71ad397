package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.text.DecimalFormat;

/**
 * Formats a whole number of meters as kilometers with two decimals.
 */
public class DistanceConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        int distanceInMeters = (Integer)sourceValue;

        // Convert to km
        DecimalFormat df = new DecimalFormat("0.00");

        // Example: 1234 m gives 1.234 km, shown as "1.23".
        return df.format((distanceInMeters / 1000.0f));
    }
}
