/*
 * Fetches the event's news updates and shows an image from them as the card's thumbnail. onLoad
 * starts the request with the event id from an integer resource. The callback, given the hosting
 * fragment, hides the progress bar and loads the image of the first news item that has an image
 * URL. On failure it only hides the progress bar.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventInfoService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Card to view news
 */
public class OverviewNewsCard extends FrameLayout implements LoadTile {

    /**
     * Hidden by the callbacks once a usable response or a failure arrives.
     */
    private ProgressBar mProgressBar;
    private ImageView thumbnail;

    public OverviewNewsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewNewsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OverviewNewsCard(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_news, this);
        mProgressBar = (ProgressBar) v.findViewById(R.id.tile_generic_progress_indicator);
        thumbnail = (ImageView) v.findViewById(R.id.tile_news_image);

    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        EventInfoService eventInfoService = MmtRetrofitApiClient.getEventInfoService();
        int eventId = getResources().getInteger(R.integer.config_event_id);
        eventInfoService.GetEventNewsUpdates(eventId, new CancelableCallback<EventNewsModel>(fragment) {
            @Override
            public void onSuccess(EventNewsModel eventNewsModel, Response response) {
                // A null response or item list returns before the progress bar is hidden, so the
                // bar stays visible.
                if (getContext() == null || eventNewsModel == null || eventNewsModel.Items == null) {
                    return;
                }

                mProgressBar.setVisibility(GONE);

                // Use the first news item that has an image as thumbnail
                for (EventNewsModel.EventNewsItem newsItem : eventNewsModel.Items) {
                    // For example, with an item lacking an image, one with an empty ImageUrl and
                    // then one with a URL, the third supplies the thumbnail and later items are
                    // ignored. If no item qualifies, the thumbnail keeps its layout content.
                    if (newsItem != null
                            && newsItem.ImageUrl != null
                            && !newsItem.ImageUrl.isEmpty()) {
                        PicassoWrapper.with(getContext())
                                .load(newsItem.ImageUrl)
                                .fit()
                                .centerCrop()
                                .into(thumbnail);
                        break;
                    }

                }

            }

            @Override
            public void onFailure(RetrofitError error) {
                // Only the progress bar changes on failure; the thumbnail stays as the layout
                // defines it.
                if (getContext() != null) {
                    mProgressBar.setVisibility(GONE);
                }
            }
        });
    }
}
