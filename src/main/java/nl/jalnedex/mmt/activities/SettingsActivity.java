/*
 * Shows the app's preference screens and gives each preference in the loaded XML its behaviour:
 * notification registration, info links, login display, audio coaching options, labels that depend
 * on the unit, backup dialogs, logout, rating, Bluetooth sensor lists and language change.
 * onCreate picks the full or reduced XML from a feature flag, reloads the settings object and then
 * calls refreshInstellingen. That method looks up each preference by key and wires only those it
 * finds, so keys missing from the loaded XML are skipped. onStop reloads the settings object so
 * the rest of the app sees the user's edits. Nested PreferenceScreens open as dialogs, and
 * setUpNestedScreen gives each one a toolbar.
 */
package nl.jalnedex.mmt.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.bluetooth.BluetoothDeviceUtils;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.jalnedex.mmt.ui.AppRater;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.activities.AppCompatPreferenceActivity;

/**
 * Builds on a preference activity base that supplies the support action bar used in onCreate.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Log tag for the locale listener; the other blocks log under literal tags instead.
     */
    private static final String TAG = SettingsActivity.class.getName();
    /**
     * Assigned in onCreate before refreshInstellingen runs; every listener and onStop relies on
     * it.
     */
    private MmtApplication mApp;

    @Override
    protected void onStop() {
        // The framework writes preference edits to shared preferences, so the app's settings
        // object is reloaded here to pick up whatever changed on screen.
        super.onStop();
        mApp.getSettings().invalidateSettings();
        mApp.getSettings().ensureReadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change, so the screen
        // start can be reported more than once.
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_settings));

        mApp = (MmtApplication) this.getApplication();

        // The chosen XML decides which keys exist, and refreshInstellingen adapts to whichever set
        // was loaded.
        if (mApp.ConfigurationFactory().featureHasActivityEnabled()) {
            // load Full settings preference from XML file
            addPreferencesFromResource(R.xml.preferences);
        } else {
            // load reduced settings preference from XML file
            addPreferencesFromResource(R.xml.preferencesnoactivity);
        }

        // Settings are reloaded before refreshInstellingen because it reads the unit system and
        // the plus account flag from them.
        mApp.getSettings().invalidateSettings();
        mApp.getSettings().ensureReadSettings();

        // The Up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshInstellingen();
    }

    /**
     * For a nested PreferenceScreen, this decorates the dialog the framework shows for it.
     * Returning false leaves the click unhandled, so default handling goes on.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         final Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            setUpNestedScreen((PreferenceScreen) preference);
        }

        return false;
    }

    /**
     * Newer platforms: the list's parent is a vertical LinearLayout, and the toolbar goes in at
     * index 0 above the list. Older platforms: the content frame's ListView is taken out, given
     * top padding equal to the action bar height, and added back with the toolbar after it.
     */
    public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();

        Toolbar bar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // The cast assumes the dialog list's parent is a LinearLayout.
            LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();

            // Inflated without attaching so it can be placed at a chosen position in the parent.
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.shared_toolbar, root, false);

            root.addView(bar, 0);
        } else {
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);

            // remove listview
            ListView content = (ListView) root.getChildAt(0);
            // The ListView reference is kept before clearing so it can be re-added in the new
            // order.
            root.removeAllViews();

            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.shared_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // Converts the theme's action bar size to pixels; for example, 56dp at a display
            // density of 2.0 gives 112 px. If the attribute does not resolve, the bar's current
            // height is used instead.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());
            } else {
                height = bar.getHeight();
            }

            // The toolbar is added after the list and draws over its top, so this padding keeps
            // the first rows below it.
            content.setPadding(0, height, 0, 0);

            root.addView(content);
            // In the content frame, later children draw above earlier ones, which is why the bar
            // is added last.
            root.addView(bar);
        }

        bar.setTitle(preferenceScreen.getTitle());
        // Navigation dismisses only this nested dialog and returns to the parent screen.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the whole back stack, so Back after logout cannot
     * return to settings.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Only the home/Up item is handled; it behaves as Back. Any other item returns false so other
     * handlers can take it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnvalue = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnvalue = true;
        }


        return returnvalue;
    }

    /**
     * Every block first checks that its preference exists, because the reduced XML may not contain
     * it.
     */
    private void refreshInstellingen() {

        Log.i("PREFERENCES", "Configuring...");

        // The notifications checkbox turns push handling on or off straight away, not only when
        // the settings are next read.
        CheckBoxPreference notifPref = (CheckBoxPreference) findPreference(getString(R.string.settings_general_notifications_key));
        if(notifPref != null)
        {
            notifPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
            {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // newValue is the checkbox's Boolean. false stops notification handling, true
                    // registers again. Returning true lets the new state be saved.
                    if(!(boolean)newValue)
                    {
                        Log.d("PREFERENCES", "Disabling notifications");
                        NotificationsManager.stopHandlingNotifications(SettingsActivity.this);
                    }
                    else
                    {
                        new EventNotificationWrapper(mApp).setupNotifications();
                    }
                    return true;
                }
            });
        }

        if (findPreference(getString(R.string.settings_info_copyright_key)) != null) {
            Log.i("PREFERENCES", "Setting copyright info.");
            findPreference(getString(R.string.settings_info_copyright_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the info home page in a browser. Returning false marks the click
                    // unhandled so default handling continues.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlFactory.showInfoHome(mApp)));
                    startActivity(browserIntent);
                    return false;
                }
            });
            // The summary shows the app version string.
            findPreference(getString(R.string.settings_info_copyright_key)).setSummary(mApp.getVersie());
        }

        if (findPreference("User_Name") != null) {
            findPreference("User_Name").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // When logged in, the message is the prefix, a space, the user name and a full
                    // stop; otherwise a not-logged-in text.
                    MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.info), mApp.isLoggedIn() ? getString(R.string.settings_user_name_your_user_name_is) + " " + mApp.getUserName() + "." : getString(R.string.settings_not_logged_in));

                    return false;
                }
            });

            // The summary is set once here and is not refreshed while the screen stays open.
            findPreference("User_Name").setSummary(mApp.isLoggedIn() ? getString(R.string.settings_logged_in_as) + " " + mApp.getUserName() : getString(R.string.settings_not_logged_in_short));
        }

        // The click listener runs after the checkbox has already toggled, so isChecked() here is
        // the new state.
        final CheckBoxPreference tegelcoachingPreference = (CheckBoxPreference) findPreference("enableAudioCoachHardloopspel");

        if (tegelcoachingPreference != null) {
            tegelcoachingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With a plus account, switching on is undone at once and a data-cost
                    // confirmation is shown; only its positive button sets the box checked again.
                    // Switching off passes through unchanged.
                    if (mApp.getSettings().getHasPlusAccountSetting() && tegelcoachingPreference.isChecked()) {
                        tegelcoachingPreference.setChecked(false);
                        DialogHelpers.showConfirmMessagebox(SettingsActivity.this,
                                getString(R.string.settings_data_connection_costs_warning_title),
                                getString(R.string.settings_data_connection_costs_warning_message),

                                new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        tegelcoachingPreference.setChecked(true);
                                        dialog.dismiss();
                                    }
                                });
                    } else if (!mApp.getSettings().getHasPlusAccountSetting()) {
                        tegelcoachingPreference.setChecked(false);
                        AnalyticsWrapper.sendButtonPressEvent("main_settings_tegelcoaching_plus_info");
                    }
                    return false;
                }

            });
        }

        final ListPreference pacePreference = (ListPreference) findPreference("generalSpeedUnit");

        final ListPreference splitPreference = (ListPreference) findPreference("audioCoachingInterval");
        final ListPreference speedUnitPreference = (ListPreference) findPreference("speedUnit");

        // This block runs only when both the unit and pace lists exist; the block further down
        // covers the case where the pace list is missing.
        if (speedUnitPreference != null && pacePreference != null) {

            // The starting labels come from the saved setting. After that, the change listener
            // uses the incoming value, because onPreferenceChange runs before the new value is
            // saved.
            boolean isMetric = mApp.getSettings().speedUnitIsMetric();

            if (splitPreference != null) {
                // The interval list swaps both labels and values so the distances match the unit
                // system.
                splitPreference.setEntries(isMetric ? R.array.audiocoaching_interval_names_metric : R.array.audiocoaching_interval_names_imperial);
                splitPreference.setEntryValues(isMetric ? R.array.audiocoaching_interval_keys_metric : R.array.audiocoaching_interval_keys_imperial);
            }


            String speedDisplay = isMetric ? mApp.getString(R.string.speed_metric_abbr) : mApp.getString(R.string.speed_imperial_abbr);
            String paceDisplay = isMetric ? mApp.getString(R.string.pace_metric) : mApp.getString(R.string.pace_imperial);
            speedUnitPreference.setSummary(isMetric ? mApp.getString(R.string.kilometers) : mApp.getString(R.string.miles));
            // The template's four named placeholders are filled with the pick text, the speed
            // label, the "or" text and the pace label.
            String summary = StringFormatter.fromResource(mApp.getApplicationContext(), R.string.settings_manage_pace_summary_template).
                    with("pick", getString(R.string.settings_manage_pace_summary_1)).
                    with("option1", speedDisplay).
                    with("or", getString(R.string.settings_manage_pace_summary_2)).
                    with("option2", paceDisplay).
                    toString();
            pacePreference.setSummary(summary);
            pacePreference.setEntries(isMetric ? R.array.unit_pace_names_metric : R.array.unit_pace_names_imperial);

            speedUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Any value other than "metric" is treated as imperial.
                    boolean isMetric = newValue.toString().equals("metric");

                    if (splitPreference != null) {
                        splitPreference.setEntries(isMetric ? R.array.audiocoaching_interval_names_metric : R.array.audiocoaching_interval_names_imperial);
                        splitPreference.setEntryValues(isMetric ? R.array.audiocoaching_interval_keys_metric : R.array.audiocoaching_interval_keys_imperial);
                    }

                    String speedDisplay = isMetric ? mApp.getString(R.string.speed_metric_abbr) : mApp.getString(R.string.speed_imperial_abbr);
                    String paceDisplay = isMetric ? mApp.getString(R.string.pace_metric) : mApp.getString(R.string.pace_imperial);

                    String summary = StringFormatter.fromResource(mApp.getApplicationContext(), R.string.settings_manage_pace_summary_template).
                            with("pick", getString(R.string.settings_manage_pace_summary_1)).
                            with("option1", speedDisplay).
                            with("or", getString(R.string.settings_manage_pace_summary_2)).
                            with("option2", paceDisplay).
                            toString();
                    pacePreference.setSummary(summary);
                    speedUnitPreference.setSummary(isMetric ? mApp.getString(R.string.kilometers) : mApp.getString(R.string.miles));

                    // Only the pace labels change; the pace list's entry values are left as they
                    // are.
                    pacePreference.setEntries(isMetric ? R.array.unit_pace_names_metric : R.array.unit_pace_names_imperial);

                    return true;
                }
            });
        }

        // Unit list without a pace list: only the unit summary follows the selection.
        if (speedUnitPreference != null && pacePreference == null) {
            speedUnitPreference.setSummary(mApp.getSettings().speedUnitIsMetric() ? mApp.getString(R.string.kilometers) : mApp.getString(R.string.miles));
            speedUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isMetric = newValue.toString().equals("metric");
                    speedUnitPreference.setSummary(isMetric ? mApp.getString(R.string.kilometers) : mApp.getString(R.string.miles));
                    return true;
                }
            });
        }

        final ListPreference audiocoachingPreference = (ListPreference) findPreference("audioCoachingActor");
        if (audiocoachingPreference != null) {

            // Locale.equals compares language, country and variant, so a locale such as en_GB
            // matches neither branch and falls to the English arrays in the else branch.
            if (mApp.getLocale().equals(new Locale("en"))) {
                audiocoachingPreference.setEntries(getResources().getStringArray(R.array.audiocoaching_actor_entries_en));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(R.array.audiocoaching_actor_entryvalues_en));

            } else if (mApp.getLocale().equals(new Locale("nl"))) {
                audiocoachingPreference.setEntries(getResources().getStringArray(R.array.audiocoaching_actor_entries_nl));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(R.array.audiocoaching_actor_entryvalues_nl));

            } else {
                audiocoachingPreference.setEntries(getResources().getStringArray(R.array.audiocoaching_actor_entries_en));
                audiocoachingPreference.setEntryValues(getResources().getStringArray(R.array.audiocoaching_actor_entryvalues_en));
            }

            audiocoachingPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The constant is the receiver of equals, so a null value just fails the test.
                    // This value's introduction plays before the plus check. Without a plus
                    // account, returning false then rejects the change and keeps the stored actor.
                    if ("dolf".equals(o)) {
                        mApp.getAudioCoach().introductie("dolf");
                        if (mApp.getSettings().getHasPlusAccountSetting()) {
                            // All good
                        } else {
                            AnalyticsWrapper.sendButtonPressEvent("main_settings_dolfjansen_plus_info");
                            return false;
                        }
                    } else if ("carrie".equals(o)) {
                        mApp.getAudioCoach().introductie("carrie");
                    }

                    return true;
                }
            });
        }

        // One backup manager serves both the click handler and the title and summary set below.
        final Preference backupPreference = findPreference(getString(R.string.settings_info_restore_backup_key));

        if (backupPreference != null) {
            final TijdBackupManager backupManager = new TijdBackupManager(mApp);
            backupPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // hasBackup is checked again at click time, so a backup made after the screen
                    // opened is still offered.
                    if (backupManager.hasBackup()) {
                        MmtDialogHelpers.showBackupOpslaanMelding(mApp, SettingsActivity.this, null);
                    } else {
                        MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.info), getString(R.string.settings_no_backup_to_save_dialog_message));
                    }
                    return false;
                }
            });

            // Summary: no backup gives the no-backup text; a backup with a plus account gives the
            // manage text; a backup without one gives the save-last text.
            String backupText = getString(R.string.settings_no_backup_saved);
            if (backupManager.hasBackup()) {
                if (mApp.getSettings().getHasPlusAccountSetting()) {
                    backupText = getString(R.string.settings_manage_backups);
                } else {
                    backupText = getString(R.string.settings_save_last_backup);
                }
            }
            backupPreference.setTitle(backupManager.hasBackup() ? getString(R.string.settings_save_local_backup) : getString(R.string.settings_local_backups));
            backupPreference.setSummary(backupText);
        }

        // The listener does nothing and returns false, so the preference's default click handling
        // still applies.
        if (findPreference(getString(R.string.settings_info_plus_key)) != null) {

            findPreference(getString(R.string.settings_info_plus_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });
        }

        if (findPreference(getString(R.string.settings_info_logout_key)) != null) {
            findPreference(getString(R.string.settings_info_logout_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout only takes place after the user confirms in the dialog.
                    showLogOutConfirmationDialog();
                    return false;
                }
            });
        }

        if (findPreference(getString(R.string.settings_info_review_key)) != null) {
            findPreference(getString(R.string.settings_info_review_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AnalyticsWrapper.sendButtonPressEvent("shared_rating_show");
                    // Sends a rating analytics event, then opens the store listing for this app's
                    // package.
                    AppRater.showMarketLink(SettingsActivity.this, mApp.getPackageName());
                    return false;
                }
            });
        }
        if (findPreference(getString(R.string.sensor_info_key)) != null) {
            findPreference(getString(R.string.sensor_info_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlFactory.showInfoHartslagmeter(mApp)));
                    startActivity(browserIntent);
                    return false;
                }
            });
        }

        if (findPreference("errorCorrectionLevel") != null) {
            findPreference("errorCorrectionLevel").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the "high_beta" value shows a warning. Every value is accepted, because
                    // the listener always returns true.
                    if (newValue.toString().equals("high_beta")) {
                        Log.i("MainInstellingenFragmentBase", "Preference changed: " + newValue.toString());
                    MmtDialogHelpers.showMessagebox(SettingsActivity.this, getString(R.string.warning), getString(R.string.settings_beta_warning));
                }
                return true;
            }
        });
    }

        // Setup bluetooth-related preferences
        if (BluetoothDeviceUtils.isBluetoothMethodSupported() && (findPreference(getString(R.string.bluetooth_pairing_key)) != null)) {

            // The stored sensor type decides which device list to show; "bluetooth" is the default
            // when nothing is stored.
            String sensor = PreferenceManager.getDefaultSharedPreferences(mApp).getString(mApp.getString(R.string.sensor_type_key), "bluetooth");
            Log.i("MainInstellingenFragmentBase", "Sensor: " + sensor);

            if (sensor.equals("bluetooth_smart")) {
                populateBluetoothSmartDeviceList();

            } else {
                populateBluetoothDeviceList();
            }
            findPreference(getString(R.string.bluetooth_pairing_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sends the user to the system Bluetooth settings to pair devices; the lists
                    // here only show what the utility reports.
                    Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(settingsIntent);
                    return false;
                }
            });

            findPreference(getString(R.string.sensor_type_key)).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The active sensor is reset before the device list is rebuilt for the new
                    // type, which comes from newValue because it is not saved yet.
                    mApp.resetSensor();

                    if (newValue.toString().equals("bluetooth_smart")) {
                        populateBluetoothSmartDeviceList();

                    } else {
                        populateBluetoothDeviceList();
                    }
                    Log.i("MainInstellingenFragmentBase", "Sensor type changed: " + newValue.toString());
                    return true;
                }
            });

        } else {
            // When the Bluetooth method is not supported, the sensor and pairing preferences stay
            // visible but are disabled.
            if (findPreference(getString(R.string.bluetooth_pairing_key)) != null) {
                findPreference(getString(R.string.bluetooth_sensor_key)).setEnabled(false);
                findPreference(getString(R.string.bluetooth_pairing_key)).setEnabled(false);
            }
        }

        final ListPreference localePreference = (ListPreference) findPreference("settingsLocale");

        if(localePreference!=null){
            localePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.d(TAG, "onPreferenceChange: localePreference "+newValue.toString());
                    // The new language is stored, applied to this activity's resources, and then
                    // the app is restarted through a dedicated activity so every screen reloads
                    // its strings.
                    mApp.getSettings().setLocale(new Locale(newValue.toString()));
                    Locale myLocale = new Locale(newValue.toString());
                    applyLocale(myLocale);
                    restartApplication();
                    return true;
                }
            });
        }


    }

    /**
     * CLEAR_TOP with NEW_TASK starts the restart activity from the application context without
     * relying on the current back stack.
     */
    void restartApplication() {
        Intent i= new Intent(this,AppRestartActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Changes the locale on the current resources configuration and pushes it back with the same
     * display metrics, so strings loaded after this use the new language.
     */
    private void applyLocale(Locale myLocale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * The utility fills two parallel lists, so label i matches value i. They become arrays for the
     * settings list of devices.
     */
    private void populateBluetoothDeviceList() {
        final List<String> buffer_entries = new ArrayList<>();
        final List<String> buffer_entryValues = new ArrayList<>();

        BluetoothDeviceUtils.getInstance().populateDeviceLists(buffer_entries, buffer_entryValues);

        CharSequence[] entries = buffer_entries.toArray(new CharSequence[buffer_entries.size()]);
        CharSequence[] entryValues = buffer_entryValues.toArray(new CharSequence[buffer_entryValues.size()]);

        ListPreference devicesPreference = (ListPreference) findPreference(getString(R.string.bluetooth_sensor_key));

        devicesPreference.setEntryValues(entryValues);
        devicesPreference.setEntries(entries);
    }

    private void populateBluetoothSmartDeviceList() {
        final List<String> buffer_entries = new ArrayList<>();
        final List<String> buffer_entryValues = new ArrayList<>();


        // The Bluetooth Smart list has a single automatic-recognition entry; its label is two
        // strings joined with no separator.
        buffer_entries.add(getString(R.string.settings_automatic_recognition_bluetooth) + getString(R.string.settings_bluetooth_smart));
        buffer_entryValues.add("");


        CharSequence[] entries = buffer_entries.toArray(new CharSequence[buffer_entries.size()]);
        CharSequence[] entryValues = buffer_entryValues.toArray(new CharSequence[buffer_entryValues.size()]);

        ListPreference devicesPreference = (ListPreference) findPreference(getString(R.string.bluetooth_sensor_key));

        devicesPreference.setEntryValues(entryValues);
        devicesPreference.setEntries(entries);
    }

    /**
     * Yes logs out of Facebook and of the app, closes the dialog, sets result code 55 and opens
     * onboarding on a cleared task. No only closes the dialog.
     */
    private void showLogOutConfirmationDialog() {
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_logout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FacebookWrapper.getInstance().logout();
                mApp.logout();
                dialog.dismiss();
                SettingsActivity.this.setResult(55);
                startLoginActivity();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle(R.string.onboarding_log_out).setMessage(R.string.settings_dialog_account_logout_confirmation).create().show();
    }
}
