/*
 * First step of plan selection: each goal panel moves to the level screen and asks the API for
 * matching plans. getTrainingPlansToDisplay gives the type and distance to a single reused
 * StartTrainingPlanSelectLevelFragment and shows it through the fragment listener. It then fires
 * the request with that fragment's callback, so the reply is handled by the level screen rather
 * than here. The wizard button opens TrainingPlanWizardActivity for a result, and a warning is
 * shown to users without Plus.
 */
package com.sybelix.trainingplans.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanWizardActivity;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;

import nl.sybelix.common.AnalyticsWrapper;

public class StartTrainingPlanSelectGoalFragment extends BaseFragment {

    /**
     * Created on the first goal click and reused afterwards, so each later pick shows the same
     * instance with new type and distance values.
     */
    private StartTrainingPlanSelectLevelFragment mSelectLevelFragment;


    @Override
    public String getActionBarTitle() {
        return getString(R.string.training_plan_select_goal);
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_select_goal_fragment, null);
        TextView noPlusWarning = (TextView) v.findViewById(R.id.training_plan_select_goal_no_plus_warning);
        // The warning follows the provider's Plus check each time this view is built.
        noPlusWarning.setVisibility(mAppConfig.userHasPlus() ? View.GONE : View.VISIBLE);

        final LinearLayout layout5k = (LinearLayout) v.findViewById(R.id.pnl5k);
        final LinearLayout layout10k = (LinearLayout) v.findViewById(R.id.pnl10k);
        final LinearLayout layout15k = (LinearLayout) v.findViewById(R.id.pnl15k);
        final LinearLayout layout10em = (LinearLayout) v.findViewById(R.id.pnl10EM);
        final LinearLayout layoutHalfMarathon = (LinearLayout) v.findViewById(R.id.pnlhalfmarathon);
        final LinearLayout layoutMarathon = (LinearLayout) v.findViewById(R.id.pnlmarathon);
        final LinearLayout layoutGetFit = (LinearLayout) v.findViewById(R.id.pnlgetfit);
        final LinearLayout layoutLoseWeight = (LinearLayout) v.findViewById(R.id.pnlloseweight);

        // Race panels pass type 1 with a distance value; the get-fit and lose-weight panels pass
        // types 5 and 4 with no distance.
        layout5k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 5000);
            }
        });

        layout10k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 10000);
            }
        });

        layout15k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 15000);
            }
        });

        layout10em.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 16093);
            }
        });

        layoutHalfMarathon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 21097);
            }
        });

        layoutMarathon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(1, 42195);
            }
        });

        layoutGetFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null distance leaves the distance parameter out of the request.
                getTrainingPlansToDisplay(5, null);
            }
        });

        layoutLoseWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTrainingPlansToDisplay(4, null);
            }
        });

        final Button wizardButton = (Button) v.findViewById(R.id.training_plan_select_goal_wizard_button);
        wizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trainingPlanWizard = new Intent(getActivity(), TrainingPlanWizardActivity.class);
                // Started from the activity, so request code 0 comes back to the activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(trainingPlanWizard, 0);
            }
        });

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_choose_goal));
        return v;
    }


    public void getTrainingPlansToDisplay(int type, Integer distance) {

        if (mSelectLevelFragment == null) {
            mSelectLevelFragment = new StartTrainingPlanSelectLevelFragment();
        }
        // Type and distance are set before the fragment is shown and before the request is sent.
        mSelectLevelFragment.setTypeAndDistance(type, distance);
        mFragmentListener.replaceFragment(R.id.container,
                mSelectLevelFragment,
                R.anim.fragment_slide_in_from_right,
                R.anim.fragment_slide_out_from_left,
                R.anim.fragment_slide_in_from_left,
                R.anim.fragment_slide_out_right,
                true);
        // Sent after the level fragment has been put in the container, using the callback that
        // fragment provides, so the reply goes to that screen.
        TrainingPlanApiClient.getTrainingService().getTrainingPlan(type, distance, mSelectLevelFragment.getCallBack());
    }
}
