package nl.jalnedex.bindroid.converters;

import android.view.View;

import com.bindroid.ValueConverter;

public class VisibilityConverter extends ValueConverter {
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
     * @param value the source value to convert
     * @param targetType
     * @return the converted value
     */
    @Override
    public Object convertToTarget(Object value, Class<?> targetType) {
        // Hides only null and the empty string; non-String objects and whitespace strings such as
        // " " show the view.
        return value == null ? View.GONE :
               value instanceof String ? ((String)value).length() == 0 ? View.GONE : View.VISIBLE : View.VISIBLE;
    }
}
