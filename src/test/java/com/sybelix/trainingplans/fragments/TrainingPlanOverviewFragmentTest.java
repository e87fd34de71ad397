package com.sybelix.trainingplans.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanTestCase;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import nl.jalnedex.mmt.activities.ActivityActivity;
import nl.jalnedex.mmt.activities.ActivitySaveActivity;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import nl.sybelix.common.util.DateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TrainingPlanOverviewFragmentTest extends TrainingPlanTestCase {

    private static ListView days(TrainingPlanActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    /** The 5 km plan begun 3 days ago: its weeks, every day with rest days, today shown; a workout's details start the workout screen. */
    @Test
    public void followPlan() {
        login();
        savePlan(11, 3); // 8 weeks, 3 workouts a week, on days 0, 2 and 4 of each
        TrainingPlanActivity a = openTrainingPlans().get();
        ListView list = days(a);
        ListAdapter days = list.getAdapter();
        int rest = 0;
        for (int i = 0; i < days.getCount(); i++)
            if (days.getItem(i) instanceof InschrijvingSamenvatting && ((InschrijvingSamenvatting) days.getItem(i)).Id == -1) rest++;
        assertEquals(8 + 54, days.getCount()); // 8 week headers, day 0 to the last workout on day 53
        assertEquals(54 - 24, rest);
        InschrijvingSamenvatting today = (InschrijvingSamenvatting) days.getItem(4);
        assertTrue(DateUtil.areDatesOnSameDay(new Date(), today.Date));
        assertTrue(today.Id == -1 && !today.IsCompleted);
        assertTrue(((InschrijvingSamenvatting) days.getItem(2)).IsCompleted); // a past rest day is done
        assertFalse(((InschrijvingSamenvatting) days.getItem(3)).IsCompleted); // yesterday's workout was missed
        assertTrue(list.getFirstVisiblePosition() <= 4 && 4 <= list.getLastVisiblePosition());

        list.performItemClick(null, 1, 1);
        settle();
        assertEquals("Easy run 20 min", ((TextView) a.findViewById(R.id.training_plan_overview_detail_title)).getText().toString());
        assertEquals(3, ((ListView) a.findViewById(R.id.training_plan_overview_detail_excersizes_list_view)).getAdapter().getCount());
        a.findViewById(R.id.training_plan_overview_detail_start_button).performClick();
        Intent workout = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), workout.getComponent().getClassName());
        assertTrue(workout.getStringExtra("key_inschrijving").contains("Easy run 20 min"));
    }

    /** When the plan's last day is today, the list shows that day and scrolls to it. */
    @Test
    public void lastDayTodayIsShownAndScrolledTo() {
        login();
        savePlan(11, 53);
        ListView list = days(openTrainingPlans().get());
        int last = list.getAdapter().getCount() - 1;
        assertTrue(DateUtil.areDatesOnSameDay(new Date(), ((InschrijvingSamenvatting) list.getAdapter().getItem(last)).Date));
        assertTrue(list.getLastVisiblePosition() >= last - 1);
    }

    /** Late in a plan, past many week headers, the list scrolls to today. */
    @Test
    public void todayLateInPlanIsScrolledTo() {
        login();
        savePlan(15, 100); // 16 weeks: today is day 100, in week 15
        ListView list = days(openTrainingPlans().get());
        int today = 100 + 15; // after the days before it and 15 week headers
        assertTrue(DateUtil.areDatesOnSameDay(new Date(), ((InschrijvingSamenvatting) list.getAdapter().getItem(today)).Date));
        assertTrue(list.getFirstVisiblePosition() <= today && today <= list.getLastVisiblePosition());
    }

    /** A workout started from today's entry and saved counts as done. */
    @Test
    public void savedWorkoutFromPlanIsDone() {
        login();
        savePlan(11, 0); // today is the first workout
        TrainingPlanActivity a = openTrainingPlans().get();
        days(a).performItemClick(null, 1, 1);
        settle();
        a.findViewById(R.id.training_plan_overview_detail_start_button).performClick();
        enableGps();
        ActivityActivity w = startedActivity(a, ActivityActivity.class);
        firstFixThenStart(w);
        walk(5, 10);
        settle(1100);
        w.findViewById(R.id.btnStop).performClick();
        settle(300);
        startedActivity(w, ActivitySaveActivity.class).findViewById(R.id.btnOpslaan).performClick();
        settle();
        assertTrue(((InschrijvingSamenvatting) days(openTrainingPlans().get()).getAdapter().getItem(1)).IsCompleted);
    }

    /** Delete, confirmed: the server drops the plan and Training plans opens on the goals. */
    @Test
    public void deletePlan() {
        login();
        savePlan(11, 3);
        TrainingPlanActivity a = openTrainingPlans().get();
        shadowOf(a).clickMenuItem(R.id.action_delete);
        settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        TrainingPlanActivity again = startedActivity(a, TrainingPlanActivity.class);
        settle();
        assertNotNull(again.findViewById(R.id.pnlhalfmarathon));
    }
}
