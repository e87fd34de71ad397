/*
 * Shows a live leaderboard for the event whose id comes from the config_event_id resource. Loading
 * the view fetches the event's leaderboard definitions, fills the race spinner and picks one to
 * show. It then fetches that leaderboard and shows one timeline's positions in the list, with the
 * race-progress bar. While the fragment is resumed, a Handler re-fetches the current leaderboard
 * every 15 seconds. Tapping a row posts that participant's registration as a sticky EventBus event
 * and opens the detail activity; the getters at the end return toolbar, title and share-config
 * values read from mApp.
 */
package nl.jalnedex.mmt.fragments.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.api.EventLiveService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.ui.adapters.LeaderboardAdapter;
import nl.jalnedex.mmt.ui.adapters.LeaderboardSpinnerAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardListResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardResponse;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardDefinition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardRace;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardTimeline;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardFragment extends BaseFragment implements
        SocialShareConfigProvider {

  private TextView mTitle;
  private TextView mTitlePostFix;
  private ProgressBar mProgressRaceIndicator;
  private Spinner mRacesSpinner;
  private View mHeader;
  private ListView mListView;
  private LeaderboardAdapter mLeaderAdapter;
  private EventLiveService mEventLiveService;
  private Handler mHandler;
  /**
   * Leaderboard currently shown; stays null until the definition list arrives, and the periodic
   * refresh skips its fetch while it is null.
   */
  private LeaderboardDefinition mCurrentDefinition;
  /**
   * Last leaderboard fetched; setLeaderboardList reads its races and timelines.
   */
  private GetLeaderboardResponse mLeaderboardResponse;
  private LinearLayout mErrorLayout;
  private TextView mErrorText;
  /**
   * Guards the spinner listener: the first selection callback after the list loads is swallowed,
   * so the spinner's initial selection does not start a fetch on top of the one
   * selectRightLeaderboardToShow makes.
   */
  private boolean mSpinnerEnabled = false;

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // create the view by inflating the correct layout
    View v = inflater.inflate(
            R.layout.leaderboard_fragment, container, false);

    // initialize the views
    mHeader = v.findViewById(R.id.leaderboard_pnl_header);
    mListView = (ListView) v.findViewById(R.id.leaderboard_list_view);
    mTitle = (TextView) v.findViewById(R.id.leaderboard_title);
    mTitlePostFix = (TextView) v.findViewById(R.id.leaderboard_title_postfix);
    mProgressRaceIndicator = (ProgressBar) v.findViewById(
            R.id.leaderboard_progress_race_indicator);
    mErrorLayout = (LinearLayout) v.findViewById(R.id.leaderboard_progress_layout);
    mRacesSpinner = (Spinner) v.findViewById(R.id.leaderboard_races_spinner);
    mErrorText = (TextView) v.findViewById(R.id.leaderboard_loading_or_error_text);

    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_leaderboard));

    // The service is only looked up once and kept while this fragment instance lives, even if its
    // view is recreated.
    if(mEventLiveService == null) {
      mEventLiveService = MmtRetrofitApiClient.getLiveService();
    }

    mHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Lets a tap anywhere on the header open the race drop-down.
        mRacesSpinner.performClick();
      }
    });

    mRacesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_leaderboard_select_race));
        // Once the flag is set, each later pick replaces the current definition, so the 15-second
        // refresh follows the chosen race too.
        if (mSpinnerEnabled) {
          mCurrentDefinition = (LeaderboardDefinition) parent.getAdapter().getItem(position);
          getLeaderBoard(mCurrentDefinition.Id);
        } else {
          mSpinnerEnabled = true;
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // initialize list adapter
    // add click listener
    mLeaderAdapter = new LeaderboardAdapter(this.mApp, this.getActivity());
    // Starts the asynchronous list request; its results fill the spinner and list through the
    // callbacks in getLeaderboardList.
    getLeaderboardList();
    mListView.setAdapter(mLeaderAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_leaderboard_select_athlete));
        showLiveTrackingDialog(position);
      }
    });

    return v;
  }

  private void showLiveTrackingDialog(int position) {
    // Rows without a registration are ignored, but the screen report below is sent either way.
    LeaderboardPosition person = mLeaderAdapter.getItem(position);
    if(person != null && person.Registration != null) {
      Log.d("Leaderboard", "Clicked: " + person.Registration.Bibtag);
      // Posted sticky so the event is kept for subscribers that register after it is posted.
      EventBus.getDefault().postSticky(person.Registration);
      Intent intent = new Intent(mContext, ParticipantDetailActivity.class);
      startActivity(intent);
    }
    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_leaderboard));
  }

  @Override
  public void onResume() {
    super.onResume();

    // fire handler
    // this makes sure we have synced when the scheduler is resumed.
    if (mHandler == null) {
      mHandler = new Handler();
    }

    // Clears any queued runs so repeated resumes do not start parallel refresh loops; the post
    // then refreshes at once.
    mHandler.removeCallbacksAndMessages(null);
    mHandler.post(mRunnable);
  }

  @Override
  public void onPause() {
    super.onPause();

    // kill the handler when we close this fragment
    mHandler.removeCallbacksAndMessages(null);
  }

  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      // The runnable re-posts itself, so it keeps running every 15 seconds until onPause clears
      // the queue.
      if (mCurrentDefinition != null) {
        getLeaderBoard(mCurrentDefinition.Id);
      }

      // Ensure we call this again in 15 seconds.
      mHandler.postDelayed(this, 15000L);
    }
  };


  private void getLeaderboardList() {
    showProgress(true);

    mEventLiveService.getLeaderboardList(
            getResources().getInteger(R.integer.config_event_id),
            new CancelableCallback<GetLeaderboardListResponse>() {
              @Override
              public void onSuccess(GetLeaderboardListResponse model, Response response) {
                showProgress(false);
                // Reset before the new adapter is set, so the next selection callback is swallowed
                // again.
                mSpinnerEnabled = false;

                Activity act = getActivity();
                // getActivity is null once the fragment is detached; the spinner is then left
                // without an adapter, but the leaderboard is still picked below.
                if (act != null) {
                  mRacesSpinner.setAdapter(new LeaderboardSpinnerAdapter(act, model.Definitions));
                }

                if (model.Definitions != null && model.Definitions.size() != 0) {
                  selectRightLeaderboardToShow(model.Definitions);
                } else {
                  // something went wrong?
                  setError(R.string.event_timing_leaderboard_no_positions_available, false);
                }
              }

              @Override
              public void onFailure(RetrofitError error) {
                showProgress(true);
                setError(R.string.event_timing_leaderboards_error_text, false);
              }
            }
    );
  }


  /**
   * Picks the first definition marked live. For [A not live, B live, C live] it picks B and
   * selects spinner index 1. If none is live, a definition kept from an earlier load stays
   * current; only if there is none does it fall back to the first entry.
   */
  private void selectRightLeaderboardToShow(List<LeaderboardDefinition> Leaderboards) {

    int indexForSpinner = 0;

    for (int index = 0; index < Leaderboards.size(); index++) {
      LeaderboardDefinition zLeaderboardDefinition = Leaderboards.get(index);

      if (zLeaderboardDefinition.IsLive) {
        mCurrentDefinition = zLeaderboardDefinition;
        indexForSpinner = index;
        break;
      }
    }

    if (mCurrentDefinition == null) {
      mCurrentDefinition = Leaderboards.get(0);
    }

    // Index 0 is already the spinner's default, so the selection is only moved when a later live
    // race was found.
    if (indexForSpinner != 0) {
        mRacesSpinner.setSelection(indexForSpinner);
    }

    getLeaderBoard(mCurrentDefinition.Id);
  }

  private void getLeaderBoard(long id) {
    showProgress(true);
    // getResources needs the fragment to be attached, so no request is made while it is detached;
    // the progress state set above then stays.
    if(isAdded()) {
      mEventLiveService.getLeaderboard(
            getResources().getInteger(R.integer.config_event_id),
            id, new CancelableCallback<GetLeaderboardResponse>(this) {
              @Override
              public void onSuccess(GetLeaderboardResponse model, Response response) {
                showProgress(false);
                mHeader.setVisibility(View.VISIBLE);

                mLeaderboardResponse = model;
                setLeaderboardList();
              }

              @Override
              public void onFailure(RetrofitError error) {
                showProgress(false);
                setError(R.string.event_timing_leaderboards_error_text, false);
              }
            });
    }
  }

  /**
   * Each race keeps its first timeline that has positions, and the title is set again for each
   * such race, so the last race with positions decides both. If that timeline is at 5000 m of a
   * 10000 m race, the title is the overview-of string plus the race's total distance; at 10000 m
   * it shows just that distance.
   */
  private void setLeaderboardList() {
    LeaderboardTimeline latestPositions = null;

    for (LeaderboardRace r : mLeaderboardResponse.Leaderboard.Races ) {
      for (LeaderboardTimeline t : r.Timelines) {
        if (t.Positions == null || t.Positions.size() == 0) {
          continue;
        }
        latestPositions = t;

        if (latestPositions.DistanceFromStartInMeters != r.TotalDistanceInM) {
          mTitle.setText(getString(R.string.training_plan_overview_of) + " " + RunDataFormatter.getFormattedDistanceInKmOrMile(r.TotalDistanceInM, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
        } else {
          mTitle.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(latestPositions.DistanceFromStartInMeters, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
        }
        // Leaves only the timeline loop; the outer loop goes on with the next race.
        break; // first timeline with positions found, continue with the next race.
      }
    }

    // when I didn't assign a value to latestPositions yet, take the first Race & First timeline.
    if (latestPositions == null) {
      // With no positions anywhere, this falls back to the first race's first timeline, so the
      // response must hold at least one race with at least one timeline.
      latestPositions = mLeaderboardResponse.Leaderboard.Races[0].Timelines[0];
      mTitle.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(latestPositions.DistanceFromStartInMeters, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
    }
    mTitlePostFix.setText(mCurrentDefinition.Name);

    // if there are no positions available to show
    if(latestPositions.Positions == null || latestPositions.Positions.size() == 0) {
      // The header stays visible so the race can still be changed from the spinner.
      setError(R.string.event_timing_leaderboard_no_positions_available, true);
      return;
    }

    // Timelines run from the furthest point back (see the loop above), so the first is the finish.
    Log.i("Leaderboard", latestPositions.DistanceFromStartInMeters + " / " + mLeaderboardResponse.Leaderboard.Races[0].Timelines[0].DistanceFromStartInMeters);
    // The bar runs from zero to the first race's first timeline distance; a max of 10000 and
    // positions at 5000 shows it half full.
    mProgressRaceIndicator.setMax(mLeaderboardResponse.Leaderboard.Races[0].Timelines[0].DistanceFromStartInMeters);
    mProgressRaceIndicator.setProgress(latestPositions.DistanceFromStartInMeters);

    // Hands the whole timeline to the adapter, which supplies the rows that row clicks read back
    // through getItem.
    mLeaderAdapter.setData(latestPositions);
  }

  @Override
  public Toolbar getToolbar() {
    View v = getView();
    // getView is null before the view is created and after it is destroyed, so callers may get
    // null.
    return v != null ? (Toolbar) v.findViewById(R.id.shared_toolbar) : null;
  }

  @Override
  public String getActionBarTitle() {
    return getString(R.string.leaderboards);
  }

  @Override
  public int getActionBarConfig() {
    return 2;
  }

  @Override
  public String getUserName() {
    return mApp.getUserName();
  }

  @Override
  public String getAppName() {
    return mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name;
  }

  @Override
  public Integer getEventId() {
    return mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id;
  }

  @Override
  public Context getContext() {
    return mContext;
  }

  /**
   * Switches between the list and the loading panel; the text is always reset to the loading
   * message, so setError must run after this to keep its message.
   */
  public void showProgress(boolean show) {
    mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    mProgressRaceIndicator.setIndeterminate(show);
    mErrorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    mErrorText.setText(R.string.event_timing_leaderboard_loading);
  }

  /**
   * Hides the list and shows the message panel; the header shows only when asked, and the progress
   * bar stops its indeterminate animation.
   */
  public void setError(int errorMessage, boolean showHeader) {
    mListView.setVisibility(View.GONE);
    mErrorLayout.setVisibility(View.VISIBLE);
    mHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);

    mProgressRaceIndicator.setIndeterminate(false);
    mErrorText.setVisibility(View.VISIBLE);
    mErrorText.setText(errorMessage);
  }
}
