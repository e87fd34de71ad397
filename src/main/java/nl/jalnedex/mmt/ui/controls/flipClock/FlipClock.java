/*
 * Countdown display of nine image slots: three day digits and two each for hours, minutes and
 * seconds, each shown as a flip animation resource. On each tick the digit array is turned into
 * one resource per slot. Only slots whose resource changed since the previous tick get the new
 * image and a posted animation start. When the countdown ends, the countdown view is hidden.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import nl.jalnedex.mmt.R;

public class FlipClock extends BaseLinearLayoutClock {

    /**
     * Maps a digit to the animation that flips onto it from the digit before, with 0 reached from
     * 9.
     */
    public static final Map<Integer, Integer> mod10DigitToDrawable = new HashMap<Integer, Integer>();

    static {
        mod10DigitToDrawable.put(0, R.anim.flip_9_0);
        mod10DigitToDrawable.put(1, R.anim.flip_0_1);
        mod10DigitToDrawable.put(2, R.anim.flip_1_2);
        mod10DigitToDrawable.put(3, R.anim.flip_2_3);
        mod10DigitToDrawable.put(4, R.anim.flip_3_4);
        mod10DigitToDrawable.put(5, R.anim.flip_4_5);
        mod10DigitToDrawable.put(6, R.anim.flip_5_6);
        mod10DigitToDrawable.put(7, R.anim.flip_6_7);
        mod10DigitToDrawable.put(8, R.anim.flip_7_8);
        mod10DigitToDrawable.put(9, R.anim.flip_8_9);
    }

    /**
     * Resources chosen on the previous tick, indexed like the slots; it stays null until the first
     * tick, which makes every slot update.
     */
    private int mLastUsedAnimation[];

    /**
     * Input and output share indices 0–8. Every digit must be 0–9, since other keys return null
     * from the map and fail when unboxed.
     */
    public static int[] getCountdownDrawables(int[] durationAnimation) {
        int[] val = new int[]{
                getDayDrawable(durationAnimation[0]),
                getDayDrawable(durationAnimation[1]),
                getDayDrawable(durationAnimation[2]),

                getHour0Drawable(false, durationAnimation[3]),
                getHour1Drawable(false, durationAnimation[3], durationAnimation[4]),

                getMinute0Drawable(durationAnimation[5]),
                mod10DigitToDrawable.get(durationAnimation[6]),

                getMinute0Drawable(durationAnimation[7]),
                mod10DigitToDrawable.get(durationAnimation[8])

        };

        return val;
    }

    public static int getDayDrawable(int val) {
        return mod10DigitToDrawable.get(val);
    }

    /**
     * A tens-of-hours 0 uses flip_1_0 outside 24-hour mode and flip_2_0 in it; the countdown
     * always passes false.
     */
    public static int getHour0Drawable(boolean is24HourFormat, int val) {
        return is24HourFormat && val == 0 ? R.anim.flip_2_0 : !is24HourFormat && val == 0 ? R.anim.flip_1_0 : mod10DigitToDrawable.get(val);
    }

    public static int getHour1Drawable(boolean is24HourFormat, int hour0, int val) {

        // In 12-hour mode, a units digit 1 after a tens digit 0 uses flip_2_1; in 24-hour mode,
        // any units 0 uses flip_3_0.
        return is24HourFormat && val == 0 ? R.anim.flip_3_0 : (!is24HourFormat && hour0 == 0 && val == 1 ? R.anim.flip_2_1 : mod10DigitToDrawable.get(val));
    }

    public static int getMinute0Drawable(int val) {
        // Used for the tens of both minutes and seconds: 0 maps to flip_5_0 instead of the map's
        // flip_9_0.
        return val == 0 ? R.anim.flip_5_0 : mod10DigitToDrawable.get(val);
    }

    private ImageView day0;
    private ImageView day1;
    private ImageView day2;

    private ImageView hour0;
    private ImageView hour1;

    private ImageView minute0;
    private ImageView minute1;

    private ImageView second0;
    private ImageView second1;

    public FlipClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout to the clock, and the slot fields below
        // are then looked up in it.
        View layout1 = inflater.inflate(R.layout.control_flipclock, this);

        day0 = (ImageView) layout1.findViewById(R.id.dcDay0);
        day1 = (ImageView) layout1.findViewById(R.id.dcDay1);
        day2 = (ImageView) layout1.findViewById(R.id.dcDay2);

        hour0 = (ImageView) layout1.findViewById(R.id.dcHour0);
        hour1 = (ImageView) layout1.findViewById(R.id.dcHour1);

        minute0 = (ImageView) layout1.findViewById(R.id.dcMinute0);
        minute1 = (ImageView) layout1.findViewById(R.id.dcMinute1);

        second0 = (ImageView) layout1.findViewById(R.id.dcSecond0);
        second1 = (ImageView) layout1.findViewById(R.id.dcSecond1);
    }

    @Override
    public void handleCountdownChanged(int[] timeLeft) {
        int[] drawables = getCountdownDrawables(timeLeft);
        try {
            // Example: seconds going from 10 to 09 change the tens resource from flip_0_1 to
            // flip_5_0 and the units resource from flip_9_0 to flip_8_9. Both slots animate, while
            // unchanged day, hour and minute slots are left alone.
            if (mLastUsedAnimation == null || mLastUsedAnimation[0] != drawables[0]) {
                day0.setImageResource(drawables[0]);
                startAnimation(day0);
            }
            if (mLastUsedAnimation == null || mLastUsedAnimation[1] != drawables[1]) {
                day1.setImageResource(drawables[1]);
                startAnimation(day1);
            }
            if (mLastUsedAnimation == null || mLastUsedAnimation[2] != drawables[2]) {
                day2.setImageResource(drawables[2]);
                startAnimation(day2);
            }
            if (mLastUsedAnimation == null || mLastUsedAnimation[3] != drawables[3]) {
                hour0.setImageResource(drawables[3]);
                startAnimation(hour0);
            }
            if (mLastUsedAnimation == null || mLastUsedAnimation[4] != drawables[4]) {
                hour1.setImageResource(drawables[4]);
                startAnimation(hour1);
            }
            if (mLastUsedAnimation == null || mLastUsedAnimation[5] != drawables[5]) {
                minute0.setImageResource(drawables[5]);
                startAnimation(minute0);
            }

            if (mLastUsedAnimation == null || mLastUsedAnimation[6] != drawables[6]) {
                minute1.setImageResource(drawables[6]);
                startAnimation(minute1);
            }

            if (mLastUsedAnimation == null || mLastUsedAnimation[7] != drawables[7]) {
                second0.setImageResource(drawables[7]);
                startAnimation(second0);
            }

            if (mLastUsedAnimation == null || mLastUsedAnimation[8] != drawables[8]) {
                second1.setImageResource(drawables[8]);
                startAnimation(second1);
            }
        } catch (Exception e) {
        }
        // Stored after the try block whatever happened inside it, so a slot skipped by an
        // exception refreshes only when its resource changes again.
        mLastUsedAnimation = drawables;
    }

    @Override
    public void handleCountdownFinished() {
        // Hides the view with this id found within the clock's own layout.
        findViewById(R.id.countdown_timer).setVisibility(GONE);
    }

    private void startAnimation(final ImageView iv) {
        // Posting defers start to a later pass of the view's message queue, after the new image
        // resource is set; the drawable must be an AnimationDrawable or the cast fails.
        iv.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable frameAnimation =
                        (AnimationDrawable) iv
                                .getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        });
    }
}
