/*
 * Shows a vertical list of news cards for one of four sources chosen by mNewsSource: 1 Facebook, 2
 * Twitter, 3 news updates and 4 notifications. Any other value is loaded and refreshed as news
 * updates. The source comes from the newInstance arguments, from saved state or from
 * setNewsSource, and every switch in the class branches on it to pick the request, analytics
 * screen, placeholder text and title. onResume issues the load and pull-to-refresh issues the
 * refresh variant. Both answer through newsRequestCallback, which stores the model and either
 * builds a new adapter or shows the source's placeholder. While started, the fragment listens on
 * EventBus for notification events, and on back it may record the notification count.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventInfoService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.jalnedex.mmt.ui.adapters.EventUpdatesAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.util.SharedPreferencesHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Basic screen to display news updates
 */

public class EventUpdatesFragment extends BaseFragment
{
    private EventInfoService mediaService;
    private TextView mPlaceHolderView;
    private RecyclerView mRecyclerView;
    private EventUpdatesAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Defaults to news updates when neither the arguments nor the saved state supply a source.
     */
    protected int mNewsSource = 3;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last successful response, read by onBackPressed to record the notifications count.
     */
    private EventNewsModel mEventNotifs;
    /**
     * Passed to the adapter; it defaults to 0 when the argument is absent.
     */
    private int mNotifsCounter;
    /**
     * Shared by every get and refresh request, so whichever answer arrives last decides what the
     * list shows.
     */
    private CancelableCallback<EventNewsModel> newsRequestCallback = new CancelableCallback<EventNewsModel>(this)
    {
        @Override
        public void onSuccess(EventNewsModel eventNewsModel, Response response)
        {
            setProgressIndicator(false);
            // Stored before display so that onBackPressed can later save its item count, which may
            // be 0.
            mEventNotifs = eventNewsModel;
            showNewsCards(eventNewsModel.Items);
        }

        @Override
        public void onFailure(RetrofitError error)
        {
            setProgressIndicator(false);
            setPlaceHolderText();
        }
    };

    /**
     * viewType becomes mNewsSource (1 to 4 as above) and updatesCount becomes mNotifsCounter; both
     * are read in onCreateView.
     */
    public static EventUpdatesFragment newInstance(int viewType, int updatesCount)
    {
        EventUpdatesFragment frag = new EventUpdatesFragment();
        Bundle args = new Bundle();
        args.putInt("type", viewType);
        args.putInt("counter", updatesCount);
        frag.setArguments(args);
        return frag;

    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AnalyticsWrapper.reportStartScreen(this.getClass().getSimpleName());

        // Restores the source after recreation; onCreateView then overrides it whenever arguments
        // are present, and getInt returns 0 for a missing type key.
        if (savedInstanceState != null)
        {
            mNewsSource = savedInstanceState.getInt("newsSourceKey");
        }
        mediaService = MmtRetrofitApiClient.getEventInfoService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.event_updates_fragment, container, false);

        Bundle args = getArguments();
        if (args != null)
        {
            // Runs after onCreate, so the argument value wins over both the saved value and any
            // earlier setNewsSource call.
            mNewsSource = args.getInt("type");
            mNotifsCounter = args.getInt("counter", 0);
        }
        //set up the recycler view
        mRecyclerView = (RecyclerView) v.findViewById(R.id.newsCardListView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark, R.color.brand_contrast_main, R.color.brand_background_dark);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Each numbered branch reports that source's analytics screen before
                        // refreshing; the default branch refreshes news updates without reporting.
                        switch (mNewsSource) {
                            case 1:
                                AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_facebook));
                                refreshNewsUpdatesFacebook();
                                break;
                            case 2:
                                AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_twitter));
                                refreshNewsUpdatesTwitter();
                                break;
                            case 3:
                                AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_updates));
                                refreshNewsUpdates();
                                break;
                            case 4:
                                AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_notifs));
                                refreshNotifications();
                                break;
                            default:
                                refreshNewsUpdates();
                                break;
                        }
                    }
                }
        );

        mPlaceHolderView = (TextView)v.findViewById(R.id.event_updates_empty_view);
        mProgressBar = (ProgressBar) v.findViewById(R.id.shared_progress_bar);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the source is saved; the counter is read again from the arguments.
        super.onSaveInstanceState(outState);
        outState.putInt("newsSourceKey", mNewsSource);
    }

    /*
        On resume: get the news updates for this event from the web service
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so coming back to this screen reloads the current source and shows
        // the progress indicator.
        switch (mNewsSource)
        {
            case 1:
                getNewsUpdatesFacebook();
                break;
            case 2:
                getNewsUpdatesTwitter();
                break;
            case 3:
                getNewsUpdates();
                break;
            case 4:
                getNotifications();
                break;
            default:
                getNewsUpdates();
                break;
        }

        mediaService = MmtRetrofitApiClient.getEventInfoService();
    }

    /**
     * Drives both the bar and the swipe spinner, so one false call ends either kind of loading.
     */
    private void setProgressIndicator(boolean isRunning)
    {
        mProgressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mProgressBar.setIndeterminate(isRunning);

        swipeRefreshLayout.setRefreshing(isRunning);
    }

    public void setNewsSource(int mNewsSource)
    {
        // Only later onResume or refresh calls see this value; a value set before onCreateView is
        // replaced when arguments exist.
        this.mNewsSource = mNewsSource;
    }

    /*
        Adds the updates to the adapter and sets the UI to stop showing a progress indicator
        @param newsItems the list of updates
     */
    private void showNewsCards(List<EventNewsModel.EventNewsItem> newsItems)
    {
        setProgressIndicator(false);

        // A null list and an empty list both fall through to the placeholder; otherwise a new
        // adapter is built for each response instead of updating the old one.
        if (newsItems != null && newsItems.size() != 0)
        {
            mPlaceHolderView.setVisibility(View.GONE);

            mAdapter = new EventUpdatesAdapter((BaseActivity) getActivity(), newsItems, mNewsSource, mNotifsCounter);
            if (mRecyclerView != null)
            {
                mRecyclerView.setAdapter(mAdapter);
            }
        } else {
            setPlaceHolderText();
        }
    }
    /*
        Get the news updates for this event
     */
    private void getNewsUpdates()
    {
        setProgressIndicator(true);
        mediaService.GetEventNewsUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesFacebook()
    {
        setProgressIndicator(true);
        mediaService.GetEventFacebookUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesTwitter()
    {
        setProgressIndicator(true);
        mediaService.GetEventTwitterUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void getNotifications()
    {
        setProgressIndicator(true);
        mediaService.getEventNotifications(mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdates()
    {
        // No progress call here: the pull gesture shows the spinner and the callback stops it.
        mediaService.RefreshEventNewsUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesFacebook()
    {
        mediaService.RefreshEventFacebookUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesTwitter()
    {
        mediaService.RefreshEventTwitterUpdates(mApp.getEventId(), newsRequestCallback);
    }

    private void refreshNotifications()
    {
        // Uses the same request as getNotifications, but without turning on the progress
        // indicator.
        mediaService.getEventNotifications(mApp.getEventId(), newsRequestCallback);
    }

    private void setPlaceHolderText()
    {
        // The placeholder is hidden again only when a non-empty list arrives in showNewsCards.
        mPlaceHolderView.setVisibility(View.VISIBLE);
        switch (mNewsSource)
        {
            case 1:
                mPlaceHolderView.setText(getString(R.string.event_news_facebook_no_updates));
                break;
            case 2:
                mPlaceHolderView.setText(getString(R.string.event_news_twitter_no_updates));
                break;
            case 3:
                mPlaceHolderView.setText(getString(R.string.event_news_news_no_updates));
                break;
            case 4:
                mPlaceHolderView.setText(getString(R.string.no_notifications));
                break;
            default:
                mPlaceHolderView.setText(getString(R.string.event_news_news_no_updates));
                break;
        }
    }

    public void onEvent(NotificationEvent event)
    {
        // Triggered by any NotificationEvent, whatever the current source; the answer goes through
        // the shared callback and replaces the list on screen.
        refreshNotifications();
    }

    @Override
    public Toolbar getToolbar()
    {
        View view = getView();
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle()
    {
        String title = "";
        // Sources outside 1 to 4 keep the empty title.
        switch (mNewsSource)
        {
            case 1:
                title = getString(R.string.facebook);
                break;
            case 2:
                title = getString(R.string.twitter);
                break;
            case 3:
                title = getString(R.string.latest_updates);
                break;
            case 4:
                title = getString(R.string.notifs_title);
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public int getActionBarConfig()
    {
        return mNewsSource == 4 ? 0 : 2;
    }

    public boolean onBackPressed()
    {
        // Records the item count of the last successful load of notifications as the notifications
        // count. Nothing is stored for other sources or if no load has succeeded.
        if (mNewsSource == 4 && mEventNotifs != null && mEventNotifs.Items != null)
        {
            SharedPreferencesHelper.setNotificationsCount(getContext(), mEventNotifs.Items.size());
        }

        // Pops the top back stack entry and returns true, so the back press counts as handled.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
