/*
 * Fills {key} placeholders in a text with values added through with(), which returns the formatter
 * for chaining. format() and toString() build the result anew on each call. Unknown keys stay as
 * written, and each value is inserted as its string form. An unclosed brace copies the rest of the
 * text unchanged.
 */
package nl.sybelix.common;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringFormatter {

    private final String format;

    /**
     * Keys keep their insertion order; adding the same key again replaces its value.
     */
    private final Map<String, Object> tags =  new LinkedHashMap<String, Object>();

    private StringFormatter(final String format) {
        this.format = format;
    }

    public static StringFormatter from(final String format) {
        return new StringFormatter(format);
    }

    public static StringFormatter fromResource(final Context context, final int resourceId) {
        return new StringFormatter(context.getString(resourceId));
    }

    public StringFormatter with(final String key, final Object value) {
        this.tags.put(key, value);
        return this;
    }

    public String format() {
        StringBuffer sb = new StringBuffer();
        char[] strArray = format.toCharArray();
        int i = 0;
        // The loop stops one character short of the end; a final character it did not consume is
        // appended below, so "a{" stays "a{".
        while (i < strArray.length - 1) {
            if (strArray[i] == '{') {
                int begin = ++i;
                while (i < strArray.length && strArray[i] != '}') {
                    i++;
                }
                // No closing brace was found: for "a{b" the text from the brace on, "{b", is
                // appended and scanning ends.
                if (i == strArray.length) {
                    sb.append(format.substring(begin - 1));
                    break;
                }
                String tag = format.substring(begin, i++);
                if (tags.containsKey(tag)) {
                    sb.append(tags.get(tag));
                } else {
                    sb.append("{" + tag + "}");
                }
            }
            else {
                sb.append(strArray[i++]);
            }
        }
        if (i < strArray.length) {
            sb.append(strArray[i]);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return format();
    }

}
