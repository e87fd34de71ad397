/*
 * Covers the results screen reached from the drawer: the finishers list split into a section per
 * race, the participant detail it opens, the pages opened from a section header and from the
 * see-all button, search, and where the drawer item goes when the event has a results URL.
 * openResults clears ResultsUrl after launch, so the drawer item shows the in-app list. row and
 * header build list rows straight from the adapter, reading the name view of a participant row or
 * the whole text of a header row.
 */
package nl.jalnedex.mmt.fragments.event;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

import de.greenrobot.event.EventBus;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultsFragmentTest extends AppTestCase {

    /** Opens "Results" from the drawer for an event whose configuration has no results URL. */
    private static MainActivity openResults() {
        MainActivity activity = launchApp();
        // The URL is cleared after launch but before the drawer item is tapped, because the item
        // reads it when tapped, as resultsUrlOpensInAppOrOutside shows.
        app().ConfigurationFactory().getEventConfigurationModel().Configuration.ResultsUrl = null;
        openDrawerItem(activity, R.id.nav_event_results);
        return activity;
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.leaderboard_list_name)).getText().toString();
    }

    private static String header(ListView list, int position) {
        // Header rows are a bare TextView, so this cast fails on a participant row.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void resultsPerRaceOpenParticipantAndResultsPage() {
        MainActivity activity = openResults();
        ListView list = (ListView) activity.findViewById(R.id.results_list);
        // A section per race that has finishers (more finish as time goes on), winner first.
        assertTrue(header(list, 0).startsWith("Marathon ("));
        assertEquals("Abebe Tadesse", row(list, 1));
        assertEquals("Femke Bakker", row(list, 2));

        // Position 2 is the second finisher, below the header at 0 and the winner at 1.
        list.performItemClick(null, 2, 0);
        assertEquals(ParticipantDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Femke Bakker", EventBus.getDefault().getStickyEvent(ParticipantResult.class).Registration.DisplayName);

        // The header view itself is clicked; popping the back stack afterwards returns to the list
        // before the see-all button is tried.
        list.getAdapter().getView(0, null, list).performClick();
        settle(300);
        assertEquals("https://www.utm.example/uitslagen/1", shown(activity).getArguments().getString("url"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();

        activity.findViewById(R.id.results_see_all_results_button).performClick();
        settle(300);
        assertEquals("https://www.utm.example/uitslagen", shown(activity).getArguments().getString("url"));
    }

    @Test
    public void followedParticipantsAddedWithoutChangingSavedIds() {
        // A saved set of followed ids and one live-tracked participant with a different id are
        // both in place before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("externalIdSet", new HashSet<>(Collections.singleton("r1003"))).commit();
        Registration followed = new Registration();
        followed.ExternalId = "r2001";
        app().getLiveTrackingManager().mCurrentlyTrackingParticipants.add(followed);
        openResults();
        // The stored set still holds only its one id, so the tracked participant is not written
        // into it.
        assertEquals(Collections.singleton("r1003"),
                PreferenceManager.getDefaultSharedPreferences(app()).getStringSet("externalIdSet", null));
    }

    @Test
    public void searchByNameOrBibWhenLoggedIn() {
        // Search is tried signed in; the menu item's action view is expanded before any query.
        app().setUserGuid("guid-sanne");
        MainActivity activity = openResults();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.shared_toolbar)).getMenu().findItem(R.id.search_results);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        ListView list = (ListView) activity.findViewById(R.id.results_search_list);
        assertEquals(View.VISIBLE, list.getVisibility());

        // With submit set to true, setQuery runs the search; the match for the bib number is read
        // at row 1.
        search.setQuery("3150", true);
        settle();
        assertEquals("Daan Smit", row(list, 1));

        // A query with no match empties the list and shows the help view and the no-results header
        // text.
        search.setQuery("Nobody", true);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.results_search_help).getVisibility());
        assertEquals(activity.getString(R.string.event_timing_live_tracking_no_search_results),
                ((TextView) activity.findViewById(R.id.results_search_header_text)).getText().toString());
        assertEquals(0, list.getCount());

        // Collapsing the search puts the Results title back on the action bar.
        item.collapseActionView();
        assertEquals(activity.getString(R.string.results), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void resultCardShowsCategoryPosition() {
        MainActivity activity = openResults();
        ((ListView) activity.findViewById(R.id.results_list)).performItemClick(null, 3, 0); // Joris van Dijk, the only man of 41
        ParticipantDetailActivity detail = startedActivity(activity, ParticipantDetailActivity.class);
        settle();
        // Though 41 finished, this runner's place within his category is 1.
        assertEquals("1", ((TextView) detail.findViewById(R.id.card_result_subcategory_result)).getText().toString());
    }

    @Test
    public void resultsUrlOpensInAppOrOutside() {
        MainActivity activity = launchApp();
        openDrawerItem(activity, R.id.nav_event_results);
        // With a URL configured, the drawer item shows it in a BrowserFragment inside the app.
        assertTrue(shown(activity) instanceof BrowserFragment);
        assertEquals("https://www.utm.example/uitslagen", shown(activity).getArguments().getString("url"));

        // Going home first means results are opened afresh after the URL changes.
        openDrawerItem(activity, R.id.nav_home);
        app().ConfigurationFactory().getEventConfigurationModel().Configuration.ResultsUrl = "https://www.utm.example/uitslagen.pdf";
        openDrawerItem(activity, R.id.nav_event_results);
        // A URL ending in .pdf is not loaded in the app; the drawer item starts an ACTION_VIEW
        // intent with it instead.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.utm.example/uitslagen.pdf", intent.getDataString());
    }
}
