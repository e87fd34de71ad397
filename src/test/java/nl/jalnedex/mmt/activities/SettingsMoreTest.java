/*
 * Robolectric tests of settings whose content depends on the event configuration and on the
 * logged-in user. openSettings sets the event's activity-tracking flag after the main screen
 * launches and before the drawer opens settings. It then builds the settings activity from the
 * intent the drawer started. That flag decides whether workout preferences such as the voice are
 * on the screen. Rows are tapped through the list adapter, and notification state is checked in
 * the push library's own shared preferences.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsMoreTest extends AppTestCase {

    private static SettingsActivity openSettings(boolean workouts) {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        // Set between launch and opening settings, so the settings screen is created with this
        // value.
        app().ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureActivityTrackingEnabled = workouts;
        openDrawerItem(main, R.id.nav_settings);
        // Returns a fully set-up activity built from the intent the drawer started.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsActivity s, String key) {
        Preference p = s.findPreference(key);
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        settle(300);
    }

    private static String pushHandler() {
        // Reads the handler class that push registration stores; the result is null when the key
        // is absent.
        return app().getSharedPreferences("com.microsoft.windowsazure.notifications", 0).getString("handler_class", null);
    }

    @Test
    public void notificationsOffThenOnFollowsPushRegistration() {
        SettingsActivity s = openSettings(true);
        // The first tap turns notifications off, so the preference starts checked and the handler
        // is removed. The second tap turns notifications back on and registers a handler again.
        click(s, s.getString(R.string.settings_general_notifications_key));
        assertFalse(((TwoStatePreference) s.findPreference(s.getString(R.string.settings_general_notifications_key))).isChecked());
        assertNull(pushHandler());
        click(s, s.getString(R.string.settings_general_notifications_key));
        assertNotNull(pushHandler());
    }

    @Test
    public void userNameIsShownAndRateOpensTheMarket() {
        // Guid and name are set before the screen opens, so both the summary and the dialog
        // include the user name.
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
        app().setUserName("sanne");
        SettingsActivity s = openSettings(true);
        assertEquals("Logged in as sanne", s.findPreference("User_Name").getSummary().toString());
        click(s, "User_Name");
        assertEquals("Your user name is sanne.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Rating opens a VIEW intent for the market page of the app's own package.
        click(s, s.getString(R.string.settings_info_review_key));
        Intent market = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
    }

    @Test
    public void withoutWorkoutsTheScreenIsReduced() {
        // Without activity tracking the general settings remain, but workout ones such as the
        // voice are not added.
        SettingsActivity s = openSettings(false);
        assertNotNull(s.findPreference("speedUnit"));
        assertNull(s.findPreference("audioCoachingActor"));
    }
}
