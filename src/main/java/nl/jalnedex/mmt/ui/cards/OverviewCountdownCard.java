/*
 * Shows a countdown to the event. setup inflates the layout and sets a title built from a resource
 * prefix and the app name. onLoad then hands the configured event date to the flip clock control,
 * which does the counting.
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
import nl.jalnedex.mmt.ui.controls.flipClock.FlipClock;
import nl.sybelix.common.StringFormatter;

public class OverviewCountdownCard extends FrameLayout implements LoadTile {

    /**
     * Package-private, and in the shown code used only to inflate the layout in setup.
     */
    Context mContext;

    public OverviewCountdownCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewCountdownCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewCountdownCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        View v = View.inflate(mContext, R.layout.tile_countdown, this);
        TextView title = ((TextView) v.findViewById(R.id.tile_countdown_title));
        // The "event" placeholder gets the app name string, not the configured event name.
        String formatted = StringFormatter.fromResource(getContext(), R.string.event_home_tile_countdown_prefix).with("event", getResources().getString(R.string.app_name)).toString();
        title.setText(formatted);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // The clock is looked up on every call, because it is not kept in a field.
        FlipClock t = (FlipClock) findViewById(R.id.flip_clock);

        // A detached fragment has no activity, so the clock is then left without a date instead of
        // failing.
        if (fragment.getActivity() != null) {
            MmtApplication app = (MmtApplication) fragment.getActivity().getApplication();
            t.setDate(app.ConfigurationFactory().getEventConfigurationModel().Configuration.EventDateUtc);
        }
    }

}
