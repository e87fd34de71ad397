/*
 * Runs the goal step of the training plan wizard. The user picks a race distance, a goal finish
 * time, a start date and a goal race date. Each choice is written straight into the inherited
 * mTrainingPlanModel.Options, and onCreateView restores the widgets from any values already stored
 * there. onResume fills in a missing start date with the current moment. validateInput checks that
 * both dates are set, that the goal is at least 84 calendar days after the start, and that
 * distance and time are positive. The time picker and radio group callbacks re-run it.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.SecondsToDisplay;
import nl.sybelix.common.ui.TimePickerWithSecondsDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;
import nl.sybelix.common.util.DateUtil;

/**
 * Also serves as a radio group listener; onCheckedChanged turns the checked button's position into
 * a distance through mDistanceMeters.
 */
public class WizardSetGoalFragment extends WizardBaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Read from the same resource array as the spinner distances and indexed by radio button
     * position. It is filled in onCreateView.
     */
    private int[] mDistanceMeters;
    /**
     * Built once per view creation and kept, so the click handler can tell whether it is already
     * on screen.
     */
    private TimePickerWithSecondsDialog mDialog;
    private TextView mSecondsText;
    private TextView mStartDateText;
    private TextView mGoalDateText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_set_goal_fragment, container, false);

        // The meters array and the display array are parallel: spinner position i shows
        // selectedDistancesDisplay[i] and stands for selectedDistances[i].
        final int[] selectedDistances = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);
        final String[] selectedDistancesDisplay = getResources().getStringArray(R.array.training_plan_wizard_distances_text);

        Spinner spinner = (Spinner)v.findViewById(R.id.training_plan_wizard_distance_spinner);
        spinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), selectedDistancesDisplay, selectedDistances));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the choice at once; no validation runs here.
                mTrainingPlanModel.Options.GoalRaceDistanceInM = selectedDistances[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Restores a stored distance by scanning every entry. If the value is not in the array, no
        // selection is made; if it appears twice, the last match is selected.
        if (mTrainingPlanModel.Options.GoalRaceDistanceInM != null) {
            for (int x = 0; x < selectedDistances.length; x++) {
                if (selectedDistances[x] == mTrainingPlanModel.Options.GoalRaceDistanceInM) {
                    spinner.setSelection(x);
                }
            }
        }
        else {
            // With no stored distance, position 0, the first entry of the array, is selected.
            spinner.setSelection(0);
        }

        mSecondsText = (TextView) v.findViewById(R.id.training_plan_wizard_time);
        mStartDateText = (TextView)v.findViewById(R.id.training_plan_start_date);
        mGoalDateText = (TextView)v.findViewById(R.id.training_plan_goal_date);

        v.findViewById(R.id.wizard_plan_preferences_start_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start date picker always opens on today, even when a start date is already
                // stored.
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                        Time t = new Time();
                        // Time.set(day, month, year) zeroes the clock fields, so the stored date
                        // is local midnight of the picked day; the month is zero-based, as the
                        // picker delivers it.
                        t.set(day, month, year);
                        mTrainingPlanModel.Options.StartDate = new Date(t.toMillis(false));

                        mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
                    }
                },cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                // Shown through the fragment manager with no tag.
                dialog.show(getFragmentManager(), null);
            }
        });

        v.findViewById(R.id.wizard_set_goal_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();

                // 85 days, one more than the 84-day minimum in validateInput. The default start
                // date keeps the current time of day, while a picked goal date is midnight. A goal
                // exactly 84 days later still passes, as validateInput compares calendar days.
                long twelveWeeks = TimeUnit.DAYS.toMillis((12 * 7) + 1);
                if (mTrainingPlanModel.Options.StartDate == null) {
                    // Start date is unknown -> preselect today + twelve weeks and a day
                    cal.setTimeInMillis(cal.getTimeInMillis() + (twelveWeeks));
                }
                else {
                    // Start date is known -> preselect the start date + twelve weeks and a day
                    cal.setTimeInMillis(mTrainingPlanModel.Options.StartDate.getTime() + twelveWeeks);
                }

                DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                        Time t = new Time();
                        // Same conversion as the start date: local midnight of the picked goal
                        // day.
                        t.set(day, month, year);
                        mTrainingPlanModel.Options.GoalRaceDate = new Date(t.toMillis(false));

                        mGoalDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.GoalRaceDate, mAppConfig.getLocale()));
                    }
                },cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                dialog.show(getFragmentManager(), null);

            }
        });

        // Same resource array as selectedDistances, kept in a field for onCheckedChanged.
        mDistanceMeters = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);
        mDialog = TimePickerWithSecondsDialog.newInstance(new TimeWithSecondsPicker.TimeWatcher() {
            @Override
            public void onTimeChanged(int hour, int minute, int seconds) {
                // Takes the total duration from the dialog's picker rather than summing the hour,
                // minute and seconds arguments.
                mTrainingPlanModel.Options.GoalRaceTimeInS = mDialog.getTimePicker().getDuurInSecondes();
								// A zero duration is stored as 0 but displayed as not selected;
								// validateInput rejects it because it requires more than 0.
								if(mTrainingPlanModel.Options.GoalRaceTimeInS > 0) {
									mSecondsText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.GoalRaceTimeInS, false));
								}
							  else {
									mSecondsText.setText(getString(R.string.training_plan_not_selected));
								}
                WizardSetGoalFragment.this.validateInput();
            }
        }, mTrainingPlanModel.Options.GoalRaceTimeInS == null ? 0 : mTrainingPlanModel.Options.GoalRaceTimeInS);

        String goalRaceTime;
        if (mTrainingPlanModel.Options.GoalRaceTimeInS == null) {
            goalRaceTime = getString(R.string.training_plan_not_selected);
        }
        else {
            goalRaceTime = SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.GoalRaceTimeInS, false);
        }
        mSecondsText.setText(goalRaceTime);
        v.findViewById(R.id.wizard_set_goal_time_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog only when it has never been shown or is not currently showing,
                // so repeated taps do not stack dialogs.
                if (mDialog.getDialog() == null || !mDialog.getDialog().isShowing()) {
                    mDialog.show(getFragmentManager(), null);
                }
            }
        });

        // Shows the restored start date, or the not-selected text until onResume supplies a
        // default.
        if (mTrainingPlanModel.Options.StartDate != null) {
            mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
        } else {
            mStartDateText.setText(getString(R.string.training_plan_not_selected));
        }

        if (mTrainingPlanModel.Options.GoalRaceDate != null) {
            mGoalDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.GoalRaceDate, mAppConfig.getLocale()));
        } else {
            mGoalDateText.setText(getString(R.string.training_plan_not_selected));
        }

        // Reports a screen view each time the view is created.
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard_goal));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTrainingPlanModel.Options.StartDate == null) {
            // The default keeps the current time of day, which does not matter to validateInput
            // because it compares start-of-day values.
            mTrainingPlanModel.Options.StartDate = new Date(); // default to today
            mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
        }
    }

    /**
     * Gives back a null value for no error or an error message for an error
     *
     * @return null if there is no validation error, an error message if there is
     */
    @Override
    protected String validateInput() {
        String errorMessage = null;
        // Both dates are needed for the day count below, so a missing one returns the general
        // fields message first.
        if (mTrainingPlanModel.Options.StartDate == null || mTrainingPlanModel.Options.GoalRaceDate == null) {
            return this.getString(R.string.training_plan_your_goal_fields_verification);
        }

        long timeDifference = DateUtil.startOfDay(mTrainingPlanModel.Options.GoalRaceDate) - DateUtil.startOfDay(mTrainingPlanModel.Options.StartDate);
        // Rounding absorbs a daylight-saving shift between the two midnights. For example, 84 days
        // that include a 23-hour day give 84 × 86400000 − 3600000 ms, which is 83.96 days and
        // rounds to 84.
        long dayDifference = Math.round(timeDifference / (double) TimeUnit.DAYS.toMillis(1));
        Log.d("WizardPreferences", "goal, start = " + mTrainingPlanModel.Options.GoalRaceDate.toString() + ", " + mTrainingPlanModel.Options.StartDate.toString());
        Log.d("WizardPreferences", "timeDifference (start and goal): " + timeDifference);
        // 12 * 7 = 84 calendar days, counted between local midnights. The comparison is strict, so
        // a gap of exactly 84 days passes.
        if (timeDifference < 0 || (dayDifference < 12 * 7)) {
            return this.getString(R.string.training_plan_your_goal_date_verification);
        }

        if (mTrainingPlanModel.Options.GoalRaceDate == null) {
            return this.getString(R.string.training_plan_your_goal_fields_verification);
        }

        // A distance must be set and positive.
        if (mTrainingPlanModel.Options.GoalRaceDistanceInM == null || mTrainingPlanModel.Options.GoalRaceDistanceInM <= 0) {
            return this.getString(R.string.training_plan_your_goal_fields_verification);
        }

        if (mTrainingPlanModel.Options.GoalRaceTimeInS == null || mTrainingPlanModel.Options.GoalRaceTimeInS <= 0) {
            // Show verification message
            return this.getString(R.string.training_plan_your_goal_fields_verification);
        }

        // Still null here, which tells the caller that every check passed.
        return errorMessage;
    }

    @Override
    public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        // Uses the checked button's position among the group's children, so the buttons must be in
        // the same order as the distance array.
        int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
        mTrainingPlanModel.Options.GoalRaceDistanceInM = mDistanceMeters[index];
        validateInput();
    }
}
