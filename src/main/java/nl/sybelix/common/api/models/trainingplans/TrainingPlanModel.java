/*
 * Holds a plan response; Options starts as an empty TrainingPlanOptions, while Schedule starts
 * null.
 */
package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;

public class TrainingPlanModel implements Serializable {
    public boolean IsOk;
    public String Message;
    public TrainingPlanOptions Options = new TrainingPlanOptions();
    public TrainingPlanSchedule Schedule;
}
