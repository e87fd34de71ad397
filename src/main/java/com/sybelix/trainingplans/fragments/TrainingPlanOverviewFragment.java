/*
 * Shows the enrolled training plan as a day-by-day list grouped into week sections, and scrolls to
 * today's row. Each resume calls loadSchema. It takes the schema details from the host activity or
 * downloads them, then loadTrainingen fetches the enrolment summaries. displayData fills the gaps
 * between the first and last dated entries with rest days, groups the days into week sections and
 * sets the adapter. Tapping a real entry opens a TrainingPlanWorkoutDetailFragment and starts the
 * details request that feeds it. The options menu offers share and delete, and a confirmed delete
 * recreates TrainingPlanActivity when the server reports success.
 */
package com.sybelix.trainingplans.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.adapters.SeperatedTrainingListOverviewAdapter;
import com.sybelix.trainingplans.adapters.TrainingPlanOverviewSimpleAdapter;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.DrawableUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrainingPlanOverviewFragment extends BaseFragment {
	// region Members

	private static final String TAG = TrainingPlanOverviewFragment.class.getName();
    private ListView mListView;
    private LinearLayout mProgressContainer;
    /**
     * Read from the host in onAttach and again in loadSchema. It is handed to the list adapter and
     * supplies SchemaUserId for the delete request.
     */
    private SchemaDetailsModel mSchemaDetailsModel;
    /**
     * Stays null until loadTrainingen gets a non-empty list. Together with mSchemaDetailsModel it
     * decides whether loadSchema fetches again or only redisplays the cached data.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingen;
    /**
     * When set, displayData shows the new-plan dialog for this summary; newPlanDialogHasBeenShown
     * limits that to once per fragment instance.
     */
    private SchemaModel.SchemaSamenvatting mFollowingNewTrainingSchemaSamenvatting;
    private boolean newPlanDialogHasBeenShown = false;
    /**
     * Rebuilt on every displayData, and the item click listener reads positions from it, so
     * positions include the week header rows.
     */
    private SeperatedTrainingListOverviewAdapter mSeperatedListAdapter;
	// endregion: Members

	// region BaseFragment Overrides

	@Override
	public String getActionBarTitle() {
		return getString(R.string.training_plans);
	}

	@Override
	public int getActionBarConfig() {
		return 1;
	}

	// endregion: BaseFragment Override

	// region Fragment Overrides

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        // The activity must implement TrainingPlanHost or this cast throws. The model may still be
        // null here, and loadSchema asks the host again.
        mSchemaDetailsModel = ((TrainingPlanHost)getActivity()).getSchemaDetailsModel();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.training_plan_overview_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_overview));

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is cast to an enrolment summary. Generated rest days carry Id
                // -1 and open nothing.
                StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting =
                        (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting) mSeperatedListAdapter.getItem(position);

                // -1 is used to indicate a day without training, so there is nothing we can do
                if (samenvatting.Id == -1)
                    Log.d(TAG, "samenvatting.Id == -1");
                else
                    startDetailFragment(samenvatting);
            }
        });
        mProgressContainer = (LinearLayout) v.findViewById(R.id.training_plan_overview_progress_container);

        // Register the list for a context menu
        registerForContextMenu(mListView);

        return v;
    }

    private void startDetailFragment(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting) {
        Log.d(TAG, "startDetailFragment");

        TrainingPlanWorkoutDetailFragment fragment = new TrainingPlanWorkoutDetailFragment();
        fragment.setSamenvatting(samenvatting);
        // The details request starts before the fragment is shown, and its result goes straight to
        // the new fragment's callback. That fragment keeps its progress indicator up until the
        // model arrives.
        TrainingPlanApiClient.getTrainingService().getInschrijvingDetails(samenvatting.Id, null, null, null, fragment.getCallback());

        TrainingPlanActivity activity = (TrainingPlanActivity)getActivity();
        activity.replaceFragment(R.id.container, fragment, true);
    }

    @Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, but only fetches when the schema or the enrolments are still
        // missing; otherwise it just rebuilds the list.
        loadSchema();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first means re-creating the menu never stacks this fragment's items on top of
        // earlier ones.
        menu.clear();

        // The Application object must implement TrainingPlanConfigProvider, otherwise this cast
        // throws.
        final TrainingPlanConfigProvider configProvider = (TrainingPlanConfigProvider)getActivity().getApplication();
        if (configProvider.enableSocialShares()) {
            inflater.inflate(R.menu.training_overview_menu, menu);
        } else {
            inflater.inflate(R.menu.training_overview_menu_no_share, menu);
        }

        // Set drawable color
        menu.findItem(R.id.action_delete).setIcon(DrawableUtil.setTint(mContext, R.drawable.delete, R.color.trainingplanButtonTextColor));

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for share and delete; any other item returns false so it can be handled
        // elsewhere.
        boolean handled = true;
        final TrainingPlanHost host = (TrainingPlanHost)getActivity();

        if (item.getItemId() == R.id.action_share) {
            host.showShareDialog();
        } else if (item.getItemId() == R.id.action_delete) {

            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_training_plan_delete));
            Log.d(TAG, "onOptionsItemSelected: action delete");

            DialogHelpers.showConfirmMessagebox(getActivity(), getString(R.string.training_plan_delete_dialog_title), getString(R.string.training_plan_delete_dialog_message), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only the positive button sends the delete; any other button just closes the
                    // dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        TrainingPlanApiClient.getTrainingService().delete("", mSchemaDetailsModel.SchemaUserId, new CancelableCallback<GenericModel>(TrainingPlanOverviewFragment.this)
                        {
                            @Override
                            public void onSuccess(GenericModel genericModel, Response response)
                            {
                                // A new TrainingPlanActivity is started and this one finished, so
                                // the screen is rebuilt without the deleted plan. If IsOk is
                                // false, nothing happens and no message is shown.
                                if (genericModel.IsOk)
                                {
                                    getActivity().startActivity(new Intent(getActivity(), TrainingPlanActivity.class));
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onFailure(RetrofitError error)
                            {
                                // Shown only when the request itself fails; a server reply with
                                // IsOk false does not reach this branch.
                                Toast.makeText(getActivity(), getString(R.string.training_plan_delete_failed_message), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// endregion: Fragment Overrides
	
	// region Private Methods

    public void loadSchema() {
        // A fetch is needed if either cache is empty; with both present the list is rebuilt from
        // memory without network calls.
        if (mSchemaDetailsModel == null || mInschrijvingen == null) {
            showProgress(true);

            final TrainingPlanHost host = (TrainingPlanHost)getActivity();
            // Re-read from the host, because the host may have obtained the model since onAttach.
            mSchemaDetailsModel = host.getSchemaDetailsModel();

            if (mSchemaDetailsModel == null) {
                // The progress indicator stays visible until loadTrainingen finishes; on success
                // the downloaded model is kept and the enrolments are requested next.
                host.downloadSchemaModel(new CancelableCallback<SchemaDetailsModel>() {
                    @Override
                    public void onSuccess(SchemaDetailsModel schemaDetailsModel, Response response) {
                        mSchemaDetailsModel = schemaDetailsModel;
                        loadTrainingen();
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        showProgress(false);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.training_plan_error), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                loadTrainingen();
            }
        } else {
            displayData();
        }
    }

    private void loadTrainingen() {
        // A non-empty result is cached and displayed. A null model or an empty list hands control
        // to the activity's loadCorrectFragment, and the progress indicator is left as it is.
        TrainingPlanApiClient.getTrainingService().getMijnTrainingen(new CancelableCallback<StatistiekenVoorGebruikerModel>() {

            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel model, Response response) {
                if (model == null || model.Inschrijvingen.size() == 0) {
                    FragmentActivity activity = getActivity();
                    // The callback can arrive after the fragment is detached; instanceof is also
                    // false for a null activity.
                    if (activity != null && activity instanceof TrainingPlanActivity)
                    {
                        // Reload the correct fragment
                        ((TrainingPlanActivity)activity).loadCorrectFragment();
                    }
                } else {
                    mInschrijvingen = model.Inschrijvingen;
                    displayData();
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                showProgress(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.training_plan_error), Toast.LENGTH_LONG).show();
            }
        });
    }

	/**
	 * The progress container and the list are always shown one at a time, never both.
	 */
	private void showProgress(boolean showProgress) {
		mProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mListView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
	}

    private void displayData() {
        // Guards against a callback that arrives after detach, or a call made before the
        // enrolments are loaded.
        if (getActivity() == null || mInschrijvingen == null) {
            Log.e(TAG, "error in displayData");
            return;
        }

        // A fresh adapter on each call means a redisplay replaces the old sections instead of
        // adding to them.
        mSeperatedListAdapter = new SeperatedTrainingListOverviewAdapter(getActivity(), mSchemaDetailsModel);

        // Only the first and last dated entries set the date range.
        Date start = null;
        Date end = null;
        // start is the first non-null date in list order and end is the last. For example, with
        // dates [Mon, null, Wed, Fri], the range is Mon to Fri.
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting entry : mInschrijvingen) {
            if (entry.Date == null)
                continue;
            if (start == null)
                start = entry.Date;
            end = entry.Date;
        }

        // With no dated entry there is no range to walk, so the progress is hidden and no adapter
        // is set.
        if(start == null || end == null) {
            Log.e(TAG, "Start or end date is null!");
            showProgress(false);
            return;
        }


        // We want a list with all days from start to finish; days without training get a rest entry.
        // We modify InschrijvingSamenvatting to fit this new requirement. If the Id == -1 it is not a real
        // Entry, but a day without a workout.

        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(start);

        // Carries the week of the most recent real entry, so each rest day joins the week of the
        // training before it.
        int currentWeek = 0;

        List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> allDaysInSamenvatting = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();

        // Walks one calendar day at a time, keeping start's time of day, up to and including the
        // end day. Each day either reuses the matching real entry or gets a generated rest entry.
        while (gcal.getTime().before(end) || DateUtil.areDatesOnSameDay(gcal.getTime(), end)) {
            boolean dateHasTraining = false;
            // Look for a matching day in all of the existing entries
            for(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingSamenvatting : mInschrijvingen)
            {
                Date trainingDate = inschrijvingSamenvatting.Date;

                if (trainingDate == null)
                    continue;

                if(DateUtil.areDatesOnSameDay(trainingDate, gcal.getTime())) {
                    allDaysInSamenvatting.add(inschrijvingSamenvatting);
                    dateHasTraining = true;
                    currentWeek = inschrijvingSamenvatting.WeekInPlan;
                    break;
                }
            }

            // If there is not training that day we create an inschrijving with Id == -1.
            if(!dateHasTraining) {
                final StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting =
                        new StatistiekenVoorGebruikerModel().new InschrijvingSamenvatting();
                samenvatting.Id = -1;    // Used to indicate that it is a day without training
                samenvatting.Titel = getString(R.string.training_plan_overview_rest);
                samenvatting.WeekInPlan = currentWeek;
                samenvatting.Date = gcal.getTime();

                // A rest day that lies in the past is shown as completed.
                if (DateUtil.isDayBeforeToday(gcal.getTime())) {
                    samenvatting.IsCompleted = true;
                }

                allDaysInSamenvatting.add(samenvatting);
            }

            // Calendar.add moves the date forward across month and year boundaries.
            gcal.add(Calendar.DAY_OF_YEAR, 1);
        }


        List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> currentSection = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();

        // Create sections out of the data
        currentWeek = 0;
        for(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingSamenvatting : allDaysInSamenvatting) {
            if(inschrijvingSamenvatting.WeekInPlan != currentWeek) {
                // Skips the empty section that would otherwise be added on the first week change.
                if (currentSection.size() != 0)
                    mSeperatedListAdapter.addSection(currentWeek, currentSection, new TrainingPlanOverviewSimpleAdapter(getActivity(), currentSection, mAppConfig.getLocale()));

                currentSection = new ArrayList<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting>();
                currentWeek = inschrijvingSamenvatting.WeekInPlan;
            }
            currentSection.add(inschrijvingSamenvatting);
        }
        // Adds the last section, which the loop never closes because no later week change follows
        // it.
        if (currentSection.size() != 0)
            mSeperatedListAdapter.addSection(currentWeek, currentSection, new TrainingPlanOverviewSimpleAdapter(getActivity(), currentSection, mAppConfig.getLocale()));

        showProgress(false);
        mListView.setAdapter(mSeperatedListAdapter);

        // Try to show today's training by scrolling 
        int h1 = mListView.getHeight();
        int h2 = DpConverter.dpToPx(48);
        int headers = 0;
        // Headers are counted with the same week-change rule used for the sections, so i + headers
        // is day i's position in the list. With 7 days of week 1 followed by week 2, today at
        // index 9 gives headers = 2 and position 11.
        for (int i = 0; i < allDaysInSamenvatting.size(); ++i)
        {
            StatistiekenVoorGebruikerModel.InschrijvingSamenvatting day = allDaysInSamenvatting.get(i);
            // Each week's section starts with a header row, as the sections above are made.
            if (i == 0 || day.WeekInPlan != allDaysInSamenvatting.get(i - 1).WeekInPlan)
                headers++;
            if (DateUtil.areDatesOnSameDay(new Date(), day.Date))
            {
                mListView.setSelectionFromTop(i + headers, h1 / 2 - h2 / 2);
            }
        }

        // Runs after the list is filled, so the dialog appears over the loaded overview.
        tryShowFollowingNewTrainingPlanDialog();
    }

    // endregion: Private Methods

    public void setFollowingNewTrainingSchemaSamenvatting(SchemaModel.SchemaSamenvatting schemaSamenvatting) {
        // Only takes effect if set before displayData runs; the dialog is checked only at the end
        // of displayData.
        mFollowingNewTrainingSchemaSamenvatting = schemaSamenvatting;
    }

    private void tryShowFollowingNewTrainingPlanDialog() {
        if (mFollowingNewTrainingSchemaSamenvatting != null && !newPlanDialogHasBeenShown) {
            StartTrainingPlanSelectedDialog dialog = new StartTrainingPlanSelectedDialog();
            dialog.setSchemaSamenvatting(mFollowingNewTrainingSchemaSamenvatting);
            // Shown on the activity's support fragment manager without a tag.
            dialog.show(getActivity().getSupportFragmentManager(), null);

            newPlanDialogHasBeenShown = true;
        }
    }

    /**
     * Does the same as startDetailFragment, but with an activity supplied by the caller. It reads
     * no state from this fragment.
     */
    public void setSamenvatting(TrainingPlanActivity trainingPlanActivity, StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting) {
        TrainingPlanWorkoutDetailFragment fragment = new TrainingPlanWorkoutDetailFragment();
        fragment.setSamenvatting(samenvatting);
        TrainingPlanApiClient.getTrainingService().getInschrijvingDetails(samenvatting.Id, null, null, null, fragment.getCallback());

        trainingPlanActivity.replaceFragment(R.id.container, fragment, true);
    }
}
