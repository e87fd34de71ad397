/*
 * Loads the event's photos into the media base class's grid, using the configured event id.
 * onViewCreated shows the progress indicator, sets the empty text and starts the first request,
 * and a pull-to-refresh sends the refresh variant of the request. Both requests answer through the
 * same callback, which stores the model, toggles the empty view and installs a new adapter.
 */
package nl.jalnedex.mmt.fragments.event.content;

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

/**
 * Event photos
 */
public class EventPhotosFragment extends EventMediaFragment
{

    /**
     * Created with the fragment and shared by getPhotos and refreshPhotos, so a later answer
     * replaces the adapter set by an earlier one.
     */
    public CancelableCallback<EventMediaModel> callback =  new CancelableCallback<EventMediaModel>()
    {
        @Override
        public void onSuccess(EventMediaModel eventMediaModel, Response response)
        {
            setProgressIndicator(false);
            // A reply that arrives after the fragment has left its activity is ignored, apart from
            // the progress call above.
            if (getActivity() != null)
            {
                mResult = eventMediaModel;

                setListVisibility(mResult.Items.size() == 0);

                final EventMediaAdapter eventMediaAdapter = new EventMediaAdapter(getActivity().getBaseContext(), mResult, false);
                // Keeps the empty text in step when the adapter later reports a full data change;
                // for example, dropping to zero items shows the empty view.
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

        @Override
        public void onFailure(RetrofitError error)
        {
            setProgressIndicator(false);
            if (error != null)
            {
                Log.e("PhotosFragment", error.getMessage());
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_photos));

        // Shown before the request starts and hidden when it answers.
        setProgressIndicator(true);

        mEmptyView.setText(mApp.getString(R.string.event_photos_no_photos));

        getPhotos();

        // Refresh does not call setProgressIndicator(true), because the pull gesture already shows
        // the spinner and the callback clears it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshPhotos();
            }
        });
    }

    public void getPhotos()
    {
        MmtRetrofitApiClient.getEventInfoService().GetEventPhotos(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, callback);
    }

    public void refreshPhotos()
    {
        MmtRetrofitApiClient.getEventInfoService().RefreshEventPhotos(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id, callback);
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.event_photos);
    }

    @Override
    public int getActionBarConfig()
    {
        return 2;
    }
}
