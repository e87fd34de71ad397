/*
 * Builds Gson instances that read and write java.util.Date in the "/Date(millis)/" form;
 * CacheManager uses createGson for all its JSON parsing. Each createGson call makes a new builder
 * and a new Gson.
 */
package nl.sybelix.common.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsonHelper {

    public GsonBuilder getDefaultBuilder() {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Date.class, new NetDateTimeAdapter());

        return builder;
    }

    public Gson createGson() {
        return getDefaultBuilder().create();
    }

    class NetDateTimeAdapter extends TypeAdapter<Date> {

        @Override
        public Date read(JsonReader reader) throws IOException {

            Date result = null;

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else {
                String string = reader.nextString();
                // Keep only the signed millis, e.g. of "/Date(millis)/" or "/Date(millis+offset)/"
                Matcher matcher = Pattern.compile("-?\\d+").matcher(string);
                // Only the first signed digit run counts, so "/Date(1400000000000+0200)/" yields
                // 1400000000000 and the offset is ignored; a string with no digits leaves null.
                string = matcher.find() ? matcher.group() : "";
                if (!TextUtils.isEmpty(string)) {
                    try {
                        // A digit run too long for a long throws NumberFormatException, which
                        // leaves null.
                        result = new Date(Long.parseLong(string));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return result;
        }

        @Override
        public void write(JsonWriter writer, Date date) throws IOException {
            if (date == null) {
                Log.e("GsonHelper", "Date value in write(...) is null");
                writer.value("null");
            } else {
                // Writes the same wrapper form that read() accepts, so a date round-trips by its
                // millisecond value.
                writer.value("/Date(" + String.valueOf(date.getTime()) + ")/");
            }
        }
    }
}
