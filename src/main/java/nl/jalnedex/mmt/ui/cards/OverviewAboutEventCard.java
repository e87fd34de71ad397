/*
 * Shows the event's name as the card title, with a description under it. The description is the
 * tile summary's own text when it has one, otherwise a resource template filled with the event
 * name. Data arrives only through onLoad, which relies on setup having already inflated the layout
 * and bound both text views.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.StringFormatter;

/**
 * The card with all details about the event.
 */
public class OverviewAboutEventCard extends FrameLayout implements LoadTile {
    private TextView txtMessage, txtTitle;

    public OverviewAboutEventCard(Context context) {
        super(context);
        setup();
    }

    public OverviewAboutEventCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewAboutEventCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_overview_about, this);
        txtTitle = (TextView) v.findViewById(R.id.tile_overview_title_text);
        txtMessage = (TextView) v.findViewById(R.id.tile_overview_about_text);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // The fragment must be attached to an activity here, because the application supplies the
        // loaded event configuration.
        MmtApplication app = ((MmtApplication) fragment.getActivity().getApplication());
        if (tileSummary.Description != null) {
            txtMessage.setText(tileSummary.Description);
        } else {
            // The template's "eventname" placeholder is replaced with the configured event name.
            String summary = StringFormatter.fromResource(getContext(),
                    R.string.event_home_tile_info_message).with("eventname", app.ConfigurationFactory()
                    .getEventConfigurationModel().Configuration.Name).toString();
            txtMessage.setText(summary);
        }
        // The title always comes from the configuration, whatever the tile summary holds.
        txtTitle.setText(app.ConfigurationFactory().getEventConfigurationModel().Configuration.Name);
    }
}
