package com.sybelix.trainingplans.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.google.gson.Gson;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.fragments.StartTrainingPlanSelectGoalFragment;
import com.sybelix.trainingplans.fragments.TrainingPlanOverviewFragment;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import de.greenrobot.event.EventBus;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Training plan home: the user's plan overview when there is a plan, goal selection otherwise.
 */
public class TrainingPlanActivity extends BaseActivity implements TrainingPlanHost {

    /**
     * The user's plan, as last downloaded.
     */
    private SchemaDetailsModel mSchemaDetailsModel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_plan);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.setActionBarConfig(1);
        this.setTitle(this.getString(R.string.training_plans));

        // On recreation the fragment manager restores the fragments.
        if (savedInstanceState == null)
            loadCorrectFragment();
    }

    /**
     * Shows the overview when the user has a plan and goal selection otherwise. The overview
     * calls this again when the plan has no workouts; goal selection follows then.
     */
    public void loadCorrectFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrainingPlanOverviewFragment) {
            replaceFragment(R.id.container, new StartTrainingPlanSelectGoalFragment(), false);
            return;
        }

        downloadSchemaModel(new CancelableCallback<SchemaDetailsModel>() {
            @Override
            public void onSuccess(SchemaDetailsModel model, Response response) {
                if (model != null && model.Schema != null) {
                    TrainingPlanOverviewFragment overview = new TrainingPlanOverviewFragment();
                    replaceFragment(R.id.container, overview, false);

                    // The workout that the home tile opened goes on top of the overview.
                    InschrijvingSamenvatting samenvatting = EventBus.getDefault().removeStickyEvent(InschrijvingSamenvatting.class);
                    if (samenvatting != null)
                        overview.setSamenvatting(TrainingPlanActivity.this, samenvatting);
                } else {
                    replaceFragment(R.id.container, new StartTrainingPlanSelectGoalFragment(), false);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                replaceFragment(R.id.container, new StartTrainingPlanSelectGoalFragment(), false);
            }
        });
    }

    @Override
    public void downloadSchemaModel(final CancelableCallback<SchemaDetailsModel> callback) {
        TrainingPlanApiClient.getTrainingService().getMijnSchema(new CancelableCallback<SchemaDetailsModel>() {
            @Override
            public void onSuccess(SchemaDetailsModel model, Response response) {
                // Kept only with a plan, so that the overview of a plan started later downloads it afresh.
                mSchemaDetailsModel = model != null && model.Schema != null ? model : null;
                callback.success(model, response);
            }

            @Override
            public void onFailure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    @Override
    public SchemaDetailsModel getSchemaDetailsModel() {
        return mSchemaDetailsModel;
    }

    /**
     * Starts the workout screen with the workout as JSON, which it reads from "key_inschrijving".
     */
    @Override
    public void redirectToWorkoutActivity(final InschrijvingModel inschrijvingModel) {
        TrainingPlanConfigProvider config = (TrainingPlanConfigProvider) getApplication();
        Intent intent = new Intent(this, config.getWorkoutActivity());
        intent.putExtra("key_inschrijving", new Gson().toJson(inschrijvingModel));
        startActivity(intent);
    }

    @Override
    public void clearBackStack() {
        final FragmentManager fm = getSupportFragmentManager();

        // Popping inclusively up to the first entry's id removes the whole back stack in one call.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showShareDialog() {
        if (mSchemaDetailsModel != null && mSchemaDetailsModel.Schema != null) {
            SocialShareDialogFragment dialog = SocialShareDialogFragment.newTrainingPlanInstance((SocialShareConfigProvider) getApplication(), mSchemaDetailsModel.Schema.Naam);
            dialog.show(getSupportFragmentManager(), "socialdialog");
        }
    }

    /**
     * Only the wizard's pages use the plan model; they run in TrainingPlanWizardActivity.
     */
    @Override
    public TrainingPlanModel getTrainingPlanModel() {
        return null;
    }
}
