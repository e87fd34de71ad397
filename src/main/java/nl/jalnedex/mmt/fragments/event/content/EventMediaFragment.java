/*
 * Shared base for media tabs such as photos and videos. It inflates a two-column grid with an
 * empty-text view, a progress bar and a pull-to-refresh layout. Subclasses fill mResult and set
 * the grid adapter from their request callbacks, then call setListVisibility and
 * setProgressIndicator to switch between loading, empty and filled states. While the fragment is
 * started it is registered on the default EventBus, so onEvent receives media item clicks. A click
 * either opens a video link through the system or replaces the main container with a browser
 * fragment.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.events.EventMediaClickEvent;
import nl.sybelix.common.api.models.Event.EventMediaModel;

/**
 * Base fragment for the tabs in the Event / Media section
 */
public abstract class EventMediaFragment extends BaseFragment
{
    protected RecyclerView mRecyclerView;
    protected TextView mEmptyView;
    private ProgressBar mProgressBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Latest model received by a subclass callback; it stays null until the first successful load.
     */
    protected EventMediaModel mResult;

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here and unregistering in onStop means click events are only delivered while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.event_media_fragment, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.event_media_recycler_view);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Two columns, so a result of five items fills three rows, with the last row holding one
        // item.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRecyclerView.setHasFixedSize(true);
        mEmptyView = (TextView)v.findViewById(R.id.event_media_grid_empty_view);
        mProgressBar = (ProgressBar) v.findViewById(R.id.shared_progress_bar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark, R.color.brand_contrast_main, R.color.brand_background_dark);
        return v;
    }

    //Handles the click on the photos in the media grid.
    //If it is an video, it plays the video
    //otherwise it opens the photo in our own browser fragment
    public void onEvent(EventMediaClickEvent eventMediaClickEvent)
    {
        if (eventMediaClickEvent != null)
        {
            // A plain substring test: any LinkUrl containing youtube is treated as a video and its
            // ExternalId is used as the id, and every other link opens inside the app.
            if (eventMediaClickEvent.mediaItem.LinkUrl.contains("youtube"))
            {
                playVideo(eventMediaClickEvent.mediaItem.ExternalId);
            }
            else
            {
                mFragmentListener.replaceFragment(
                        R.id.main_activity_container,
                        BrowserFragment.newInstance(eventMediaClickEvent.mediaItem.Title, eventMediaClickEvent.mediaItem.LinkUrl, false));
            }
        }
    }

    public void playVideo(String videoId)
    {
        // The id is appended to a watch URL, and ACTION_VIEW lets the system choose an app or
        // browser to handle it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId )));
    }

    public void setProgressIndicator(boolean isRunning)
    {
        // Drives both the bar and the swipe spinner, so after a pull-to-refresh the same false
        // call from a callback also stops the gesture's spinner.
        mProgressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setRefreshing(isRunning);
        mProgressBar.setIndeterminate(isRunning);
    }

    protected void setListVisibility(boolean isEmpty)
    {
        // Afterwards exactly one of the grid and the empty text is visible.
        if (isEmpty)
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar()
    {
        View view = getView();
        // Null before the view is created or after it is destroyed.
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }
}
