/*
 * Shows a preview of the event's course map with counts of tracks and points of interest. setup
 * binds the views and tints both count icons with the dark brand colour. onLoad loads the preview
 * image from the configured URL and, separately, requests the event's races. The callback fills in
 * the counts and hides the progress bar whether the request succeeds or fails. onLoad does nothing
 * when the fragment is detached or the configuration or preview URL is missing.
 */
package nl.jalnedex.mmt.ui.cards;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.util.DrawableThemer;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Used to show a scaled down Course Map in the overview page, with Course Map marker info.
 */
public class OverviewCourseMapCard extends FrameLayout implements LoadTile {
    /**
     * The constructor's context, used for resources while building the icons in setup.
     */
    private final Context mContext;
    private TextView txtCountTracks, txtCountPois;
    private ImageView imageView;
    private ImageView imgCountTracks, imgCountPois;
    private ProgressBar progressBar;

    public OverviewCourseMapCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewCourseMapCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewCourseMapCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_course_map, this);
        imageView = (ImageView) v.findViewById(R.id.tile_map_image);
        progressBar = (ProgressBar) v.findViewById(R.id.tile_generic_progress_indicator);
        txtCountTracks = (TextView) v.findViewById(R.id.tile_course_map_count_tracks);
        imgCountTracks = (ImageView) v.findViewById(R.id.tile_course_map_count_tracks_img);
        txtCountPois = (TextView) v.findViewById(R.id.tile_course_map_count_pois);
        imgCountPois = (ImageView) v.findViewById(R.id.tile_course_map_count_pois_img);
        // The icons are tinted only once, at construction; after that onLoad only changes their
        // visibility.
        imgCountTracks.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources().getDrawable(R.drawable.tile_map_tracks), getResources().getColor(R.color.brand_background_dark)));
        imgCountPois.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources().getDrawable(R.drawable.tile_map_pois), getResources().getColor(R.color.brand_background_dark)));
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // app stays null when the fragment has no activity, which skips all loading below.
        MmtApplication app = null;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            app = ((MmtApplication) activity.getApplication());
        }

        if (app != null && app.ConfigurationFactory().getEventConfigurationModel() != null && app.ConfigurationFactory().getEventConfigurationModel().Configuration.CourseMapsPreviewUrl != null) {

            // This image request runs independently of the races request below, so either may
            // finish first.
            PicassoWrapper.with(getContext()).load(Uri.parse(app.ConfigurationFactory().getEventConfigurationModel().Configuration.CourseMapsPreviewUrl)).fit().centerCrop().transform(new RoundedTransformation(2, 0)).into(imageView);

            // The event id comes from an integer resource, not from the loaded configuration.
            MmtRetrofitApiClient.getEventInfoService().GetEventTracks(app.getResources().getInteger(R.integer.config_event_id), new CancelableCallback<EventRacesModel>() {
                @Override
                public void onSuccess(EventRacesModel eventRacesModel, Response response) {
                    // The progress bar is hidden before the null check, so even a null response
                    // ends the loading state.
                    progressBar.setVisibility(GONE);
                    if (eventRacesModel == null)
                        return;
                    // Points of interest are summed over all races, skipping races whose list is
                    // null. For example, races with 3, null and 2 points give "5", and the track
                    // count is the number of races, "3".
                    int count = 0;
                    for (EventRacesModel.EventRaceSummary race : eventRacesModel.Races) {
                        if (race.PointsOfInterest != null) {
                            count += race.PointsOfInterest.size();
                        }
                    }
                    // Appending an empty string turns the int into text; passing the int to
                    // setText would be read as a resource id.
                    txtCountPois.setText(count + "");
                    txtCountTracks.setText(eventRacesModel.Races.size() + "");
                    if (imgCountPois != null && imgCountTracks != null) {
                        imgCountTracks.setVisibility(VISIBLE);
                        imgCountPois.setVisibility(VISIBLE);
                    }

                }

                @Override
                public void onFailure(RetrofitError error) {
                    progressBar.setVisibility(GONE);
                    if (imgCountPois != null && imgCountTracks != null) {
                        imgCountTracks.setVisibility(GONE);
                        imgCountPois.setVisibility(GONE);
                    }
                    Log.e("CourseMapTile", "Error loading coursemaptile.");
                }
            });
        }
    }
}
