/*
 * Checks the sub-event chooser's search and its near-me sort. A stored location nearer event 1619
 * sets up the sort; the test then types queries into the toolbar's SearchView and reads the rows
 * around adapter.MIDDLE, or the empty view when nothing matches. Choreographer frames are paused
 * once the search view is found, and query pumps the main looper so that filter results are
 * applied.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.MultiEventListAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MultiEventSearchTest extends AppTestCase {

    /** The search field narrows the sub-events, and sorting orders what the search shows. */
    @Test
    public void searchThenSortNearMe() {
        app().saveLatLngToSettings(new LatLng(52.10, 5.13)); // nearer the kids run (1619) than the marathon (1618)
        MainActivity main = Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MultiEventActivity m = startedActivity(main, MultiEventActivity.class);
        settle();
        MultiEventListAdapter adapter = (MultiEventListAdapter) ((ListView) m.findViewById(R.id.multi_event_listview)).getAdapter();
        SearchView search = (SearchView) find(m.getWindow().getDecorView(), Toolbar.class).getMenu()
                .findItem(R.id.multi_event_action_search).getActionView();
        // The list sizes its rows from its scroll listener on every layout, so no frames from here on.
        ShadowChoreographer.setPaused(true);

        query(search, "kids");
        // After filtering for kids, both MIDDLE and the row after it hold 1619, so a single match
        // fills the neighbouring rows too.
        assertEquals(1619, adapter.getItem(adapter.MIDDLE).Configuration.Id);
        assertEquals(1619, adapter.getItem(adapter.MIDDLE + 1).Configuration.Id);

        ListView list = (ListView) m.findViewById(R.id.multi_event_listview);
        query(search, "rotterdam");
        // With no match the empty view shows and the list turns INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, m.findViewById(R.id.multi_event_empty_view).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());

        query(search, "utrecht");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1618, adapter.getItem(adapter.MIDDLE).Configuration.Id);
        // Near-me reorders the current results by distance from the stored location, which moves
        // 1619 ahead of 1618.
        m.findViewById(R.id.multi_event_text_nearme).performClick();
        assertEquals(1619, adapter.getItem(adapter.MIDDLE).Configuration.Id);
        assertEquals(1618, adapter.getItem(adapter.MIDDLE + 1).Configuration.Id);
    }

    /** Types into the search field and lets the filter's answer arrive from its own thread. */
    private static void query(SearchView search, String text) {
        search.setQuery(text, false);
        // Twenty rounds of a 50 ms sleep and a main-looper idle give the filter's worker thread
        // about one second of real time; the sleep has to be real because that thread does not run
        // on the looper.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so the helper needs no throws clause.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
