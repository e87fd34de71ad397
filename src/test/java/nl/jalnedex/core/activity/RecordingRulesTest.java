package nl.jalnedex.core.activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class RecordingRulesTest extends AppTestCase {

    private long fixTime;
    private double lat = 52.09;

    @Before
    public void gps() {
        enableGps();
        ReflectionHelpers.setField(ActivityViewModel.getInstance(), "mHasReceivedGPSAtLeastOnce", false);
        fixTime = System.currentTimeMillis();
        app().getSettings().setActiviteit(1);
    }

    /** n fixes northward, the given metres and 2 s apart. */
    private void walk(int n, double metres) {
        for (int i = 0; i < n; i++)
            gpsFix(lat += metres / 111320.0, 5.12, fixTime += 2000);
        settle(200);
    }

    private void startWorkout() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        ActivityActivity a = startedActivity(main, ActivityActivity.class);
        walk(2, 10);
        settle(1100);
        a.findViewById(R.id.btnStart).performClick();
        settle(300);
    }

    @Test
    public void autoPauseStopsAndResumesTheRun() {
        app().getSettings().enableAutoPause(true);
        startWorkout();
        walk(3, 10);
        walk(6, 0.5);
        assertTrue(app().getRunData().isAutoPause);
        walk(3, 10);
        assertFalse(app().getRunData().isAutoPause);
        assertTrue(app().getRunData().isRunning());
    }
}
