/*
 * Fills a live-tracking stats card for one participant in one race. It shows elapsed time with a
 * speed or pace line, distance covered with its accuracy and the race total, a progress bar and an
 * expected finish time. The constructor inflates the layout into the card and fixes the accent
 * color and number format. loadView then looks up the child views, writes the values and tints the
 * main figures and the progress drawable with that color. The finish row is hidden when no
 * estimate exists.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.Event.livenew.ParticipantSummary;
import nl.sybelix.common.ui.FontFitTextView;
import nl.sybelix.common.util.DateUtil;

public class StatsCard extends FrameLayout  {

    private final MmtApplication mApp;
    private final Activity mParentActivity;
    private final int mColor;
    /**
     * Formats distances with at most one fractional digit, using the default locale's symbols:
     * 12.34 becomes "12.3" and 12.0 becomes "12".
     */
    private DecimalFormat mDecimalFormat;

    public StatsCard(MmtApplication app, Activity parentActivity, int color){
        super(parentActivity);
        this.mParentActivity = parentActivity;
        this.mColor = color;
        this.mApp = app;

        mDecimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols());

        // Inflating with this as root attaches the layout's views under the card, which the
        // findViewById calls in loadView rely on.
        View.inflate(mParentActivity, R.layout.timing_card_stats, this);
    }

    /**
     * Does nothing when estimatedPosition is null; otherwise mCurrentRace is dereferenced and must
     * not be null.
     */
    public void loadView(EventRacesModel.EventRaceSummary mCurrentRace, ParticipantSummary estimatedPosition) {

        if(estimatedPosition != null){
            TextView duringHeaderText = (TextView)findViewById(R.id.participant_activity_card_during_stats_header);
            TextView duringTimeText =(TextView)findViewById(R.id.participant_activity_card_during_stats_time);
            TextView duringTimeDescriptionText = (TextView)findViewById(R.id.participant_activity_card_during_stats_time_description);
            TextView duringDistanceText = (TextView)findViewById(R.id.participant_activity_card_during_stats_distance);
            TextView duringDistanceDescriptionText = (TextView)findViewById(R.id.participant_activity_card_during_stats_distance_description);
            FontFitTextView duringExpectedFinishText = (FontFitTextView)findViewById(R.id.participant_activity_card_during_stats_expected_finish);
            TextView duringExpectedFinishDescriptionText = (TextView)findViewById(R.id.participant_activity_card_during_stats_expected_finish_description);
            ProgressBar progress = (ProgressBar)findViewById(R.id.participant_activity_card_during_stats_progress);

            duringTimeText.setTextColor(mColor);
            duringDistanceText.setTextColor(mColor);
            duringExpectedFinishText.setTextColor(mColor);

            Drawable progressBarColor = progress.getProgressDrawable();
            // MULTIPLY multiplies the drawable's pixels by the accent color, so the bar is tinted
            // rather than having its drawable replaced.
            progressBarColor.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);

            duringHeaderText.setText(mParentActivity.getString(R.string.attending) + " " + mCurrentRace.Name);
            // Both bounds are in meters, so the bar fills in proportion to distance covered: a max
            // of 21,097 with progress 10,000 shows a little under half.
            progress.setMax(mCurrentRace.DistanceInM);
            progress.setProgress(estimatedPosition.DistanceFromStartInM);

            duringTimeText.setText(RunDataFormatter.secondesToDisplay(estimatedPosition.TimeFromStartInS, true));
            // Only the label depends on the pace setting; the value comes from the same formatter
            // call in both branches.
            duringTimeDescriptionText.setText(mApp.getSettings().showSnelheidInPace() ? mParentActivity.getString(R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.SpeedInKmH, true, false) : mParentActivity.getString(R.string.averagespeed) + " " + RunDataFormatter.getFormattedSpeed(estimatedPosition.SpeedInKmH, true, false));

            duringDistanceText.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.DistanceFromStartInM, false, mDecimalFormat));
            // The resource string holds "current" and "total" placeholders; current receives the
            // accuracy prefixed with ±, and total receives the race length.
            String distanceDescription = StringFormatter.fromResource(mParentActivity, R.string.event_timing_live_tracking_distance_of_total)
                    .with("current", " ± " + RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.AccuracyInM, true, mDecimalFormat))
                    .with("total", RunDataFormatter.getFormattedDistanceInKmOrMile(mCurrentRace.DistanceInM, true, mDecimalFormat))
                    .toString();
            duringDistanceDescriptionText.setText(distanceDescription);

            if(estimatedPosition.EstimatedFinishTimeUtc != null){
                duringExpectedFinishText.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(estimatedPosition.EstimatedFinishTimeUtc));
                duringExpectedFinishDescriptionText.setText("± " + DateUtil.remainingTimeString(mParentActivity, estimatedPosition.AccuracyInS));
            } else {
                // GONE removes the whole finish row from the layout, so no empty space is left
                // where it was.
                findViewById(R.id.participant_activity_card_during_stats_finish_holder).setVisibility(GONE);
            }
        }
    }
}
