/*
 * Checks the main screen's drawer against the example event and the settings learned from that
 * event's configuration on first start. The first test maps each drawer entry to the screen it
 * should open and asserts that just the mapped entries are visible. It then opens each one in
 * insertion order, reading the fragment container for fragments and the started activity
 * otherwise. The second test asserts the learned defaults, then learns them again under a French
 * device locale.
 */
package nl.jalnedex.mmt.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import de.greenrobot.event.EventBus;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.courseview.CourseViewFragment;
import nl.jalnedex.mmt.fragments.event.LeaderboardFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.content.EventPhotosFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.content.EventVideosFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;

import static org.junit.Assert.*;

public class MainActivityTest extends AppTestCase {

    /** Every entry that the example event enables opens its screen; the others are hidden. */
    @Test
    public void eachDrawerEntryOpensItsScreen() {
        // LinkedHashMap keeps insertion order, so entries open in this order with nav_home last;
        // news, Facebook and Twitter all map to EventUpdatesFragment.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_news, EventUpdatesFragment.class);
        screens.put(R.id.nav_facebook, EventUpdatesFragment.class);
        screens.put(R.id.nav_twitter, EventUpdatesFragment.class);
        screens.put(R.id.nav_course_map, CourseViewFragment.class);
        screens.put(R.id.nav_live_tracking, LiveTrackingOverviewFragment.class);
        screens.put(R.id.nav_leaderboards, LeaderboardFragment.class);
        screens.put(R.id.nav_photos, EventPhotosFragment.class);
        screens.put(R.id.nav_videos, EventVideosFragment.class);
        screens.put(R.id.nav_photos_and_videos, BrowserFragment.class);
        screens.put(R.id.nav_workout, ActivityActivity.class);
        screens.put(R.id.nav_training_plan, TrainingPlanActivity.class);
        screens.put(R.id.nav_profile, OnboardingActivity.class);
        screens.put(R.id.nav_settings, SettingsActivity.class);
        screens.put(R.id.nav_home, EventHomeFragment.class);

        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Visibility must equal membership in the map, so a mapped entry that is hidden or an
            // unmapped one that shows fails, with the title as the message.
            assertEquals(item.getTitle().toString(), screens.containsKey(item.getItemId()), item.isVisible());
        }
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            openDrawerItem(main, e.getKey());
            // isAssignableFrom picks out the fragment classes; every other class is expected as a
            // started activity.
            if (Fragment.class.isAssignableFrom(e.getValue())) {
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
                assertEquals(e.getValue(), shown.getClass());
            } else {
                // The raw Class cast lets the map's wildcard type go into the typed helper.
                assertNotNull(startedActivity(main, (Class) e.getValue()));
            }
        }
    }

    /** The start learns language and units from the event's configuration once. */
    @Test
    public void appStartLearnsTheEventsDefaultSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("en", app().getSettings().getLocale().getLanguage()); // the device's, supported
        assertEquals("pace", prefs.getString("generalSpeedUnit", null));
        assertTrue(app().getSettings().speedUnitIsMetric() && app().getSettings().tempUnitIsCelsius());
        // The application object itself must be registered on the default EventBus.
        assertTrue(EventBus.getDefault().isRegistered(app()));
        // A device language that the app lacks gives the event's default language (LCID 1043).
        Locale.setDefault(Locale.FRENCH);
        // The app_settings_learned flag is cleared before LoadDefaultSettings runs again, so this
        // second pass runs under the French locale.
        prefs.edit().putBoolean("app_settings_learned", false).commit();
        app().LoadDefaultSettings();
        assertEquals("nl", app().getSettings().getLocale().getLanguage());
        // Locale.setDefault is JVM-wide, so US is put back for later tests; this line does not run
        // if an assertion above fails.
        Locale.setDefault(Locale.US);
    }
}
