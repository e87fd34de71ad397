/*
 * Holds a generated plan's workouts and weekly bounds; Workouts starts as an empty list, not null.
 */
package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingPlanSchedule implements Serializable {
    public ArrayList<WorkoutSummary> Workouts = new ArrayList<>();
    public int MinWorkoutsPerWeek;
    public int MaxWorkoutsPerWeek;
    public String Message;
}
