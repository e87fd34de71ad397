package nl.jalnedex.mmt.fragments.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import nl.jalnedex.mmt.LiveTrackingSettingsHelper;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.api.EventLiveService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.events.ResultsSectionClickEvent;
import nl.jalnedex.mmt.ui.adapters.ResultsAdapter;
import nl.jalnedex.mmt.ui.adapters.SeparatedResultsListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.GetOverallResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetSearchResultsResponse;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the results of the LIVE tracking event.
 */
public class ResultsFragment extends BaseFragment {
    private LinearLayout mResultListContainer;
    private LinearLayout mProgressContainer;
    private ListView mListView;
    private View mNoResultsView;
    /* LIVE tracking result list items */
    private SeparatedResultsListAdapter separatedListAdapter;
    /* Options menu with search */
    private Menu mOptionsMenu;
    private MenuInflater mMenuInflater;
    private Button seeAllResultsButton;
    private MenuItem mSearchItem;
    private ListView mSearchListView;
    private SeparatedResultsListAdapter separatedSearchListAdapter;
    private LinearLayout mSearchHelpContainer;
    private SearchView mSearchView;
    private EventLiveService mEventLiveService;
    private String mLatestSearchQuery;

    @Override
    public Toolbar getToolbar() {
        // Returns null before the view exists or after it is destroyed.
        View v = getView();
        return (v != null) ? (Toolbar) v.findViewById(R.id.shared_toolbar) : null;
    }

    /**
     * Return title.
     */
    @Override
    public String getActionBarTitle() {
        return this.getString(R.string.results);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onEvent is delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the fragment's search menu is requested again.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Pressing an item in the results list.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both lists use a SeparatedResultsListAdapter, so one listener serves both. Rows that
            // are not ParticipantResult, such as section headers, are ignored.
            SeparatedResultsListAdapter adapter = (SeparatedResultsListAdapter) parent.getAdapter();
            Object itemObject = adapter.getItem(position);

            // Determine if it is a participant that is clicked or not
            if (itemObject instanceof ParticipantResult) {
                ParticipantResult result = (ParticipantResult) itemObject;
                startDetailActivity(result);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_personal_results));

        // The service is kept in a field, so it is created once and reused when the view is
        // recreated.
        if (mEventLiveService == null) {
            mEventLiveService = MmtRetrofitApiClient.getLiveService();
        }

        // Find layouts and lists
        mProgressContainer = (LinearLayout) view.findViewById(R.id.results_fragment_loading_container);
        mResultListContainer = (LinearLayout) view.findViewById(R.id.results_list_container);
        mListView = (ListView) view.findViewById(R.id.results_list);
        mSearchListView = (ListView) view.findViewById(R.id.results_search_list);
        seeAllResultsButton = (Button) view.findViewById(R.id.results_see_all_results_button);
        mSearchHelpContainer = (LinearLayout) view.findViewById(R.id.results_search_help);

        // Click listener
        mListView.setOnItemClickListener(mItemClickListener);
        mSearchListView.setOnItemClickListener(mItemClickListener);
        mNoResultsView = view.findViewById(R.id.results_loading_or_error_text);

        // Try to get a results list
        getResultsList();
        return view;
    }

    private void startDetailActivity(ParticipantResult result) {

        if (result != null) {
            // Post sticky participant result
            EventBus.getDefault().postSticky(result);

            //Start intent
            Intent intent = new Intent(mContext, ParticipantDetailActivity.class);
            // The result is posted as a sticky event before the activity starts, so
            // ParticipantDetailActivity can still read it after it registers. No extras go into
            // the intent.
            startActivity(intent);
        }
    }


    /* OPTIONS MENU */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.mMenuInflater = inflater;

        // Inflate menu first
        menu.clear();
        inflater.inflate(R.menu.results_fragment_menu, menu);
        mOptionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The parameter is stored first, so this null check tests the menu passed in.
        mOptionsMenu = menu;

        // Do not prepare if the object mOptionsMenu is null
        if (mOptionsMenu == null) {
            return;
        }

        // Inflate menu again
        menu.clear();
        mMenuInflater.inflate(R.menu.results_fragment_menu, menu);

        // Prepare the result search field
        mSearchItem = menu.findItem(R.id.search_results);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searches run on submit and on every text change, and each one is a separate
                // request. Returning false keeps the SearchView's default handling.
                performSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return false;
            }
        });
        mSearchView.setQueryHint(getString(R.string.search));

        // Done preparing the actionview
        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            /**
             * Pressed on the search icon in the toolbar; only expands when the user is logged in.
             */
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning false when logged out keeps the action view collapsed, so search never
                // opens.
                boolean status = false;
                if (mApp.isLoggedIn()) {
                    // The title is cleared while search is expanded. On collapse it is set back to
                    // getActionBarTitle().
                    mActionBarFragmentListener.setTitle("");
                    AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_screen_personal_results_search));
                    showSearch();
                    status = true;
                }
                return status;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Resume standard title
                mActionBarFragmentListener.setTitle(getActionBarTitle());
                hideSearch();
                return true;
            }
        });
    }

    private void performSearch(final String searchQuery) {

        // An empty query sends no request, so the last search results stay on screen.
        if (!StringUtil.isNullOrEmpty(searchQuery)) {

            mLatestSearchQuery = searchQuery;
            showProgress(true);

            mEventLiveService.getResultsByNameOrBib(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, searchQuery, new CancelableCallback<GetSearchResultsResponse>() {
                @Override
                public void onSuccess(GetSearchResultsResponse getSearchResultsResponse, Response response) {
                    if (!searchQuery.equals(mLatestSearchQuery)) {
                        return;
                    }
                    if (getSearchResultsResponse == null || getSearchResultsResponse.RaceResults == null || getSearchResultsResponse.RaceResults.isEmpty()) {
                        showProgress(false);
                        mSearchListView.setAdapter(null);
                        showNoSearchResults();
                        return;
                    }
                    // INVISIBLE hides the help text but keeps its layout space.
                    mSearchHelpContainer.setVisibility(View.INVISIBLE);

                    showProgress(false);

                    // Build the search result list
                    separatedSearchListAdapter = new SeparatedResultsListAdapter(mContext);

                    // Add a section for every RaceResults object
                    for (RaceResults raceResult : getSearchResultsResponse.RaceResults) {
                        separatedSearchListAdapter.addSection(raceResult, new ResultsAdapter(mContext, raceResult));
                    }

                    mSearchListView.setAdapter(separatedSearchListAdapter);
                }

                @Override
                public void onFailure(RetrofitError error) {
                    if (!searchQuery.equals(mLatestSearchQuery)) {
                        return;
                    }
                    showProgress(false);
                    // A failed search shows the "no search results" header in the help container,
                    // over an emptied search list.
                    mSearchListView.setAdapter(null);
                    showNoSearchResults();
                }
            });
        }
    }

    private void showSearchHelp() {
        mSearchHelpContainer.setVisibility(View.VISIBLE);
        // Change the header
        TextView headerText = (TextView) mSearchHelpContainer.findViewById(R.id.results_search_header_text);
        headerText.setText(getString(R.string.event_timing_live_tracking_search_header));
    }

    private void showNoSearchResults() {
        mSearchHelpContainer.setVisibility(View.VISIBLE);
        // Change the header
        TextView headerText = (TextView) mSearchHelpContainer.findViewById(R.id.results_search_header_text);
        headerText.setText(getString(R.string.event_timing_live_tracking_no_search_results));
    }

    /* SEARCH */

    /**
     * Shows the search list with the search help.
     */
    private void showSearch() {
        // Search starts with the help header visible, until the first successful search hides it.
        showSearchHelp();
        this.mResultListContainer.setVisibility(View.INVISIBLE);
        this.mSearchListView.setVisibility(View.VISIBLE);
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_personal_results_search));
    }

    private void hideSearch() {
        this.mResultListContainer.setVisibility(View.VISIBLE);
        this.mSearchListView.setVisibility(View.INVISIBLE);
        // Make sure help is hidden as well
        mSearchHelpContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The search list's visibility is the marker for whether search mode is active.
     */
    public boolean onBackPressed() {
        // Returns true only when the back press closed the search list, so the caller knows it was
        // consumed.
        boolean status = false;
        if (this.mSearchListView.getVisibility() == View.VISIBLE) {
            // Collapsing the item also fires onMenuItemActionCollapse, which calls hideSearch.
            // Repeating it only sets the same visibilities.
            MenuItemCompat.collapseActionView(mSearchItem);
            hideSearch();
            status = true;
        }
        return status;
    }

    /* END SEARCH */

    /* RESULTS LIST */

    /**
     * Make the call to the backend and show the results list to the user.
     */
    private void getResultsList() {

        showProgress(true);

        mEventLiveService.getResults(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, new CancelableCallback<GetOverallResultsResponse>() {
            @Override
            public void onSuccess(final GetOverallResultsResponse getOverallResultsResponse, Response response) {
                showProgress(false);
                // No results found
                if (getOverallResultsResponse == null || getOverallResultsResponse.RaceResults == null || getOverallResultsResponse.RaceResults.size() == 0) {
                    mNoResultsView.setVisibility(View.VISIBLE);
                } else {
                    // results found
                    mNoResultsView.setVisibility(View.INVISIBLE);

                    //Check if ResultsUrl is given, if so set listener
                    if (StringUtil.isNullOrEmpty(getOverallResultsResponse.ResultsUrl)) {
                        seeAllResultsButton.setVisibility(View.INVISIBLE);
                    } else {
                        seeAllResultsButton.setVisibility(View.VISIBLE);
                        seeAllResultsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The final response is captured, so the URL is read when the
                                // button is clicked.
                                mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.results), getOverallResultsResponse.ResultsUrl, false));
                            }
                        });
                    }

                    // Build the overall result list
                    separatedListAdapter = new SeparatedResultsListAdapter(mContext);

                    // Add a section for every RaceResults object
                    for (RaceResults raceResult : getOverallResultsResponse.RaceResults) {
                        separatedListAdapter.addSection(raceResult, new ResultsAdapter(mContext, raceResult));
                    }

                    // The adapter must be assigned before the personal results are requested,
                    // because that callback inserts into separatedListAdapter.
                    mListView.setAdapter(separatedListAdapter);

                    // Also get the personal results of the users being followed by live tracking.
                    getLiveTrackingParticipantsResults();

                    if (getOverallResultsResponse.RaceResults == null || getOverallResultsResponse.RaceResults.isEmpty()) {
                        // No results
                        mNoResultsView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                showProgress(false);
                mNoResultsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Get the results of the participants that are being followed and insert them in the results list.
     */
    private void getLiveTrackingParticipantsResults() {

        // Get the external ids of the participants of whom the results need to be gotten
        Set<String> externalIds = LiveTrackingSettingsHelper.getExternalIdsFromSettings(mApp.getBaseContext());

        // When settings return null, nothing is requested, not even for the participants currently
        // being tracked.
        if (externalIds != null) {
            // A copy: the set that the settings return must not be modified.
            externalIds = new HashSet<>(externalIds);

            for (Registration participant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                // Followed participants are merged into the ids from settings. Because it is a
                // Set, an id present in both is sent only once.
                externalIds.add(participant.ExternalId);
            }

            // No request is made for an empty id set.
            if (externalIds.size() == 0) {
                return;
            }

            // Now make a call with the external ids and get the results of the person.
            mEventLiveService.getResultsByExternalId(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, externalIds, new CancelableCallback<GetPersonalResultsResponse>() {
                @Override
                public void onSuccess(GetPersonalResultsResponse getSearchResultsResponse, Response response) {

                    // Insert every participant result in the list of results
                    for (ParticipantResult raceResult : getSearchResultsResponse.Results) {
                        // These rows go into the overall adapter built in getResultsList, not into
                        // the search adapter.
                        separatedListAdapter.insert(raceResult);
                    }
                }

                // On failure the overall list stays as it is, without personal results.
                @Override
                public void onFailure(RetrofitError error) {

                }
            });

        }
    }

    /**
     * Shows the progress indicator if true, hides it if false.
     */
    private void showProgress(boolean progress) {
        // INVISIBLE rather than GONE, so the surrounding layout does not shift.
        mProgressContainer.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
    }

    /* EVENTBUS */

    /**
     * Start in-app browser for a results section (given is the ResultsUrl).
     */
    public void onEvent(ResultsSectionClickEvent event) {
        // Section clicks that carry no URL are ignored.
        if (event.url != null) {
            mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.results), event.url, false));
        }
    }
}
