/*
 * Checks the course map screen opened from the drawer: the race spinner, the polyline and markers
 * the app puts on the map, and the two view pagers of tour stops. Map content is read through the
 * ShadowMapView extracted from the map view, so tests see what was drawn without a real map.
 * markers and tour turn markers and pager items into name lists, so a whole sequence compares as
 * one string. The filter tests go through the toolbar's filter action and the dialog it shows,
 * including a dialog rebuilt from saved instance state.
 */
package nl.jalnedex.mmt.fragments.courseview;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;
import stubplayservices.ShadowMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CourseViewFragmentTest extends AppTestCase {

    /** Opens "Course map" from the drawer; the map arrives from the Play services stand-in. */
    private MainActivity openCourseMap() {
        MainActivity activity = launchApp();
        openDrawerItem(activity, R.id.nav_course_map);
        return activity;
    }

    /** What the app has put on the course map. */
    private static ShadowMapView map(MainActivity activity) {
        // Shadow.extract returns the shadow attached to the map view; the cast fails unless it is
        // a ShadowMapView.
        return Shadow.extract(activity.findViewById(R.id.course_view_map_view));
    }

    /** The titles of the markers on the course map. */
    private static String markers(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map(activity).markers())
            titles.add(marker.getTitle());
        // List.toString gives the bracketed, comma-separated form, such as "[start, finish]", that
        // the tests compare against.
        return titles.toString();
    }

    private static List<String> tour(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.course_view_viewpager);
        List<String> names = new ArrayList<>();
        // Items are read by index through the adapter's getCurrentItem, so every stop is listed,
        // not only the pages the pager has built.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            names.add(((nl.jalnedex.mmt.ui.adapters.CourseViewPagerAdapter) pager.getAdapter()).getCurrentItem(i).Name);
        return names;
    }

    @Test
    public void racesAndCourseLoadedFromServer() {
        MainActivity activity = openCourseMap();
        Spinner races = (Spinner) activity.findViewById(R.id.course_view_spinner);
        // Three races; index 1 is the half marathon and index 2 is chosen further down.
        assertEquals(3, races.getAdapter().getCount());
        assertEquals("Halve Marathon", races.getAdapter().getItem(1));
        // The marathon's course is drawn (outline and line) with its points, and its tour stops fill both pagers.
        assertEquals(97, map(activity).polylines().get(0).getPoints().size());
        // The marker list and the tour list differ only in their fifth entry, so the map and the
        // pager do not hold the same set of stops.
        assertEquals("[start, Verzorgingspost Maliebaan, EHBO Wilhelminapark, Verzorgingspost Oudegracht, Toiletten, finish]",
                markers(activity));
        assertEquals("[start, Verzorgingspost Maliebaan, EHBO Wilhelminapark, Verzorgingspost Oudegracht, Juichpunt Domplein, finish]",
                tour(activity).toString());
        // Six pages in the small pager, as many as the tour stops listed above.
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.course_view_small_viewpager)).getAdapter().getCount());

        // Choosing another race reloads the course: three stops and 25 points instead of 97.
        races.setSelection(2);
        settle();
        assertEquals("[start, Waterpost Griftpark, finish]", tour(activity).toString());
        assertEquals(25, map(activity).polylines().get(0).getPoints().size());
    }

    @Test
    public void pointOfInterestOpensDetail() {
        MainActivity activity = openCourseMap();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.course_view_viewpager);
        // Moving the large pager to page 1 also moves the small pager to 1, which is checked next.
        pager.setCurrentItem(1);
        settle(300);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.course_view_small_viewpager)).getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Each built page holds its title as the first child of its second child; the page
            // whose title starts with the first refreshment point's name is clicked.
            if (((TextView) ((ViewGroup) ((ViewGroup) page).getChildAt(1)).getChildAt(0)).getText().toString().startsWith("Verzorgingspost Maliebaan"))
                page.performClick();
        }
        settle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof CourseViewDetailFragment);
        assertEquals("Water, sportdrank en bananen", ((TextView) activity.findViewById(R.id.course_view_detail_text_view)).getText().toString());
    }

    @Test
    public void filterHidesCategory() {
        MainActivity activity = openCourseMap();
        ((Toolbar) activity.findViewById(R.id.shared_toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        settle(300);
        // The dialog is shown once, by its fragment, not while it is built.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list);
        // Start, finish, refreshment, first aid, toilets: zone and cheering types are not filtered.
        assertEquals(5, list.getAdapter().getCount());
        // Row 2 carries item id 10; the checkbox in its second child is clicked to switch that
        // category off.
        assertEquals(10, list.getAdapter().getItemId(2));
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        settle(300);
        // Both refreshment points leave the tour and the markers, while first aid and the toilets
        // stay.
        assertEquals("[start, EHBO Wilhelminapark, finish]", tour(activity).toString());
        assertEquals("[start, EHBO Wilhelminapark, Toiletten, finish]", markers(activity));
    }

    /** The filter dialog that the system restores after ending the app's process keeps its choices and filters the new map. */
    @Test
    public void filterDialogRestoredAfterTheProcessEnded() {
        ActivityController<MainActivity> c = launchAppController();
        openDrawerItem(c.get(), R.id.nav_course_map);
        ((Toolbar) c.get().findViewById(R.id.shared_toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        settle(300);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list);
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).performClick();

        Bundle state = new Bundle();
        // The state is saved first, then the controller is paused, stopped and destroyed, and a
        // new activity is set up from that bundle with the same intent.
        c.saveInstanceState(state).pause().stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, c.getIntent()).setup(state).get();
        settle();
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list);
        // The unchecked box shows the choice came back with the restored dialog.
        assertFalse(((CheckBox) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        settle(300);
        // The tour is read from the restored activity, since the first one has been destroyed.
        assertEquals("[start, EHBO Wilhelminapark, finish]", tour(restored).toString());
    }
}
