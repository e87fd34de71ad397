package com.sybelix.trainingplans;

import android.content.Intent;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;

import java.util.Calendar;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Training plan tests: log in as sanne, give her a plan on the server, open Training plans. */
public abstract class TrainingPlanTestCase extends AppTestCase {

    /** Logs in as sanne / marathon against the server, as the login screen does. */
    protected static void login() {
        RetrofitApiClient.getAccountService().Login("sanne", "marathon", new CancelableCallback<LoginModel>() {
            public void onSuccess(LoginModel m, Response r) { app().setUserGuid(m.UserGuid); }
            public void onFailure(RetrofitError e) { throw e; }
        });
        settle(800);
    }

    /** Saves the standard plan with the given id for the logged-in user, starting at noon daysAgo days ago. */
    protected static void savePlan(int id, int daysAgo) {
        TrainingPlanOptions o = new TrainingPlanOptions(id);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        o.StartDate = c.getTime();
        TrainingPlanApiClient.getTrainingService().save(o, new CancelableCallback<TrainingPlanModel>() {
            public void onSuccess(TrainingPlanModel m, Response r) { assertEquals(true, m.IsOk); }
            public void onFailure(RetrofitError e) { throw e; }
        });
        settle(800);
    }

    /** Launches the app, taps "Training plans" in the drawer and starts the screen it opens. */
    protected static ActivityController<TrainingPlanActivity> openTrainingPlans() {
        MainActivity main = launchApp();
        openDrawerItem(main, nl.jalnedex.mmt.R.id.nav_training_plan);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingPlanActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TrainingPlanActivity> c = Robolectric.buildActivity(TrainingPlanActivity.class, intent).setup();
        settle();
        return c;
    }
}
