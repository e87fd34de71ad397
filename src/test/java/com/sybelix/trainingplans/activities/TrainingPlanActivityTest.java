/*
 * Robolectric tests of the Training plans screen against the test server. One test walks from goal
 * to level list and checks that the list survives a pause and resume. The other picks a standard
 * plan, sets a start date and frequency, starts it and checks the overview's schedule and the
 * confirmation dialog, recreating the activity along the way. Each step that triggers UI or
 * network work is followed by settle, so the assertions see the finished result.
 */
package com.sybelix.trainingplans.activities;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanTestCase;
import com.sybelix.trainingplans.fragments.StartTrainingPlanSelectedDialog;
import com.sybelix.trainingplans.fragments.TrainingPlanOverviewFragment;

import java.util.Calendar;

import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

public class TrainingPlanActivityTest extends TrainingPlanTestCase {

    /**
     * Taps the half marathon goal and returns the level list it fills; settle must run first, or
     * the list is still empty.
     */
    private static ListView pickHalfMarathon(TrainingPlanActivity a) {
        a.findViewById(R.id.pnlhalfmarathon).performClick();
        settle();
        return (ListView) a.findViewById(R.id.training_plan_select_level_listview);
    }

    /**
     * Returns the first fragment of the given type in the activity's own fragment manager, or null
     * when none is shown; child fragments are not searched.
     */
    private static Fragment shown(TrainingPlanActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    /** Without a plan the goals show; a goal lists its plans by level, also after a pause and resume. */
    @Test
    public void pickGoalAndLevel() {
        ActivityController<TrainingPlanActivity> c = openTrainingPlans();
        ListView list = pickHalfMarathon(c.get());
        // The adapter mixes level headers, which are plain strings, with plan summaries: position
        // 0 is a header, 1 a plan under it, 2 the next header.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Gevorderd", list.getAdapter().getItem(0));
        assertEquals("Halve marathon uitlopen", ((SchemaModel.SchemaSamenvatting) list.getAdapter().getItem(1)).Naam);
        assertEquals("Ervaren", list.getAdapter().getItem(2));
        // The same list view is checked again, so the pause and resume must leave its adapter
        // filled rather than cleared.
        c.pause().resume();
        settle(300);
        assertEquals(4, list.getAdapter().getCount());
    }

    /** A plan's details, a start date and frequency, start: the server holds it and the subscribed dialog shares it; both screens work when recreated. */
    @Test
    public void startStandardPlan() {
        login();
        ActivityController<TrainingPlanActivity> c = openTrainingPlans();
        TrainingPlanActivity a = c.get();
        if (shown(a, TrainingPlanOverviewFragment.class) != null) { // a plan left by another test
            a.loadCorrectFragment();
            settle(300);
        }
        ListView list = pickHalfMarathon(a);
        // Position 1 is the plan summary under the first level header, which opens its details.
        list.performItemClick(null, 1, 1);
        settle();
        // Recreating replaces the activity instance, so a is fetched again; the old reference
        // would show stale views.
        c.recreate();
        settle();
        a = c.get();
        assertEquals("12 " + a.getString(R.string.training_plan_unit_weeks), ((TextView) a.findViewById(R.id.training_plan_detail_weeks)).getText().toString());
        assertEquals("21K", ((TextView) a.findViewById(R.id.training_plan_detail_short_title)).getText().toString());

        a.findViewById(R.id.training_plan_detail_start_date_for_click).performClick();
        settle(300);
        // The chosen start date is two days from today; it is kept to check the first scheduled
        // day later.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        DatePickerDialog picker = (DatePickerDialog) shown(a, DatePickerDialog.class);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Selecting a day alone does not apply it; the picker's done button confirms the choice.
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        ((Spinner) a.findViewById(R.id.training_plan_detail_frequency_spinner)).setSelection(2); // 4 times a week
        settle(300);
        a.findViewById(R.id.training_plan_detail_select_plan_button).performClick();
        // The long settle covers the save round trip to the server before the overview replaces
        // the detail screen.
        settle(2500);

        TrainingPlanOverviewFragment overview = (TrainingPlanOverviewFragment) shown(a, TrainingPlanOverviewFragment.class);
        assertNotNull(overview);
        ListView days = (ListView) overview.getView().findViewById(R.id.list);
        int workouts = 0;
        // Counts real workouts only: week headers are not InschrijvingSamenvatting, and rest days
        // carry Id -1.
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            Object item = days.getAdapter().getItem(i);
            if (item instanceof InschrijvingSamenvatting && ((InschrijvingSamenvatting) item).Id != -1) workouts++;
        }
        assertEquals(48, workouts); // 12 weeks, 4 a week
        // Position 0 is the first week header, so position 1 is the plan's first day, which must
        // fall on the picked date.
        InschrijvingSamenvatting first = (InschrijvingSamenvatting) days.getAdapter().getItem(1);
        Calendar start = Calendar.getInstance();
        start.setTime(first.Date);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));

        StartTrainingPlanSelectedDialog dialog = (StartTrainingPlanSelectedDialog) shown(a, StartTrainingPlanSelectedDialog.class);
        TextView message = (TextView) dialog.getDialog().findViewById(R.id.training_plan_dialog_1);
        assertTrue(message.getText().toString().contains("Halve marathon uitlopen"));
        // The round button opens the share dialog, found by its tag rather than by type.
        dialog.getDialog().findViewById(R.id.training_plan_selected_dialog_button_round).performClick();
        settle(300);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("socialdialog"));

        // message still holds the old dialog's text, so after recreation the restored dialog must
        // show the same plan text.
        c.recreate();
        settle(300);
        dialog = (StartTrainingPlanSelectedDialog) shown(c.get(), StartTrainingPlanSelectedDialog.class);
        assertEquals(message.getText().toString(), ((TextView) dialog.getDialog().findViewById(R.id.training_plan_dialog_1)).getText().toString());
    }
}
