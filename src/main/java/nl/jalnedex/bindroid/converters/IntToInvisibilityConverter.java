package nl.jalnedex.bindroid.converters;

import android.view.View;

import com.bindroid.ValueConverter;

public class IntToInvisibilityConverter extends ValueConverter {
    private final int mInvisibleValue;

    public IntToInvisibilityConverter() {
        this(1);
    }

    public IntToInvisibilityConverter(int invisibleValue) {
        mInvisibleValue = invisibleValue;
    }

    /**
     * Convert the target object back to a source object.
     *
     * @param value the target value to convert back
     * @return the converted value
     */
    @Override
    public Object convertToSource(Object value, Class<?> sourceType) {
        return super.convertToSource(value, sourceType);
    }

    /**
     * Convert the source object to a target object.
     *
     * @param value      the source value to convert
     * @param targetType
     * @return the converted value
     */
    @Override
    public Object convertToTarget(Object value, Class<?> targetType) {
        // Only an Integer different from mInvisibleValue shows the view; null, non-Integer values
        // and mInvisibleValue itself give GONE. With the default 1, 0 gives VISIBLE and 1 gives
        // GONE.
        return value == null ? View.GONE :
                value instanceof Integer ? (Integer) value != mInvisibleValue ? View.VISIBLE : View.GONE : View.GONE;
    }
}
