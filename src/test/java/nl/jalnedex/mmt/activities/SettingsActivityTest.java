/*
 * Robolectric tests that change values on the real settings screen and then read them back through
 * BaseAppSettings, so the screen's keys and the app's readers must agree. The screen is opened
 * from the drawer, and its controller is kept in a field so a test can pause and stop it before
 * reading. Values are changed through choose, which acts like a preference dialog by asking the
 * change listener first. Rows are tapped through click, which finds the preference's row in the
 * list adapter.
 */
package nl.jalnedex.mmt.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase {

    /**
     * Set by openSettings to the controller of the screen opened most recently;
     * changesAreWhatTheAppReadsBack uses it to pause and stop that screen.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity openSettings() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_settings);
        controller = startedController(main, SettingsActivity.class);
        return controller.get();
    }

    /** Picks a value as the preference's dialog does: the change listener decides, then it is stored. */
    private static void choose(SettingsActivity s, String key, Object value) {
        Preference p = s.findPreference(key);
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        // A missing listener counts as acceptance. A listener that returns false leaves the stored
        // value as it was, which is how a refused choice is tested.
        if (l == null || l.onPreferenceChange(p, value)) {
            // Only ListPreference and TwoStatePreference are handled. Any other preference type,
            // or a value of the wrong Java type, throws ClassCastException here.
            if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
            else ((TwoStatePreference) p).setChecked((Boolean) value);
        }
        settle(200);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsActivity s, int keyRes) {
        Preference p = s.findPreference(s.getString(keyRes));
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        // Matches each adapter item by identity; if the preference is not in the list, nothing is
        // clicked.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        settle(300);
    }

    /**
     * Turns the entry values into one string so that two arrays can be compared by content with
     * assertEquals.
     */
    private static String entryValues(SettingsActivity s, String key) {
        return Arrays.toString(((ListPreference) s.findPreference(key)).getEntryValues());
    }

    @Test
    public void changesAreWhatTheAppReadsBack() {
        SettingsActivity s = openSettings();
        // Switching to imperial swaps the interval entries for the imperial keys, so 1mi is a
        // valid choice in the next step.
        choose(s, "speedUnit", "imperial");
        assertEquals(Arrays.toString(s.getResources().getStringArray(R.array.audiocoaching_interval_keys_imperial)),
                entryValues(s, "audioCoachingInterval"));
        choose(s, "audioCoachingInterval", "1mi");
        choose(s, "generalSpeedUnit", "pace");
        choose(s, "audioCoachingActor", "dolf");
        // The listener refuses this voice here, while OnboardingTest sees it accepted after a
        // login that loaded the account status.
        assertNotEquals("dolf", ((ListPreference) s.findPreference("audioCoachingActor")).getValue());
        choose(s, "audioCoachingActor", "carrie");
        choose(s, "enableAudioCoaching", true);
        choose(s, "errorCorrectionLevel", "high_beta");
        assertEquals(s.getString(R.string.settings_beta_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(s, R.string.sensor_info_key);
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().contains("hartslagmeter"));

        // Values are read only after pause and stop, so they are checked as they stand once the
        // screen has left the foreground.
        controller.pause().stop();
        BaseAppSettings set = app().getSettings();
        assertFalse(set.speedUnitIsMetric());
        assertEquals("1mi", set.getAudioCoachInterval());
        assertTrue(set.showSnelheidInPace());
        assertEquals("carrie", set.getAudioCoachActor());
        assertTrue(set.enableAudioCoach());
        assertEquals(0x5, set.getPreferenceErrorCorrectionLevel());
    }

    @Test
    public void bluetoothSensorIsWhereTheAppReadsIt() {
        SettingsActivity s = openSettings();
        choose(s, "SensorType", "bluetooth_smart");
        // The address preference's key comes from a string resource, unlike the literal keys used
        // elsewhere.
        choose(s, s.getString(R.string.bluetooth_sensor_key), "00:11:22:33:44:55");
        assertEquals("bluetooth_smart", app().getSettings().getSensorType());
        assertEquals("00:11:22:33:44:55", app().getSettings().getBluetoothSensorAddress());
    }

    @Test
    public void languageIsStoredAndAppRestarts() {
        SettingsActivity s = openSettings();
        choose(s, "settingsLocale", "nl");
        assertEquals("nl", app().getSettings().getLocale().getLanguage());
        assertEquals(AppRestartActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutAfterConfirmOpensOnboarding() {
        // A user guid is set before the screen opens, so the test starts logged in.
        app().setUserGuid("0b8e7d62-91aa-4f3c-8c2e-5e4d3c2b1a02");
        SettingsActivity s = openSettings();
        click(s, R.string.settings_info_logout_key);
        // Logout waits for the confirmation dialog's positive button. After it, the screen has set
        // result code 55 and started onboarding.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertFalse(app().isLoggedIn());
        assertEquals(55, shadowOf(s).getResultCode());
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
