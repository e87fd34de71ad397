/*
 * Sets up the event app process: it starts the API clients, crash reporting, analytics, live
 * tracking, cached assets and notifications, then applies language and unit settings from the
 * event configuration. On the first run with a nonzero configured event id, LoadDefaultSettings
 * picks a locale from the configured default LCID or the device language and stores unit choices.
 * On later runs it only reapplies the stored locale. The app registers on the default EventBus, so
 * each EventConfigurationModel posted there re-runs that logic. It also answers the training plan
 * and social share provider interfaces with fixed values or values read from the configuration.
 */
package nl.jalnedex.mmt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.activities.ActivityActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.ArrayUtil;

public class MmtApplication extends BaseApplication implements TrainingPlanConfigProvider, SocialShareConfigProvider {
    private LiveTrackingManager _liveTrackingManager;
    private boolean mAppLearnedSettings = false; // Has the app learned the proper settings from the API yet?
    private EventAppConfigManager _appConfig;

    /**
     * _appConfig is built in the constructor rather than in onCreate, so ConfigurationFactory
     * already returns it when the first startup step reads it.
     */
    public MmtApplication() {
        _appConfig = new EventAppConfigManager(this);
        mTijdMetenActivityClass = ActivityActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MmtRetrofitApiClient.init(this);
        TrainingPlanApiClient.init(this, this);
        Fabric.with(this, new Crashlytics(), new Answers());
        AnalyticsWrapper.init(this, getResources().getInteger(R.integer.config_event_id));
        _liveTrackingManager = new LiveTrackingManager(this);
        // Runs after the API clients and analytics are initialised. It reads _appConfig, which the
        // constructor created.
        LoadDefaultSettings();

        //get data from assets folder and store for offline use
        CacheManager.writeAssetsToCache(getContext());

        new EventNotificationWrapper(this).setupNotifications();

        // Registering here lets onEvent re-run LoadDefaultSettings whenever a configuration model
        // is posted. onTerminate undoes the registration.
        EventBus.getDefault().register(this);

        if(ConfigurationFactory().getParentModel().Configuration.Id==1262){

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext, before onCreate, so classes held in
        // secondary dex files can be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public String getUrlHost() {
        return getString(R.string.mmthost);
    }

    public LiveTrackingManager getLiveTrackingManager() {
        return _liveTrackingManager;
    }

    public EventAppConfigManager ConfigurationFactory() {
        return _appConfig;
    }

    @Override
    public void logout() {
        super.logout();
        FacebookWrapper.getInstance().logout();

        // reset the live tracking data connection acknowledgement
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // After logout the flag reads false, so the live tracking data connection has to be
        // acknowledged again.
        sp.edit().putBoolean("live_tracking_data_connection_acknowledged", false).apply();
    }

    @Override
    public int getApplicationVersion() {
        return 102;
    }

    public void LoadDefaultSettings()
    {
        // An event id of 0 skips all defaults, leaving the locale and units untouched.
        if (getResources().getInteger(R.integer.config_event_id) != 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            mAppLearnedSettings = sp.getBoolean("app_settings_learned", false);
            if (!mAppLearnedSettings) {
                // The learned flag is stored before the locale and units are applied. Every later
                // call, including those from onEvent, therefore takes the else branch and only
                // reapplies the stored locale.
                mAppLearnedSettings = true;
                sp.edit().putBoolean("app_settings_learned", true).apply();

                String[] languageShortCodesArray = getResources().getStringArray(R.array.languages_values);
                List<String> languageShortCodesList = Arrays.asList(getResources().getStringArray(R.array.languages_values));
                int[] lcidArrays = getResources().getIntArray(R.array.languages_lcid);
                // languages_lcid and languages_values are parallel arrays. The position of
                // DefaultLCID in the first picks the short code in the second. For example, if
                // DefaultLCID is the third LCID, i is 2 and the third short code is used. If it is
                // absent, i is -1 and the first short code is used.
                int i = ArrayUtil.toIntegerList(lcidArrays).indexOf(_appConfig.getEventConfigurationModel().Configuration.DefaultLCID);

                String configLanguageCode;
                if(i < 0)
                    configLanguageCode = languageShortCodesArray[0];
                else
                    configLanguageCode = languageShortCodesArray[i];

                // Event 1636 always gets Portuguese, whatever the configuration says about
                // localization.
                if(getEventId() == 1636) {
                    setLocale(new Locale("pt"));
                }
                else {
                    // Set correct language. If the flag AllowUserLocalization is enabled we opt for a system locale if it's supported

                    if (_appConfig.getEventConfigurationModel().Configuration.AllowUserLocalization) {
                        // Determine if device language is supported
                        String systemLocale = Locale.getDefault().getLanguage();
                        Log.i("Locale", "AllowUserLocalization = true, checking for system locale " + systemLocale);
                        // Locale.getLanguage gives a bare language code, so the device language
                        // must equal one of the languages_values entries exactly to be chosen.
                        if (languageShortCodesList.contains(systemLocale)) {
                            Log.i("Locale", "Supporting locale " + systemLocale);
                            setLocale(new Locale(systemLocale));
                        } else {
                            Log.i("Locale", "Not supporting locale " + systemLocale + ", setting locale to " + configLanguageCode);
                            setLocale(new Locale(configLanguageCode));
                        }
                    }
                    else {
                        Log.i("Locale", "AllowUserLocalization = false, setting language to default: " + configLanguageCode);
                        setLocale(new Locale(configLanguageCode));
                    }
                }
                // UnitSystem 1 selects metric speed and any other value does not. TemperatureUnit
                // 0 selects Celsius. Pace display is switched on in every case.
                getSettings().speedUnitIsMetric(_appConfig.getEventConfigurationModel().Configuration.UnitSystem == 1);
                getSettings().tempUnitIsCelsius(_appConfig.getEventConfigurationModel().Configuration.TemperatureUnit == 0);
                getSettings().snelheidInPace(true);
            }
            else
            {
                // Reapply the stored locale
                setLocale(getSettings().getLocale());
            }
        }
    }

    /**
     * Update UI messages to the new locale
     */
    public void setLocale(Locale locale)
    {
        // Applies one locale in three places: the Resources configuration for UI strings, the JVM
        // default locale, and the stored settings that getLocale and getLCID read.
        Log.i("Locale", "Setting locale to " + locale.getDisplayLanguage());
        // Override locale
        Configuration conf = new Configuration();
        // The fresh Configuration carries only the locale, and updateConfiguration applies it to
        // the app's Resources.
        conf.locale = locale;
        // Change locale of Resources object
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        Locale.setDefault(locale);
        // Store locale in the app settings
        getSettings().setLocale(locale);
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AnalyticsWrapper.sendAppStateEvent(getString(R.string.analytics_app_state_memory_warning));
    }

    /**
     * Called by EventBus for each posted EventConfigurationModel. The model itself is ignored,
     * because LoadDefaultSettings reads the configuration through _appConfig.
     */
    public void onEvent(EventConfigurationModel eventConfigurationModel){
        LoadDefaultSettings();
    }

    /**
     * Restarts the app by scheduling MainActivity through AlarmManager 100 ms ahead and then
     * ending the process. The alarm outlives the exit and brings the app back.
     */
    public void restart() {
        Intent mStartActivity = new Intent(this, MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any pending intent left over from an earlier restart that
        // has the same request id.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
        System.exit(0);
    }

    /**
     * @return true if Social Shares are enabled for this event.
     */
    @Override
    public boolean enableSocialShares() {
        return true;
    }

    /**
     * @return LCID for the current locale
     */
    @Override
    public String getLCID() {
        Resources res = getResources();
        int[] lcidArray = res.getIntArray(R.array.languages_lcid);
        String[] shortCodeArray = res.getStringArray(R.array.languages_values);
        List<String> shortCodeList = Arrays.asList(shortCodeArray);
        // Reverse of the lookup in LoadDefaultSettings. The stored locale's language is found in
        // languages_values, and the LCID at the same index is returned as a decimal string.
        int i = shortCodeList.indexOf(getSettings().getLocale().getLanguage());
        int value = lcidArray[i];
        return Integer.toString(value);
    }

    /**
     * @return API host representing the current API
     */
    @Override
    public String getApiEndpoint() {
        return getString(R.string.api_host);
    }

    /**
     * @return name of the current app
     */
    @Override
    public String getAppName() {
        return super.getAppNaam();
    }

    /**
     * @return event id of the current app
     */
    @Override
    public Integer getEventId() {
        // Reads the id from the live configuration model, so it follows whichever configuration
        // _appConfig currently holds.
        return ConfigurationFactory().getEventConfigurationModel().Configuration.Id;
    }

    /**
     * @return context of the current app
     */
    @Override
    public Context getContext(){
        return getApplicationContext();
    }

    /**
     * @return Locale of the current app
     */
    @Override
    public Locale getLocale(){
        return getSettings().getLocale();
    }

    /**
     * @return WorkoutActivity for the current app
     */
    @Override
    public Class getWorkoutActivity() {
        return ActivityActivity.class;
    }

    /**
     * @return login Activity for the current app
     */
    @Override
    public Class getLoginActivity() { return OnboardingActivity.class; }

    @Override
    public boolean userHasPlus(){
        // Always reports the plus level, so any check of it through this provider passes.
        return true;
    }

    @Override
    public void canStartTrainingPlan(int purchase, AppCompatActivity parent, CancelableCallback<GenericModel> callback) {
        // Succeeds at once and on the calling thread with IsOk set. purchase and parent are not
        // used, and null is passed as the callback's second argument.
        GenericModel model = new GenericModel();
        model.IsOk = true;
        callback.success(model, null);
    }
}
