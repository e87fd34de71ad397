/*
 * Holds the inputs for requesting a training plan, mostly as nullable Integer and Date fields so
 * unset values stay null rather than zero.
 */
package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;
import java.util.Date;

public class TrainingPlanOptions implements Serializable {
    public String TrainingPlanId;
    public Integer AgeInYears;
    public Integer Gender;
    public Integer WeightInKg;
    public Integer YearsTrainingExperience;
    public Integer PreviousRaceDistanceInM;
    public Integer PreviousRaceTimeInS;
    public Integer GoalRaceDistanceInM;
    public Integer GoalRaceTimeInS;
    public Date GoalRaceDate = null;
    public Date StartDate = null;
    public Integer PreferredWorkoutType;
    public Integer PreferredTrainingDay;
    public Integer WorkoutsPerWeek = null;

    public TrainingPlanOptions() {}

    /**
     * Stores the numeric id as its decimal string and sets StartDate to the current moment; the
     * no-argument constructor leaves both null.
     */
    public TrainingPlanOptions(int trainingPlanId) {
        TrainingPlanId = String.valueOf(trainingPlanId);
        StartDate = new Date();
    }
}
