/*
 * Third wizard page: the user picks workouts per week, a preferred workout type and a preferred
 * training day. Each choice goes straight into mTrainingPlanModel.Options as it changes.
 * onCreateView first restores the widgets from values already stored in Options, then listens for
 * changes. validateInput turns a workouts-per-week of 0 into null.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import nl.sybelix.common.AnalyticsWrapper;

/**
 * Fragment to handle the third screen of the wizard: training preferences
 */
public class WizardPreferencesFragment extends WizardBaseFragment
        implements NumberPicker.OnValueChangeListener,
            RadioGroup.OnCheckedChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_plan_preferences_fragment, container, false);
        // Integer values run parallel to the string labels, so one spinner position indexes both
        // arrays.
        final int[] workoutsPerWeek = getResources().getIntArray(R.array.training_plan_times_per_week_ints);
        Spinner workoutsSpinner = (Spinner) v.findViewById(R.id.training_plan_how_often_train_spinner);
        WizardPlanSpinnerAdapter workoutsAdapter = new WizardPlanSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.training_plan_times_per_week),
                workoutsPerWeek);
        workoutsSpinner.setAdapter(workoutsAdapter);
        // set previously set value
        if (mTrainingPlanModel.Options.WorkoutsPerWeek != null) {
            for (int i = 0; i < workoutsPerWeek.length; i++) {
                // The Integer is unboxed here, so the values are compared, not the references.
                if (workoutsPerWeek[i] == mTrainingPlanModel.Options.WorkoutsPerWeek) {
                    // this is the one!
                    workoutsSpinner.setSelection(i);
                    break;
                }
            }
        }
        else {
            workoutsSpinner.setSelection(0);
        }

        // The listener is attached after the first selection is set, and each later pick stores
        // the value at that position, e.g. position 1 stores workoutsPerWeek[1].
        workoutsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // set the number.
                mTrainingPlanModel.Options.WorkoutsPerWeek = workoutsPerWeek[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RadioButton radioButtonHiit = (RadioButton) v.findViewById(R.id.training_plan_radio_hiit);
        radioButtonHiit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // HIIT stores 1 and endurance stores 2; an unchecked button writes nothing,
                    // because the button that became checked writes its own value.
                    mTrainingPlanModel.Options.PreferredWorkoutType = 1;
                }
            }
        });
        RadioButton radioButtonEndurance = (RadioButton) v.findViewById(R.id.training_plan_radio_endurance);
        radioButtonEndurance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTrainingPlanModel.Options.PreferredWorkoutType = 2;
                }
            }
        });
        // initiate if there are settings.
        radioButtonHiit.setChecked(mTrainingPlanModel.Options.PreferredWorkoutType != null && mTrainingPlanModel.Options.PreferredWorkoutType.intValue() == 1);
        // Runs after the listeners are attached, so a stored type re-fires its listener and writes
        // the same value back; null leaves both buttons unchecked.
        radioButtonEndurance.setChecked(mTrainingPlanModel.Options.PreferredWorkoutType != null && mTrainingPlanModel.Options.PreferredWorkoutType.intValue() == 2);

        RadioGroup radioGroup = ((RadioGroup)v.findViewById(R.id.training_plan_radio_group_preferred_day));
        // This fragment handles the day group itself, through onCheckedChanged.
        radioGroup.setOnCheckedChangeListener(this);
        // A null or negative day leaves the group unchecked; otherwise check() fires
        // onCheckedChanged, which writes the same index back.
        if (mTrainingPlanModel.Options.PreferredTrainingDay != null && mTrainingPlanModel.Options.PreferredTrainingDay >= 0) {
            // the number is the index of the child view.
            radioGroup.check(radioGroup.getChildAt(mTrainingPlanModel.Options.PreferredTrainingDay).getId());
        }

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard_prefs));
        return v;
    }

    @Override
    public String validateInput() {
        String validationErrorMessage = null;
        boolean areInputsValid = true;
        if (areInputsValid) {
            // make sure that if it's 0 it's null.
            if (mTrainingPlanModel.Options.WorkoutsPerWeek != null && mTrainingPlanModel.Options.WorkoutsPerWeek == 0) {
                // A stored 0 becomes null, while any other count, e.g. 3, stays as it is.
                mTrainingPlanModel.Options.WorkoutsPerWeek = null;
            }
        } else {
            validationErrorMessage = getString(R.string.training_plan_your_goal_fields_verification);
        }
        return validationErrorMessage;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Stores the picked value; validateInput then turns a 0 into null.
        mTrainingPlanModel.Options.WorkoutsPerWeek = newVal;
        validateInput();
    }

    /**
     * Stores the checked button's child index in the group, the same index onCreateView passes to
     * getChildAt; e.g. the third child stores 2.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // set the index as the representation.
        mTrainingPlanModel.Options.PreferredTrainingDay = group.indexOfChild(group.findViewById(checkedId));
        validateInput();
    }
}
