package nl.jalnedex.bindroid.converters;

import com.bindroid.ValueConverter;

/**
 * Converts an int value to the match string when it equals the given value,
 * otherwise to the no-match string ("" for null or non-int values).
 */
public class IntToStringConverter extends ValueConverter {
    private final int mVisibleValue;
    private final String mMatch;
    private final String mNoMatch;

    public IntToStringConverter() {
        // With these defaults every input converts to "".
        this(1, "", "");
    }

    public IntToStringConverter(int visibleValue, String match, String noMatch) {
        mVisibleValue = visibleValue;
        mMatch = match;
        mNoMatch = noMatch;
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
        // Null and non-Integer values give "" rather than mNoMatch. With (2, "yes", "no"), 2 gives
        // "yes", 3 gives "no" and the String "2" gives "".
        return value == null ? "" :
                value instanceof Integer ? (Integer) value == mVisibleValue ? mMatch : mNoMatch : "";
    }
}
