// Stand-in for Bindroid's ValueConverter (com.bindroid): converts a bound value in each direction.
package com.bindroid;

/**
 * Without an override the value passes unchanged.
 */
public class ValueConverter {
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        return sourceValue;
    }

    public Object convertToSource(Object targetValue, Class<?> sourceType) {
        return targetValue;
    }
}
