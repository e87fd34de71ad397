/*
 * Plain data for one section row of the overview list, read field by field by
 * SeperatedTrainingListSectionAdapter.
 */
package com.sybelix.trainingplans.adapters;

public class TrainingPlanOverviewSectionModel {

    public String TrainingPlanName;

    public int WeekCurrentWeekNumber;

    public int WeekTotalWeeks;

    public int CurrentWeekProgressCurrentValue;

    public int CurrentWeekProgressMaxValue;

    /**
     * The fourth argument is the progress maximum and the fifth the current value, the reverse of
     * the field order.
     */
    public TrainingPlanOverviewSectionModel(String name, int currentWeek, int totalWeeks, int currentMaxValue, int currentProgressValue) {
        TrainingPlanName = name;
        WeekCurrentWeekNumber = currentWeek;
        WeekTotalWeeks = totalWeeks;
        CurrentWeekProgressCurrentValue = currentProgressValue;
        CurrentWeekProgressMaxValue = currentMaxValue;
    }
}
