/*
 * Describes live tracking in one of three ways, depending on the current time relative to the
 * configured availability window: before it opens, while it is open, and otherwise as a replay.
 * Each description is a resource template filled with the event name. After the choice is made, a
 * title or description from the tile summary replaces the computed one.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.StringFormatter;

public class OverviewLiveTrackingCard extends FrameLayout implements LoadTile {
    private TextView textView, textDetailView;

    public OverviewLiveTrackingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewLiveTrackingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewLiveTrackingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_live_tracking, this);
        textView = (TextView) v.findViewById(R.id.tile_live_tracking_text);
        textDetailView = (TextView) v.findViewById(R.id.tile_live_tracking_text_detail);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        MmtApplication mApp = (MmtApplication) fragment.getActivity().getApplication();
        // Requires an attached fragment and a loaded configuration model; the window bounds are
        // read from its Configuration.
        EventConfigurationModel.AppConfigModel configuration = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;
        if (mApp != null && configuration != null) {

            Date currentDate = new Date();
            // For a window from 10:00 to 14:00 UTC, a call at 09:00 picks the soon text and 12:00
            // the during text. A call at 15:00 gets the expired title with the replay text.
            if (currentDate.before(configuration.LiveTrackingAvailableFromUtc)) {
                textView.setText(getResources().getString(R.string.live_tracking));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_soon).with("event", mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name).toString();
                textDetailView.setText(description);
            } else if (currentDate.after(configuration.LiveTrackingAvailableFromUtc) && currentDate.before(configuration.LiveTrackingAvailableTillUtc)) {
                textView.setText(getResources().getString(R.string.live_tracking));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_during).with("event", mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name).toString();
                textDetailView.setText(description);
            } else {
                // Only this branch changes the title string; the other two share the live tracking
                // title.
                textView.setText(getResources().getString(R.string.live_tracking_expired));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_replay).with("event", mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name).toString();
                textDetailView.setText(description);
            }

            // Applied last, so tile summary text wins over the time-based defaults, but only for
            // the parts that are non-null. A summary with just a Title keeps the computed
            // description.
            if (tileSummary.Title != null) {
                textView.setText(tileSummary.Title);
            }
            if (tileSummary.Description != null) {
                textDetailView.setText(tileSummary.Description);
            }

        }
    }
}
