package nl.jalnedex.bindroid.converters;

import android.view.View;

import com.bindroid.ValueConverter;

public class IntToVisibilityConverter extends ValueConverter {
    private final int mVisibleValue;

    public IntToVisibilityConverter() {
        this(1);
    }

    public IntToVisibilityConverter(int visibleValue) {
        mVisibleValue = visibleValue;
    }

    /**
     * Convert the target object back to a source object.
     *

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
     *
     * @param value the source value to convert
     * @param targetType
     * @return the converted value
     */
    @Override
    public Object convertToTarget(Object value, Class<?> targetType) {
        // Only an Integer equal to mVisibleValue shows the view; null, non-Integer values and
        // every other number give GONE. With the default 1, 1 gives VISIBLE and 0 gives GONE.
        return value == null ? View.GONE :
                value instanceof Integer ? (Integer) value == mVisibleValue ? View.VISIBLE : View.GONE : View.GONE;
    }
}
