/*
 * Checks the battery-friendly GPS mode through the workout screen. Opening it schedules a
 * repeating alarm every 15 minutes, 900000 ms. Pausing the screen before any workout starts must
 * leave no alarm scheduled.
 */
package nl.jalnedex.core;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BaseApplicationTest extends AppTestCase {

    /** Leaving the workout screen unstarted ends the battery-friendly GPS alarm too (it kept firing). */
    @Test
    public void batteryFriendlyGpsAlarmEndsWithTracking() {
        enableGps();
        // commit writes the preference at once, so invalidateSettings, called next, reads the new
        // tracking mode.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("gpsTracking", "gpsBatteryFriendly").commit();
        app().getSettings().invalidateSettings();
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        ActivityController<ActivityActivity> workout = startedController(main, ActivityActivity.class);
        settle();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(15 * 60000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // Pausing without starting a workout must cancel the repeating alarm, leaving nothing
        // scheduled.
        workout.pause();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
