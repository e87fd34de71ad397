package nl.jalnedex.mmt.ui.controls.flipClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.jalnedex.mmt.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlipClockTest {

    @Test
    public void hourOneAfterTensZeroFlipsFromTwo() {
        // 0 days, 01:00:00 left: the hours' units digit comes from 2 (12-hour clock wrap).
        int[] anims = FlipClock.getCountdownDrawables(new int[]{0, 0, 0, 0, 1, 0, 0, 0, 0});
        assertEquals(R.anim.flip_2_1, anims[4]);
        assertEquals(R.anim.flip_0_1, FlipClock.getCountdownDrawables(new int[]{0, 0, 0, 1, 1, 0, 0, 0, 0})[4]);
    }
}
