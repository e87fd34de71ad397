package nl.jalnedex.mmt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeConverter {

    /**
     * The moment as ISO 8601 in UTC, for example "2015-10-18T08:30:00Z"; the live API takes it as
     * the time to give positions for.
     */
    public static String TimeInUtcText(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
