/*
 * Supplies app-level settings to the training plan screens: app name, API endpoint, social
 * sharing, locale, user and device identity, login and plus status, an event id, and the activity
 * classes to launch.
 */
package com.sybelix.trainingplans.interfaces;

import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;

public interface TrainingPlanConfigProvider {
    public String getAppName();
    public String getApiEndpoint();
    public boolean enableSocialShares();
    public Class getWorkoutActivity();
    public Locale getLocale();
    public String getLCID();
    public String getUserGuid();
    public boolean isLoggedIn();
    public Class getLoginActivity();
    public String getUserName();
    public boolean userHasPlus();
    /**
     * Answers through the callback instead of a return value.
     */
    public void canStartTrainingPlan(int schemaId, AppCompatActivity activity, CancelableCallback<GenericModel> callback);
    public String getDeviceGuid();
    public Integer getEventId();
}
