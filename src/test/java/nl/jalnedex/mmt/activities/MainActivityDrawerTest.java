/*
 * Checks the main screen's navigation drawer: which section stays checked after the system
 * recreates the activity, and how the drawer's home entry and the back button return to the home
 * fragment. Recreation is simulated by saving the first activity's state into a Bundle and setting
 * up a second activity with it. shown reads the fragment currently on display.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;

import static org.junit.Assert.*;

public class MainActivityDrawerTest extends AppTestCase {

    /** The section chosen in the drawer is still the chosen one after the system recreates the screen. */
    @Test
    public void selectedSectionIsRestoredAfterRecreation() {
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<nl.jalnedex.projectx.events.activities.MainActivity> first =
                Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class, launch).setup();
        settle();
        openDrawerItem(first.get(), R.id.nav_news);
        // Two sections are opened in turn, so the restored choice must be the later one.
        openDrawerItem(first.get(), R.id.nav_twitter);
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        // A new activity set up with the saved Bundle plays the part of the system's recreation.
        MainActivity again = Robolectric.buildActivity(nl.jalnedex.projectx.events.activities.MainActivity.class, launch).setup(state).get();
        settle();
        NavigationView nav = (NavigationView) again.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_twitter).isChecked());
    }

    /** Home in the drawer returns from a section opened from home, and back does too. */
    @Test
    public void homeEntryAndBackReturnHome() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_news);
        openDrawerItem(main, R.id.nav_home);
        assertTrue(shown(main) instanceof EventHomeFragment);

        openDrawerItem(main, R.id.nav_news);
        // Back from a section opened from home must land on home, and the drawer must still open
        // news after that.
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof EventHomeFragment);
        openDrawerItem(main, R.id.nav_news);
        assertTrue(shown(main) instanceof EventUpdatesFragment);
    }
}
