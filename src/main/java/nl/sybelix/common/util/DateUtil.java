package nl.sybelix.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.sybelix.common.R;

public class DateUtil {

    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * Drops a fraction of a second, so "2015-05-12T10:00:00.123+0200" becomes
     * "2015-05-12T10:00:00+0200". Strings without one come back unchanged.
     */
    public static String tryRemoveMillisFromString(String date) {
        return date.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
    }

    public static boolean areDatesOnSameDay(Date date1, Date date2) {
        return startOfDay(date1) == startOfDay(date2);
    }

    public static boolean isDayBeforeToday(Date date) {
        return startOfDay(date) < startOfDay(new Date());
    }

    public static boolean isDayAfterToday(Date date) {
        return startOfDay(date) > startOfDay(new Date());
    }

    public static String formatSimpleDate(Date date, Locale locale) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
    }

    public static Date addDaysToDate(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * The time format the user picked on the device (12 or 24 hour).
     */
    public static DateFormat getDeviceTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * For example 3725 seconds give "1h 2m 5s" (units from the core_time_*_short strings); zero
     * parts are left out.
     */
    public static String remainingTimeString(Context context, int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0)
            sb.append(hours).append(context.getString(R.string.core_time_hour_short)).append(' ');
        if (minutes > 0)
            sb.append(minutes).append(context.getString(R.string.core_time_minute_short)).append(' ');
        if (seconds % 60 > 0 || sb.length() == 0)
            sb.append(seconds % 60).append(context.getString(R.string.core_time_second_short));
        return sb.toString().trim();
    }

    /**
     * Index 0 holds the whole days from "from" to "to", index 1 the hours left over. Both are
     * negative when "to" lies before "from".
     */
    public static long[] calculateDiffInDaysAndHours(Date from, Date to) {
        long diff = to.getTime() - from.getTime();
        return new long[]{diff / DAY, (diff % DAY) / HOUR};
    }

    public static long getDateDiffInMinutes(Date from, Date to) {
        return (to.getTime() - from.getTime()) / MINUTE;
    }

    public static long getDateDiffInSeconds(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 1000;
    }

    public static long startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
