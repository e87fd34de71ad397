/*
 * Null-tolerant string checks: isUrl first rejects null or empty input, then requires the whole
 * string, not just a part, to match Android's web URL pattern.
 */
package nl.sybelix.common.util;

import android.util.Patterns;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean isUrl(String value) {
        return isNotNullOrEmpty(value) && Patterns.WEB_URL.matcher(value).matches();
    }
}
