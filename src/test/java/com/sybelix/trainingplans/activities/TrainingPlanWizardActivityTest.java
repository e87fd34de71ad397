/*
 * Robolectric tests of the custom plan wizard, reached through Training plans after logging in.
 * One test fills each page: goal time and date, then age and weight, then training type, and
 * checks the server's schedule before saving it as the current plan. It also checks that a goal
 * date too close to the start keeps the pager on the first page. The other test checks that
 * recreating the wizard keeps the very same answers object.
 */
package com.sybelix.trainingplans.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanTestCase;

import java.util.Calendar;

import nl.sybelix.common.ui.TimePickerWithSecondsDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class TrainingPlanWizardActivityTest extends TrainingPlanTestCase {

    /**
     * Depth-first search for the first fragment of the given type, descending into each added
     * fragment's child manager; a null fragment list counts as empty, so the search returns null
     * instead of throwing.
     */
    private static <T> T dialog(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments() == null ? java.util.Collections.<Fragment>emptyList() : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f != null && f.isAdded() ? dialog(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Opens the date picker behind the given view, selects the day weeks times seven days from
     * today and confirms it with done.
     */
    private static void pickDate(TrainingPlanWizardActivity w, int id, int weeks) {
        w.findViewById(id).performClick();
        settle(300);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, weeks * 7);
        DatePickerDialog picker = dialog(w.getSupportFragmentManager(), DatePickerDialog.class);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        settle(300);
    }

    private static void next(TrainingPlanWizardActivity w) {
        w.findViewById(R.id.training_plan_wizard_next).performClick();
        settle(500);
    }

    /** Logs in as sanne, opens Training plans and taps the wizard button there, as she does without a plan. */
    private static ActivityController<TrainingPlanWizardActivity> openWizard() {
        login();
        TrainingPlanActivity a = openTrainingPlans().get();
        // Another test may have left a plan on the server, in which case the goals screen with the
        // wizard button is not yet shown.
        if (a.findViewById(R.id.training_plan_select_goal_wizard_button) == null) { // a plan left by another test
            a.loadCorrectFragment();
            settle(300);
        }
        a.findViewById(R.id.training_plan_select_goal_wizard_button).performClick();
        // The wizard is started from the tapped button's intent, so this test follows the same
        // path a user takes.
        ActivityController<TrainingPlanWizardActivity> c = startedController(a, TrainingPlanWizardActivity.class);
        settle();
        return c;
    }

    /** About you, goal and preferences give a schedule from the server; a goal too soon is refused; save makes it the plan. */
    @Test
    public void buildCustomPlan() {
        TrainingPlanWizardActivity w = openWizard().get();
        ViewPager pager = (ViewPager) w.findViewById(R.id.training_plan_wizard_viewpager);

        // The goal time is set as 0 hours, 25 minutes, 0 seconds through the picker's calendar,
        // then accepted with the positive button.
        w.findViewById(R.id.wizard_set_goal_time_container).performClick();
        settle(300);
        TimePickerWithSecondsDialog time = dialog(w.getSupportFragmentManager(), TimePickerWithSecondsDialog.class);
        Calendar t = Calendar.getInstance();
        t.set(Calendar.HOUR_OF_DAY, 0);
        t.set(Calendar.MINUTE, 25);
        t.set(Calendar.SECOND, 0);
        time.getTimePicker().setCalender(t);
        ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Six weeks ahead is under the twelve-week minimum, so next shows a toast and the pager
        // stays on page 0.
        pickDate(w, R.id.wizard_set_goal_date_container, 6);
        next(w);
        assertEquals("Choose a goal date at least 12 weeks after the start date.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        // Fourteen weeks ahead passes the check and moves the pager to page 1.
        pickDate(w, R.id.wizard_set_goal_date_container, 14);
        next(w);
        assertEquals(1, pager.getCurrentItem());

        ((EditText) w.findViewById(R.id.training_plan_age_number_picker)).setText("31");
        ((EditText) w.findViewById(R.id.training_plan_weight_number_picker)).setText("61");
        next(w);
        w.findViewById(R.id.training_plan_radio_hiit).performClick();
        // The extra settle lets the server return the generated schedule before page 3 is checked.
        next(w);
        settle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(4, ((android.widget.Spinner) w.findViewById(R.id.plan_summary_workouts_per_week_spinner)).getAdapter().getCount()); // 2 to 5

        // Saving finishes the wizard and starts Training plans, which then shows the saved plan.
        w.findViewById(R.id.training_schedule_dialog_save_button).performClick();
        settle();
        assertTrue(w.isFinishing());
        TrainingPlanActivity plan = startedActivity(w, TrainingPlanActivity.class);
        settle();
        assertEquals("My plan 5,0 km", plan.getSchemaDetailsModel().Schema.Naam); // the goal from the wizard
        // The plan length equals the fourteen weeks between today and the chosen goal date.
        assertEquals(14, plan.getSchemaDetailsModel().Schema.AmountOfWeeks);
        // Each of the 98 days has a row, and week headers add more rows, so the count exceeds 14 *
        // 7.
        assertTrue(((ListView) plan.findViewById(R.id.list)).getAdapter().getCount() > 14 * 7);
    }

    /** Turning the device keeps the answers given so far: the recreated pages get the same model. */
    @Test
    public void wizardKeepsItsAnswersWhenRecreated() {
        ActivityController<TrainingPlanWizardActivity> c = openWizard();
        pickDate(c.get(), R.id.wizard_set_goal_date_container, 14);
        Object answers = c.get().getTrainingPlanModel();
        c.recreate();
        settle();
        // assertSame checks identity, so the recreated wizard must reuse the object rather than
        // build an equal copy.
        assertSame(answers, c.get().getTrainingPlanModel());
    }
}
