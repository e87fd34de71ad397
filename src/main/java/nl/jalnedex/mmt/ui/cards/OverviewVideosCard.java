/*
 * Shows a video tile whose thumbnail comes from the event's media list. onLoad reads the event Id
 * from the application's configuration and asks EventInfoService for the event videos. On success
 * it loads the preview image of the first item with a link into the thumbnail. The progress
 * indicator is removed once a response with an item list arrives, or on failure, and no thumbnail
 * is set when no item qualifies.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventInfoService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OverviewVideosCard extends FrameLayout implements LoadTile{

    private ImageView thumbnail;
    private ProgressBar progressIndicator;

    public OverviewVideosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        Context context = getContext();
        View v = View.inflate(context, R.layout.tile_videos, this);
        thumbnail = (ImageView)v.findViewById(R.id.tile_media_generic_image);
        progressIndicator = (ProgressBar)v.findViewById(R.id.media_card_progress);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

        // getActivity() is dereferenced without a check, so the fragment must be attached when
        // onLoad runs.
        MmtApplication app = (MmtApplication) fragment.getActivity().getApplication();
        EventInfoService eventInfoService = MmtRetrofitApiClient.getEventInfoService();
        if (app != null) {
            // The chain expects the event configuration and its Configuration to be loaded
            // already; any missing link along it throws before the request is made.
            int eventId = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Id;
            eventInfoService.GetEventVideos(eventId, new CancelableCallback<EventMediaModel>(fragment) {
                @Override
                public void onSuccess(EventMediaModel eventMediaModel, Response response) {

                    // Returns before touching any view when the card has no context or the model
                    // or its Items list is missing; in that case the progress indicator stays
                    // visible.
                    if (OverviewVideosCard.this.getContext() == null || eventMediaModel == null || eventMediaModel.Items == null) return;
                    // The indicator is hidden as soon as a list exists, even if no item then
                    // qualifies and the thumbnail stays empty.
                    progressIndicator.setVisibility(View.GONE);

                    // Show the preview of the first item that has a link
                    for (EventMediaModel.EventMediaItem item : eventMediaModel.Items) {
                        // An item qualifies by having a non-empty LinkUrl and a PreviewUrl, the image
                        // loaded.
                        if (item == null || item.LinkUrl == null || item.LinkUrl.isEmpty() || item.PreviewUrl == null) continue;
                        // The preview URL is parsed into a Uri for loading, fitted and
                        // center-cropped to the thumbnail's bounds, and passed through
                        // PaletteTransformation.instance() before it is shown.
                        PicassoWrapper.with(OverviewVideosCard.this.getContext())
                                .load(Uri.parse(item.PreviewUrl))
                                .fit()
                                .centerCrop()
                                .transform(PaletteTransformation.instance())
                                .into(thumbnail);
                        // Returning after the first match means later items are never loaded; for
                        // items [no link, link A, link B] only A's preview appears.
                        return;
                    }

                }

                @Override
                public void onFailure(RetrofitError error) {
                    // Same context check as in onSuccess, made before the indicator is touched.
                    if (OverviewVideosCard.this.getContext() == null) return;
                    progressIndicator.setVisibility(View.GONE);
                }
            });
        }

    }


}
