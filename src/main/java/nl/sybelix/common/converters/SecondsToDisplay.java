/*
 * Formats a count of seconds as clock text by splitting it into hours, minutes and seconds and
 * printing them from a Calendar.
 */
package nl.sybelix.common.converters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SecondsToDisplay {
    
    public static String secondesToDisplay(long input, boolean alwaysShowHours) {
        long seconds = input;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;

        Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, (int) hours, (int) minutes, (int) seconds);
        Date d = cal.getTime();
        // 3725 gives 01:02:05, and 125 gives 02:05 unless hours are forced; HH is the hour of day,
        // so 25 hours prints as 01.
        return !alwaysShowHours && hours <= 0 ? new SimpleDateFormat("mm:ss").format(d) : new SimpleDateFormat("HH:mm:ss").format(d);
    }
}
