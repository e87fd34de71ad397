/*
 * Lays out three NumberPicker wheels in a horizontal row with ":" labels between them, each value
 * shown as two digits. setCalender copies hour, minute and second from a Calendar onto the wheels.
 * getCalendar reads them back as the current date with that time. getDuurInSecondes reads them
 * back as a total in seconds.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Wheels for hours, minutes and seconds. Only HOUR_OF_DAY, MINUTE and SECOND of the Calendar are
 * used; the date part has no meaning.
 */
public class TimeWithSecondsPicker extends LinearLayout {

    /**
     * Told the picked time once the user sets it.
     */
    public interface TimeWatcher {
        /**
         * Receives hour 0-23 and minute and seconds 0-59, as read from the wheels.
         */
        void onTimeChanged(int hour, int minute, int seconds);
    }

    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Pads to two digits, so 5 shows as 05. The digits follow the default locale, because
            // no locale is given.
            return String.format("%02d", value);
        }
    };

    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private final NumberPicker mSeconds;

    public TimeWithSecondsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Children are added in call order, which gives hours, separator, minutes, separator,
        // seconds from left to right.
        mHours = addWheel(context, 23);
        addSeparator(context);
        mMinutes = addWheel(context, 59);
        addSeparator(context);
        mSeconds = addWheel(context, 59);
    }

    private NumberPicker addWheel(Context context, int max) {
        NumberPicker wheel = new NumberPicker(context);
        // Each wheel starts at 0, so hours run 0-23 and minutes and seconds 0-59.
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setFormatter(TWO_DIGITS);
        addView(wheel);
        return wheel;
    }

    private void addSeparator(Context context) {
        TextView separator = new TextView(context);
        separator.setText(":");
        addView(separator);
    }

    public void setCalender(Calendar calendar) {
        // Calendar's HOUR_OF_DAY, MINUTE and SECOND fields fall inside these wheels' ranges.
        mHours.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        mMinutes.setValue(calendar.get(Calendar.MINUTE));
        mSeconds.setValue(calendar.get(Calendar.SECOND));
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mHours.getValue());
        calendar.set(Calendar.MINUTE, mMinutes.getValue());
        calendar.set(Calendar.SECOND, mSeconds.getValue());
        // Zeroes the milliseconds, which getInstance would otherwise take from the current clock.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The picked time in seconds, e.g. 1:05:30 gives 3930.
     */
    public int getDuurInSecondes() {
        // The largest result is 86399, for 23:59:59.
        return mHours.getValue() * 3600 + mMinutes.getValue() * 60 + mSeconds.getValue();
    }
}
