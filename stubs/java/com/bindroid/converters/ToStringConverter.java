// Stand-in for Bindroid's ToStringConverter (com.bindroid.converters): formats the source value as text.
package com.bindroid.converters;

import com.bindroid.ValueConverter;

public class ToStringConverter extends ValueConverter {
    private final String mFormat;

    public ToStringConverter() {
        this("%s");
    }

    /**
     * @param format String.format pattern with one argument, the source value
     */
    public ToStringConverter(String format) {
        mFormat = format;
    }

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        return String.format(mFormat, sourceValue);
    }
}
