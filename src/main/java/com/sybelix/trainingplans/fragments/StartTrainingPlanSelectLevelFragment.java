/*
 * Lists training plans grouped into level sections and opens a plan's detail screen when a row is
 * tapped. The plan data is fetched elsewhere. The caller takes the callback from getCallBack,
 * which also marks a request as pending, so the next onResume shows the progress view instead of a
 * list. When the callback succeeds it stores the model and setList rebuilds the sectioned adapter.
 * A failure or an empty result puts the empty text in place of the list. Type and distance come
 * from arguments or setTypeAndDistance and only decide the action bar title.
 */
package com.sybelix.trainingplans.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.TrainingPlanSelectLevelSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StartTrainingPlanSelectLevelFragment extends BaseFragment {

	private LinearLayout mProgressContainer;
	private TextView mEmptyTextView;
	private int mCurrentType;
	private int mCurrentDistance;
	private SchemaModel mSchemaModel;
	private SeparatedListAdapter mSeperatedListAdapter;
	/**
	 * Set by getCallBack and cleared by the next onResume; while it is true, that resume shows the
	 * spinner rather than calling setList, because the model may not have arrived yet.
	 */
	private boolean mGettingNewData = false;
	private ListView mListView;

	@Override
	public String getActionBarTitle() {
		return getTitle();
	}
	
	@Override
	public int getActionBarConfig() {
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.training_plan_select_level_fragment, null);

		mListView = (ListView) v.findViewById(R.id.training_plan_select_level_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Open the detail screen for the selected plan
				SchemaModel.SchemaSamenvatting schemaSamenvatting = (SchemaModel.SchemaSamenvatting) mSeperatedListAdapter.getItem(position);

				StartTrainingPlanDetailFragment frag = new StartTrainingPlanDetailFragment();
				frag.setTrainingPlan(schemaSamenvatting);

				mFragmentListener.replaceFragment(R.id.container, frag, R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_from_left, R.anim.fragment_slide_in_from_left,
						R.anim.fragment_slide_out_right, true);
			}
		});

		Bundle args = getArguments();
		// Arguments, when present, overwrite values passed to setTypeAndDistance; a missing key
		// reads as 0, which matches no title case, so the generic title is used.
		if (args != null) {
			mCurrentType = args.getInt("type");
			mCurrentDistance = args.getInt("distance");			
		}

		mProgressContainer = (LinearLayout) v.findViewById(R.id.training_plan_select_level_progress_container);
		mEmptyTextView = (TextView) v.findViewById(R.id.emtpy_text_view);

		// Starts out empty; setList replaces it with a new adapter each time it builds the list.
		mSeperatedListAdapter = new SeparatedListAdapter(getActivity(), R.layout.shared_list_header);

		AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_choose_level));
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mGettingNewData) {
			mGettingNewData = false;
			showProgress(true);
		} else {
			// Rebuilds from a model already held, for example when returning from the detail
			// screen; setList does nothing while the model is still null.
			setList();
		}
	}

	private void setList() {
		// A null model means no response has arrived yet, so the current views are left as they
		// are.
		if (mSchemaModel != null) {
			if (mSchemaModel.Schemas == null || mSchemaModel.Schemas.size() == 0) {
				showEmtpyOrError(getString(R.string.training_plan_error_no_plans_found));
			} else {
				// Add to listview.. organized by level, in a fresh adapter so a resume does not repeat the sections.
				mSeperatedListAdapter = new SeparatedListAdapter(getActivity(), R.layout.shared_list_header);
				// The value -1 makes the first plan open a new section. Sections follow runs of
				// equal Niveau in list order: levels 1,1,2,1 give three sections, and the level-1
				// header appears twice.
				int currentNiveau = -1;
				String currentNiveauForDisplay = null;
				List<SchemaModel.SchemaSamenvatting> currentSection = new ArrayList<SchemaModel.SchemaSamenvatting>();
				for (SchemaModel.SchemaSamenvatting schemaSamenvatting : mSchemaModel.Schemas) {
					if (schemaSamenvatting.Niveau == currentNiveau) {
						// Add to current list
						currentSection.add(schemaSamenvatting);
					} else {
						// Save current list and add it to our listview...and start a new list
						if (currentSection.size() != 0) {
							mSeperatedListAdapter.addSection(currentNiveauForDisplay, new TrainingPlanSelectLevelSimpleAdapter(getActivity(), currentSection));
						}
						currentSection = new ArrayList<SchemaModel.SchemaSamenvatting>();
						currentNiveau = schemaSamenvatting.Niveau;
						currentNiveauForDisplay = schemaSamenvatting.NiveauForDisplay;
						currentSection.add(schemaSamenvatting);
					}
				}

				// Add last section
				if (currentSection.size() != 0) {
					mSeperatedListAdapter.addSection(currentNiveauForDisplay, new TrainingPlanSelectLevelSimpleAdapter(getActivity(), currentSection));
				}
				showProgress(false);
				mListView.setAdapter(mSeperatedListAdapter);
			}

		}
	}

	public CancelableCallback<SchemaModel> getCallBack() {
		// Marks a request as pending before handing out the shared callback; it must be called
		// before the fragment resumes so that onResume shows the spinner.
		mGettingNewData = true;
		return mCallback;
	}

	private CancelableCallback<SchemaModel> mCallback = new CancelableCallback<SchemaModel>() {

		@Override
		public void onSuccess(SchemaModel schemaModel, Response response) {
			mSchemaModel = schemaModel;
			setList();
		}

		@Override
		public void onFailure(RetrofitError error) {
			mProgressContainer.setVisibility(View.GONE);
			showEmtpyOrError(getString(R.string.training_plan_api_error));
		}

	};

	public void showEmtpyOrError(String error) {
		// showProgress(false) makes the list visible, so it must run before the next line hides
		// the list again.
		showProgress(false);
		mListView.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.VISIBLE);
		mEmptyTextView.setText(error);
	}

	public void setTypeAndDistance(int type, Integer distance) {
		mCurrentType = type;
		// A null distance keeps the previous value; only the type 1 titles use the distance.
		if (distance != null) {
			mCurrentDistance = distance;
		}
	}

	private String getTitle() {
		String returnValue = null;
		// Distances are in metres. Type 1 with 10000 gives "10k" followed by a space and the
		// postfix string. An unmatched distance or type leaves returnValue null, and the plain
		// choose-your-plan string is used instead.
		if (mCurrentType == 1) {
			switch (mCurrentDistance) {
			case 5000:
				returnValue = "5k";
				break;
			case 10000:
				returnValue = "10k";
				break;
			case 21097:
				returnValue = getString(R.string.training_plan_goal_half_marathon);
				break;
			case 42195:
				returnValue = getString(R.string.training_plan_goal_marathon);
			}
		} else if (mCurrentType == 5) {
			returnValue = getString(R.string.training_plan_goal_get_fit);
		} else if (mCurrentType == 4) {
			returnValue = getString(R.string.training_plan_goal_lose_weight);
		}

		return returnValue == null ? getString(R.string.training_plan_choose_your_plan) : (returnValue + " " + getString(R.string.training_plan_choose_your_plan_postfix));
	}

	private void showProgress(boolean showProgress) {
		mListView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
		mProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

}
