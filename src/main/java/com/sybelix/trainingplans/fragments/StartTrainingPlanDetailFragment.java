/*
 * Shows one training plan's summary and lets the user pick a weekly frequency and start date
 * before saving the plan. The choices collect in mTrainingplanOptions: onResume binds the options
 * to the plan id, and the spinner and date picker fill WorkoutsPerWeek and StartDate.
 * startNewTrainingPlan posts the options to the save endpoint. A save starts either from the start
 * button, once canStartTrainingPlan replies IsOk, or from a successful PurchaseCompleteEvent
 * received between onStart and onStop. On success the overview screen replaces this one; on
 * failure error dialogs are shown.
 */
package com.sybelix.trainingplans.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.PurchaseCompleteEvent;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.MathUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * setTrainingPlan must be called before this fragment is shown. The title, onCreateView and
 * onResume all dereference mSchemaSamenvatting. A fragment that the system recreates gets it back
 * from its saved state.
 */
public class StartTrainingPlanDetailFragment extends BaseFragment {

    /**
     * The plan on display. It is kept across recreation as JSON under the schemaSamenvatting key.
     */
    private SchemaModel.SchemaSamenvatting mSchemaSamenvatting;

    private LinearLayout mProgressbar;
    private Button mStartButton;
    private TextView mTextStartDate;
    private Spinner mFrequencySpinner;
    private TextView mSummary;
    /**
     * Replaced in the first onResume after setTrainingPlan by options bound to the plan id. Later
     * resumes keep the chosen frequency and date.
     */
    private TrainingPlanOptions mTrainingplanOptions = new TrainingPlanOptions();
    /**
     * Cleared by setTrainingPlan and set by onResume. It is not put in the saved state, so a
     * recreated fragment starts with false and binds its options again.
     */
    private boolean mOptionsBoundToPlan;
    /**
     * Blocks a second save while one is pending. Both save callbacks clear it.
     */
    private boolean mIsBusyWithRequest;


    @Override
    public String getActionBarTitle() {
        return mSchemaSamenvatting.AfstandForDisplay + " - " + mSchemaSamenvatting.NiveauForDisplay;
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the summary written in onSaveInstanceState. On first creation the summary comes
        // from setTrainingPlan instead.
        if (savedInstanceState != null) {
            mSchemaSamenvatting = new Gson().fromJson(savedInstanceState.getString("schemaSamenvatting"), SchemaModel.SchemaSamenvatting.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("schemaSamenvatting", new Gson().toJson(mSchemaSamenvatting));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so a PurchaseCompleteEvent posted while
        // it is stopped does not reach onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_detail_fragment, null);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_details));

        ImageView detailImage = (ImageView) v.findViewById(R.id.training_plan_detail_image);
        Picasso.with(getActivity())
                .load(R.drawable.plan_basic)
                .fit()
                .centerCrop()
                .into(detailImage);

        mStartButton = (Button) v.findViewById(R.id.training_plan_detail_select_plan_button);

        TextView mainShort = (TextView) v.findViewById(R.id.training_plan_detail_short_title);
        // AfstandInM may be null, and then the short title keeps its layout text. Otherwise, for
        // example, 10000 is divided by 1000, rounded and shown as 10K.
        if (mSchemaSamenvatting.AfstandInM != null) {
            mainShort.setText(MathUtils.round(mSchemaSamenvatting.AfstandInM / 1000) + "K");
        }

        TextView weeks = (TextView) v.findViewById(R.id.training_plan_detail_weeks);
        TextView workouts = (TextView) v.findViewById(R.id.training_plan_detail_workouts);
        TextView price = (TextView) v.findViewById(R.id.training_plan_detail_price);

        weeks.setText(mSchemaSamenvatting.AmountOfWeeks + " " + getString(R.string.training_plan_unit_weeks));
        // Integer division, and zero weeks shows 0. For example, 36 workouts over
        // 12 weeks shows 3, and 14 over 4 also shows 3.
        workouts.setText((mSchemaSamenvatting.AmountOfWeeks != 0 ? mSchemaSamenvatting.AmountOfWorkouts / mSchemaSamenvatting.AmountOfWeeks : 0) + " " + getString(R.string.training_plan_per_week));
        // Users with Plus see AfstandForDisplay here; everyone else sees a fixed price text.
        price.setText(mAppConfig.userHasPlus() ? mSchemaSamenvatting.AfstandForDisplay : "€3,33");

        mSummary = (TextView) v.findViewById(R.id.training_plan_detail_summary);
        mSummary.setText(mSchemaSamenvatting.Omschrijving);

        Context context = getActivity().getApplicationContext();

        // Niveau values 1 to 4 each load their own image into the same view, taking over from the
        // plan_basic load above. Any other value keeps plan_basic.
        if (mSchemaSamenvatting.Niveau == 1) {
            Picasso.with(context)
                    .load(R.drawable.plan_beginner)
                    .fit()
                    .centerCrop()
                    .into((ImageView) v.findViewById(R.id.training_plan_detail_image));
        } else if (mSchemaSamenvatting.Niveau == 2) {
            Picasso.with(context)
                    .load(R.drawable.plan_basic)
                    .fit()
                    .centerCrop()
                    .into((ImageView) v.findViewById(R.id.training_plan_detail_image));
        } else if (mSchemaSamenvatting.Niveau == 3) {
            Picasso.with(context)
                    .load(R.drawable.plan_intermediate)
                    .fit()
                    .centerCrop()
                    .into((ImageView) v.findViewById(R.id.training_plan_detail_image));
        } else if (mSchemaSamenvatting.Niveau == 4) {
            Picasso.with(context)
                    .load(R.drawable.plan_advanced)
                    .fit()
                    .centerCrop()
                    .into((ImageView) v.findViewById(R.id.training_plan_detail_image));
        }

        LinearLayout startDateClick = (LinearLayout) v.findViewById(R.id.training_plan_detail_start_date_for_click);
        mTextStartDate = (TextView) v.findViewById(R.id.training_plan_detail_start_date);
        mProgressbar = (LinearLayout) v.findViewById(R.id.training_plan_detail_progress_container);
        LinearLayout frequencyClick = (LinearLayout) v.findViewById(R.id.training_plan_detail_frequency_for_click);
        mFrequencySpinner = (Spinner) v.findViewById(R.id.training_plan_detail_frequency_spinner);
        // Labels come from one array, but a selected position indexes the separate ints array
        // below. The two arrays must therefore keep the same length and order, or the listener
        // reads a wrong value or goes out of bounds.
        mFrequencySpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.training_plan_times_per_week)
                , getResources().getIntArray(R.array.training_plan_times_per_week)));
        final int[] workoutsPerWeek = getResources().getIntArray(R.array.training_plan_times_per_week_ints);

        // Preselects the plan's own frequency: for example, 40 workouts over 10 weeks gives 4, and
        // the position of 4 in the ints array is selected. A frequency missing from the array, or
        // zero weeks or workouts, selects position 0.
        if (mSchemaSamenvatting.AmountOfWeeks != 0 && mSchemaSamenvatting.AmountOfWorkouts != 0) {
            int frequency = mSchemaSamenvatting.AmountOfWorkouts / mSchemaSamenvatting.AmountOfWeeks;
            List<Integer> list = ArrayUtil.toIntegerList(workoutsPerWeek);
            int index = list.indexOf(frequency);
            mFrequencySpinner.setSelection(index >= 0 ? index : 0);
        } else {
            mFrequencySpinner.setSelection(0);
        }

        mFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes into whichever options object is current at selection time, so a choice
                // made after onResume lands in the plan-bound options.
                mTrainingplanOptions.WorkoutsPerWeek = workoutsPerWeek[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        startDateClick.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Calendar calendar = Calendar.getInstance();
                                                  // The picker opens on today's date.
                                                  com.fourmob.datetimepicker.date.DatePickerDialog.newInstance(new com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                                      @Override
                                                      public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                                          // Time.set takes day, month and year in that order,
                                                          // with the zero-based month the picker supplies.
                                                          // toMillis(false) gives midnight of that day in the
                                                          // default time zone.
                                                          Time time = new Time();
                                                          time.set(dayOfMonth, monthOfYear, year);
                                                          long milis = time.toMillis(false);
                                                          Date dateToSet = new Date(milis);
                                                          SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
                                                          mTextStartDate.setText(dt1.format(dateToSet));
                                                          mTrainingplanOptions.StartDate = dateToSet;
                                                      }
                                                  }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false)
                                                          .show(getFragmentManager(), null);
                                              }
                                          }
        );

        frequencyClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets a tap anywhere on the frequency row open the spinner's dropdown.
                mFrequencySpinner.performClick();
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The config provider decides whether a plan may be started, with 0 as its first
                // argument. Only a reply with IsOk set goes on to save.
                mAppConfig.canStartTrainingPlan(0, (AppCompatActivity) getActivity(), new CancelableCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel genericModel, Response response) {
                        if (genericModel.IsOk) {
                            startNewTrainingPlan();
                        }

                    }

                    @Override
                    public void onFailure(RetrofitError error) {

                    }
                });
            }
        });
        return v;
    }


    private void startNewTrainingPlan() {
        // Ignores a repeat call while a save is pending, for example a button save overlapping one
        // started by a purchase event.
        if (mIsBusyWithRequest) {
            return;
        }
        showProgress(true);
        mIsBusyWithRequest = true;
        // Sends the options bound in onResume, together with any frequency and start date chosen
        // since.
        TrainingPlanApiClient.getTrainingService().save(mTrainingplanOptions, new CancelableCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel, Response response) {
                mIsBusyWithRequest = false;
                // The host activity must implement TrainingPlanHost. If the fragment is detached
                // when the reply arrives, no view is updated.
                TrainingPlanHost host = (TrainingPlanHost) getActivity();
                if (host != null) {
                    // A reply with IsOk false carries a Message, which is shown both in the
                    // summary text and in an error dialog.
                    if (trainingPlanModel.IsOk) {

                        TrainingPlanOverviewFragment fragment = new TrainingPlanOverviewFragment();
                        // The overview receives the same summary that was just saved.
                        fragment.setFollowingNewTrainingSchemaSamenvatting(mSchemaSamenvatting);
                        host.clearBackStack();
                        mFragmentListener.replaceFragment(R.id.container,
                                fragment,
                                R.anim.fragment_slide_in_from_right,
                                R.anim.fragment_slide_out_from_left,
                                R.anim.fragment_slide_in_from_left,
                                R.anim.fragment_slide_out_right,
                                false);
                        showProgress(false);
                    } else {
                        showProgress(false);
                        mSummary.setVisibility(View.VISIBLE);
                        mSummary.setText(trainingPlanModel.Message);
                        DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                mIsBusyWithRequest = false;
                // Returns before touching dialogs or resources when the fragment is no longer
                // attached.
                if (getActivity() == null) {
                    return;
                }
                DialogHelpers.showFoutMelding(getActivity(), getString(R.string.training_plan_error_saving_plan_title), getString(R.string.activity_save_error_saving_plan_message));
                // Along with the error dialog, the plan selection dialog is shown again for the
                // same summary.
                StartTrainingPlanSelectedDialog dialog = new StartTrainingPlanSelectedDialog();
                dialog.setSchemaSamenvatting(mSchemaSamenvatting);
                dialog.show(getActivity().getSupportFragmentManager(), null);
                showProgress(false);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Bound once per plan, so a frequency or date selected before a later resume is kept.
        if (!mOptionsBoundToPlan) {
            // Reads the summary's Id, so setTrainingPlan or a restored state must have supplied a
            // summary by this point.
            this.mTrainingplanOptions = new TrainingPlanOptions(mSchemaSamenvatting.Id);
            mOptionsBoundToPlan = true;
        }
    }

    /**
     * Also clears the bound flag, so the next resume creates options for this plan. It must be
     * called before the fragment is shown.
     */
    public void setTrainingPlan(SchemaModel.SchemaSamenvatting samenvatting) {
        mSchemaSamenvatting = samenvatting;
        mOptionsBoundToPlan = false;
    }

    /**
     * Progress indicator and summary are shown one at a time: for example, true shows the progress
     * container, hides the summary and disables the start button.
     */
    private void showProgress(boolean isRunning) {
        mProgressbar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mSummary.setVisibility(!isRunning ? View.VISIBLE : View.GONE);
        mStartButton.setEnabled(!isRunning);
    }


    /**
     * EventBus delivers this by its onEvent name on the posting thread. A successful purchase goes
     * straight to saving through the same busy guard; a failed one shows a fixed error dialog.
     */
    public void onEvent(PurchaseCompleteEvent event) {
        if (event.isOk) {
            startNewTrainingPlan();
        }
        else
        {
            DialogHelpers.showFoutMelding(mContext, "Fout", "Er ging iets fout tijdens de aankoop. Er is geen geld afgeschreven, probeer het later nog eens.");
        }
    }
}
