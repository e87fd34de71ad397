/*
 * Runs the live-tracking screen for an event: a list of followed participants, a map that is
 * attached after a delay, and a search panel that replaces the overview while the toolbar search
 * item is expanded. It drives the app's live tracking manager through findParticipants, onResume
 * and onPause. Results come back as EventBus events, which the onEvent overloads handle only while
 * the fragment is started. An action that needs an account posts a sticky HandleLoginEvent naming
 * the pending action and shows the onboarding dialog; onActivityResult reads that event back to
 * carry the action on. The tracked participants, status-message holders and participant being
 * added are kept on the manager, not here.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.event.ActivityRecordEventActivity;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.interfaces.RecyclerItemClickListener;
import nl.jalnedex.mmt.interfaces.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.interfaces.events.live.HandleLoginEvent;
import nl.jalnedex.mmt.interfaces.events.live.LiveErrorEvent;
import nl.jalnedex.mmt.interfaces.events.live.NetworkMessageEvent;
import nl.jalnedex.mmt.interfaces.events.live.ParticipantToDisplayEvent;
import nl.jalnedex.mmt.interfaces.events.live.ProgressIndicatorEvent;
import nl.jalnedex.mmt.interfaces.events.live.ShowLeaderboardsEvent;
import nl.jalnedex.mmt.interfaces.events.live.ShowResultsEvent;
import nl.jalnedex.mmt.interfaces.events.live.ShowTrackMeEvent;
import nl.jalnedex.mmt.interfaces.events.live.StatusMessageEvent;
import nl.jalnedex.mmt.interfaces.events.live.showSearchEvent;
import nl.jalnedex.mmt.ui.adapters.LiveTrackingParticipantOverviewAdapter;
import nl.jalnedex.mmt.ui.adapters.ParticipantSearchListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.FindParticipantsResponse;
import nl.sybelix.common.api.models.Event.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.livenew.GetPositionResponse;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.ui.WrappingLinearLayoutManager;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

/**
 * Also serves as the map fragment's status listener and gives share settings drawn from the app
 * object.
 */
public class LiveTrackingOverviewFragment extends BaseFragment
        implements LiveTrackingMapFragment.MapStatusListener, SocialShareConfigProvider
{

    /**
     * Public adapter for the followed list; when its mUseHeader is set, row 0 is a header and
     * participant rows shift down by one.
     */
    public LiveTrackingParticipantOverviewAdapter       mParticipantListAdapter;
    /**
     * Replaced with a new dialog instance on each showAccountDialog call.
     */
    private StartOnboardingFragment                     mStartOnboardingFragment;
    private RecyclerView                                mParticipantRecyclerView;

    private ParticipantSearchListAdapter mSearchListAdapter;
    private ListView                     mSearchList;

    /**
     * Shown in place of the recycler view whenever the manager tracks no participants.
     */
    private View                    mEmptyView;
    /**
     * The overview and search layouts are swapped with INVISIBLE rather than GONE, so each keeps
     * its layout space while hidden.
     */
    private FrameLayout             mSearchLayout;
    private LinearLayout            mOverviewLayout;
    private LinearLayout            mSearchHolder;
    /**
     * Created in onCreateView but attached only after a delay, so it can be non-null before it is
     * on screen.
     */
    private LiveTrackingMapFragment mMapFragment;

    /**
     * Both search fields are set in onPrepareOptionsMenu and stay null until the menu has been
     * prepared.
     */
    private SearchView mSearchView;
    private MenuItem   mSearchItem;

    /**
     * These four views sit inside the search list's empty view and are switched by showNoResults.
     */
    private TextView   mHeaderText;
    private TextView   mHeaderNoResults;
    private LinearLayout   mProgressLayout;
    private Button     mButtonAddAll;
    private Toolbar    mToolbar;

    protected LinearLayout mNoConnectionLayout;
    protected TextView     mNoConnectionTextView;
    protected LinearLayout mStatusMessageLayout;
    protected TextView     mStatusMessageTextView;

    /**
     * True while a network message is on screen; StatusMessageEvent reads it to keep the status
     * panel hidden.
     */
    private boolean mShowingNetworkMessage;

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("TrackingLifeCycle", "onStart");
        // Registering here and unregistering in onStop means the onEvent handlers run only while
        // started, and events posted while stopped are not delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i("TrackingLifeCycle", "onStop");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // setListVisibility re-syncs the list and empty view with the manager, whose tracked list
        // may have changed while this fragment was paused.
        setHasOptionsMenu(true);
        setListVisibility();
        mApp.getLiveTrackingManager().onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("TrackingLifeCycle", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The order matters: the list and search views must exist before setupButtons and the
        // status views are wired. addTestCases runs last, so every view a search response touches
        // already exists.
        View v = inflater.inflate(R.layout.live_tracking_overview_fragment, container, false);

        mOverviewLayout = (LinearLayout) v.findViewById(R.id.live_tracking_overview_layout);
        mSearchLayout = (FrameLayout) v.findViewById(R.id.live_tracking_search_layout_container);
        mToolbar = (Toolbar) v.findViewById(R.id.shared_toolbar);

        Log.i("TrackingLifeCycle", "onCreateView");

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_live_tracking_overview));

        addMap();

        initParticipantList(inflater, v);
        initSearchViews(mSearchLayout, inflater);
        setupStatusAndConnectionMessageViews(v);

        addTestCases();

        return v;
    }

    /**
     * Clicking the status panel hides it and marks every holder whose text matches the shown text
     * as dismissed, so StatusMessageEvent will not show that message again.
     */
    public void setupStatusAndConnectionMessageViews(View v)
    {
        mNoConnectionLayout = (LinearLayout) v.findViewById(R.id.live_tracking_panel_no_connection);
        mNoConnectionTextView = (TextView) v.findViewById(R.id.live_tracking_panel_no_connection_textview);

        mStatusMessageLayout = (LinearLayout) v.findViewById(R.id.live_tracking_status_message_panel);
        mStatusMessageTextView = (TextView) v.findViewById(R.id.live_tracking_panel_status_message_textview);

        mStatusMessageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mStatusMessageLayout.setVisibility(View.GONE);

                for (StatusMessageViewHolder message : mApp.getLiveTrackingManager().statusMessagesViewHolder)
                {
                    if (message.statusMessage.equals(mStatusMessageTextView.getText()))
                    {
                        message.hasBeenDismissed = true;
                    }
                }
            }
        });
    }

    /**
     * Leaderboard visibility and its click listener are decided by two different configuration
     * values. Results are offered only when that feature is enabled.
     */
    private void setupButtons(View searchParticipantsButton, View participateInRaceButton, View leaderboardsButton, View resultsButton, ImageView bannerView)
    {
        searchParticipantsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calls the handler directly rather than posting, so the login check and search
                // expansion happen at once.
                LiveTrackingOverviewFragment.this.onEvent(new showSearchEvent());
            }
        });

        leaderboardsButton.setVisibility(mApp.ConfigurationFactory().showLeaderboards() ? View.VISIBLE : View.GONE);
        if (mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled)
        {
            leaderboardsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                   LiveTrackingOverviewFragment.this.onEvent(new ShowLeaderboardsEvent());
                }
            });
        }

        if (mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled)
        {
            // Results are only shown once live tracking has expired
             resultsButton.setVisibility( mApp.getLiveTrackingManager().isLiveTrackingExpired() ? View.VISIBLE : View.GONE);

            resultsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LiveTrackingOverviewFragment.this.onEvent(new ShowResultsEvent());
                }
            });
        }
        else
        {
            resultsButton.setVisibility(View.GONE);
        }

        setupBannerView(bannerView);
    }

    private void setupBannerView(ImageView bannerView)
    {
        String logoUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;
        if (StringUtil.isNotNullOrEmpty(logoUrl))
        {
            bannerView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
            // The banner height is 3/20 of the screen width, multiplied before dividing to keep
            // integer precision. For example, 1080 px gives 1080 * 3 / 20 = 162 px.
            params.height = (ScreenUtil.getScreenWidth(getActivity()) * 3 / 20);
            bannerView.setLayoutParams(params);

            PicassoWrapper.with(getContext())
                          .load(logoUrl)
                          .centerInside()
                          .fit()
                          .into(bannerView);

            // The navigate URL is read once at setup, while the sponsor URL fallback is read at
            // click time.
            final String navigateUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;
            bannerView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url;
                    if (StringUtil.isNotNullOrEmpty(navigateUrl))
                    {
                        url = navigateUrl;
                    }
                    else
                    {
                        url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.SponsorUrl;
                    }
                    // With neither URL set, a tap does nothing rather than firing an intent with
                    // an empty URI.
                    if (StringUtil.isNullOrEmpty(url))
                    {
                        return;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }
        else
        {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        Log.i("TrackingLifeCycle", "onCreateOptionsMenu");

        // Clearing first drops items added by others before this menu is inflated; the inflate is
        // skipped if the fragment is no longer attached.
        menu.clear();

        if (isAdded())
        {
            inflater.inflate(R.menu.live_tracking_overview_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        Log.i("TrackingLifeCycle", "onPrepareOptionsMenu");

        if (isAdded())
        {
            // The listeners are attached anew on each prepare, and mSearchItem and mSearchView are
            // replaced with the current menu's items.
            mSearchItem = menu.findItem(R.id.search_participants);
            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            mSearchView.setQueryHint(getString(R.string.search));

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submit and text change both search, so every keystroke starts a query; an
                    // empty query returns false and leaves the event to SearchView's own handling.
                    return searchHandled(query);
                }

                @Override
                public boolean onQueryTextChange(String query)
                {
                    return searchHandled(query);
                }
            });

            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    // When logged in, old results are cleared before the panel appears. When
                    // logged out, the sticky HandleLoginEvent marks a search as pending so
                    // onActivityResult can reopen it after login, and returning false keeps the
                    // item collapsed.
                    boolean handled = true;
                    if (mApp.isLoggedIn())
                    {
                        mSearchView.requestFocusFromTouch();
                        mSearchListAdapter.clear();
                        showSearch();
                    }
                    else
                    {
                        EventBus.getDefault().postSticky(new HandleLoginEvent(true, false,false));
                        showAccountDialog();
                        handled = false;
                    }
                    return handled; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    // Collapsing by any route, including collapseActionView calls elsewhere in
                    // this class, comes through here and restores the overview.
                    hideSearch();
                    return true; // Return true to collapse action view
                }
            });

            mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
                @Override
                public boolean onClose()
                {
                    hideSearch();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        Log.i("TrackingLifeCycle", "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing when already logged in. The target fragment routes the dialog's result to this
     * fragment's onActivityResult. A failure while showing it, such as a null activity, is logged
     * and reported instead of thrown.
     */
    private void showAccountDialog()
    {
        if (!mApp.isLoggedIn())
        {
            try
            {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                mStartOnboardingFragment = StartOnboardingFragment.newInstance(true);
                if (!mStartOnboardingFragment.isAdded())
                {
                    mStartOnboardingFragment.setTargetFragment(LiveTrackingOverviewFragment.this, 58314);
                    mStartOnboardingFragment.show(fm, "");
                }
            }
            catch (Exception ex)
            {
                Log.e("LiveOverview", "Could not show account dialog!", ex);
                Crashlytics.logException(ex);
            }

        }
    }

    private void initParticipantList(LayoutInflater inflater, View v)
    {
        mParticipantRecyclerView = (RecyclerView) v.findViewById(R.id.live_tracking_overview_list);
        // With nested scrolling off, the list does not scroll on its own inside its scrolling
        // parent.
        mParticipantRecyclerView.setNestedScrollingEnabled(false);
        WrappingLinearLayoutManager layoutManager = new WrappingLinearLayoutManager(mParticipantRecyclerView, LinearLayoutManager.VERTICAL, false);

        mParticipantRecyclerView.setLayoutManager(layoutManager);

        //Create an adapter from which the listView will take its data
        mParticipantListAdapter = new LiveTrackingParticipantOverviewAdapter(mApp, mContext, mApp.getLiveTrackingManager().isLiveTrackingExpired());
        mParticipantRecyclerView.setAdapter(mParticipantListAdapter);

        // When the amount of items changed, the visibility might need to change
        mParticipantListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            // Only onChanged is overridden, so notifyDataSetChanged re-checks the empty view, but
            // finer notifications such as item inserts do not.
            @Override
            public void onChanged()
            {
                super.onChanged();
                setListVisibility();
            }
        });

        // Listen to clicks
        mParticipantRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Maps a row to a registration. With a header and 3 tracked participants, rows
                // 1..3 give getItem(0..2), while rows 0 and 4 return. Without a header, rows 0..2
                // map directly and row 3 and above return.
                if (!mParticipantListAdapter.isPositionFooter(position))
                {
                    Registration registration;

                    if (mParticipantListAdapter.mUseHeader)
                    {
                        // This is a header
                        if (position == 0)
                        {
                            return;
                        }

                        // This is a footer
                        //noinspection PointlessBooleanExpression,ConstantConditions
                        if ((mParticipantListAdapter.mUseHeader && position
                                == mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants
                                .size() + 1) ||
                                (!mParticipantListAdapter.mUseHeader && position
                                        == mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.size()))
                        {
                            return;
                        }

                        // Subtract 1 because we have an header item
                        registration = mParticipantListAdapter.getItem(position - 1);
                    }
                    else
                    {
                        // This is a footer
                        if (position >= mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.size())
                        {
                            return;
                        }
                        registration = mParticipantListAdapter.getItem(position);
                    }

                    // The sticky event keeps the row position and registration, so
                    // onActivityResult can open that participant after login.
                    if (!mApp.isLoggedIn())
                    {
                        EventBus.getDefault().postSticky(new HandleLoginEvent(false, true, false, position, registration));
                        showAccountDialog();
                    }
                    else if(mApp.getUserEventRegistration() != null &&
                            mApp.getUserEventRegistration().StartNumber != null
                            && registration.Bibtag != null
                            && registration.Bibtag.equals(mApp.getUserEventRegistration().StartNumber))
                    {
                        // Tapping the row whose bib tag equals the user's own start number opens
                        // the user's own activity recorder instead of a detail page.
                        onEvent(new ShowTrackMeEvent());
                    }
                    else
                    {
                        // Goes through the bus; the ParticipantToDisplayEvent handler below
                        // resolves the registration again from the tracked list.
                        EventBus.getDefault()
                                .post(new ParticipantToDisplayEvent(registration.Chipcode, registration.ExternalId, position));
                    }
                }
            }
        }));

        mEmptyView = v.findViewById(R.id.live_tracking_overview_empty_view);

        // The search button comes from the empty view, so it is reachable only while nothing is
        // tracked.
        setupButtons(
                mEmptyView.findViewById(R.id.button_search_participants),
                null,
                v.findViewById(R.id.button_view_leaderboards),
                v.findViewById(R.id.button_view_results),
                (ImageView) v.findViewById(R.id.live_tracking_footer_banner_view));
    }

    // Make sure to set the visibility of the listview or the emptyview
    private void setListVisibility()
    {
        // Decides from the manager's tracked list, not from the adapter's item count.
        if (mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() == 0)
        {
            mEmptyView.setVisibility(View.VISIBLE);
            mParticipantRecyclerView.setVisibility(View.GONE);
        }
        else
        {
            mParticipantRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after login from onActivityResult; the null-activity check covers a fragment that has
     * detached by then. If still logged out, it re-queues the pending action and shows the dialog
     * again.
     */
    private void showTrackMe()
    {
        if (mApp.isLoggedIn())
        {
            Activity parentActivity = getActivity();
            if (parentActivity != null)
            {
                parentActivity
                        .startActivity(new Intent(mContext, ActivityRecordEventActivity.class));
            }
        }
        else
        {
            EventBus.getDefault().postSticky(new HandleLoginEvent(false, false,true));
            showAccountDialog();
        }
    }

    private void initSearchViews(View v, LayoutInflater layoutInflater)
    {
        mSearchHolder = (LinearLayout) v.findViewById(R.id.participant_search_list_holder);
        mSearchList = (ListView) v.findViewById(R.id.participant_search_list);
        View emptyView = v.findViewById(R.id.participant_search_list_empty_view);

        mHeaderText = (TextView) emptyView.findViewById(R.id.live_tracking_header_text);
        mHeaderText.setVisibility(View.VISIBLE);

        mHeaderNoResults = (TextView) emptyView.findViewById(R.id.live_tracking_header_no_results_found);
        mProgressLayout = (LinearLayout) emptyView.findViewById(R.id.live_tracking_header_progress_bar);
        // INVISIBLE keeps the progress row's space so the header does not jump when it appears.
        mProgressLayout.setVisibility(View.INVISIBLE);


        // The ListView shows this empty view, with its header or no-results text, whenever the
        // adapter has no rows.
        mSearchList.setEmptyView(emptyView);

        mSearchListAdapter = new ParticipantSearchListAdapter(mContext, 0, new ArrayList<Registration>());
        mSearchList.setAdapter(mSearchListAdapter);

        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onSearchListItemClicked(position);
            }
        });

        mButtonAddAll = (Button) v.findViewById(R.id.live_tracking_search_button_add_all);


        mSearchListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Hides the whole result holder whenever the adapter empties, for example after
                // clear() on expand.
                mSearchHolder.setVisibility(mSearchListAdapter.getCount() == 0 ? View.GONE: View.VISIBLE);
            }
        });

        mButtonAddAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All participants must be added to the participants list...
                for (Registration p : mSearchListAdapter.getParticipants())
                {
                    // Skips participants already tracked, using the list's contains. For each new
                    // one it posts a follow request and asks for a position refresh, so the
                    // refresh runs once per added participant.
                    if (!mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.contains(p))
                    {
                        EventBus.getDefault()
                                .post(new FollowRequestEvent(getActivity(), true, p, new FollowRequest()));
                        mApp.getLiveTrackingManager().updateLivePositions(false);
                    }
                }
                mSearchView.clearFocus();
                // Collapsing fires onMenuItemActionCollapse, which hides the search panel and
                // keyboard.
                MenuItemCompat.collapseActionView(mSearchItem);
                mParticipantListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showSearch()
    {
        // Only toggles visibility; analytics are sent only while attached, because getString needs
        // resources.
        mOverviewLayout.setVisibility(View.INVISIBLE);
        mSearchLayout.setVisibility(View.VISIBLE);


        if (isAdded())
        {
            AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_live_tracking_search));
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_live_tracking_search));
        }
    }

    private void hideSearch()
    {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first. This needs mSearchView, so it relies on the menu having been
        // prepared.
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        mOverviewLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.INVISIBLE);
    }

    private void addMap()
    {
        // Creating the map fragment at once lets onPause and marker updates reach it even before
        // it is attached.
        mMapFragment = new LiveTrackingMapFragment();
        mMapFragment.setMapStatusListener(this);

        // Add the map fragment after a short delay
        Handler handler = new Handler();
        // After the 600 ms delay the fragment or activity may be gone, hence the checks.
        // commitAllowingStateLoss lets the replace run even after state is saved, at the cost of
        // the transaction not being restored.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (isAdded() && !getActivity().isFinishing())
                {
                    getFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.live_tracking_map_container, mMapFragment).commitAllowingStateLoss();
                }
            }
        }, 600);
    }

    @Override
    public void onMapInitialized()
    {

    }

    @Override
    public Toolbar getToolbar()
    {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.live_tracking);
    }

    @Override
    public int getActionBarConfig()
    {
        return 2;
    }

    private void onSearchListItemClicked(int position)
    {
        // The chosen registration is stored on the manager before the follow request is posted, so
        // whatever handles that request can read it there.
        mApp.getLiveTrackingManager().mCurrentlyAddingParticipant = mSearchListAdapter.getItem(position);
        EventBus.getDefault().post(new FollowRequestEvent(getActivity(), true, mApp.getLiveTrackingManager().mCurrentlyAddingParticipant, new FollowRequest()));
        mParticipantListAdapter.notifyDataSetChanged();
        mSearchView.clearFocus();
        MenuItemCompat.collapseActionView(mSearchItem);
        hideSearch();
    }

    public boolean onBackPressed()
    {
        // Returns true when it closed the search panel, meaning the back press is consumed;
        // otherwise false, so the caller handles it.
        if (mSearchLayout.getVisibility() == View.VISIBLE)
        {
            MenuItemCompat.collapseActionView(mSearchItem);
            hideSearch();
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean searchHandled(String query)
    {
        // Offline, it shows the no-connection text and reports the query handled. An empty query
        // returns false. Otherwise a search starts, and its answer arrives later as
        // FindParticipantsResponse or LiveErrorEvent. When not attached, it returns true without
        // doing anything.
        boolean handled = true;

        if (isAdded())
        {
            if(!CacheManager.isNetworkAvailable(mContext))
            {
                showNoResults(getString(R.string.dialog_no_internet_connection));
            }
            else if(StringUtil.isNullOrEmpty(query))
            {
                handled = false;
            }
            else
            {
                mApp.getLiveTrackingManager().findParticipants(query, false);
            }
        }
        return handled;
    }

    private void showNoResults(String reason)
    {
        // Switches the empty view to a reason line, hiding progress, header and the Add all
        // button.
        mHeaderNoResults.setText(reason);
        mProgressLayout.setVisibility(View.GONE);
        mHeaderText.setVisibility(View.GONE);
        mHeaderNoResults.setVisibility(View.VISIBLE);
        mButtonAddAll.setVisibility(View.GONE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mMapFragment != null)
        {
            // The map and the manager are paused together here, pairing with the manager's
            // onResume call.
            mMapFragment.onPause();
        }
        mApp.getLiveTrackingManager().onPause();
    }

    /**
     * Events
     */
    public void onEvent(ParticipantToDisplayEvent participantToDisplayEvent)
    {
        // Looks up the tracked participant by chip code when one is given, otherwise by external
        // id, and the last match wins. The registration is posted sticky for the detail activity
        // to pick up; the event's position is not used. Nothing opens if no match is found.
        Registration registration = null;
        if (participantToDisplayEvent.ChipCode != null)
        {
            for (Registration mParticipant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants)
            {
                if (mParticipant.Chipcode != null && mParticipant.Chipcode.equals(participantToDisplayEvent.ChipCode))
                {
                    registration = mParticipant;
                }
            }
        }
        else if (participantToDisplayEvent.externalId != null)
        {
             for (Registration mParticipant : mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants)
                {
                    if (mParticipant.ExternalId.equals(participantToDisplayEvent.externalId))
                    {
                        registration = mParticipant;
                    }
                }
        }

        if (registration != null)
        {
            EventBus.getDefault().postSticky(registration);
            Intent intent = new Intent(mContext, ParticipantDetailActivity.class);
            startActivity(intent);
        }
    }

    public void onEvent(FindParticipantsResponse findParticipantsResponse)
    {
        // There are three outcomes. Registrations not available and no results shows the
        // unavailable text. An empty result shows no search results. Otherwise the results are
        // listed.
        if (!findParticipantsResponse.RegistrationsAvailable
                && ((findParticipantsResponse.Registrations == null) || findParticipantsResponse.Registrations.size() == 0))
        {
            showNoResults(getString(R.string.event_timing_live_tracking_registrations_not_available));
        }
        else
        {
            if (findParticipantsResponse.Registrations == null)
            {
                findParticipantsResponse.Registrations = new ArrayList<Registration>();
            }
            if (findParticipantsResponse.Registrations.size() == 0)
            {
                showNoResults(getString(R.string.event_timing_live_tracking_no_search_results));
            }

            // Add all appears only for two or more results; for example, 1 result hides it and 3
            // show it.
            mButtonAddAll.setVisibility((findParticipantsResponse.Registrations.size() > 1) ? View.VISIBLE : View.GONE);

            mSearchListAdapter.setParticipants(findParticipantsResponse.Registrations);

            // If the query was cleared while the search ran, the late results are dropped so an
            // emptied search box stays empty.
            if (StringUtil.isNullOrEmpty(mSearchView.getQuery().toString()))
            {
                mSearchListAdapter.clear();
            }
        }

    }

    public void onEvent(ProgressIndicatorEvent progressIndicatorEvent)
    {
        // getView is null once the view is destroyed, so late events are ignored.
        View parentView = getView();
        if (parentView != null)
        {
            ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.live_tracking_overview_progress_bar);
            progressBar.setVisibility(progressIndicatorEvent.isRunning ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void onEvent(GetPositionResponse getPositionResponse)
    {
        if(mParticipantListAdapter != null ){
            // New positions go to the adapter; a response without positions just refreshes the
            // rows.
            if(getPositionResponse != null && getPositionResponse.LiveRacePositions!= null)
            {
                mParticipantListAdapter.updatePositions(getPositionResponse.LiveRacePositions);
            }
            else
            {
                mParticipantListAdapter.notifyDataSetChanged();
            }
        }

        if(mMapFragment != null && mParticipantListAdapter != null)
        {
            // Map markers are rebuilt from the adapter's positions map together with the manager's
            // tracked list.
            mMapFragment.updateMarkers(mParticipantListAdapter.getPositionsMap(), mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants);
        }
    }

    public void onEvent(LiveErrorEvent liveErrorEvent)
    {
        mButtonAddAll.setVisibility(View.GONE);

        String reason;
        // The message reflects the current connectivity rather than the error itself.
        if(CacheManager.isNetworkAvailable(mContext))
        {
            reason = getString(R.string.event_timing_live_tracking_no_search_results);
        }
        else
        {
            reason = getString(R.string.dialog_no_internet_connection);
        }

        showNoResults(reason);
    }


    public void onEvent(showSearchEvent showSearchEvent)
    {
        if (mApp.isLoggedIn())
        {
            // Expanding runs onMenuItemActionExpand, which checks login again and shows the panel.
            // Before the menu is prepared, mSearchItem is null and nothing happens.
            if(mSearchItem != null)
            {
                MenuItemCompat.expandActionView(mSearchItem);
            }
        }
        else
        {
            EventBus.getDefault().postSticky(new HandleLoginEvent(true, false,false));
            showAccountDialog();
        }

    }

    public void onEvent(ShowTrackMeEvent showTrackMeEvent)
    {
        Intent intent = new Intent(mContext, ActivityRecordEventActivity.class);
        // CLEAR_TOP reuses an existing recorder activity in the task instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    public void onEvent(ShowResultsEvent showResultsEvent)
    {
        // mMenuListener comes from the base fragment and switches the main screen to event
        // results.
        mMenuListener.MenuItemSelected(Navigation.MenuItems.EventResults);
    }

    /**
     * Casts the host to MainActivity, so this handler depends on being hosted there.
     */
    public void onEvent(ShowLeaderboardsEvent showLeaderboardsEvent)
    {
        ((MainActivity)getActivity()).MenuItemSelected(Navigation.MenuItems.Leaderboards);
    }

    public void onEvent(NetworkMessageEvent networkMessageEvent)
    {
        String message = networkMessageEvent.getMessage();

        // The flag is updated even before the panel views exist, so status messages stay
        // suppressed correctly.
        mShowingNetworkMessage = message != null;

        if(mNoConnectionLayout != null && mNoConnectionTextView != null)
        {
            // A null message hides the no-connection panel. A non-null one shows it and hides the
            // status panel, since the two never show at once.
            int visibility = message == null ? View.GONE : View.VISIBLE;

            if(message != null)
            {
                mStatusMessageLayout.setVisibility(View.GONE);

            }

            mNoConnectionLayout.setVisibility(visibility);
            mNoConnectionTextView.setText(message);
        }
    }

    public void onEvent(StatusMessageEvent statusMessageEvent)
    {
        String message = statusMessageEvent.getMessage();
        // Empty messages are ignored. Messages are matched by text, so a message the user
        // dismissed never returns.
        if(StringUtil.isNullOrEmpty(message)) return;

        boolean containsMessage = false;
        // For example, if message A was shown and tapped away, A arrives again and returns here. A
        // new message B is recorded once and shown.
        for(StatusMessageViewHolder statusMessageViewHolder : mApp.getLiveTrackingManager().statusMessagesViewHolder)
        {
            if(statusMessageViewHolder.statusMessage.equals(message))
            {
                containsMessage = true;
                if(statusMessageViewHolder.hasBeenDismissed)
                {
                    return;
                }
            }
        }

        if(!containsMessage)
        {
            StatusMessageViewHolder holder = new StatusMessageViewHolder(message);
            mApp.getLiveTrackingManager().statusMessagesViewHolder.add(holder);
        }

        if (mStatusMessageLayout != null)
        {
            // A network message on screen keeps the status panel hidden.
            mStatusMessageLayout.setVisibility(mShowingNetworkMessage ? View.GONE : View.VISIBLE);
            // The panel always shows the latest message, replacing any earlier one.
            mStatusMessageTextView.setText(message);
        }
    }



    @Override
    public String getUserName()
    {
        // These overrides supply share settings from the app object.
        return mApp.getUserName();
    }

    @Override
    public String getAppName()
    {
        return mApp.getAppNaam();
    }

    @Override
    public Integer getEventId()
    {
        return mApp.getEventId();
    }

    @Override
    public Context getContext()
    {
        // Overrides the fragment's getContext to return the application context; the banner's
        // image loader and any base-class caller receive it.
        return mApp.getApplicationContext();
    }


    // Follows a fixed set of participants for the test event
    private void addTestCases()
    {
        // Runs only when the configured event id equals this constant and the user is logged in;
        // it starts three name searches with the second flag set to true.
        final int testEventId = 1147;

        if (getResources().getInteger(R.integer.config_event_id) == testEventId && mApp.isLoggedIn())
        {
            mApp.getLiveTrackingManager().findParticipants("Jan Voorbeeld", true);
            mApp.getLiveTrackingManager().findParticipants("Piet Proef", true);
            mApp.getLiveTrackingManager().findParticipants("Kees Testpersoon", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       super.onActivityResult(requestCode, resultCode, data);

        // Ignores the request and result codes and reads the pending action from the sticky
        // HandleLoginEvent. It checks search first, then track-me, then a clicked list row, and
        // acts on the first one set.
        HandleLoginEvent event = EventBus.getDefault().getStickyEvent(HandleLoginEvent.class);
        if(event!=null)
        {
            if (event.isSearching)
            {
                onEvent(new showSearchEvent());
            }
            else if (event.showTrackMe)
            {
                showTrackMe();
            }
            else if(event.clickedListItem)
            {
                // Posting rather than calling the handler lets the tracked-list lookup in the
                // ParticipantToDisplayEvent handler run as usual.
                EventBus.getDefault()
                        .post(new ParticipantToDisplayEvent(event.registration.Chipcode, event.registration.ExternalId, event.listPositionClicked));
            }
        }
    }

    /**
     * Pairs a status text with whether the user dismissed it; instances live in the manager's
     * list, shared by the status click handler and StatusMessageEvent.
     */
    public class StatusMessageViewHolder
    {
        public String statusMessage;
        public boolean hasBeenDismissed;

        public StatusMessageViewHolder(String message)
        {
            this.statusMessage = message;
        }
    }

}
