/*
 * Shows a generated training plan schedule as a colour-coded calendar and lets the user adjust it
 * before saving. The callback from getCallback receives the first schedule and fills both the
 * calendar and the workouts-per-week spinner. The shift buttons and the spinner then edit the
 * inherited mTrainingPlanModel.Options and call updateSchedule. updateSchedule resubmits those
 * options and, on success, replaces Schedule and rebuilds the calendar. The calendar, the date
 * lookup map and the spinner flag are shared state across these callbacks. mIsResumed keeps the
 * resubmit callbacks from touching the UI while the fragment is stopped.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanSchedule;
import nl.sybelix.common.api.models.trainingplans.WorkoutSummary;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WizardSaveTrainingPlanFragment extends WizardBaseFragment {

    private static final TrainingPlanSchedule fakeSchedule = new TrainingPlanSchedule();
    /**
     * Workouts from the last loaded schedule, keyed by the locale date string from
     * Time.format("%x"), so a tapped calendar date finds its workout regardless of time of day; it
     * is cleared and refilled on each calendar rebuild.
     */
    private HashMap<String, WorkoutSummary> mReceivedWorkouts = new HashMap<>();
    private LinearLayout mProgressLayout;
    /**
     * True between onResume and onStop; the updateSchedule callbacks check it before changing the
     * calendar or showing dialogs.
     */
    private boolean mIsResumed = false;

    private Spinner spinner;

    /**
     * Set false just before loadDataIntoUi selects an item in code; the next selection event only
     * flips it back to true, so that event does not resubmit the plan.
     */
    private boolean mSpinnerListenerEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wizard_plan_schedule_fragment, container, false);

        spinner = (Spinner) v.findViewById(R.id.plan_summary_workouts_per_week_spinner);

        // Can stay null if a callback fires before the view is created, which is why showProgress
        // checks it.
        mProgressLayout =
                (LinearLayout) v.findViewById(R.id.wizard_plan_schedule_progress_container);
        //TODO to make this dynamically determine the size

        Button shiftLeft = (Button) v.findViewById(R.id.summary_button_shift_left);
        Button shiftRight = (Button) v.findViewById(R.id.summary_button_shift_right);
        FrameLayout calendarContainer = (FrameLayout) v.findViewById(R.id.calendar_view_container);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        shiftLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A missing preferred day is treated as day 0 before stepping back.
                if (mTrainingPlanModel.Options.PreferredTrainingDay == null) {
                    mTrainingPlanModel.Options.PreferredTrainingDay = 0;
                }
                int newday = 0;
                int curDay = mTrainingPlanModel.Options.PreferredTrainingDay;
                // Steps the day back with wraparound: 0 becomes 6, 3 becomes 2.
                if (curDay == 0) {
                    newday = 6;
                } else {
                    newday = curDay - 1;
                }
                Log.d("WizardSave", "newday = " + newday);
                mTrainingPlanModel.Options.PreferredTrainingDay = newday;
                // StartDate moves back by exactly 24 hours in milliseconds, keeping it in step
                // with the preferred day; StartDate must already be set here.
                long date = mTrainingPlanModel.Options.StartDate.getTime();
                date -= TimeUnit.DAYS.toMillis(1);
                Date d = new Date();
                d.setTime(date);
                mTrainingPlanModel.Options.StartDate = d;
                updateSchedule();
            }
        });
        shiftRight.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Missing preferred day counts as 0, so the first press gives 1.
                if (mTrainingPlanModel.Options.PreferredTrainingDay == null) {
                    mTrainingPlanModel.Options.PreferredTrainingDay = 0;
                }
                int newday = mTrainingPlanModel.Options.PreferredTrainingDay + 1;
                // Wraps forward: 6 plus one gives 7, which becomes 0.
                if (newday == 7) {
                    newday = 0;
                }
                mTrainingPlanModel.Options.PreferredTrainingDay = newday;
                long date = mTrainingPlanModel.Options.StartDate.getTime();
                // Start date moves forward by 24 hours to match the new preferred day.
                date += TimeUnit.DAYS.toMillis(1);
                Date d = new Date();
                d.setTime(date);
                mTrainingPlanModel.Options.StartDate = d;

                updateSchedule();
            }
        });

        AnalyticsWrapper.reportStartScreen(
                getString(R.string.analytics_screen_training_plan_summary));
        return v;
    }

    /**
     * Fills the spinner from the schedule's min and max workouts per week and preselects the
     * current choice. Only then does it attach the listener that resubmits the plan on a real
     * change. Nothing happens when the model or its Schedule is null.
     */
    private void loadDataIntoUi() {
        // The spinner offers values between the min and max workouts per week of the schedule.
        // If user makes change, show progress and re-submit the model to the service, so the training schedule can be recreated
        if (mTrainingPlanModel != null && mTrainingPlanModel.Schedule != null) {
            //before loading the Spinner, get the contents as array
            final int[] workouts = getWorkoutsArray(mTrainingPlanModel.Schedule.MinWorkoutsPerWeek,
                    mTrainingPlanModel.Schedule.MaxWorkoutsPerWeek);
            ArrayList<String> spinnerList = new ArrayList<>();
            // Spinner positions line up with workouts indices, so a position maps straight back to
            // a count.
            for (int i : workouts) {
                spinnerList.add(Integer.toString(i));
            }

            //show the spinner and add the list
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_spinner_item, spinnerList);
            arrayAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            if (mTrainingPlanModel.Options.WorkoutsPerWeek
                    != null) {
                // We want to set the current (old) preference
                for (int i = 0; i < workouts.length; i++) {
                    // If the stored count is outside the min to max range, no position is selected
                    // here and the flag is left as it was.
                    if (workouts[i] == mTrainingPlanModel.Options.WorkoutsPerWeek) {
                        //first, disable the listener to prevent a never ending loop
                        mSpinnerListenerEnabled = false;
                        // Passing false for animate selects the item without an animation.
                        spinner.setSelection(i, false);
                        break;
                    }
                }
            } else {

                //first, disable the listener to prevent a never ending loop
                mSpinnerListenerEnabled = false;

                //set spinner to the first item
                spinner.setSelection(0, false);
            }

            //now set the listener
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                                     int position, long id) {
                    // The first event after loading arrives with the flag false. That event only
                    // re-arms the flag, so the code's own preselection never triggers a resubmit.
                    if (mSpinnerListenerEnabled) {
                        // A first choice, or a change to a different WorkoutsPerWeek value, triggers a
                        // resubmit. Reselecting the same count does nothing.
                        if (mTrainingPlanModel.Options.WorkoutsPerWeek
                                == null || mTrainingPlanModel.Options.WorkoutsPerWeek
                                != workouts[position]) {
                            mTrainingPlanModel.Options.WorkoutsPerWeek = workouts[position];
                            updateSchedule();
                        }
                    } else {
                        mSpinnerListenerEnabled = true;
                        Log.w("WizardSave",
                                "Tried changing trainingplan from spinner, but trainingplan not loaded yet!");
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }

    /**
     * Builds the inclusive range from min to max in order. For example, min 2 and max 4 give
     * length 3 and the array [2, 3, 4]. When min equals max the range has a single entry, and when
     * max is min minus one it is empty.
     */
    private int[] getWorkoutsArray(int min, int max) {
        int length = max - min + 1;
        int[] arr = new int[length];
        int j = 0;
        for (int i = min; i <= max; i++) {
            arr[j] = i;
            j++;
        }
        return arr;
    }

    /**
     * Resubmits the current options so the service can rebuild the schedule. The progress
     * indicator is hidden again on both success and failure. On success only the calendar is
     * rebuilt, and the spinner keeps its current items.
     */
    private void updateSchedule() {
        showProgress(true);
        TrainingPlanApiClient.getTrainingService()
                .submitTrainingPlan(mTrainingPlanModel.Options, new CancelableCallback<TrainingPlanModel>(this) {

                    @Override public void onSuccess(TrainingPlanModel trainingPlanModel, Response response) {
                        showProgress(false);
                        // Responses that arrive after onStop are dropped apart from hiding the
                        // progress indicator.
                        if (mIsResumed) {
                            if (trainingPlanModel.IsOk) {
                                // Only the Schedule is taken from the response; Options stay as
                                // edited locally.
                                mTrainingPlanModel.Schedule = trainingPlanModel.Schedule;
                                loadCalendar();
                            } else {
                                DialogHelpers.showFoutMelding(getActivity(),
                                        getString(R.string.error), trainingPlanModel.Message);
                            }
                        }
                    }

                    @Override public void onFailure(RetrofitError error) {
                        Log.d("WizardSave", "onFailure: " + error.getMessage());
                        showProgress(false);
                        // isAdded is also checked because getActivity and getString need an
                        // attached fragment.
                        if (mIsResumed && isAdded()) {
                            DialogHelpers.showFoutMelding(getActivity(),
                                    getString(R.string.error),
                                    getString(R.string.training_plan_error));
                        }
                    }
                });
    }

    /**
     * Rebuilds the calendar from mTrainingPlanModel.Schedule, replacing any calendar shown before.
     * An empty or missing Workouts list leaves the current calendar untouched.
     */
    private void loadCalendar() {
        TrainingPlanSchedule trainingPlanSchedule = mTrainingPlanModel.Schedule;
        if (trainingPlanSchedule.Workouts == null) {
            return;
        }
        Log.d("WizardSave", "workouts.size(): " + trainingPlanSchedule.Workouts.size());
        Log.d("WizardSave", "model message:" + trainingPlanSchedule.Message);
        if (trainingPlanSchedule.Workouts.size() != 0) {
            HashMap<Date, Drawable> colorMap = new HashMap<>();
            mReceivedWorkouts.clear();
            Time time = new Time();
            for (WorkoutSummary workoutSummary : trainingPlanSchedule.Workouts) {
                int color;
                // A missing phase is stored as 0, which falls to the default grey below.
                if (workoutSummary.Phase == null) {
                    workoutSummary.Phase = 0;
                }
                // Phases 1 to 3 each get their own colour, and any other value, including 0, is
                // grey.
                switch (workoutSummary.Phase) {
                    case 1:
                        color = R.color.training_plan_phase_1;
                        break;
                    case 2:
                        color = R.color.training_plan_phase_2;
                        break;
                    case 3:
                        color = R.color.training_plan_phase_3;
                        break;
                    default:
                        color = R.color.app_grey;
                        break;
                }
                // Two workouts on the same Date key leave only the later one's colour, and the
                // same goes for the lookup map below.
                colorMap.put(workoutSummary.Date, getResources().getDrawable(color));

                // The single Time instance is reused for each workout and again inside the date
                // listener.
                time.set(workoutSummary.Date.getTime());
                mReceivedWorkouts.put(time.format("%x"), workoutSummary);
            }

            // The calendar opens on the month of the first workout in list order.
            Time firstWorkout = new Time();
            firstWorkout.set(trainingPlanSchedule.Workouts.get(0).Date.getTime());

            CaldroidFragment caldroidFragment = new CaldroidFragment();
            Bundle args = new Bundle();

            // Time.month counts from 0, so a January workout gives 0 and is passed as 1.
            args.putInt("month", firstWorkout.month + 1); // +1 to set first month correct
            args.putInt("year", firstWorkout.year);
            args.putBoolean("squareTextViewCell", false);
            caldroidFragment.setArguments(args);
            caldroidFragment.setBackgroundDrawableForDates(colorMap);

            CaldroidListener caldroidListener = new CaldroidListener() {
                @Override public void onSelectDate(Date date, View view) {
                    Log.d("WizardSave", "onSelectDate: " + date);
                    // The tapped date is formatted the same way as the keys in mReceivedWorkouts,
                    // so only same-day matches are found.
                    time.set(date.getTime());
                    WorkoutSummary workout = (WorkoutSummary) mReceivedWorkouts.get(
                            time.format("%x"));

                    // Dates without a workout do nothing; a match shows the workout summary in a
                    // dialog titled with that date.
                    if (workout != null) {
                        new AlertDialog.Builder(getActivity()).setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setTitle("Workout " + time.format("%x"))
                                .setMessage(workout.Summary)
                                .show();
                    }
                }
            };

            caldroidFragment.setCaldroidListener(caldroidListener);

            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            // Replace swaps out any calendar already in the container, so repeated rebuilds do not
            // stack calendars.
            t.replace(R.id.calendar_view_container, caldroidFragment);
            t.commit();
        }
    }

    @Override public void onResume() {
        super.onResume();
        mIsResumed = true;
    }

    @Override public void onStop() {
        // Cleared before super.onStop so pending callbacks stop updating the UI from this point.
        mIsResumed = false;
        super.onStop();
    }

    /**
     * Returns null on every call; this step adds no input check of its own.
     */
    @Override protected String validateInput() {
        return null;
    }

    /**
     * Builds the callback for the initial schedule request. Unlike updateSchedule's callback, it
     * does not check mIsResumed and does fill the spinner. It hides the progress indicator on
     * every path.
     */
    public CancelableCallback<TrainingPlanModel> getCallback() {
        return new CancelableCallback<TrainingPlanModel>(this) {
            @Override public void onSuccess(TrainingPlanModel trainingPlanModel, Response response) {
                Log.d("WizardSave", "Training plan schedule received");
                if (trainingPlanModel.IsOk) {
                    Log.d("WizardSave", "TrainingPlanModel Message: " + trainingPlanModel.IsOk);
                    Log.d("WizardSave",
                            "TrainingPlanModel message: " + trainingPlanModel.Schedule.Message);
                    // An OK response with no workouts is only logged. The calendar and spinner
                    // stay as they were.
                    if (trainingPlanModel.Schedule.Workouts == null) {
                        Log.d("WizardSave", "Received Schedule workouts is NULL!");
                    } else {
                        // loadCalendar must run after Schedule is replaced, because both it and
                        // loadDataIntoUi read mTrainingPlanModel.Schedule.
                        mTrainingPlanModel.Schedule = trainingPlanModel.Schedule;
                        loadCalendar();
                        loadDataIntoUi();
                    }
                } else {
                    Log.d("WizardSave", "Training plan schedule is not OK");
                    Log.d("WizardSave",
                            "Training plan schedule message: " + trainingPlanModel.Message);
                    // When the service reports not OK, its own Message is shown as the error text.
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error),
                            trainingPlanModel.Message);
                }
                showProgress(false);
            }

            @Override public void onFailure(RetrofitError error) {
                Log.d("WizardSave", "onFailure: " + error.getMessage());
                if (isAdded()) {
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error),
                            getString(R.string.training_plan_error));
                }
                showProgress(false);
            }
        };
    }

    /**
     * True shows the progress container and false removes it from layout with GONE; calls before
     * the view exists are ignored.
     */
    public void showProgress(boolean show) {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
