/*
 * Shows a thumbnail for the event's photo gallery. onLoad requests the photos using the event id
 * from the loaded configuration. The callback, given the hosting fragment, decides what the image
 * view shows: the bundled background drawable when there are no photos or the request fails,
 * otherwise a preview from the first suitable media item. The progress bar is hidden once a usable
 * response or a failure arrives.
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

import com.squareup.picasso.Picasso;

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
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OverviewPhotosCard extends FrameLayout implements LoadTile {
    private ImageView mImageViewThumbnail;
    private ProgressBar mProgressBar;
    private View mColorOverlayView;

    public OverviewPhotosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        Context context = getContext();
        View view = inflate(context, R.layout.tile_photos, this);
        mImageViewThumbnail = (ImageView) view.findViewById(R.id.tile_photos_image);
        mProgressBar = (ProgressBar) view.findViewById(R.id.tile_photos_progress);
        mColorOverlayView = view.findViewById(R.id.tile_photos_color_view);
    }


    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // Assumes an attached fragment, and the cast succeeds only if the application object is an
        // MmtApplication.
        MmtApplication app = ((MmtApplication) fragment.getActivity().getApplication());
        EventInfoService eventInfoService = MmtRetrofitApiClient.getEventInfoService();

        if (app != null) {
            // Here the id comes from the configuration model, whereas the news and course map
            // cards read it from an integer resource.
            int eventId = app.ConfigurationFactory().getEventConfigurationModel().Configuration.Id;
            eventInfoService.GetEventPhotos(eventId, new CancelableCallback<EventMediaModel>(fragment) {
                @Override
                public void onSuccess(EventMediaModel eventMediaModel, Response response) {
                    // A null model or item list returns early, with the progress bar still showing
                    // and the image untouched.
                    if (getContext() == null || eventMediaModel == null || eventMediaModel.Items == null)
                        return;

                    mProgressBar.setVisibility(GONE);

                    // No photos: show the default background instead
                    if (eventMediaModel.Items.size() == 0) {
                        // The same drawable and rounded transformation are used on failure, so an
                        // empty gallery and a failed request look the same.
                        Picasso.with(getContext()).load(R.drawable.bg).fit().centerCrop().transform(new RoundedTransformation(2, 0)).into(mImageViewThumbnail);

                        return;
                    }
                    // The first item with a non-empty link and a preview URL supplies the thumbnail, loaded from its
                    // preview URL with the palette transformation. If no item qualifies, the
                    // thumbnail stays empty.
                    for (EventMediaModel.EventMediaItem mediaItem : eventMediaModel.Items) {
                        // For example, with a first item lacking a LinkUrl and a second item
                        // having both LinkUrl and PreviewUrl, the second supplies the thumbnail.
                        if (mediaItem != null && mediaItem.LinkUrl != null && !mediaItem.LinkUrl.isEmpty() && mediaItem.PreviewUrl != null) {
                            // Unlike both fallbacks, this load uses PaletteTransformation instead
                            // of RoundedTransformation.
                            PicassoWrapper.with(getContext()).load(Uri.parse(mediaItem.PreviewUrl)).fit().centerCrop().transform(PaletteTransformation.instance()).into(mImageViewThumbnail);
                            break;
                        }
                    }
                }

                @Override
                public void onFailure(RetrofitError error) {
                    // Failure shows the same default background as an empty gallery and also ends
                    // the loading state.
                    if (getContext() != null) {
                        Picasso.with(getContext()).load(R.drawable.bg).fit().centerCrop().transform(new RoundedTransformation(2, 0)).into(mImageViewThumbnail);
                        mProgressBar.setVisibility(GONE);
                    }
                }
            });
        }
    }
}
