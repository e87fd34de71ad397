/*
 * Shows one workout's details: a title taken from the enrolment summary, plus a description and an
 * exercise list from the enrolment model delivered through mCallback. Callers must call
 * setSamenvatting before the view is created, pass getCallback() to the details request, and then
 * show the fragment. onResume keeps the progress indicator visible until mInschrijving is set; the
 * callback stores the model and builds the list. The start button hands the loaded model to the
 * host to start the workout.
 */
package com.sybelix.trainingplans.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.OefeningSamenvatting;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrainingPlanWorkoutDetailFragment extends BaseFragment
{
    /**
     * Must be set through setSamenvatting before onCreateView and getActionBarTitle run, since
     * both read it.
     */
    private StatistiekenVoorGebruikerModel.InschrijvingSamenvatting mSamenvatting;
    private ListView mListView;
	private LinearLayout mProgressContainer;
    /**
     * Null until the callback succeeds. It decides whether onResume builds the UI and whether the
     * start button does anything.
     */
    public InschrijvingModel mInschrijving;
    private TextView txtDescription;

	@Override
	public String getActionBarTitle()
	{
		// Formats a short weekday and the day of the month in the default locale, such as "Tue 4";
		// an undated summary gives an empty title.
		return mSamenvatting.Date == null ? "" : new SimpleDateFormat("EEE").format(mSamenvatting.Date) + " " + new SimpleDateFormat("d").format(mSamenvatting.Date);
	}

	@Override
	public int getActionBarConfig()
	{
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.training_plan_overview_detail_fragment, null);

		TextView txtTitle = (TextView) v.findViewById(R.id.training_plan_overview_detail_title);
        txtDescription = (TextView) v.findViewById(R.id.training_plan_overview_detail_description);
        mListView = (ListView) v.findViewById(R.id.training_plan_overview_detail_excersizes_list_view);

        // Capitalize first character of the workout title for display
        String cap = mSamenvatting.Titel.substring(0, 1).toUpperCase() + mSamenvatting.Titel.substring(1);
		txtTitle.setText(cap);

        mProgressContainer = (LinearLayout) v.findViewById(R.id.training_plan_overview_detail_progress_container);

		Button btnStartTraining = (Button) v.findViewById(R.id.training_plan_overview_detail_start_button);
        btnStartTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInschrijving();
            }
        });

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_details));
		return v;
	}

    @Override
    public void onResume() {
        super.onResume();

        // If the model already arrived, for example when returning from the back stack, the UI is
        // rebuilt right away; otherwise progress stays up until the callback fires.
        if (mInschrijving == null) {
            showProgress(true);
        } else {
            setInschrijvingUi();
        }
    }

	public void setSamenvatting(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting)
	{
		mSamenvatting = samenvatting;
	}

    /**
     * Created along with the fragment and bound to it; getCallback returns this same instance,
     * which the details request reports to.
     */
    private CancelableCallback<InschrijvingModel> mCallback = new CancelableCallback<InschrijvingModel>(this) {

        @Override
        public void onSuccess(InschrijvingModel inschrijving, Response response) {
            showProgress(false);
            mInschrijving = inschrijving;
            TrainingPlanWorkoutDetailFragment.this.setInschrijvingUi();
        }

        @Override
        public void onFailure(RetrofitError error) {
            // On failure the list is left empty, and the start button does nothing because
            // mInschrijving stays null.
            showProgress(false);
        }
    };

    public CancelableCallback<InschrijvingModel> getCallback() {
        return mCallback;
    }

	public void handleInschrijving() {
        // Taps before the model has loaded are ignored.
        if (mInschrijving != null) {
            TrainingPlanHost host = (TrainingPlanHost)getActivity();
            host.redirectToWorkoutActivity(mInschrijving);
        }
	}

	private void showProgress(boolean show)
	{
        // Toggle between the progress indicator and the list
		mProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void setInschrijvingUi() {
        // SimpleAdapter pairs each key with the view id at the same index.
        String[] from = { "ExcersizeNumber",          "ExcersizeTitle",           "ExcersizeMinutes" };
        int[] to = { R.id.training_plan_excersize_item_number, R.id.training_plan_excersize_item_title, R.id.training_plan_excersize_item_minutes };

        // Display description
        if(StringUtil.isNotNullOrEmpty(mInschrijving.Omschrijving)) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(mInschrijving.Omschrijving);
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        List<HashMap<String, String>> excersizesMap = new ArrayList<HashMap<String, String>>();
        List<OefeningSamenvatting> oefeningen = mInschrijving.Oefeningen;
        for (int i = 0; i < oefeningen.size(); ++i) {
            OefeningSamenvatting inschrijvingOefening = oefeningen.get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            // Exercises are numbered from 1 in list order.
            map.put("ExcersizeNumber",  "" + (i+1));
            map.put("ExcersizeTitle",   inschrijvingOefening.Titel);
            // Integer division truncates: 150 seconds shows as "2" and 59 seconds as "0".
            map.put("ExcersizeMinutes", "" + inschrijvingOefening.DuurInSecondes / 60);
            excersizesMap.add(map);
        }

        SimpleAdapter excersizesAdapter = new SimpleAdapter(getActivity(), excersizesMap, R.layout.training_plan_excersize_list_item, from, to);
        mListView.setAdapter(excersizesAdapter);
    }
}
