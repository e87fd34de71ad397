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

    @Before
    public void gps() {
        enableGps();
        ReflectionHelpers.setField(ActivityViewModel.getInstance(), "mHasReceivedGPSAtLeastOnce", false);
        app().getSettings().setActiviteit(1);
    }


    /** Opens the workout screen, picks the split interval (spinner row) in its setup and starts. */
    private ActivityActivity startWorkout(int interval) {
        ActivityActivity a = openWorkout();
        ((android.widget.Spinner) a.findViewById(R.id.spinnerInterval)).setSelection(interval);
        firstFixThenStart(a);
        return a;
    }

    @Test
    public void autoPauseStopsAndResumesTheRun() {
        app().getSettings().enableAutoPause(true);
        startWorkout(3);
        walk(3, 10);
        walk(6, 0.5);
        assertTrue(app().getRunData().isAutoPause);
        walk(3, 10);
        assertFalse(app().getRunData().isAutoPause);
        assertTrue(app().getRunData().isRunning());
    }

    /** 500 m chosen in setup: after 570 m the split table holds the closed 500 m row and the open one. */
    @Test
    public void splitsPerChosenInterval() {
        ActivityActivity a = startWorkout(2);
        for (int i = 0; i < 30; i++) { // one stored point per second of running time
            gpsFix(lat += 19 / 111320.0, 5.12, fixTime += 5000);
            settle(1000);
        }
        android.widget.ListView table = (android.widget.ListView) a.findViewById(R.id.activitySplitTable);
        assertEquals(2, table.getAdapter().getCount());
        android.view.View row = table.getAdapter().getView(0, null, table);
        assertEquals(RunDataFormatter.getFormattedDistance(500, true), ((android.widget.TextView) row.findViewById(R.id.primary)).getText().toString());
    }

    private static void runGameOn() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("enableAudioCoachHardloopspel", true).commit();
        app().getSettings().invalidateSettings();
        app().getSettings().ensureReadSettings();
    }

    /** Run game on: the tile run in gets its standing from the server and counts the metres run in it. */
    @Test
    public void hexagonTileStandingAndDistance() {
        runGameOn();
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
        startWorkout(3);
        for (int i = 0; i < 6; i++) {
            walk(1, 10);
            settle(1000);
        }
        HexagonState tile = app().getHardloopspelManager().getCurrentHexagonState();
        assertEquals(1, tile.getHexagon().id);
        assertEquals(3, tile.getPosities());
        assertEquals(31.5, tile.getMijnKmBeginstand(), 0.01);
        assertTrue(tile.afstandInTegel > 0);
    }

    /** Running from the centre tile into the north-east one: the new tile is announced, its standing loaded and made the target. */
    @Test
    public void crossingIntoAnotherTileIsAnnounced() {
        runGameOn();
        app().getSettings().enableAudioCoach(true);
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
        startWorkout(3);
        double lon = 5.12;
        for (int i = 0; i < 150; i++) { // 19 m a fix, 5 s apart, towards the north-east tile's centre
            gpsFix(lat += 0.0338 / 228, lon += 0.0317 / 228, fixTime += 5000);
            if (i % 10 == 0) settle(1000);
        }
        settle(1500);
        HexagonState tile = app().getHardloopspelManager().getCurrentHexagonState();
        assertEquals(4, tile.getHexagon().id);
        assertEquals(2, tile.getPosities());
        assertEquals("Utrecht Noordoost", app().getRunData().getInschrijving().DoelHardloopspelTegel); // the tile target
        boolean announced = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Audiocoach"))
            announced |= item.msg.contains("hardloopspel_nieuwe_tegel");
        assertTrue(announced);
    }
}
