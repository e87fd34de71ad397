/*
 * Runs a one-second countdown toward a target date and reports each tick to a listener as nine
 * digits: three for days and two each for hours, minutes and seconds. Setting the date starts the
 * countdown at once. cancel drops the timer but keeps the date, and restart rebuilds the timer for
 * the time still remaining. A finish callback fires when the timer ends.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import android.content.Context;
import android.os.CountDownTimer;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CountdownHelper {
    private final onCountdownChangedListener mListener;
    private Date tDate;
    private CountDownTimer mCountDownTimer;

    public CountdownHelper(Context context, onCountdownChangedListener listener) {
        mListener = listener;
    }

    /**
     * Init countdown timer
     */
    public void init() {
        // Stop a previously started countdown before starting a new one
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        Date cdate = new Date(System.currentTimeMillis());
        // The remaining time is recomputed from now on every call, so a restart resumes at the
        // true time left; tDate must be set first.
        long mInitialTime = tDate.getTime() - cdate.getTime();
        mCountDownTimer = new CountDownTimer(mInitialTime, 1000) {

            StringBuilder time = new StringBuilder();
            // This array is reused on every tick, so a listener that keeps it sees later values
            // written into it.
            int[] ints = new int[9];

            @Override
            public void onFinish() {
                mListener.handleCountdownFinished();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                time.setLength(0);
                // Example: 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, and produces
                // 0,0,1,0,1,0,1,0,1.
                int days = (int) Math.floor(millisUntilFinished / 86400000);
                int hours = (int) Math.floor(millisUntilFinished / 3600000) % 24;
                int minutes = (int) Math.floor(millisUntilFinished / 60000) % 60;
                int seconds = (int) Math.floor(millisUntilFinished / 1000) % 60;

                List<Integer> splitDays = digits(days);
                // Left-pads with zeros to three day digits; zero days gives an empty list and
                // therefore 0,0,0.
                while (splitDays.size() < 3) {
                    splitDays.add(0, 0);
                }

                ints[0] = splitDays.get(0);
                ints[1] = splitDays.get(1);
                ints[2] = splitDays.get(2);

                ints[3] = hours / 10;
                ints[4] = hours % 10;

                ints[5] = minutes / 10;
                ints[6] = minutes % 10;

                ints[7] = seconds / 10;
                ints[8] = seconds % 10;

                mListener.handleCountdownChanged(ints);

            }
        }.start();
    }

    /**
     * Returns the decimal digits of the absolute value, most significant first; 0 gives an empty
     * list.
     */
    private List<Integer> digits(int i) {
        if (i < 0) {
            i = -i;
        }
        List<Integer> digits = new LinkedList<Integer>();
        while (i > 0) {
            digits.add(0, i % 10);
            i /= 10;
        }
        return digits;
    }

    /**
     * Stops the ticking; restart goes on towards the same date.
     */
    public void cancel() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Starts a countdown stopped by cancel again. Does nothing while one runs or before a date is set.
     */
    public void restart() {
        if (mCountDownTimer == null && tDate != null) {
            init();
        }
    }

    public void settDate(Date tDate) {
        this.tDate = tDate;
        init();
    }

    public interface onCountdownChangedListener {
        void handleCountdownFinished();

        void handleCountdownChanged(int[] timeLeft);
    }
}
