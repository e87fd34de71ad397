/*
 * Lets a fragment call into its hosting screen. It can download or read schema details, get the
 * TrainingPlanModel, clear the back stack, share, or move on to the workout activity.
 */
package com.sybelix.trainingplans.interfaces;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

/**
 * Communication between the Host and one of it's fragments
 */
public interface TrainingPlanHost {
  /**
   * The downloaded details arrive through the callback.
   */
  public void downloadSchemaModel(CancelableCallback<SchemaDetailsModel> callback);
  public void clearBackStack();
  public SchemaDetailsModel getSchemaDetailsModel();
  public void showShareDialog();
  public TrainingPlanModel getTrainingPlanModel();
  public void redirectToWorkoutActivity(InschrijvingModel returnedModel);
}
