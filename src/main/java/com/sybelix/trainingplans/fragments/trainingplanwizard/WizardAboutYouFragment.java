/*
 * Wizard step that collects the runner's previous race distance and time, years of running
 * experience, gender, age and weight, and writes each change straight into the shared training
 * plan model that the base class takes from the host activity. onCreateView inflates the layout,
 * fills every control from the model's current values and only then attaches listeners.
 * onTimeChanged and onCheckedChanged are the callbacks for the time picker dialog and the gender
 * buttons. validateInput requires only the race distance.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.SecondsToDisplay;
import nl.sybelix.common.ui.TimePickerWithSecondsDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

public class WizardAboutYouFragment extends WizardBaseFragment
        implements CompoundButton.OnCheckedChangeListener, TimeWithSecondsPicker.TimeWatcher {

    private RadioGroup mRadioGroup;
    private RadioButton mButtonMale;
    private RadioButton mButtonFemale;
    private TimePickerWithSecondsDialog mTimePickerDialog;
    private TextView mTimeText;
    private EditText mAge;
    private EditText mWeight;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_about_you_fragment, container, false);

        // Both this array and the adapter's values come from
        // training_plan_wizard_distances_meters, so spinner position i maps to
        // selectedDistances[i].
        final int[] selectedDistances = getResources()
                .getIntArray(R.array.training_plan_wizard_distances_meters);
        Spinner distanceSpinner = (Spinner) v.findViewById(R.id.training_plan_previous_distance_spinner);
        distanceSpinner.setAdapter(new WizardPlanSpinnerAdapter(
                getActivity(),
                getResources().getStringArray(R.array.training_plan_wizard_distances_text),
                getResources().getIntArray(R.array.training_plan_wizard_distances_meters)));
        // When the stored distance matches no entry, setSelection is not called; when it matches,
        // the last matching index wins.
        if (mTrainingPlanModel.Options.PreviousRaceDistanceInM != null) {
            for (int i =0; i < selectedDistances.length; i++) {
                if (selectedDistances[i] == mTrainingPlanModel.Options.PreviousRaceDistanceInM) {
                    distanceSpinner.setSelection(i);
                }
            }
        } else {
            // This selects the first entry on screen, but the model's distance is only set by the
            // listener below.
            distanceSpinner.setSelection(0);
        }
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the metre value for the chosen position, for example index 2 stores
                // selectedDistances[2].
                mTrainingPlanModel.Options.PreviousRaceDistanceInM = selectedDistances[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set time text
        mTimeText = (TextView)v.findViewById(R.id.training_plan_wizard_previous_time);
        // Null or zero counts as no time, so the placeholder text is shown instead of a formatted
        // duration.
        if (mTrainingPlanModel.Options.PreviousRaceTimeInS != null && mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
            mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
        } else {
            mTimeText.setText(getString(R.string.training_plan_not_selected));
        }
        v.findViewById(R.id.wizard_about_you_previous_time_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a field because onTimeChanged reads the picked duration
                // back from it. A null stored time opens the picker at 0 seconds.
                mTimePickerDialog = TimePickerWithSecondsDialog.newInstance(
                        WizardAboutYouFragment.this,
                        mTrainingPlanModel.Options.PreviousRaceTimeInS == null ? 0 : mTrainingPlanModel.Options.PreviousRaceTimeInS);
                mTimePickerDialog.show(getChildFragmentManager(), null);
            }
        });

        // Years running experience
        final int[] years = getResources().getIntArray(R.array.years_running_experience_values);
        Spinner yearsExperienceSpinner = (Spinner) v.findViewById(R.id.training_plan_how_long_running_spinner);
        yearsExperienceSpinner.setAdapter(new WizardPlanSpinnerAdapter(
                getActivity(),
                getResources().getStringArray(R.array.years_running_experience),
                getResources().getIntArray(R.array.years_running_experience_values))
        );
        // A null experience is compared as 0, so the entry whose value is 0, if there is one, is
        // preselected.
        for (int i=0; i < years.length; i++) {
            if (years[i] ==
                    (mTrainingPlanModel.Options.YearsTrainingExperience == null ? 0 : mTrainingPlanModel.Options.YearsTrainingExperience)) {
                yearsExperienceSpinner.setSelection(i);
            }
        }
        yearsExperienceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the adapter because both read years_running_experience_values;
                // the values array is kept for use in this listener.
                mTrainingPlanModel.Options.YearsTrainingExperience = years[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Gender
        mRadioGroup = (RadioGroup) v.findViewById(R.id.training_plan_radio_group_gender);
        mButtonMale = (RadioButton) v.findViewById(R.id.training_plan_radio_male);
        mButtonFemale = (RadioButton) v.findViewById(R.id.training_plan_radio_female);
        // Set initial state
        if (mTrainingPlanModel.Options.Gender != null &&
                mTrainingPlanModel.Options.Gender > 0) {
            // Gender codes match onCheckedChanged: 1 is male and 2 is female. Null or 0 leaves
            // both buttons unchecked.
            boolean genderMale = mTrainingPlanModel.Options.Gender == 1;
            mButtonMale.setChecked(genderMale);
            mButtonFemale.setChecked(!genderMale);
        }
        // Listeners are attached after the initial setChecked calls, so restoring the saved state
        // does not write back to the model.
        mButtonMale.setOnCheckedChangeListener(this);
        mButtonFemale.setOnCheckedChangeListener(this);

        // age and weight
        mAge = (EditText) v.findViewById(R.id.training_plan_age_number_picker);
        mWeight = (EditText) v.findViewById(R.id.training_plan_weight_number_picker);
        // A null or zero age or weight leaves the field empty rather than showing 0.
        if (mTrainingPlanModel.Options.AgeInYears != null &&
                mTrainingPlanModel.Options.AgeInYears > 0) {
            mAge.setText(Integer.toString(mTrainingPlanModel.Options.AgeInYears));
        }
        if (mTrainingPlanModel.Options.WeightInKg != null &&
                mTrainingPlanModel.Options.WeightInKg > 0) {
            mWeight.setText(Integer.toString(mTrainingPlanModel.Options.WeightInKg));
        }
        mAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text leaves the previous age in the model, so clearing the field does not
                // reset it. Text that parseInt cannot read, such as a number beyond int range,
                // throws NumberFormatException.
                if (!s.toString().isEmpty()) {
                    mTrainingPlanModel.Options.AgeInYears = Integer.parseInt(mAge.getText().toString());
                }
            }
        });

        mWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    // Same rule as age: empty text keeps the old weight, and text parseInt cannot
                    // read throws.
                    mTrainingPlanModel.Options.WeightInKg = Integer.parseInt(mWeight.getText().toString());
                }
            }
        });

        // Runs on every view creation, so the screen is reported again each time the view is
        // rebuilt.
        AnalyticsWrapper.reportStartScreen(
                getString(R.string.analytics_screen_training_plan_wizard_about));
        return v;
    }

    /**
     * A null result tells inputIsValid in the base class that the step may be left; any other
     * value is shown as the error message.
     */
    @Override
    protected String validateInput() {
        // The other values are optional
        return mTrainingPlanModel.Options.PreviousRaceDistanceInM == null ?
                getString(R.string.training_plan_your_goal_fields_verification) :
                null;
    }

    /**
     * The h, m and am_pm arguments are not used; the duration in seconds is read from the dialog's
     * picker. This relies on mTimePickerDialog having been set by the click handler.
     */
    @Override
    public void onTimeChanged(int h, int m, int am_pm) {
        mTrainingPlanModel.Options.PreviousRaceTimeInS = mTimePickerDialog.getTimePicker().getDuurInSecondes();
        // A zero duration puts the placeholder back, which matches the check used when the view is
        // first built.
        if (mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
            mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
        } else {
            mTimeText.setText(getString(R.string.training_plan_not_selected));
        }
    }

    /**
     * Checking one radio button unchecks the other and fires this with isChecked false; those
     * calls are ignored, so only the newly checked button sets Gender.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int buttonId = buttonView.getId();
            if (buttonId == R.id.training_plan_radio_male) {
                mTrainingPlanModel.Options.Gender = 1;
            } else if (buttonId == R.id.training_plan_radio_female) {
                mTrainingPlanModel.Options.Gender = 2;
            }
        }
    }
}
