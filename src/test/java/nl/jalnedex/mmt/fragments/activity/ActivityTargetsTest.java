/*
 * Drives the workout screen's target flow through the UI. pick opens the target list and taps a
 * row by position, the set screen then takes a value from its own control, and save presses the
 * save button and reads the target back from the app's run data. Each test first calls
 * setActiviteit(1) and resets the run data, so targets from earlier tests do not carry over. Each
 * value is checked in up to three places: the set screen's own label, the Inschrijving fields, and
 * the workout screen's objective label read by shown.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

import static nl.jalnedex.mmt.fragments.activity.ActivitySetUpFragmentTest.content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The time, kcal, speed and heart-rate zone targets: picked, set, kept in the run and shown. */
public class ActivityTargetsTest extends AppTestCase {

    /** Opens the target list, taps row pos and returns the set screen. */
    private static View pick(ActivityActivity a, int pos) {
        a.findViewById(R.id.btn_Target).performClick();
        settle(500);
        ((ActivityTargetSelectFragment) content(a)).getListView().performItemClick(null, pos, pos);
        settle(500);
        return content(a).getView();
    }

    /** Saves, checks the target type kept in the run and returns the run's target. */
    private static Inschrijving save(View set, int doel) {
        set.findViewById(R.id.btnOpslaan).performClick();
        // The run's target is read only after this longer wait, so getInschrijving returns what
        // the save wrote.
        settle(2500);
        Inschrijving target = app().getRunData().getInschrijving();
        // doel need not equal the list row: the zone row at position 5 saves as type 6.
        assertEquals(doel, target.getDoel());
        return target;
    }

    private static String shown(ActivityActivity a) {
        return ((TextView) a.findViewById(R.id.lblObjectiveTargetTime)).getText().toString();
    }

    @Test
    public void timeThroughSecondsPickerThenKcal() {
        app().getSettings().setActiviteit(1);
        app().getRunData().reset();
        ActivityActivity a = openWorkout();
        View set = pick(a, 2);
        assertEquals(View.VISIBLE, set.findViewById(R.id.panelTijd).getVisibility());
        set.findViewById(R.id.btnDuur).performClick();
        settle(300);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TimeWithSecondsPicker picker = (TimeWithSecondsPicker) shadowOf(dialog).getView();
        ((NumberPicker) picker.getChildAt(0)).setValue(1);
        ((NumberPicker) picker.getChildAt(2)).setValue(5);
        ((NumberPicker) picker.getChildAt(4)).setValue(30);
        // The picker's children at 0, 2 and 4 are set to 1, 5 and 30, which as hours, minutes and
        // seconds gives 3600 + 300 + 30 = 3930 seconds, the value checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // The expected text comes from secondesToDisplay(3930, false), so the test follows that
        // formatter's output rather than a fixed string.
        assertEquals(RunDataFormatter.secondesToDisplay(3930, false), ((TextView) set.findViewById(R.id.btnDuur)).getText().toString());
        assertEquals(3930, save(set, 2).StreeftijdInSecondes);
        assertEquals(RunDataFormatter.secondesToDisplay(3930, false), shown(a));

        // The run data is not reset before this second target, so the kcal target replaces the
        // time target and type 4 is expected.
        a = openWorkout();
        set = pick(a, 4);
        ((nl.sybelix.common.ui.NumberPicker) set.findViewById(R.id.txtKcal)).setValue(250);
        assertEquals(250, save(set, 4).DoelKcal);
        // A kcal target is shown as the bare number.
        assertEquals("250", shown(a));
    }

    @Test
    public void speedThenHeartRateZone() {
        app().getSettings().setActiviteit(1);
        app().getRunData().reset();
        ActivityActivity a = openWorkout();
        View set = pick(a, 3);
        ((nl.sybelix.common.ui.NumberPicker) set.findViewById(R.id.txtSnelheid)).setValue(12);
        // DoelSnelheid is a float, so it is compared with a tolerance of 0.001.
        assertEquals(12f, save(set, 3).DoelSnelheid, 0.001f);
        assertEquals(RunDataFormatter.getFormattedSpeed(12f, false, false), shown(a));

        a = openWorkout();
        set = pick(a, 5);
        ((Spinner) set.findViewById(R.id.spinZone)).setSelection(2);
        // Spinner index 2 is the third entry, so the saved zone is 3 and the label ends in " 3".
        settle(300);
        assertEquals(3, save(set, 6).DoelHartslagZone);
        assertEquals(app().getString(R.string.activity_target_zone) + " 3", shown(a));
    }

    /** A time target, then a distance target on the same workout screen: the second gets its own set screen. */
    @Test
    public void timeThenDistanceOnTheSameScreen() {
        app().getSettings().setActiviteit(1);
        app().getRunData().reset();
        ActivityActivity a = openWorkout();
        // Only the type is checked here; what matters is the remaining-time caption the time
        // target puts on the workout screen.
        save(pick(a, 2), 2);
        assertEquals(a.getString(R.string.activity_target_remaining_time), ((TextView) a.findViewById(R.id.lblObjectiveRemainingCaption)).getText().toString());
        // The second pick runs on the same screen instance, not on a freshly opened one.
        View set = pick(a, 1);
        assertEquals(View.VISIBLE, set.findViewById(R.id.panelAfstand).getVisibility());
        save(set, 1);
    }
}
