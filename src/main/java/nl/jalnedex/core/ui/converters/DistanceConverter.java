package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.text.DecimalFormat;

/**
 * Formats a number of meters as kilometers with two decimals; a Float target (the distance
 * picker) gets the kilometers as a number, and its edits come back as meters.
 */
public class DistanceConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        float distanceInMeters = ((Number) sourceValue).floatValue();
        if (targetType == Float.class) {
            return Math.round(distanceInMeters / 10) / 100f;
        }

        // Convert to km
        DecimalFormat df = new DecimalFormat("0.00");

        // Example: 1234 m gives 1.234 km, shown as "1.23".
        return df.format((distanceInMeters / 1000.0f));
    }

    @Override
    public Object convertToSource(Object targetValue, Class<?> sourceType) {
        return ((Float) targetValue) * 1000;
    }
}
