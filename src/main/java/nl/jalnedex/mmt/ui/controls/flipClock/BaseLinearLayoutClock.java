/*
 * Base clock layout that owns a countdown helper and passes itself as the helper's listener, so
 * subclasses receive the digit and finish callbacks. It forwards the target date, stops ticking on
 * detach and resumes on attach.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Date;

public abstract class BaseLinearLayoutClock extends LinearLayout implements CountdownHelper.onCountdownChangedListener {

    private final CountdownHelper countdownHelper;

    public BaseLinearLayoutClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        countdownHelper = new CountdownHelper(context, this);
    }

    public void setDate(Date date) {
        countdownHelper.settDate(date);
    }

    /**
     * The countdown ticks only while the clock is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countdownHelper.restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before super, so no further tick reaches the view once it leaves the window.
        countdownHelper.cancel();
        super.onDetachedFromWindow();
    }
}
