/*
 * Keeps the user's app settings in memory fields and mirrors them in the default SharedPreferences
 * of the static app. ensureReadSettings loads every stored value once, guarded by _settingsRead,
 * and invalidateSettings clears that guard so the next call reloads. Most setters load first,
 * assign one field and then call saveSettings, which writes a fixed set of fields at once. The
 * unit, pace, audio coach, live tracking, auto pause, interval and locale setters instead write
 * only their own key. Plain getters such as getLeeftijd return the field without loading, so they
 * show stored values only after some earlier call has triggered ensureReadSettings.
 */
package nl.jalnedex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

public class BaseAppSettings {
	private static final String TAG = BaseAppSettings.class.getName();

	/**
	 * These initial values hold only until the first ensureReadSettings replaces them with stored
	 * values or with its own defaults.
	 */
	private boolean _enableLiveTracking = false;
	private boolean _enableAudioCoach = true;
	private boolean _speedUnitIsMetric = true;
	private boolean _gpsTrackingIsNormal = true;
	private boolean _tempUnitIsCelsius = true;
	private boolean _snelheidInPace = false;
	private String _audioCoachActor = "paul";
	private String _audioCoachInterval = "1km";
	/**
	 * Set to true only at the very end of a successful load, so a load that throws part way is
	 * retried on the next call.
	 */
	private boolean _settingsRead = false;
	private boolean _hasPlusAccount = false;
	private boolean _enableAudioCoachOefeningSamenvatting = true;
	private boolean _audioCoachTotalen = false; 
	private boolean _audioCoachCalorieen = false;
	private boolean _audioCoachHardloopspel = false;
	private boolean _minimaleAudioCoaching = false;
	/**
	 * No initializer, so this is false until loaded. The load default is true only when the
	 * default activiteit is 2.
	 */
	private boolean _autoPauseEnabled;
	private Integer _leeftijd = null;
	private Float _lichaamsvetPercentage = null;
	private Integer _gewichtInKg = null;
	private Boolean _isMan = null;
	private Integer _lengteInCm = null;
	/**
	 * Zero means unset: getActiviteit then falls back to the resource default.
	 */
	private int _activiteit = 0;
	private String _defaultTheme = null;
	/**
	 * Only the exact string "gradient" changes what getRouteDisplay returns.
	 */
	public String _routeDisplay = "plain";
	/**
	 * A null zone bound means the zone is not configured, and getHartslagzone skips it.
	 */
	private Integer _hartslagzone1Lower = null;
	private Integer _hartslagzone2Lower = null;
	private Integer _hartslagzone3Lower = null;
	private Integer _hartslagzone4Lower = null;
	private Integer _hartslagzone5Lower = null;
	private Integer _maxHartslag = null;
	private String _pasFotoUrl = null;
	private Locale _locale;
	private String _locale_country;
	private String _locale_language;
	private int _currentMultiEventId;
	/**
	 * Static, so every instance shares the last application passed to the constructor, and all
	 * preference access goes through it.
	 */
	public static BaseApplication app;
	
	public BaseAppSettings(BaseApplication baseApplication) {
		app = baseApplication;
	}
	
	/**
	 * Metres in metric, as RunDataFormatter shows them, except "km" for activiteit 2 or
	 * application version 201. Imperial is always "mi".
	 */
	public String getDistanceUnit() {
		// Trace: activiteit 2 with metric gives "km"; activiteit 1 with another app version and
		// metric gives "m"; imperial gives "mi" on both branches.
		int activiteit = getActiviteit();
		if (activiteit != 2 && app.getApplicationVersion() != 201) {
			if (speedUnitIsMetric()) {
				return "m";
			}
			else {
				return "mi";
			}

		}
		else
		{
			if (speedUnitIsMetric()) {
				return "km";
			}
			else {
				return "mi";
			}
		}
	}

	/**
	 * Reads the field without ensureReadSettings, so this returns false until something has loaded
	 * the settings.
	 */
	public boolean getHasPlusAccountSetting() {
		return _hasPlusAccount;
	}

	public void setHasPlusAccountSetting(boolean hasPlusAccountSetting)
	{
		// Loading first matters because saveSettings writes every field; without it, unloaded
		// defaults would overwrite the stored values.
		ensureReadSettings();
		_hasPlusAccount = hasPlusAccountSetting;
		saveSettings();
	}

	public boolean getIsEnabledAudioCoachOefeningSamenvatting()
	{
		return _enableAudioCoachOefeningSamenvatting;
	}

	public boolean getIsEnabledAudioCoachTotalen()
	{
		return _audioCoachTotalen;
	}
	
	public boolean getIsMinimaleAudioCoaching()
	{
		return _minimaleAudioCoaching;
	}
	
	public boolean getIsEnabledAudioCoachCalorieen()
	{
		return _audioCoachCalorieen;
	}
	
	public boolean getIsEnabledAudioCoachHardloopspel()
	{
		return _audioCoachHardloopspel;
	}

	public int getCurrentEventId() {
		return _currentMultiEventId;
	}
	
	public void setDefaultTheme(String theme) {
		ensureReadSettings();
		_defaultTheme = theme;
		saveSettings();
	}

	public void setCurrentMultiEventId(int eventId)
	{
		ensureReadSettings();
		_currentMultiEventId = eventId;
		saveSettings();
	}
	
	public int getActiviteit() {
		// The default is not stored here, but saveSettings writes getActiviteit(), so the next
		// save stores the default as a string.
		if (_activiteit == 0) {
			return getDefaultActiviteit();
		}
		return _activiteit;
	}
	
	public void setActiviteit(int activiteit) {
		ensureReadSettings();
		_activiteit = activiteit;
		saveSettings();
	}
	
	public Integer getLeeftijd() {
		return _leeftijd;
	}
	
	/**
	 * The same load, assign and save order is used by every profile and zone setter below.
	 */
	public void setLeeftijd(Integer leeftijd) {
		ensureReadSettings();
		_leeftijd = leeftijd;
		saveSettings();
	}
	
	public Float getLichaamsvetPercentage() {
		return _lichaamsvetPercentage;
	}
	
	public void setLichaamsvetPercentage(Float percentage) {
		ensureReadSettings();
		_lichaamsvetPercentage = percentage;
		saveSettings();
	}
	
	public Integer getLengteInCm() {
		return _lengteInCm;
	}
	
	public String getGeneralSettingsKey()
	{
		return "General";
	}
	
	public void setLengteInCm(Integer lengte) {
		ensureReadSettings();
		_lengteInCm = lengte;
		saveSettings();
	}
	
	
	public Integer getGewichtInKg() {
		return _gewichtInKg;
	}
	
	public void setGewichtInKg(Integer gewicht) {
		ensureReadSettings();
		_gewichtInKg = gewicht;
		saveSettings();
	}

	public Boolean getIsMan() {
		return _isMan;
	}

	public void setIsMan(Boolean isMan) {
		ensureReadSettings();
		_isMan = isMan;
		saveSettings();
	}

	public Integer getHartslagzone1Lower() {
		return _hartslagzone1Lower;
	}
	
	public void setHartslagzone1Lower(Integer val) {
		ensureReadSettings();
		_hartslagzone1Lower = val;
		saveSettings();
	}
	
	public Integer getHartslagzone2Lower() {
		return _hartslagzone2Lower;
	}
	
	public void setHartslagzone2Lower(Integer val) {
		ensureReadSettings();
		_hartslagzone2Lower = val;
		saveSettings();
	}
	
	public Integer getHartslagzone3Lower() {
		return _hartslagzone3Lower;
	}
	
	public void setHartslagzone3Lower(Integer val) {
		ensureReadSettings();
		_hartslagzone3Lower = val;
		saveSettings();
	}
	
	public Integer getHartslagzone4Lower() {
		return _hartslagzone4Lower;
	}
	
	public void setHartslagzone4Lower(Integer val) {
		ensureReadSettings();
		_hartslagzone4Lower = val;
		saveSettings();
	}
	
	public Integer getHartslagzone5Lower() {
		return _hartslagzone5Lower;
	}
	
	public void setHartslagzone5Lower(Integer val) {
		ensureReadSettings();
		_hartslagzone5Lower = val;
		saveSettings();
	}
	
	public Integer getMaxHartslag() {
		return _maxHartslag;
	}
	
	public void setMaxHartslag(Integer val) {
		ensureReadSettings();
		_maxHartslag = val;
		saveSettings();
	}

	public String getPasFotoUrl() {
		return _pasFotoUrl;
	}

	public void setPasFotoUrl(String pasFotoUrl) {
		ensureReadSettings();
		_pasFotoUrl = pasFotoUrl;
		saveSettings();
	}
	
	public Integer getHartslagzone(Integer hartslag)
	{
		// Null, zero or a negative rate gives no zone at all.
		if (hartslag == null || hartslag <= 0) {
			return null;
		}
		
		// Bounds are checked from zone 5 downward, and a rate must be strictly above a bound. With
		// bounds 100, 120, 140, 160 and 180, a rate of 150 gives 3 and a rate of 140 gives 2. A
		// null bound is skipped.
		if (getHartslagzone5Lower() != null && hartslag > getHartslagzone5Lower()) {
			return 5;
		}
		else if (getHartslagzone4Lower() != null && hartslag > getHartslagzone4Lower()) {
			return 4;
		}
		else if (getHartslagzone3Lower() != null && hartslag > getHartslagzone3Lower()) {
			return 3;
		}
		else if (getHartslagzone2Lower() != null && hartslag > getHartslagzone2Lower()) {
			return 2;
		}
		else if (getHartslagzone1Lower() != null && hartslag > getHartslagzone1Lower()) {
			return 1;
		}
		else if (hartslag > 40) {
			// Gewoon voor het geval dat men het vergeten is aan te zetten maar wel een hartslag heeft
			//  zodat iig iets wordt bereikt
			return 0;
		}
		// Reached when no configured bound is exceeded and the rate is 40 or below. Example: with
		// no zones set, 50 gives 0 and 30 gives null.
		return null;
	}

	public int getRouteDisplay() {
		// Any value other than "gradient", including "plain", gives 0.
		int type = 0;
		if (_routeDisplay.equals("gradient")) {
			type = 1;
		}
		return type;
	}

	public int getPreferenceErrorCorrectionLevel() {
		// Read straight from the preferences on each call, not cached in a field.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String level = prefs.getString("errorCorrectionLevel", "normal");
		int res;
		// Maps "off" to 0, "normal" to 2 and "high" to 4; any other stored string gives 5.
		if (level.equals("off")) {
			res = 0;
		}
		else if (level.equals("normal")) {
			res = 0x2;
		}
		else if (level.equals("high")) {
			res = 0x4;
		}
		else {
			res = 0x5;
		}
		return res;
	}
	
	private boolean getEnableLiveTrackingSetting() {
		// The default false applies only when the key was never written.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		return settings.getBoolean("enableLiveTracking", false);
	}
	
	private void setEnableLiveTrackingSetting(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enableLiveTracking", value);
		// commit writes synchronously, so the stored key matches before the field is updated.
		editor.commit();
		
		_enableLiveTracking = value;
	}
	
	private boolean getEnableAudioCoachSetting() {
		boolean setting;
		// Only the default for an absent key depends on the package name: false in packages whose
		// name contains that string, true elsewhere.
		if(app.getBaseContext().getPackageName().contains("nl.jalnedex.projectx.events"))
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			setting = settings.getBoolean("enableAudioCoaching", false);
		}
		else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			setting = settings.getBoolean("enableAudioCoaching", true);
		}
		return setting;
	}
	
	private void setEnableAudioCoachSetting(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enableAudioCoaching", value);
		editor.commit();
		
		_enableAudioCoach = value;
	}
	
	private void setEnableAutoPauseSetting(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enableAutoPause", value);
		editor.commit();
		
		_autoPauseEnabled = value;
	}

	private void setSpeedUnitIsMetricSetting(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as a string so that ensureReadSettings can compare it with "metric"; any other
		// stored string loads as imperial.
		editor.putString("speedUnit", value ? "metric" : "imperial");
		editor.commit();
		_speedUnitIsMetric = value;
	}
	private void setTempUnitIsCelsiusSetting(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = settings.edit();
		// Read back by comparing with "celsius", so any other value loads as Fahrenheit.
		editor.putString("tempUnit", value ? "celsius" : "fahrenheit");
		editor.commit();
		_tempUnitIsCelsius = value;
	}
	private void setSpeedOrPace(boolean bValue)
	{
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    SharedPreferences.Editor editor = settings.edit();
	    // ensureReadSettings treats only "pace" as true.
	    editor.putString("generalSpeedUnit", bValue ? "pace" : "speed");
	    editor.commit();
	    _snelheidInPace = bValue;
	}
	public void setLocale(Locale locale)
	{
		Log.d(TAG, "setLocale " + locale.toString());
		if(locale.equals(_locale))
		{
		}
		// Assigned without ensureReadSettings. apply updates the in-memory preferences at once, so
		// a later first load reads back this same language and country.
		_locale = locale;
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putString("settingsLocaleLanguage", locale.getLanguage());
	    editor.putString("settingsLocaleCountry", locale.getCountry());
	    // apply, unlike the commit used elsewhere, writes to disk asynchronously.
	    editor.apply();
	}
	public Locale getLocale()
	{
		ensureReadSettings();
		// Loads first, so the result is never the unset field. Without stored values the load
		// builds the locale from "en" and "US".
		return _locale;
	}
	public int getDefaultActiviteit() {
		// The resource string must parse as an int; Integer.parseInt throws NumberFormatException
		// otherwise. It is reread on every call.
		return Integer.parseInt(app.getResources().getString(R.string.default_activiteit));
	}
	public boolean showSnelheidInPace()
	{
		ensureReadSettings();
		return _snelheidInPace;
	}
	public boolean speedUnitIsMetric()
	{
		ensureReadSettings();
		return _speedUnitIsMetric;
	}
	public boolean gpsTrackingIsNormal()
	{
		ensureReadSettings();
		return _gpsTrackingIsNormal;
	}
	
	public boolean tempUnitIsCelsius()
	{
		ensureReadSettings();
		return _tempUnitIsCelsius;
	}

	public boolean enableLiveTracking() {
		ensureReadSettings();
		return _enableLiveTracking;
	}

	public void enableLiveTracking(boolean value, boolean saveSetting) {
		// With saveSetting false only memory changes. A reload after invalidateSettings, or a
		// first load that has not yet happened, replaces it with the stored value.
		_enableLiveTracking = value;
		if (saveSetting) {
			setEnableLiveTrackingSetting(value);
		}
	}
	
	/**
	 * With a nonzero config event id, coaching also requires the locale language to be "nl" or
	 * "en".
	 */
	public boolean enableAudioCoach() {
		ensureReadSettings();
		boolean enabled;
		// A zero config_event_id uses the stored flag alone. Otherwise the flag must be set and
		// the locale language must be "nl" or "en", so "de" turns coaching off.
		if (app.getResources().getInteger(R.integer.config_event_id) == 0) {
			enabled = _enableAudioCoach;
		}
		else
		{
			enabled = _enableAudioCoach && (_locale.getLanguage().equals(new Locale("nl").getLanguage()) || _locale.getLanguage().equals(new Locale("en").getLanguage()));
        }
		return enabled;
	}
	public void enableAudioCoach(boolean value) {
		// setEnableAudioCoachSetting assigns the field again after committing, so both paths leave
		// the same value.
		_enableAudioCoach = value;
		setEnableAudioCoachSetting(value);
	}
	
	public boolean enableAutoPause() {
		ensureReadSettings();
		return _autoPauseEnabled;
	}
	public void enableAutoPause(boolean value) {
		_autoPauseEnabled = value;
		setEnableAutoPauseSetting(value);
	}


	public void speedUnitIsMetric(boolean val) {
		// Writes the key and the field directly, without loading first. A later first load reads
		// the committed value back, so the two agree.
		setSpeedUnitIsMetricSetting(val);
	}
	
	public void tempUnitIsCelsius(boolean val) {
		setTempUnitIsCelsiusSetting(val);
	}
	public void snelheidInPace(boolean val)
	{
		_snelheidInPace = val;
		setSpeedOrPace(val);
	}
	
	public String getAudioCoachInterval() {
		ensureReadSettings();
		return _audioCoachInterval;
	}
	
	public void setAudioCoachInterval(String value) {
		// Compared with the in-memory value, which is still "1km" if settings were never loaded,
		// so an analytics event is sent only for an apparent change.
		if(value.equals(_audioCoachInterval) == false)
		{
			logPreferenceChanged("audioCoachingInterval", value);
		}
		_audioCoachInterval = value;
		
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("audioCoachingInterval", value);
	    editor.commit();
	}
	
	public String getAudioCoachActor() {
		// The voice "dolf" without a plus account is reset to "paul" and saved before it can be
		// chosen.
		if("dolf".equals(_audioCoachActor) && getHasPlusAccountSetting() == false)
		{
			_audioCoachActor = "paul";
			saveSettings();
		}
		
		String coach = "paul";
		// A zero config_event_id returns the chosen voice. Otherwise the locale decides: a locale
		// equal to Locale("nl") gives "paul" and any other gives "carrie".
		if (app.getResources().getInteger(R.integer.config_event_id) == 0) {
			coach = _audioCoachActor;
		}
		else
		{
			if(new Locale("nl").equals(getLocale()))
			{
				coach = "paul";
			}
			else
			{
				coach = "carrie";
			}
		}
		
		return coach;
	}

	public double getMaxReasonableSpeed() {
		// Delegates to the application, which decides the limit.
		return app.getMaxReasonableSpeed();
	}
	
	/**
	 * Kept in the default preferences, where the settings screen's sensor list stores it
	 * (bluetooth_sensor_key); saveSettings and ensureReadSettings never touch it.
	 */
	public String getBluetoothSensorAddress() {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    String address = settings.getString("BluetoothSensorLooptijden", null);
	    return address;
	}
	
	public String getSensorType() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    	// Defaults to "bluetooth" when no sensor type has been stored.
    	String res = settings.getString("SensorType", "bluetooth");
    	return res;
	}
	
	public void setBluetoothSensor(String address) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    // Written alone and committed at once; saveSettings never includes this key.
	    settings.edit().putString("BluetoothSensorLooptijden", address).commit();
	}
	
	/**
	 * Writes every field from memory, not from the stored values. The setters load the stored
	 * values first through ensureReadSettings, so every setter that calls this writes the whole set.
	 */
	public void saveSettings() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	    SharedPreferences.Editor editor = settings.edit();
	    // The audio coach, live tracking, unit, pace, actor, interval and locale keys are not
	    // written here; their own setters write them.
	    editor.putBoolean("hasPlusAccount", _hasPlusAccount);
	    editor.putBoolean("enableAudioCoachOefeningSamenvatting", _enableAudioCoachOefeningSamenvatting);
	    editor.putBoolean("enableAudioCoachTotalen", _audioCoachTotalen);
	    editor.putBoolean("enableAudioCoachCalorieen", _audioCoachCalorieen);
	    editor.putBoolean("enableAudioCoachHardloopspel", _audioCoachHardloopspel);
	    editor.putBoolean("minimaleAudioCoaching", _minimaleAudioCoaching);
	    editor.putBoolean("enableAutoPause", _autoPauseEnabled);
	    editor.putString("pasFotoUrl", _pasFotoUrl);
	    // Stored as a string because ensureReadSettings reads it back with getString and parseInt.
	    editor.putString("activiteit", "" + getActiviteit());
	    editor.putString("defaultTheme", _defaultTheme);
	    editor.putInt("multiEventId", _currentMultiEventId);

	    // A null Integer is skipped, so setting a value to null leaves any earlier stored number
	    // in place.
	    saveIntegerSetting(editor, "leeftijd", _leeftijd);
	    saveIntegerSetting(editor, "gewichtInKg", _gewichtInKg);
	    saveIntegerSetting(editor, "lengteInCm", _lengteInCm);

	    // Float and Boolean fields follow the same skip-on-null rule by hand.
	    if (_lichaamsvetPercentage != null) {
	    	editor.putFloat("lichaamsvetPercentage", _lichaamsvetPercentage);
	    }
	    if (_isMan != null) {
	    	editor.putBoolean("isMan", _isMan);
	    }

	    saveIntegerSetting(editor, "hartslagZone1Lower", _hartslagzone1Lower);
	    saveIntegerSetting(editor, "hartslagZone2Lower", _hartslagzone2Lower);
	    saveIntegerSetting(editor, "hartslagZone3Lower", _hartslagzone3Lower);
	    saveIntegerSetting(editor, "hartslagZone4Lower", _hartslagzone4Lower);
	    saveIntegerSetting(editor, "hartslagZone5Lower", _hartslagzone5Lower);
	    saveIntegerSetting(editor, "hartslagMax", _maxHartslag);

	    editor.putString("routeDisplay", _routeDisplay);
	    // commit writes synchronously, so a later read of the preferences sees the whole set.
	    editor.commit();
	}
	
	public void ensureReadSettings() {
		if (_settingsRead == false) {
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			// These private getters supply package-dependent or false defaults for keys that have
			// never been written.
			_enableAudioCoach = getEnableAudioCoachSetting();
			_enableLiveTracking = getEnableLiveTrackingSetting();
			_audioCoachActor = settings.getString("audioCoachingActor", "paul");
			_audioCoachInterval = settings.getString("audioCoachingInterval", "1km");
			_snelheidInPace = settings.getString("generalSpeedUnit", "speed").equals("pace");
			_speedUnitIsMetric = settings.getString("speedUnit", "metric").equals("metric");
			_gpsTrackingIsNormal = settings.getString("gpsTracking", "gpsNormal").equals("gpsNormal"); 
			_tempUnitIsCelsius = settings.getString("tempUnit", "celsius").equals("celsius");
			_pasFotoUrl = settings.getString("pasFotoUrl", null);
			_hasPlusAccount = settings.getBoolean("hasPlusAccount", false);
			_enableAudioCoachOefeningSamenvatting = settings.getBoolean("enableAudioCoachOefeningSamenvatting", true);
			_audioCoachTotalen = settings.getBoolean("enableAudioCoachTotalen", false);
			_audioCoachCalorieen = settings.getBoolean("enableAudioCoachCalorieen", false);
			_audioCoachHardloopspel = settings.getBoolean("enableAudioCoachHardloopspel", false);
			_minimaleAudioCoaching = settings.getBoolean("minimaleAudioCoaching", false);
			// When the key is absent, auto pause defaults to true exactly when the default
			// activiteit is 2.
			_autoPauseEnabled = settings.getBoolean("enableAutoPause", getDefaultActiviteit() == 2);
			// A stored non-numeric string would make parseInt throw here and leave _settingsRead
			// false.
			_activiteit = Integer.parseInt(settings.getString("activiteit", "" + getDefaultActiviteit()));
			_defaultTheme = settings.getString("defaultTheme", "");
			_currentMultiEventId = settings.getInt("multiEventId", 0);

			// Absent zone keys load as null, which getHartslagzone treats as an unconfigured zone.
			_hartslagzone1Lower = readIntegerSetting(settings, "hartslagZone1Lower");
			_hartslagzone2Lower = readIntegerSetting(settings, "hartslagZone2Lower");
			_hartslagzone3Lower = readIntegerSetting(settings, "hartslagZone3Lower");
			_hartslagzone4Lower = readIntegerSetting(settings, "hartslagZone4Lower");
			_hartslagzone5Lower = readIntegerSetting(settings, "hartslagZone5Lower");
			_maxHartslag = readIntegerSetting(settings, "hartslagMax");

			_locale_language = settings.getString("settingsLocaleLanguage", "en");
			_locale_country = settings.getString("settingsLocaleCountry", "US");
			
			// An empty country string gives a language-only locale, for example "nl" instead of
			// "nl" with country "NL".
			if(StringUtil.isNotNullOrEmpty(_locale_country))
			{
				_locale = new Locale(_locale_language, _locale_country);
			}
			else
			{
				_locale = new Locale(_locale_language);
			}

			// Height, weight, age and body fat stay null while their key is absent. A stored 0 is
			// replaced with 180, 70, 30 or 15.
			if(settings.contains("lengteInCm")) {
				_lengteInCm = settings.getInt("lengteInCm", 180);
				if (_lengteInCm == 0) {
					_lengteInCm = 180;
				}
			}

			if(settings.contains("gewichtInKg")) {
				_gewichtInKg = settings.getInt("gewichtInKg", 70);
				if (_gewichtInKg == 0) {
					_gewichtInKg = 70;
				}
			}

			if(settings.contains("leeftijd")) {
				_leeftijd = settings.getInt("leeftijd", 30);
				if (_leeftijd == 0) {
					_leeftijd = 30;
				}
			}

			if(settings.contains("lichaamsvetPercentage")) {
				_lichaamsvetPercentage = settings.getFloat("lichaamsvetPercentage", 15);
				if (_lichaamsvetPercentage == 0) {
					_lichaamsvetPercentage = (float)15.0;
				}
			}
			// Stays null when never stored, so callers can tell "unknown" from false.
			if(settings.contains("isMan")) {
				_isMan = settings.getBoolean("isMan",  true);
			}
			
			// Without the key, the field keeps its in-memory value, "plain" unless set before.
			if (settings.contains("routeDisplay")) {
				_routeDisplay = settings.getString("routeDisplay", "plain");
			}
			
			// Migrate the old boolean error correction setting to the new error correction level preference
			if (!settings.contains("errorCorrectionLevel") && settings.contains("enableErrorCorrection")) {
				SharedPreferences.Editor editor = settings.edit();
				// Only a stored true maps to "normal"; false maps to "off". The old key is left in
				// place, but once errorCorrectionLevel exists this branch no longer runs.
				if (settings.getBoolean("enableErrorCorrection", false)) {
					editor.putString("errorCorrectionLevel", "normal");
				}
				else {
					editor.putString("errorCorrectionLevel", "off");					
				}
				editor.commit();
			}

			// Reset a high error correction level to normal
			if (settings.contains("errorCorrectionLevel")) {
				// This runs on every first load, so a stored "high" never survives a reload and
				// getPreferenceErrorCorrectionLevel returns 4 only until the next one.
				String errCorr = settings.getString("errorCorrectionLevel", "normal");
				if(errCorr.equals("high")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("errorCorrectionLevel", "normal");
					editor.commit();
					Log.i("AppSettings", "Changed error correction level from high to normal");
				}
			}
			
			// Set only after all fields are filled, so a partly loaded state is never marked as
			// read.
			_settingsRead = true;
		}
	}
	/**
	 * Static and stateless: maps four keys to event prefixes and ignores any other key. Example:
	 * key "audioCoachingInterval" with value "1km" sends "audiocoaching_interval_1km".
	 */
	public static void logPreferenceChanged(String key, String value)
	{
		String actionName = null;
		if("enableAudioCoachCalorieen".equals(key))
		{
			actionName = "audiocoaching_caloriecoaching_";
		}
		if("enableAudioCoachHardloopspel".equals(key))
		{
			actionName = "audiocoaching_tegelcoaching_";
		}
		if("audioCoachingActor".equals(key))
		{
			actionName = "audiocoaching_voice_";
		}
		if("audioCoachingInterval".equals(key))
		{
			actionName = "audiocoaching_interval_";
		}

		if(actionName != null)
		{
			AnalyticsWrapper.sendEvent("ui_action", "setting_changed", actionName + value);
		}
		
	}
	/**
	 * Skipping null lets profile fields that were never entered stay absent in the preferences.
	 */
	private void saveIntegerSetting(SharedPreferences.Editor editor, String settingName, Integer value) {
		if (value != null) {
			editor.putInt(settingName, value);
		}
	}
	private Integer readIntegerSetting(SharedPreferences settings, String settingName) {
		Integer r;
		// contains is checked first because getInt cannot signal a missing key; the fallback 0 is
		// therefore never returned.
		if(settings.contains(settingName)) {
			r = settings.getInt(settingName, 0);
		}
		else
		{
			r = null;
		}
		return r;
	}
	public void invalidateSettings() {
		// Fields keep their values until the next ensureReadSettings reloads them. Plain getters
		// called in between still return the old values.
		_settingsRead = false;
	}


}
