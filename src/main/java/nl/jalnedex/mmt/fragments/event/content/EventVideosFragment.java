/*
 * Loads the event's videos into the media base class's grid, using the configured event id.
 * onViewCreated reports the analytics screen, shows the progress indicator, sets the empty text,
 * sends the first request and wires pull-to-refresh to the refresh variant. Both requests answer
 * through one callback that stores the model, toggles the empty view and installs a new adapter.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.ui.adapters.EventMediaAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventVideosFragment extends EventMediaFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_videos));

        // setProgressIndicator is not overridden here, so this is the same base method that the
        // callback later calls with false.
        super.setProgressIndicator(true);

        mEmptyView.setText(mApp.getString(R.string.event_videos_no_videos));

        // The callback field is initialized when the fragment is constructed, even though it is
        // declared below, so it is ready for this request.
        getVideos();

        // Refresh leaves the progress bar alone because the pull gesture shows its own spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshVideos();
            }
        });
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.event_videos);
    }

    @Override
    public int getActionBarConfig()
    {
        return 2;
    }

    public void getVideos()
    {
        MmtRetrofitApiClient.getEventInfoService().GetEventVideos(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, callback);
    }

    public void refreshVideos()
    {
        MmtRetrofitApiClient.getEventInfoService().RefreshEventVideos(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, callback);
    }

    /**
     * This callback checks the activity before touching the progress indicator and ignores a null
     * result. A failure stops the progress indicator and is logged.
     */
    CancelableCallback<EventMediaModel> callback =  new CancelableCallback<EventMediaModel>()
    {
        @Override
        public void onSuccess(EventMediaModel eventMediaModel, Response response)
        {
            Activity activity = getActivity();
            // When the activity is gone, the whole reply is dropped, including the progress
            // update.
            if (activity != null)
            {
                setProgressIndicator(false);
                if (eventMediaModel != null)
                {
                    mResult = eventMediaModel;

                    // For example, 0 items hides the grid and shows the no-videos text.
                    setListVisibility(mResult.Items.size() == 0);

                    final EventMediaAdapter eventMediaAdapter = new EventMediaAdapter(activity, mResult, true);
                    // Later full data changes re-check the item count, so the empty text follows
                    // the adapter.
                    eventMediaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
                    {
                        @Override
                        public void onChanged()
                        {
                            super.onChanged();
                            setListVisibility(eventMediaAdapter.getItemCount() == 0);
                        }
                    });
                    mRecyclerView.setAdapter(eventMediaAdapter);
                }
            }
        }

        @Override
        public void onFailure(RetrofitError error)
        {
            setProgressIndicator(false);
            if (error != null)
            {
                Log.e("EventVideos", error.getMessage());
            }
        }
    };
}
