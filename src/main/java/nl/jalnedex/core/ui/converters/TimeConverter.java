/*
 * Turns a number of seconds into an HH:mm:ss string by splitting it into hours, minutes and
 * seconds, setting them on a fixed calendar day and formatting that time of day.
 */
package nl.jalnedex.core.ui.converters;

import com.bindroid.ValueConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeConverter extends ValueConverter {

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        // The source is parsed from its string form, so any object whose toString is a whole
        // number works; 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
        long value = Long.parseLong(sourceValue.toString());

        long seconds = value;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;

        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, 0, 1, (int)hours, (int)minutes, (int)seconds);
        Date fakeDate = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        return sdf.format(fakeDate);
    }
}
