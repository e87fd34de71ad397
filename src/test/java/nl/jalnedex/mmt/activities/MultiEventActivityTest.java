/*
 * Checks the first start of the multi-event app: the launcher finishes the main screen and opens
 * the sub-event chooser, and picking a row makes that sub-event current and loads its
 * configuration.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.MultiEventListAdapter;

import static org.junit.Assert.*;

public class MultiEventActivityTest extends AppTestCase {

    /** The first start of the multi-event app, no event chosen yet: the launcher opens the chooser. */
    @Test
    public void choosingASubEventOpensItsHome() {
        MainActivity main = Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(main.isFinishing());
        MultiEventActivity m = startedActivity(main, MultiEventActivity.class);
        settle();
        ListView list = (ListView) m.findViewById(R.id.multi_event_listview);
        MultiEventListAdapter adapter = (MultiEventListAdapter) list.getAdapter();
        // Rows are read relative to adapter.MIDDLE: 1618 sits there and 1619 in the row after it.
        assertEquals(1618, adapter.getItem(adapter.MIDDLE).Configuration.Id);
        int row = adapter.MIDDLE + 1;
        assertEquals(1619, adapter.getItem(row).Configuration.Id);

        // performItemClick gets the row's own view and receives the row index as both position and
        // id.
        list.performItemClick(adapter.getView(row, null, list), row, row);
        // The click sets the current event before the main screen starts again.
        assertEquals(1619, app().getSettings().getCurrentEventId());
        startedActivity(m, MainActivity.class);
        settle();
        // The main screen that starts next must load the configuration of the chosen sub-event
        // 1619.
        assertEquals(1619, app().ConfigurationFactory().getEventConfigurationModel().Configuration.Id);
    }
}
