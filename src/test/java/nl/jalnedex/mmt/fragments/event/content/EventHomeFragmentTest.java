package nl.jalnedex.mmt.fragments.event.content;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.util.ColorUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the event home screen: the tile grid, the registration call-to-action and the
 * notifications badge. Each titled tile carries an EventTileSummary as its tag, which tapTile and
 * the grid test use to find tiles by title. The grid test clicks the tiles in turn and records,
 * per title, either the short class name of an activity the click started or the fragment shown
 * after it, pressing back whenever the home fragment was replaced.
 */
public class EventHomeFragmentTest extends AppTestCase {

    /** Taps the home tile with the given title and lets its section load. */
    static void tapTile(MainActivity a, String title) {
        GridLayout grid = (GridLayout) a.findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Children without an EventTileSummary tag are skipped, so only titled tiles can
            // match.
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof EventConfigurationModel.EventTileSummary && title.equals(((EventConfigurationModel.EventTileSummary) tag).Title)) {
                grid.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void everyTileIsBuiltAndOpensItsSection() {
        MainActivity a = launchApp();
        int count = ((GridLayout) a.findViewById(R.id.event_home_grid_layout)).getChildCount();
        assertEquals(16, count);
        Map<String, String> opened = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            // The grid is fetched again on each pass rather than kept from before the loop, since
            // back presses happen in between.
            View tile = ((GridLayout) a.findViewById(R.id.event_home_grid_layout)).getChildAt(i);
            // Tiles with no summary tag are named by their view's class name, as the card entry in
            // the expected list shows.
            String name = tile.getTag() instanceof EventConfigurationModel.EventTileSummary
                    ? ((EventConfigurationModel.EventTileSummary) tile.getTag()).Title : tile.getClass().getSimpleName();
            if (name.equals("Parcours")) continue; // its MapView needs Play services, absent here
            tile.performClick();
            settle(500);
            // getNextStartedActivity takes the intent off the queue, so each tile sees only what
            // it started; a started activity is recorded in place of the shown fragment, its name
            // cut down to the text after the last dot.
            Intent started = shadowOf(a).getNextStartedActivity();
            Fragment f = shown(a);
            opened.put(name, started != null ? started.getComponent().getShortClassName().replaceAll(".*\\.", "")
                    : f.getClass().getSimpleName());
            // Tiles that leave the home fragment showing need no back press.
            if (!(f instanceof EventHomeFragment)) {
                a.onBackPressed();
                settle(500);
            }
        }
        // Title and result come in pairs, 15 in all, one fewer than the tiles because one is
        // skipped.
        String[] expected = {"Live volgen", "LiveTrackingOverviewFragment", "Nog even", "EventHomeFragment",
                "Weer", "EventHomeFragment", "Nieuws", "EventUpdatesFragment",
                "Over het evenement", "BrowserFragment", "Foto's", "EventPhotosFragment", "Video's", "EventVideosFragment",
                "Trainingsschema", "EventHomeFragment", "Facebook", "EventUpdatesFragment", "Twitter", "EventUpdatesFragment",
                "Profiel", "OnboardingActivity", "Loop mee", "ActivityActivity", "Sponsor", "BrowserFragment",
                "UtrechtMarathonCard", "ContactActivity", "Programma", "BrowserFragment"};
        Map<String, String> want = new TreeMap<>();
        // TreeMaps on both sides make the comparison ignore tile order.
        for (int i = 0; i < expected.length; i += 2) want.put(expected[i], expected[i + 1]);
        assertEquals(want, opened);
    }

    @Test
    public void openRegistrationShowsRegisterButtonThatOpensTheForm() {
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        EventConfigurationModel.AppConfigModel c = app().ConfigurationFactory().getEventConfigurationModel().Configuration;
        // Registration opened one day (86400000 ms) ago and closes one day from now, so the
        // current time falls inside the window.
        c.RegistrationOpenTimeUtc = new Date(System.currentTimeMillis() - 86400000L);
        c.RegistrationCloseTimeUtc = new Date(System.currentTimeMillis() + 86400000L);
        MainActivity a = launchApp();
        CoordinatorLayout home = (CoordinatorLayout) a.findViewById(R.id.event_home_coordinatorlayout);
        // The status bar behind the coordinator layout is the darkened brand background color.
        assertEquals(ColorUtil.darken(a.getResources().getColor(R.color.brand_background_dark)),
                ((ColorDrawable) home.getStatusBarBackground()).getColor());
        Button cta = (Button) a.findViewById(R.id.main_cta_button);
        assertEquals(a.getString(R.string.register), cta.getText().toString());
        cta.performClick();
        settle(500);
        assertTrue(shown(a) instanceof BrowserFragment);
        // The button opens the configured RegistrationUrl in a BrowserFragment.
        assertEquals(c.RegistrationUrl, shown(a).getArguments().getString("url"));
    }

    @Test
    public void badgeCountsNotificationsNotYetSeen() {
        MainActivity a = launchApp();
        TextView counter = (TextView) a.findViewById(R.id.notifs_counter);
        assertEquals("2", counter.getText().toString());
        ((View) counter.getParent()).performClick();
        settle();
        assertTrue(shown(a) instanceof EventUpdatesFragment);
        a.onBackPressed();
        settle();
        assertTrue(shown(a) instanceof EventHomeFragment);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.notifs_counter).getVisibility());
    }
}
