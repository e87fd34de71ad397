/*
 * Robolectric tests of the workout setup screen. Spinner choices and toggle panels are written
 * straight to the app settings or to ActivityViewModel and survive reopening the screen. A
 * distance target is chosen through the select and set fragments, which replace each other in the
 * content container; it is stored in the run data and shown with its progress while the run's
 * distance grows.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.support.v4.app.Fragment;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class ActivitySetUpFragmentTest extends AppTestCase {

    /**
     * Returns whichever fragment is in the content container now, which lets the target flow go
     * from the select step to the set step.
     */
    static Fragment content(ActivityActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void choose(ActivityActivity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        settle(300);
    }

    @Test
    public void sportIntervalDelayAndSwitchesAreKept() {
        ActivityActivity a = openWorkout();
        // Spinner positions are not stored values: sport position 2 stores 2, interval position 4
        // stores 5km, and delay position 3 stores 60.
        choose(a, R.id.spinnerActivity, 2);
        assertEquals(2, app().getSettings().getActiviteit());
        choose(a, R.id.spinnerInterval, 4);
        assertEquals("5km", app().getSettings().getAudioCoachInterval());
        choose(a, R.id.spinnerDelayedStart, 3);
        assertEquals(60, ActivityViewModel.getInstance().delayedStartTime);

        // The current values are read first so the test holds whatever the defaults are; each
        // panel click flips its own setting.
        boolean coach = app().getSettings().enableAudioCoach(), live = app().getSettings().enableLiveTracking(),
                pause = app().getSettings().enableAutoPause();
        a.findViewById(R.id.pnlActivityToggleAudiocoach).performClick();
        a.findViewById(R.id.pnlActivityToggleLiveTracking).performClick();
        a.findViewById(R.id.pnlActivityToggleAutoPause).performClick();
        assertEquals(!coach, app().getSettings().enableAudioCoach());
        assertEquals(!live, app().getSettings().enableLiveTracking());
        assertEquals(!pause, app().getSettings().enableAutoPause());
    }

    /** The sport chosen is still chosen when the workout screen opens again. */
    @Test
    public void sportIsKeptOnTheNextWorkout() {
        // Sport position 1 stores 5. Reopening the screen selects position 1 again from that
        // stored value.
        choose(openWorkout(), R.id.spinnerActivity, 1);
        ActivityActivity a = openWorkout();
        settle(300);
        assertEquals(5, app().getSettings().getActiviteit());
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerActivity)).getSelectedItemPosition());
    }

    /** A distance target is picked, set, kept in the run and shown with its progress while recording. */
    @Test
    public void distanceTargetShowsItsProgress() {
        // Sport and run data are reset so that the run has no earlier target.
        app().getSettings().setActiviteit(1);
        app().getRunData().reset();
        ActivityActivity a = openWorkout();
        a.findViewById(R.id.btn_Target).performClick();
        settle(500);
        ActivityTargetSelectFragment select = (ActivityTargetSelectFragment) content(a);
        // Clicking position 1 with no view picks the distance option, and its distance panel
        // becomes visible.
        select.getListView().performItemClick(null, 1, 1);
        settle(500);
        ActivityTargetSetFragment set = (ActivityTargetSetFragment) content(a);
        assertEquals(android.view.View.VISIBLE, set.getView().findViewById(R.id.panelAfstand).getVisibility());
        ((nl.sybelix.common.ui.NumberPicker) set.getView().findViewById(R.id.txtAfstand)).setValue(3);
        set.getView().findViewById(R.id.btnOpslaan).performClick();
        settle(500);

        Inschrijving target = app().getRunData().getInschrijving();
        assertEquals(1, target.getDoel());
        assertEquals(3000, target.AfstandInMeters);
        // Saving removes the set fragment.
        assertFalse(set.isAdded());

        // After 1000 m the bar shows 1000 of 3000, and the target label shows the formatted 3000
        // with the meters unit.
        app().getRunData().increaseDistance(1000);
        settle(2500);
        assertEquals(RunDataFormatter.getFormattedDistance(3000, false),
                ((TextView) a.findViewById(R.id.lblObjectiveTargetTime)).getText().toString());
        assertEquals(a.getString(R.string.meters_short), ((TextView) a.findViewById(R.id.lblObjectiveTargetTimeUnit)).getText().toString());
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.barStreven);
        assertEquals(3000, bar.getMax());
        assertEquals(1000, bar.getProgress());
    }
}
