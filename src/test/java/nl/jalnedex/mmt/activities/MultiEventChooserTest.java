package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.core.api.models.EventConfigurationModel;

import static org.junit.Assert.*;

public class MultiEventChooserTest extends AppTestCase {

    private static int id(ListAdapter a, int row) {
        return ((EventConfigurationModel) a.getItem(row)).Configuration.Id;
    }

    /** Typing in the search field leaves the matching sub-events; sorting by name reorders those. */
    @Test
    public void searchFiltersAndSortReordersTheFilteredList() {
        MainActivity main = Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MultiEventActivity m = startedActivity(main, MultiEventActivity.class);
        settle();
        SearchView search = ReflectionHelpers.getField(m, "mSearchView");
        search.setQuery("MARATHON", false);
        settle(1000);
        ListAdapter a = ((android.widget.ListView) m.findViewById(R.id.multi_event_listview)).getAdapter();
        for (int i=0;i<4;i++) System.out.println("DBG "+id(a,i)+" "+((EventConfigurationModel) a.getItem(i)).Configuration.Name+" "+((EventConfigurationModel) a.getItem(i)).Configuration.City+" q="+search.getQuery()+" "+a);
        assertEquals(1618, id(a, 0));
        assertEquals(1620, id(a, 1));
        assertEquals(1618, id(a, 2));
        m.findViewById(R.id.multi_event_text_name).performClick();
        settle(300);
        assertEquals(1620, id(a, 0));
        assertEquals(1618, id(a, 1));
    }
}
