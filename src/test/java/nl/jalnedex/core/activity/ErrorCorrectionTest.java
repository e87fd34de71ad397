package nl.jalnedex.core.activity;

import android.preference.PreferenceManager;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class ErrorCorrectionTest extends AppTestCase {

    /** Runs a zigzag north: 10 m ahead and 16 m across each 5 s, 18.9 m a step. */
    private double zigzag() {
        double start = app().getRunData().getDistance();
        for (int i = 0; i < 20; i++) {
            gpsFix(lat += 10 / 111320.0, 5.12 + (i % 2) * 16 / 68600.0, fixTime += 5000);
            settle(1000);
        }
        return app().getRunData().getDistance() - start;
    }

    private static void level(String level) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("errorCorrectionLevel", level).commit();
    }

    /** Without correction the zigzag counts in full; the high level smooths it towards the straight line. */
    @Test
    public void correctionLevelShortensAZigzag() {
        enableGps();
        app().getSettings().setActiviteit(1);
        level("off");
        ActivityActivity a = openWorkout();
        firstFixThenStart(a);
        double off = zigzag();
        a.findViewById(R.id.btnStop).performClick();
        settle(300);
        a.findViewById(R.id.btnReset).performClick();
        settle(300);
        level("high");
        a.findViewById(R.id.btnStart).performClick();
        settle(300);
        double high = zigzag();
        assertEquals(20 * 18.9, off, 20);
        assertTrue(high < 0.9 * off);
    }
}
