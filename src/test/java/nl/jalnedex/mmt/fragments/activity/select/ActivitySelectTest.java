/*
 * Exercises the route and plan pickers reached from the workout screen's set-up panel. open taps a
 * panel button and returns the pager fragment at android.R.id.content. page finds one of that
 * pager's tab fragments by class, and choose finds a list row by its title text, clicks it and
 * presses a pager button. The chosen item is then read back as the run data's Inschrijving, and
 * its ids, distance, time or exercises are checked. signedIn runs before every test with a fixed
 * user guid and empty run data.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class ActivitySelectTest extends AppTestCase {

    /**
     * Set by open and read by page and choose, so open must run before either of them.
     */
    private ActivityActivity a;

    @Before
    public void signedIn() {
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
        app().getRunData().reset();
    }

    /** Opens the workout screen and taps the set-up panel's button for routes or plans. */
    private ActivitySelectBasePagerFragment open(int button) {
        a = openWorkout();
        a.findViewById(button).performClick();
        settle(2500);
        // The cast fails if the button put a fragment other than the pager at the content root.
        return (ActivitySelectBasePagerFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        Fragment pager = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first child fragment of the requested class is returned; if none matches, the
        // AssertionError names the class.
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError(type.getSimpleName());
    }

    /** Taps the row with the given title, then the pager's button. */
    private Inschrijving choose(Fragment page, String title, int button) {
        ListView list = (ListView) page.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so rows that are off
            // screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) row.findViewById(R.id.list_complex_title);
            if (t != null && title.equals(t.getText().toString())) {
                // If the row has no click handler of its own, performClick returns false and the
                // tap goes through the list's item click with the row's index as id.
                if (!row.performClick()) list.performItemClick(row, i, i);
                a.findViewById(button).performClick();
                settle(1500);
                return app().getRunData().getInschrijving();
            }
        }
        // Reached only when no row carries that title; the error message is the title.
        throw new AssertionError(title);
    }

    @Test
    public void createdRouteLoadsItsCourse() {
        ActivitySelectBasePagerFragment pager = open(R.id.btn_Route);
        Inschrijving route = choose(page(ActivitySelectRouteCreatedFragment.class), "Kids Run 5 km", R.id.btn_select_item);
        assertEquals(Integer.valueOf(3), route.ParcoursId);
        assertEquals(5000, route.AfstandInMeters);
        // After a choice the pager is no longer added, so selecting an item closes it.
        assertFalse(pager.isAdded());
    }

    /** Own past times used to throw: the row never carried its type. */
    @Test
    public void ownPastTimeLoadsAsChallenge() {
        open(R.id.btn_Route);
        Inschrijving time = choose(page(ActivitySelectRouteChallengeSelf.class), "Duurloop", R.id.btn_select_item);
        assertEquals(Integer.valueOf(1), time.TijdId);
        assertEquals(5940, time.StreeftijdInSecondes);
    }

    /** A friend's time was sent as a course id, and loaded the course of that number instead. */
    @Test
    public void friendsTimeLoadsAsChallenge() {
        open(R.id.btn_Route);
        ExpandableListView list = (ExpandableListView) page(ActivitySelectRouteChallengeFriend.class).getView().findViewById(R.id.expandList);
        // The group's map is read by its first value, here the friend's display name.
        assertEquals("Pieter Jansen", ((java.util.Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).values().iterator().next());
        list.expandGroup(0);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // With group 0 expanded, flat position 1 is that group's first child, just below the group
        // row at 0.
        list.performItemClick(row, 1, 0);
        a.findViewById(R.id.btn_select_item).performClick();
        settle(1500);
        Inschrijving time = app().getRunData().getInschrijving();
        assertEquals(Integer.valueOf(2), time.TijdId);
        assertEquals("Rondje Maliebaan", time.Titel);
    }

    /** The pages' loading shows in the pager's bar (fields shadowing the base's kept it hidden). */
    @Test
    public void loadingBarFollowsThePages() {
        ActivitySelectBasePagerFragment pager = open(R.id.btn_Route);
        View bar = pager.getView().findViewById(R.id.activity_select_progress);
        assertEquals(View.GONE, bar.getVisibility());
        // The call goes to a page, yet the bar checked is the pager's own.
        page(ActivitySelectRouteChallengeSelf.class).IsLoading(1, true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page(ActivitySelectRouteChallengeSelf.class).IsLoading(1, false);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Routes opened after a plan workout was set on the same workout screen. */
    @Test
    public void routesAfterAPlanWorkout() {
        open(R.id.btnTrainingPlans);
        choose(page(ActivitySelectPlanSplitWorkoutFragment.class), "Piramide 1-2-3-2-1", R.id.btn_select_item);
        // The route button is tapped on the same activity without reopening the workout screen,
        // and page then finds the route pager that replaced the plan pager.
        a.findViewById(R.id.btn_Route).performClick();
        settle(2500);
        Inschrijving route = choose(page(ActivitySelectRouteCreatedFragment.class), "Kids Run 5 km", R.id.btn_select_item);
        assertEquals(Integer.valueOf(3), route.ParcoursId);
    }

    @Test
    public void splitWorkoutLoadsItsExercises() {
        open(R.id.btnTrainingPlans);
        Inschrijving plan = choose(page(ActivitySelectPlanSplitWorkoutFragment.class), "Piramide 1-2-3-2-1", R.id.btn_select_item);
        assertEquals(Integer.valueOf(21), plan.TrainingId);
        assertEquals(11, plan.Oefeningen.size());
    }

    /** A group workout was never requested and left its progress dialog up for good. */
    @Test
    public void groupWorkoutLoads() {
        open(R.id.btnTrainingPlans);
        Inschrijving group = choose(page(ActivitySelectPlanSoonFragment.class), "Duurloop Loopgroep Utrecht", R.id.btn_select_item);
        assertEquals("Duurloop Loopgroep Utrecht", group.Titel);
        // The latest dialog is the one shown while loading, and it must be closed once the group
        // workout is chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** "More info" of a plan workout opens its page over the workout screen. */
    @Test
    public void moreInfoOpensThePlanWorkoutsPage() {
        open(R.id.btnTrainingPlans);
        // The row is chosen with btn_more_info rather than btn_select_item, so no run data is
        // checked; the fragment left at the content root is a BrowserFragment.
        choose(page(ActivitySelectPlanSplitWorkoutFragment.class), "Piramide 1-2-3-2-1", R.id.btn_more_info);
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof nl.jalnedex.mmt.fragments.BrowserFragment);
    }
}
