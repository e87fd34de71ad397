package nl.jalnedex.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import nl.jalnedex.core.activity.HardloopspelManager;
import nl.jalnedex.core.activity.LocationManagerWrapper;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.activity.gpstracking.batteryfriendly.LocationAlarmManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.app.Installation;
import nl.jalnedex.core.audio.AudioCoach;
import nl.jalnedex.core.bluetooth.SensorManager;
import nl.jalnedex.core.bluetooth.SensorManagerFactory;
import nl.jalnedex.core.interfaces.events.LoggedInEvent;
import nl.jalnedex.core.wear.HandHeldWrapper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.models.AccountStatusModel;

public abstract class BaseApplication extends Application {

	/* Public fields */

	public boolean headsetIsPluggedIn;

	//try getting fast GPS in MainActivity at startup
    public boolean quickStartGpsInMainActivity = true;

    public boolean keepGpsOn = false;

    private Locale locale = null;//taalinstelling


	/* Protected fields */
	protected Class<?> mTijdMetenActivityClass;


	/* Private storage fields */

	private LocationManagerWrapper _locationManager = null;

    private LocationAlarmManager mLocationAlarmManager = null;

    private SensorManager _sensorManager;

    private boolean _forceReloadProfiel = false;

    private final BaseAppSettings _settings;
	private final RunData _runData = new RunData(this);
	private final HandHeldWrapper _handHeldWrapper;
    private final TijdBackupManager _backupManager;
    private final AudioCoach _coach;
    private final HardloopspelManager _hardloopspelManager;

    /**
     * Implement this to retreive the app version number.
     */
    abstract public int getApplicationVersion();


	// **** CONTRUCTOR **** //

    public BaseApplication(){

        RunDataFormatter.init(this);

		_handHeldWrapper = new HandHeldWrapper();
        _backupManager = new TijdBackupManager(this);
        _coach = new AudioCoach(this);
        _settings = new BaseAppSettings(this);
        _hardloopspelManager = new HardloopspelManager(this);
    }

    //taalinstelling
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A system configuration change brings back the system language, so the app language is
        // applied again after the superclass handles the change.
        super.onConfigurationChanged(newConfig);

        //restoring app language
        this.updateLocale();
    }

    // **** APP START ETC. **** //

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsWrapper.init(this, getResources().getInteger(R.integer.config_event_id));
        _handHeldWrapper.init(this);

        //Initialize facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        RetrofitApiClient.init(this);

        //Back to the app language after starting the app
        updateLocale();
    }

    /**
     * Updates the app locale in case the system language has been changed
     */
    private void updateLocale() {
        // Only these version codes touch the language: 101 and 201 force Dutch, 102 uses the
        // locale from the settings, and 103 forces English. Any other value leaves the system
        // locale as it is.
        int currentApp = getApplicationVersion();
        switch(currentApp){
            case 101:
            case 201:
                setAppLanguageToDutch();
            break;

            case 102:
                setLanguageInternational();
                break;

            case 103:
                String lang = "en";
                Configuration config = getBaseContext().getResources().getConfiguration();
                // The configuration is rewritten only when the current language differs, so
                // repeated calls from onConfigurationChanged do nothing once the language matches.
                if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
                {
                    locale = new Locale(lang, "EN");
                    // Unlike applyLocale, this path also changes the JVM default Locale, which
                    // affects formatting outside the Android resources.
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                }
                break;

        }
    }

    /**
     * Sets the app language from the settings
     */
    private void setLanguageInternational(){

        Locale locale = getSettings().getLocale();

        // Only the resource configuration changes here; Locale.getDefault() keeps the system value
        // and the locale field is not set.
        applyLocale(locale);
    }

    /**
     * Sets the app language to Dutch
     */
    private void setAppLanguageToDutch(){

        String lang = "nl";
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
            locale = new Locale(lang, "NL");
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }


    /**
     * Applies a locale
     * @param locale
     */
    private void applyLocale(Locale locale){

        //Get the current configuration
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        //Set the locale
        conf.locale = locale;

        //Apply the changed locale
        res.updateConfiguration(conf, dm);
    }


	// **** INSTELLINGEN **** //

    public BaseAppSettings getSettings(){
        return _settings;
    }


    // **** LOCATIE EN SENSOR MANAGERS **** //

    public void initGpsTracking(ContextWrapper owner) {

        // The wrapper is created once and initialised with the first owner; later calls keep it
        // until stopGpsTracking drops it.
        if (_locationManager == null){
            _locationManager = new LocationManagerWrapper();
            _locationManager.init(owner);
        }

        if (!getSettings().gpsTrackingIsNormal())
        {
            // A new alarm manager is created on every call while tracking is not set to normal.
            mLocationAlarmManager = new LocationAlarmManager();
		    mLocationAlarmManager.init(this, owner);
        }

        createSensor();
	}


    /**
     * Create (but not initiate) a sensor if it doesn't exist yet
     */
    private void createSensor(){

        if (_sensorManager == null){
            Log.d("JalneDex", "Creating sensor...");
            _sensorManager = SensorManagerFactory.getSensorManager(this, this);
        }
    }


    /**
	 * Start GPS listener if it's not running yet
	 */
    public void startGpsTracking(ContextWrapper owner) {

        //if not initialized, do it here
        if (_locationManager == null || (!getSettings().gpsTrackingIsNormal() && mLocationAlarmManager == null))
            initGpsTracking(owner);

        //okay, now start normal tracking
        if (_locationManager != null)
            _locationManager.tryStartListening(owner);

        //and the alarm tracking when the normal GPS tracking is not used
        if (!getSettings().gpsTrackingIsNormal())
            mLocationAlarmManager.startListening(owner);
	}

	/**
	 * Stop GPS listener if it's running
	 */
	public void stopGpsTracking() {
		if (_locationManager != null) {
			_locationManager.stopListening();
			//and the alarm tracking when the normal GPS tracking is not used
			if (!getSettings().gpsTrackingIsNormal() && mLocationAlarmManager != null)
				mLocationAlarmManager.stopListening();
			// Setting this to null makes the next startGpsTracking run initGpsTracking again.
			_locationManager = null;
			Log.i("GPS", "LocationManager stopped and removed");
		}
	}


    /**
     * Start the original sensor if it's not running
     */
    public void startSensor(){

        //Create a sensor if it wasn't created yet
        if (_sensorManager == null)
            createSensor();

        //Start the sensor if it's created
        if (_sensorManager != null && _sensorManager.isEnabled() && !_sensorManager.isConnecting() && !_sensorManager.isConnected()) {
            Log.d("JalneDex", "Starting sensor...");
            _sensorManager.onStartTrack();
        }
    }


    /**
     * Restarts the sensor, initializes it if necessary
     */
    public void restartSensor(){
        if (_sensorManager == null)
            createSensor();
        // A disabled sensor is left untouched. An enabled one is shut down and dropped, and
        // startSensor then builds a fresh instance through createSensor.
        if (_sensorManager != null && _sensorManager.isEnabled()) {
            Log.d("JalneDex", "Restarting sensor...");
            _sensorManager.shutdown();
            _sensorManager = null;
            startSensor();
        }
    }


    /**
     * Check if the sensor is started
     */
    public boolean isSensorStarted(){
        // A sensor that is still connecting already counts as started, so stopSensor also shuts
        // down a connection attempt in progress.
        return _sensorManager != null && _sensorManager.isEnabled() && (_sensorManager.isConnecting() || _sensorManager.isConnected());
    }


    /**
     * Stops the sensor if it is started
     */
    public void stopSensor(){
        if (isSensorStarted())
            resetSensor();
    }


    /**
     * Stops the current sensor (if it's not already stopped) and removes it
     */
    public void resetSensor(){
        if (_sensorManager != null) {
            Log.d("JalneDex", "Stopping sensor...");
            _sensorManager.shutdown();
            _sensorManager = null;
        }
    }


	// **** PUBLIC PROPERTIES **** //

	public LocationManagerWrapper getLocationManager() {
		return _locationManager;
	}


    public SensorManager getSensorManager() {
        return _sensorManager;
    }


	public boolean isLoggedIn() {
        // Logged in means only that a User_Guid is stored; logout clears it by writing null.
        return getUserGuid() != null;
	}

	public boolean isEmulator() {
		//when stuff is developed on the emulator
		return "10.0.2.2".equals(getUrlHost()) || getUrlHost().startsWith("dev.") || getUrlHost().startsWith("stage.") || "10.0.2.2:81".equals(getUrlHost()) || "10.0.2.2:8888".equals(getUrlHost());
	}

	public String getUrlHost() {
		return getString(R.string.host);
	}

	public String getAppNaam() {
		return getString(R.string.app_name);
	}


	// **** OVERIGE **** //

    public int getMaxReasonableSpeed() {
        int kmPerHourLimit;

        // Limits are in km/h per activity code: 2 gives 35, 5 gives 8, 1 gives 15, and anything
        // else gives 25.
        if (getSettings().getActiviteit() == 2) {
            kmPerHourLimit = 35;
        } else {
            if (getSettings().getActiviteit() == 5) {
                kmPerHourLimit = 8;
            } else {
                if (getSettings().getActiviteit() == 1){
                    kmPerHourLimit = 15;
                } else { //hardlopen is standaard
                    kmPerHourLimit = 25;
                }
            }
        }

        return kmPerHourLimit;
    }

    public int getMaxAcceptableSpeed() {
        int kmPerHour;
        // The acceptable limit is at least the reasonable one for every code: 2 gives 40, 5 gives
        // 10, and 1 and the default give 25.
        if (getSettings().getActiviteit() == 2) {
            kmPerHour = 40;
        } else {
            if (getSettings().getActiviteit() == 5) {
                kmPerHour = 10;
            } else {
                if (getSettings().getActiviteit() == 1){
                    kmPerHour = 25;
                } else { //hardlopen is standaard
                    kmPerHour = 25;
                }
            }
        }

        return kmPerHour;
    }


    public String getUserGuid() {
		// Mode 0 is MODE_PRIVATE. All user and event-registration keys share the "General" file.
		SharedPreferences settings = getSharedPreferences("General", 0);
		return settings.getString("User_Guid", null);
	}

	@SuppressLint("CommitPrefEdits")
    public void setUserGuid(String guid) {
		SharedPreferences settings = getSharedPreferences("General", 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("User_Guid", guid);

		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}


    //an identifier of the current mobile phone
	public String getDeviceGuid() {
        return Installation.getUniqueId(this.getApplicationContext(), this);
	}
	

	public String getUserName() {
		SharedPreferences settings = getSharedPreferences("General", 0);
		return settings.getString("User_Name", null);
	}

	@SuppressLint("CommitPrefEdits")
    public void setUserName(String loginName) {
		SharedPreferences settings = getSharedPreferences("General", 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("User_Name", loginName);

		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
    public void setUserNaam(String naam) {
		SharedPreferences settings = getSharedPreferences("General", 0);
		SharedPreferences.Editor editor = settings.edit();

		// User_Naam is a separate key from User_Name, and logout clears both.
		editor.putString("User_Naam", naam);

		editor.commit();
	}

	public RunData getRunData(){
		return _runData;
	}
	
	public HandHeldWrapper getHandHeldWrapper(){
		return _handHeldWrapper;
	}

	public AudioCoach getAudioCoach(){
		return _coach;
	}
	
	public TijdBackupManager getBackupManager(){
		return _backupManager;
	}

    public void setForceReloadProfiel(boolean _forceReloadProfiel) {
    this._forceReloadProfiel = _forceReloadProfiel;
}


    public String getVersie()  {
        String v = null;

        try {
            ComponentName comp = new ComponentName(this, this.getClass());

            PackageInfo pinfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            // Returns null when the package cannot be found; otherwise the version name is
            // prefixed with "Versie ".
            v = "Versie " + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return v;
    }



    public int getVersieCode()  {
        // Stays -1 when the package lookup fails.
        int versieCode = -1;

        try {
            ComponentName comp = new ComponentName(this, this.getClass());

            PackageInfo pinfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versieCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versieCode;
    }


    /**
     * Sets "plug in" status of headset
     */
    public void setHeadsetIsPluggedIn(boolean isPluggedIn){
        this.headsetIsPluggedIn = isPluggedIn;
    }


    /**
     * Returns "plug in" status of headset
     */
    public boolean isHeadsetPluggedIn(){
        return headsetIsPluggedIn;
    }

    public void logout(){

        AnalyticsWrapper.sendButtonPressEvent("shared_logout");

        // The stored identity is cleared before LoggedInEvent is posted, so subscribers see
        // isLoggedIn() return false.
        setUserGuid(null);
        setUserNaam(null);
        setUserName(null);
        getSettings().setHasPlusAccountSetting(false);
        EventBus.getDefault().post(new LoggedInEvent());

    }

    public HardloopspelManager getHardloopspelManager() {
        return _hardloopspelManager;
    }


	/**
	 * Returns the url that is required to get credentials to the API. i.e ?userguid=' + userguid + '&uniquedeviceid=' + uniquedeviceid
	 */
	public String getUrlUserCredentials(){

		//Two different credentials are used to authenticate on the API
		//For regular users
		if (getResources().getInteger(R.integer.config_event_id) == 0){

			return "?userguid=" + getUserGuid()
					+ "&uniquedeviceid=" + getDeviceGuid();
		}



		//For race accounts
		else{
			return "?userguid=" + getUserGuid()
					+ "&uniquedeviceid=" + getDeviceGuid()
					+ "&eventid=" + getResources().getInteger(R.integer.config_event_id);
		}
	}

	public Class<?> GetTijdMetenActivityClass(){
		// Subclasses must assign mTijdMetenActivityClass; when it is missing, null is logged and
		// returned.
		if (mTijdMetenActivityClass == null)
			Log.e("BaseApplication", "No tijdMetenActivityClass set!");
		return mTijdMetenActivityClass;
	}


	/**
	 * Set an EventRegistration in the preferences so it can be retrieved later
	 */
	public void setUserEventRegistration(AccountStatusModel.EventRegistrationSummary eventRegistration){

		SharedPreferences settings = getSharedPreferences("General", 0);
		SharedPreferences.Editor editor = settings.edit();

		// eventRegistration must not be null. A null StartNumber removes that key, so
		// getUserEventRegistration then returns null.
		editor.putString("EventUser_StartNumber", eventRegistration.StartNumber);
		editor.putBoolean("EventUser_IsValidated", eventRegistration.IsValidated);
		editor.putInt("EventUser_RaceId", eventRegistration.RaceId);
		editor.putBoolean("EventUser_GpsApproved", eventRegistration.GpsTrackingIsApproved);

		editor.commit();
	}


	/**
	 * You may get NULL (back)
	 * @return null when:
	 * 		 - There isn't an EventRegistraition saved in the preferences
	 * 		 - RaceID == 0
	 * 		 - StartNumber == Null
	 */
	@Nullable
	public AccountStatusModel.EventRegistrationSummary getUserEventRegistration(){

		AccountStatusModel.EventRegistrationSummary er = new AccountStatusModel().new EventRegistrationSummary();
		er.StartNumber = getSharedPreferences("General", 0).getString("EventUser_StartNumber", null);
		er.IsValidated = getSharedPreferences("General", 0).getBoolean("EventUser_IsValidated", true);
		er.RaceId = getSharedPreferences("General", 0).getInt("EventUser_RaceId", 0);
		er.GpsTrackingIsApproved = getSharedPreferences("General", 0).getBoolean("EventUser_GpsApproved", false);

		// A stored registration counts only if it has both a non-zero RaceId and a StartNumber. If
		// the keys are missing, IsValidated defaults to true and GpsTrackingIsApproved to false.
		if ((er.RaceId == 0) || (er.StartNumber == null))
			return null;

		return er;
	}


//--------------------------------------------
    //Store a phone provided location
    public void saveLatLngToSettings(LatLng latLng){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Each coordinate goes through its own editor and apply(), so the pair is not written
        // atomically. A reader in between can see the new latitude with the old longitude.
        sp.edit().putLong("app_last_location_lat", Double.doubleToLongBits(latLng.latitude)).apply();
        sp.edit().putLong("app_last_location_lng", Double.doubleToLongBits(latLng.longitude)).apply();
    }
//--------------------------------------------

    /**
     * Returns phone provided location (if any)
     */
    public LatLng getLatLngFromSettings(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        //the coordinates are stored as the bits of the doubles
        return new LatLng(Double.longBitsToDouble(sp.getLong("app_last_location_lat", (long) 0)), Double.longBitsToDouble(sp.getLong("app_last_location_lng", (long) 0)));
    }

}
