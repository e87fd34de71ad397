/*
 * Covers two sides of FlipClock. One test checks how getCountdownDrawables picks a digit's flip
 * animation from a nine-digit countdown array. The other checks that the seconds digit changes
 * only while the clock is attached to a window. The main looper is advanced by hand, so ticks
 * happen only as simulated time is idled.
 */
package nl.jalnedex.mmt.ui.controls.flipClock;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Date;

import nl.jalnedex.mmt.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlipClockTest {

    @Test
    public void hourOneAfterTensZeroFlipsFromTwo() {
        // 0 days, 01:00:00 left: the hours' units digit comes from 2 (12-hour clock wrap).
        int[] anims = FlipClock.getCountdownDrawables(new int[]{0, 0, 0, 0, 1, 0, 0, 0, 0});
        assertEquals(R.anim.flip_2_1, anims[4]);
        // With the hours' tens digit at 1 (11 hours left), the units digit flips up from 0 instead
        // of 2.
        assertEquals(R.anim.flip_0_1, FlipClock.getCountdownDrawables(new int[]{0, 0, 0, 1, 1, 0, 0, 0, 0})[4]);
    }

    /** The clock ticks while it is on screen, stops when it is taken off, and goes on when it is back. */
    @Test
    public void ticksOnlyWhileShown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        FlipClock clock = new FlipClock(activity, null);
        root.addView(clock);
        // The target is 30 hours ahead, so the countdown stays positive through the few simulated
        // seconds the test advances.
        clock.setDate(new Date(System.currentTimeMillis() + 30 * 3600000L));
        ImageView seconds = (ImageView) clock.findViewById(R.id.dcSecond1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(1500));

        Drawable shown = seconds.getDrawable();
        root.removeView(clock);
        looper.idleFor(Duration.ofSeconds(3));
        // After three detached seconds the image must still be the same Drawable object, so no
        // tick replaced it.
        assertSame(shown, seconds.getDrawable());

        root.addView(clock);
        // Runs whatever re-attaching posted before the new baseline drawable is taken.
        looper.idle();
        shown = seconds.getDrawable();
        looper.idleFor(Duration.ofSeconds(3));
        // assertNotSame compares identity, so a tick must have set a different Drawable object.
        assertNotSame(shown, seconds.getDrawable());
    }
}
