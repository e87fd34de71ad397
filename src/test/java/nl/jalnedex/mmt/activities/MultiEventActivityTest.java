package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.MultiEventListAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MultiEventActivityTest extends AppTestCase {

    /** The first start of the multi-event app, no event chosen yet: the launcher opens the chooser. */
    private static MultiEventActivity openChooser() {
        MainActivity main = Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(main.isFinishing());
        MultiEventActivity chooser = startedActivity(main, MultiEventActivity.class);
        settle();
        return chooser;
    }

    private static ListView list(MultiEventActivity m) {
        return (ListView) m.findViewById(R.id.multi_event_listview);
    }

    /** The id of the sub-event shown at the given row, counted from the list's first row. */
    private static int shown(MultiEventActivity m, int row) {
        MultiEventListAdapter adapter = (MultiEventListAdapter) list(m).getAdapter();
        return adapter.getItem(adapter.MIDDLE + row).Configuration.Id;
    }

    @Test
    public void choosingASubEventOpensItsHome() {
        MultiEventActivity m = openChooser();
        assertEquals(1618, shown(m, 0));
        assertEquals(1619, shown(m, 1));
        MultiEventListAdapter adapter = (MultiEventListAdapter) list(m).getAdapter();
        int row = adapter.MIDDLE + 1;
        list(m).performItemClick(adapter.getView(row, null, list(m)), row, row);
        assertEquals(1619, app().getSettings().getCurrentEventId());
        startedActivity(m, MainActivity.class);
        settle();
        assertEquals(1619, app().ConfigurationFactory().getEventConfigurationModel().Configuration.Id);
    }

    @Test
    public void searchFiltersAndNearMeSortsWhatIsShown() {
        app().saveLatLngToSettings(new LatLng(52.0985, 5.126));
        MultiEventActivity m = openChooser();
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(m).getOptionsMenu().findItem(R.id.multi_event_action_search));
        search.setQuery("kids", false);
        settle(300);
        assertEquals(1619, shown(m, 0));
        assertEquals(1619, shown(m, 1));
        search.setQuery("utrecht", false);
        settle(300);
        assertEquals(1618, shown(m, 0));
        m.findViewById(R.id.multi_event_text_nearme).performClick();
        assertEquals(1619, shown(m, 0));
    }
}
