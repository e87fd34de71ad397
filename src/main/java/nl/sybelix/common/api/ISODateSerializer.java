/*
 * Gson adapter that turns ISO-8601 style strings with a UTC offset into Date, and formats Date
 * back into the same pattern. Parsing normalizes the offset and tries the fixed pattern first. If
 * that fails, it reads every digit of the string as epoch milliseconds. Both directions use one
 * SimpleDateFormat per instance.
 */
package nl.sybelix.common.api;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.util.DateUtil;

public class ISODateSerializer implements JsonDeserializer, JsonSerializer<Date> {

    /**
     * No time zone is set, so formatting uses the JVM default zone and the written offset follows
     * the device setting; Locale.US keeps the digits ASCII.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        Date returnDate = null;
        String asString = json.getAsString();
        asString = DateUtil.tryRemoveMillisFromString(asString);
        // A literal "Z" or a "+02:00" style offset is rewritten to the "+0000" form the pattern reads.
        asString = asString.replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
        boolean isSerialized = false;
        try {
            returnDate = format.parse(asString);
            isSerialized = true;
        } catch (Exception ignored) {
        }
        // Fallback for values the pattern rejects: every non-digit is dropped, so
        // "/Date(1400000000000)/" becomes 1400000000000 milliseconds; an empty or too-long digit
        // string leaves null.
        if (!isSerialized) {
            String string = asString.replaceAll("[^0-9]", "");
            if (!TextUtils.isEmpty(string)) {
                try {
                    returnDate = new Date(Long.parseLong(string));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return returnDate;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Output takes the form "yyyy-MM-ddTHH:mm:ss+0200", with the offset of the default zone.
        return new JsonPrimitive(format.format(src));
    }

}
