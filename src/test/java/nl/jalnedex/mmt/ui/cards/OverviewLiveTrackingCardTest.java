/*
 * Checks the home screen's live tracking tile against the event configuration's live window. After
 * each change it re-runs the tile's onLoad with the tile summary kept in its tag, rather than
 * relaunching.
 */
package nl.jalnedex.mmt.ui.cards;

import android.support.v4.app.Fragment;

import org.junit.Test;

import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static nl.jalnedex.mmt.ui.cards.OverviewWeatherCardTest.text;
import static nl.jalnedex.mmt.ui.cards.OverviewWeatherCardTest.tile;
import static org.junit.Assert.assertEquals;

public class OverviewLiveTrackingCardTest extends AppTestCase {

    @Test
    public void tellsWhetherTrackingIsSoonOrLive() {
        MainActivity a = launchApp();
        OverviewLiveTrackingCard card = tile(a, OverviewLiveTrackingCard.class);
        Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        EventConfigurationModel.AppConfigModel c = app().ConfigurationFactory().getEventConfigurationModel().Configuration;
        long now = System.currentTimeMillis();
        // A window opening in one hour (3600000 ms) and closing in two lies wholly ahead, so the
        // tile says tracking starts soon.
        c.LiveTrackingAvailableFromUtc = new Date(now + 3600000);
        c.LiveTrackingAvailableTillUtc = new Date(now + 7200000);
        card.onLoad(home, (EventConfigurationModel.EventTileSummary) card.getTag());
        assertEquals("Live tracking for " + c.Name + " starts soon.", text(card, R.id.tile_live_tracking_text_detail));
        // Moving the opening an hour back, with the close still ahead, puts now inside the window.
        c.LiveTrackingAvailableFromUtc = new Date(now - 3600000);
        card.onLoad(home, (EventConfigurationModel.EventTileSummary) card.getTag());
        assertEquals("Follow the participants of " + c.Name + " live.", text(card, R.id.tile_live_tracking_text_detail));
    }
}
