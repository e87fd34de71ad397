/*
 * Drives the workout screen under Robolectric: waiting for a GPS fix, then start, pause, resume
 * and stop, the live distance, pace and calorie labels, the routing of keys to a fragment's
 * listener, and the route map across the screen's lifecycle. Before every test GPS is enabled and
 * the shared ActivityViewModel singleton is reset to having seen no fix, because it survives from
 * one screen to the next. Fixes are fed through walk, and assertions read both the views and the
 * app's run data after each settle.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.maps.MapView;

import stubplayservices.ShadowMapView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityActivityTest extends AppTestCase {

    @Before
    public void gps() {
        enableGps();
        // The view model outlives its screen; as on a fresh start, no fix has come in yet.
        ReflectionHelpers.setField(ActivityViewModel.getInstance(), "mHasReceivedGPSAtLeastOnce", false);
    }


    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(ActivityActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(ActivityActivity a, int id) {
        // The cast requires the id to name a TextView or a subclass of it, such as the Button that
        // btnStart is checked as.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startPauseResumeStop() {
        app().setUserGuid("guid-sanne");
        ActivityActivity a = openWorkout();
        // Before any fix the searching panel shows; after the walk the idle buttons take its
        // place.
        assertTrue(shown(a, R.id.pnlGpsZoeken));
        walk(2, 10);
        settle(1100);
        assertTrue(shown(a, R.id.pnlButtonsUit));

        a.findViewById(R.id.btnStart).performClick();
        settle(300);
        assertTrue(shown(a, R.id.pnlButtonsAan));
        Intent service;
        do service = shadowOf(app()).getNextStartedService(); // past the Facebook SDK's bind to Play services' ad id service
        while (service.getComponent() == null);
        assertEquals(TrackActivityService.class.getName(), service.getComponent().getClassName());
        walk(5, 10);
        settle(2100);
        // After the second walk the run must have covered more than 40 of distance and at least 2
        // of running time.
        assertTrue(app().getRunData().getDistance() > 40);
        assertTrue(app().getRunData().getRunningTime() >= 2);

        a.findViewById(R.id.btnPauze).performClick();
        settle(300);
        // Pausing turns the start button into a continue button, and a second click on it resumes
        // the run.
        assertEquals(a.getString(R.string.activity_button_continue), text(a, R.id.btnStart));
        a.findViewById(R.id.btnStart).performClick();
        settle(300);
        assertTrue(app().getRunData().isRunning());

        a.findViewById(R.id.btnStop).performClick();
        settle(300);
        assertTrue(app().getRunData().isStopped());
        // Stopping must have launched the save screen as the next started activity.
        assertEquals(ActivitySaveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Hiking distances show in metres, and so must their unit (it said km). */
    @Test
    public void liveStatsInTheChosenUnits() {
        // For this activity type the assertions below expect the distance in metres and the speed
        // shown as pace.
        app().getSettings().setActiviteit(5);
        ActivityActivity a = openWorkout();
        firstFixThenStart(a);
        walk(10, 10);
        settle(2500);
        int metres = app().getRunData().getDistance();
        assertTrue(metres > 80);
        // The label must match the formatter's output for the same distance with false as the
        // second argument.
        assertEquals(RunDataFormatter.getFormattedDistance(metres, false), text(a, R.id.lblDistance));
        assertEquals(a.getString(R.string.distance) + " (m)", text(a, R.id.lblDistanceUnit));
        assertEquals(a.getString(R.string.pace) + " (" + a.getString(R.string.pace_metric) + ")", text(a, R.id.lblSpeedUnit));
        assertNotEquals("0", text(a, R.id.lblCalories));
    }

    /** Slowing to a walk after a run does not lower the calories shown. */
    @Test
    public void caloriesDoNotDropWhenSlowingDown() {
        app().getSettings().setActiviteit(1);
        // Auto-pause is turned off so that the slow second stretch stays part of the running
        // workout.
        app().getSettings().enableAutoPause(false);
        ActivityActivity a = openWorkout();
        firstFixThenStart(a);
        walk(10, 10);
        settle(4000);
        // The count after the fast stretch; the slower walk(10, 1) that follows must not lower it.
        int run = Integer.parseInt(text(a, R.id.lblCalories));
        walk(10, 1);
        settle(4000);
        assertTrue(run > 0);
        assertTrue(Integer.parseInt(text(a, R.id.lblCalories)) >= run);
    }

    /** A fragment's key listener gets the keys and the Up button (it was never consulted). */
    @Test
    public void keysReachTheKeyListener() {
        ActivityActivity a = openWorkout();
        final int[] got = new int[2];
        a.SetKeyListener(new ActivityKeyListener() {
            public Boolean onKeyListenerDown(int keyCode, KeyEvent event) { got[0] = keyCode; return true; }
            public Boolean onMenuBackDown() { got[1]++; return true; }
        });
        // onKeyDown returns true because the listener consumed BACK, and the activity must not
        // finish because of it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(KeyEvent.KEYCODE_BACK, got[0]);
        assertEquals(1, got[1]);
        assertFalse(a.isFinishing());
    }

    /** The route map draws the run while its screen is open, and a closed screen's map no more. */
    @Test
    public void closedScreensMapStopsDrawing() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        ActivityController<ActivityActivity> c = startedController(main, ActivityActivity.class);
        firstFixThenStart(c.get());
        ((ViewPager) find(c.get().getWindow().getDecorView(), ViewPager.class)).setCurrentItem(2);
        settle(300);
        ShadowMapView map = Shadow.extract(find(find(c.get().getWindow().getDecorView(), ActivityMapView.class), MapView.class));
        walk(3, 10);
        // route joins the points of every polyline; more than two characters means at least one
        // point was drawn, since an empty list prints as "[]".
        String drawn = route(map);
        assertTrue(drawn, drawn.length() > 2);
        // After pause, stop and destroy, further walking must leave the route string unchanged, so
        // the closed screen's map no longer draws.
        c.pause().stop().destroy();
        walk(3, 10);
        assertEquals(drawn, route(map));
    }

    /** Each line on the map as its points. */
    private static String route(ShadowMapView map) {
        StringBuilder b = new StringBuilder();
        // Lines are appended in the order the shadow gives them, so two strings match only when
        // the same points are drawn in the same order.
        for (com.google.android.gms.maps.model.Polyline line : map.polylines()) b.append(line.getPoints());
        return b.toString();
    }
}
