package nl.jalnedex.mmt.ui.cards;

import android.widget.TextView;

import com.sybelix.trainingplans.TrainingPlanTestCase;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OverviewTrainingCardTest extends TrainingPlanTestCase {

    /** The home tile shows the plan's next workout, and a tap opens it in Training plans. */
    @Test
    public void showsAndOpensNextWorkout() {
        login();
        savePlan(11, 3); // workouts 3 and 1 days ago, the next tomorrow: the week's long run
        MainActivity main = launchApp();
        OverviewTrainingCard card = find(main.getWindow().getDecorView(), OverviewTrainingCard.class);
        assertEquals("Long run 35 min", ((TextView) card.findViewById(R.id.training_plan_overview_description)).getText().toString());
        card.findViewById(R.id.tile_training_plan_has_workout_layout).performClick();
        TrainingPlanActivity a = startedActivity(main, TrainingPlanActivity.class);
        settle();
        assertEquals("Long run 35 min", ((TextView) a.findViewById(com.sybelix.trainingplans.R.id.training_plan_overview_detail_title)).getText().toString());
    }
}
