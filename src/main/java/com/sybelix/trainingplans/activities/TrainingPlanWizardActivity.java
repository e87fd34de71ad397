/*
 * Hosts the training-plan wizard. It adds or recovers a WizardContainerFragment in R.id.container
 * and acts as the TrainingPlanHost that wizard pages call back into. One TrainingPlanModel is
 * shared with the pages and handed to the next instance across configuration changes. Back
 * presses, including the toolbar's home button, go to the container fragment first and close the
 * activity only when the fragment does not consume them.
 */
package com.sybelix.trainingplans.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.fragments.trainingplanwizard.WizardContainerFragment;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.util.ColorUtil;

public class TrainingPlanWizardActivity extends BaseActivity implements TrainingPlanHost {

    /**
     * Created empty, or carried over from the previous instance across a configuration change.
     * Every wizard page that calls getTrainingPlanModel gets this same object.
     */
    private TrainingPlanModel mTrainingPlanModel = new TrainingPlanModel();

    private WizardContainerFragment mWizardContainerFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Read before super.onCreate, which restores saved fragments, so a restored page asking
        // for the model already gets the carried-over one instead of the fresh empty one.
        final Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof TrainingPlanModel) {
            mTrainingPlanModel = (TrainingPlanModel) retained;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity_training_plan);
        setupActionBar();

        // Only a first launch adds the container; after recreation the fragment manager brings the
        // old one back, and adding again would put a second container in R.id.container.
        if (savedInstanceState == null) {
            mWizardContainerFragment = new WizardContainerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mWizardContainerFragment, null).commit();
        } else {
            // The fragment was restored by the fragment manager
            mWizardContainerFragment = (WizardContainerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        AnalyticsWrapper.reportStartScreen(this.getString(R.string.analytics_screen_training_plan_wizard));
    }

    private void setupActionBar() {
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.setActionBarConfig(1);
        this.setTitle(this.getString(R.string.training_plan_wizard));

        // Status bar coloring needs Lollipop APIs, and setStatusBarColor only takes effect once
        // the window draws system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(ColorUtil.darken(this.getResources().getColor(R.color.trainingplanColorPrimary)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean isItemSelected;

        final int id = item.getItemId();
        // The up arrow goes through onBackPressed so it steps back through wizard pages the way
        // the back key does.
        if (id == android.R.id.home) {
            isItemSelected = true;
            onBackPressed();
        } else if (id == R.id.action_settings) {
            isItemSelected = true;
        } else {
            isItemSelected = false;
        }

        return isItemSelected;
    }

    @Override
    public void onBackPressed() {
        // The container fragment gets the first chance, for example to move back one page; the
        // activity finishes only when it returns false.
        boolean processedWizard = mWizardContainerFragment.onBackPressed();
        if (!processedWizard) {
            finish();
        }
    }

    @Override
    public void redirectToWorkoutActivity(final InschrijvingModel mInschrijvingModel) {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Picked up again at the top of onCreate; this carries the model across configuration
        // changes only, not across a killed process.
        return mTrainingPlanModel;
    }

    @Override
    public TrainingPlanModel getTrainingPlanModel() {
        return mTrainingPlanModel;
    }

    @Override
    public SchemaDetailsModel getSchemaDetailsModel() {
        return null;
    }

    @Override
    public void downloadSchemaModel(final CancelableCallback<SchemaDetailsModel> callback) {
    }

    @Override
    public void clearBackStack() {
        final FragmentManager fm = getSupportFragmentManager();

        // Popping the bottom entry's id inclusively removes it and everything above it: with
        // entries A, B and C, popping A's id empties the stack. With no entries there is no first
        // entry to read.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showShareDialog() {
    }
}
