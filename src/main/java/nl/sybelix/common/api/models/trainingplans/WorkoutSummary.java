package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds only Date, String and Integer values, all Serializable, which keeps TrainingPlanSchedule
 * serializable.
 */
public class WorkoutSummary implements Serializable {
    /**
     * Date of the workout.
     */
    public Date Date;

    /**
     * Description of the schedule.
     */
    public String Summary;

    /**
     * Phase of the training.
     */
    public Integer Phase;
}
