/*
 * Base for wizard steps. On attach it takes the shared training plan model from the host activity
 * and the config provider from the application, so both casts require those types. inputIsValid
 * runs the subclass's validateInput and shows or cancels a single reusable error toast.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

public abstract class WizardBaseFragment extends Fragment {

    protected TrainingPlanModel mTrainingPlanModel;
    protected Context mContext;
    protected TrainingPlanConfigProvider mAppConfig;
    protected Toast mInputErrorToast;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTrainingPlanModel = ((TrainingPlanHost)activity).getTrainingPlanModel();
        mAppConfig = (TrainingPlanConfigProvider) activity.getApplication();
        mContext = activity;
    }

    /**
     * Return a message for the user, or null when the step's input is acceptable.
     */
    protected abstract String validateInput();

    /**
     * Returns false while the fragment is not added. One toast is reused, so repeated failures
     * replace its text instead of stacking toasts, and a successful check hides it.
     */
    public boolean inputIsValid() {
        if (isAdded()) {
            String validationMessage = validateInput();
            if (validationMessage != null) {
                if (mInputErrorToast == null) {
                    mInputErrorToast = Toast.makeText(getActivity(), validationMessage, Toast.LENGTH_SHORT);
                } else {
                    mInputErrorToast.setText(validationMessage);
                }
                mInputErrorToast.show();
            } else {
                if (mInputErrorToast != null ) {
                    mInputErrorToast.cancel();
                }
            }
            return validationMessage == null ;
        }

        return false;
    }
}
