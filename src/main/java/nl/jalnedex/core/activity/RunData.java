/*
 * Holds the state of one activity being recorded: start, pause and stop timestamps, total pause
 * seconds, distance, speed, heart-rate and cadence figures, and per-run counters that are kept
 * between calls. start(), pauze() and stop() move between three states over isRunning and
 * isStopped, where paused means neither flag is set. start() calls reset() for a fresh run, and
 * reset() itself calls stop() before clearing everything. addDataPoint() passes each strictly
 * newer point to DataPointSafe and the interval calculator and, depending on the error-correction
 * level, recomputes distance from a simplified track.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.app.Installation;
import nl.jalnedex.core.bluetooth.BluetoothSmartSensorManager;
import nl.jalnedex.core.bluetooth.Sensor;
import nl.jalnedex.core.bluetooth.SensorManager;
import nl.jalnedex.core.gis.PolylineSimplifier;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.core.gis.correction.DouglasPeuckerHybrid;
import nl.jalnedex.core.gis.correction.Heuristics;
import nl.jalnedex.core.sensors.stepcounters.StepCounterManager;

public class RunData {

	/**
	 * Static so the static helpers calculatePaceFromSpeed and getKcalFormatted can reach settings
	 * and strings; each new RunData overwrites it, and those helpers throw a NullPointerException
	 * if no instance was ever constructed.
	 */
	private static BaseApplication app;
	final Random random = new Random();
	/**
	 * Together with isStopped this gives three states: running (isRunning true), paused (both
	 * false) and stopped (isStopped true); see isPaused().
	 */
	private boolean isRunning = false;
	public boolean isStopped = true;
	/**
	 * Set only when a pause opens and not cleared on resume; getRunningTime() uses it only while
	 * not running.
	 */
	public Date startTimePauze;
	Date startTimeStop;
	Date startTimeRun;

	long startTime = 0;
	/**
	 * Total paused seconds, subtracted from wall-clock time in getRunningTime(); each pause adds
	 * whole seconds, dropping its millisecond remainder.
	 */
	long pauzeTime = 0;
	/**
	 * Meters; set from outside through setDistance/increaseDistance, and overwritten in
	 * addDataPoint() from the simplified track at error-correction level 2 or higher.
	 */
	float distance = 0;
	double speed = 0;

	Inschrijving inschrijving = null;
	/**
	 * When above zero, getRunningTime() returns this instead of computing from timestamps.
	 */
	public int runningSecondsOverwrite = 0;
	public int oefeningCorrectieOffsetTime = 0;
	public boolean isAutoPause = false;
	public boolean shouldRefreshInschrijving;

	public String userComments;

	public int lastCompletedKm = 0;

	public int lastBackupTimeInMinutes = 0;

	public Integer emiScore;
	
	public Integer uitrustingId;
	
	public int previousMinDistance = 0;
	public int previousKmDistance = 0;
	public int previousKmTijdInSecondes = 0;
	public int previousOefeningNumber = -1;
	public int previousWaypointAfstand = 0;
	public float previousMetingAfstandTotWaypoint = 1000;
	public int previousHeartBpm = 0;
	public int previousCadence = 0;
	public long previousLiveUpdateInSecondes = 0;
	public DataPoint previousLiveUpdatePoint = null;
	public boolean isTrainingVoltooid = false;
	public int previousKcalAudioCoach = 0;
	/**
	 * Filled by addHeartRate(); getAverageHeartRate() returns null until sum and count are both
	 * non-zero.
	 */
	private long averageHeartRateSum = 0;
	private long averageHeartRateCount = 0;
	private long averageCadenceSum = 0;
	private long averageCadenceCount = 0;

	// Hardloopspel
	public Integer currentHardloopspelTegelId = null;
	/**
	 * Keyed by tile id; reset() clears each entry's state but keeps the keys, while
	 * resetTegelState() empties the map.
	 */
	public final HashMap<Integer, HexagonState> hardloopspelTegelState = new HashMap<>();

	/**
	 * Builds the live-track, interval and step-counter helpers that the other methods use without
	 * null checks.
	 */
	public RunData(BaseApplication _app) {
		RunData.app = _app;
		this._liveTrackManager = new LiveTrackManager(_app);
		this.intervalCalculator = new IntervalCalculator(_app);
		this.stepCounter = new StepCounterManager(_app);
	}

	public String backupId;
	private LiveTrackManager _liveTrackManager;
	private final IntervalCalculator intervalCalculator;
	private final StepCounterManager stepCounter;

	/**
	 * Resumes when the activity is not stopped and a pause start exists: the pause length in whole
	 * seconds is added, so a pause from 10:00:00.000 to 10:02:30.900 adds 150. Otherwise reset()
	 * wipes the previous run, and sensors, step counter and live tracking start. Both branches end
	 * in the running state.
	 */
	public void start() {
		
		if (!isStopped && startTimePauze != null) {
			// dus pauze
			Date date = new Date();
			long diff = date.getTime() - startTimePauze.getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);

			pauzeTime +=  diffInSec;
			app.getAudioCoach().hervatTraining();
		}
		else {
			reset();
			app.getAudioCoach().resetState();

			if (!RunData.this.hasInschrijving() || !RunData.this.getInschrijving().hasOefeningen()) {
				app.getAudioCoach().startTraining();
			}

			app.startSensor();
			stepCounter.start();

			_liveTrackManager.startLiveTrack();
		}

		isAutoPause = false;
		isRunning = true;
		isStopped = false;
	}

	public void stop() {
		if (!isStopped) {
		}
		
		// This must run before isStopped is set, because isPaused() is false once the activity is
		// stopped and the pending pause time would be lost. A run that the watch starts before any
		// pause reads as paused with no pause start yet.
		if(isPaused() && startTimePauze != null) {
			Date date = new Date();
			long diff = date.getTime() - startTimePauze.getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);

			pauzeTime +=  diffInSec;
		}
		
		// isStopped is set before pauze(), so pauze() gives no auto-pause cue, and because
		// isPaused() is then false it sets startTimePauze to the stop moment, which freezes
		// getRunningTime() there.
		stepCounter.stop();
		
		isStopped = true;
		pauze();
	}
	
	public void unstop() {
		isStopped = false;
	}

	public void pauze() {
		pauze(false);
	}
	
	/**
	 * Pauzeert de training en de live track
	 */
	public void pauze(boolean isAutoPause) 
	{
		Log.i("RunData", "pauze called");
		// The audio cue is given only for automatic pauses of an activity that is not stopped.
		if (!isStopped && isAutoPause) {
			app.getAudioCoach().autopauzeTraining();
		}
		
		if (isRunning) {
			_liveTrackManager.pauseLiveTrack();
		}
		
		// Only a pause that is not already open records its start, so an auto-pause followed by a
		// manual pause keeps the earlier start and the whole interval is counted.
		if (!isPaused()) {
			startTimePauze = new Date();
		}

		isRunning = false;
		this.isAutoPause = isAutoPause;
	}
	
	
	/**
	 * Ends any run through stop(), which folds an open pause into pauzeTime before it is zeroed
	 * here. Then it draws a new backup id, returns every per-run counter to its starting value and
	 * sets startTimeRun to now, so running time counts from this call. It also clears stored
	 * points, interval and tile state, resets the location manager if present, and stops sensors
	 * and live tracking.
	 */
	public void reset() {
		stop();

		backupId = Installation.getRandomId();

		runningSecondsOverwrite = 0;
		oefeningCorrectieOffsetTime = 0;
		pauzeTime = 0;
		emiScore = null;
		uitrustingId = null;
		distance = 0;
		speed = 0;
		startTimeRun = new Date();
		userComments = null;
		
		previousMinDistance = 0;
		lastCompletedKm = 0;
		lastBackupTimeInMinutes = 0;
		previousMinDistance = 0;
		previousKmDistance = 0;
		previousKmTijdInSecondes = 0;
		previousOefeningNumber = -1;
		previousKcalAudioCoach = 0;
		isAutoPause = false;
		previousWaypointAfstand = 0;
		previousMetingAfstandTotWaypoint = 1000;
		previousLiveUpdateInSecondes = 0;
		previousLiveUpdatePoint = null;
		previousHeartBpm = 0;
		previousCadence = 0;
		averageCadenceSum = 0;
		averageCadenceCount = 0;
		this.intervalCalculator.clear();
		isTrainingVoltooid = false;
		averageHeartRateCount = 0;
		averageHeartRateSum = 0;

		Log.i("RunData", "reset called");

		DataPointSafe.reset();

		currentHardloopspelTegelId = null;
		for (HexagonState tegelState : hardloopspelTegelState.values()) {
			tegelState.clear();
		}

		if (app.getLocationManager() != null)
			app.getLocationManager().reset();

		app.stopSensor();
		
		_liveTrackManager.stopLiveTrack();
	}

	public void resetTegelState() {
		hardloopspelTegelState.clear();
	}

	public void resetInschrijving() {
		inschrijving = null;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean isStopped() {
		return isStopped;
	}
	
	/**
	 * A new instance (isRunning false, isStopped true) is stopped, not paused.
	 */
	public boolean isPaused() {
		return !isRunning && !isStopped;
	}

	public LiveTrackManager getLiveTrackManager() {
		return _liveTrackManager;
	}
	
	/**
	 * Rounds the mean to the nearest bpm: sum 452 over 3 readings is 150.67, returned as 151. Null
	 * is passed on to the kcal calculation.
	 */
	private Integer getAverageHeartRate() {
		if (averageHeartRateCount != 0 && averageHeartRateSum != 0) {
			return Math.round((float)averageHeartRateSum/averageHeartRateCount);
		}
		return null;
	}
	
	/**
	 * A point not strictly later than the latest stored one is dropped, so duplicate or
	 * out-of-order points reach neither the store nor the averages. Heart rate comes from the
	 * first available source: the sensor data set, then the handheld wrapper, then a random 100 to
	 * 199 bpm on an emulator. Without an enabled sensor manager, only the handheld wrapper is
	 * asked.
	 */
	public void addDataPoint(DataPoint dataPoint) {

		// Check of het punt nieuw is (op tijd), anders overslaan.
		if ((DataPointSafe.getLatestDataPoint() != null) && (dataPoint.tijdInSecondes <= DataPointSafe.getLatestDataPoint().tijdInSecondes))
		{
			return;
		}

		// Get heart rate if we need to
		if (app.getSensorManager() != null && app.getSensorManager().isEnabled()) {
			SensorManager sm = app.getSensorManager();
			Sensor.SensorDataSet dataset = sm.getSensorDataSet();

			if (dataset != null && dataset.isInitialized() && dataset.hasHeartRate())
				addHeartRate(dataPoint, dataset.getHeartRate().getValue());
			else if (app.getHandHeldWrapper().getHasHeartRate())
				addHeartRate(dataPoint, (int)app.getHandHeldWrapper().getHeartRate());
			else if(app.isEmulator())
				addHeartRate(dataPoint, 100 + random.nextInt(100));
			
			// Cadence is read only from a Bluetooth Smart manager; other managers leave
			// dataPoint.cadence as it was.
			if (sm instanceof BluetoothSmartSensorManager) {
				dataPoint.cadence = ((BluetoothSmartSensorManager)sm).getCadence();
				
				previousCadence = dataPoint.cadence;
				averageCadenceCount += previousCadence;
				averageCadenceSum++;
			}
		} else if (app.getHandHeldWrapper().getHasHeartRate())
			addHeartRate(dataPoint, (int)app.getHandHeldWrapper().getHeartRate());

		DataPointSafe.addDataPoint(dataPoint);

		intervalCalculator.updateIntervals(dataPoint);
		
		// At level 2 or higher, distance is recomputed from the whole track at list sizes 10, 20,
		// 30 and so on, using only points not flagged fake. Level 4 and up uses the hybrid
		// reduction plus heuristics; levels 2 and 3 use the plain simplifier.
		if (app.getSettings().getPreferenceErrorCorrectionLevel() >= 2){
			if (DataPointSafe.getListSize() % 10 == 0) {

				LinkedList<DataPoint> alldiry = DataPointSafe.getCopyOfDataPoints();
				LinkedList<DataPoint> realPoints = new LinkedList<>();
				
				for (DataPoint pnt: alldiry){
					if (pnt.isFake == false){
						realPoints.add(pnt);
					}
				}
				
				// An exception here leaves distance at its previous value.
				try {
					if (app.getSettings().getPreferenceErrorCorrectionLevel() >= 4) {
						distance = PolylineUtil.distance(Heuristics.applyHeuristics(PolylineUtil.sort(DouglasPeuckerHybrid.DouglasPeuckerReduction(realPoints))));
					} else {
						distance = PolylineUtil.distance(PolylineUtil.sort(PolylineSimplifier.DouglasPeuckerReduction(realPoints)));
					}
				} catch (Exception e) {
				}
			}
		}

		if (app.getSettings().getPreferenceErrorCorrectionLevel() >= 4){
			correctData();
		}
	}
	
	/**
	 * Every call counts once, so the average is per reading, not weighted by time.
	 */
	public void addHeartRate(DataPoint dataPoint, int heartRate) {
		dataPoint.hartslag = heartRate;
		previousHeartBpm = heartRate;
		averageHeartRateSum += previousHeartBpm;
		averageHeartRateCount++;
	}
	
	/**
	 * Takes the last six stored points, or fewer early on, and computes speed and acceleration
	 * between neighbours. It needs at least four points. When an acceleration above 10 is followed
	 * by one whose sum with it is under 5, or a single acceleration below -10 appears under the
	 * same sum rule, the case is only logged.
	 */
	@SuppressWarnings("unused")
	private void correctData() {
		LinkedList<DataPoint> alldiry = DataPointSafe.getCopyOfDataPoints();

		// With 8 stored points this gives 2, so the window holds indices 2 to 7.
		int startIndex = alldiry.size() - 1 - 5;
		LinkedList<DataPoint> dataList = new LinkedList<>();

		LinkedList<Double> accelerationList = new LinkedList<>();

		if (startIndex < 0) startIndex = 0;

		for (int i = startIndex; i < alldiry.size(); i++) {
			dataList.add(alldiry.get(i));
		}

		if (dataList.size() > 3) {

			double prevAcceleration = 0;
			
			int i = 0;
			int prevTime = 0;
			int prevDistance = 0;
			double prevSpeed = 0;
			double speed = 0;
			DataPoint prevPoint = null;
			
			for (DataPoint p : dataList) {
				if(i > 0){
					speed = ((double)(p.afstandInMeters - prevDistance)) / ((double)(p.tijdInSecondes - prevTime));
					double acc = (speed - prevSpeed)/((double) (p.tijdInSecondes - prevTime));
					accelerationList.add(acc);
					
					if (i > 1 && (prevAcceleration + acc) < 5 && (prevAcceleration > 10 || acc < -10)){
						Log.i("Suspect data point", prevAcceleration + " -> " + acc + " (Accuracy: " + prevPoint.accuracy + ")");
						// TODO: Uitzoeken wat hiermee te doen.
					}
					prevAcceleration = acc;
				}
				
				prevTime = (int)p.tijdInSecondes;
				prevDistance = p.afstandInMeters;
				prevSpeed = speed;
				prevPoint = p;
				i++;
			}
			accelerationList.removeFirst();
		}
	}

	/**
	 * Returns the intervalCalculator
	 */
	public IntervalCalculator getIntervalCalculator() {
		return this.intervalCalculator;
	}

	public boolean hasInschrijving() {
		return inschrijving != null;
	}

	public Inschrijving getInschrijving() {
		return inschrijving;
	}

	/**
	 * Null is ignored, so clearing goes through resetInschrijving(). Start times are cumulative
	 * durations: durations 300, 60 and 300 give start times 0, 300 and 360.
	 */
	public void setInschrijving(Inschrijving value) {

		if (value != null) {
			inschrijving = value;

			if (value.hasOefeningen()) {

				// Bereken alvast de starttijden
				int startTijd = 0;

				for (InschrijvingOefening oefening : value.Oefeningen) {
					oefening.StartTijdInSecondes = startTijd;
					startTijd += oefening.DuurInSecondes;
				}
			}

			shouldRefreshInschrijving = true;
		}
	}

	/**
	 * Returns a new current time when no run has been reset yet.
	 */
	public Date getStarttime() {
		if (startTimeRun == null) {
			return new Date();
		} else {
			return startTimeRun;
		}
	}

	/**
	 * Seconds since startTimeRun minus total pause seconds. While not running with a pause start,
	 * the clock stops at that start, so an open pause is excluded before it is added to pauzeTime.
	 * Start 10:00:00, 60 s of pause already added, now 10:10:00: 600 - 60 = 540.
	 */
	public long getRunningTime() {

		if (startTimeRun == null) {
			return 0;
		}
		
		if(runningSecondsOverwrite > 0) {
			return runningSecondsOverwrite;
		}

		Date dateNow = new Date();
		if(!isRunning && startTimePauze != null)
			dateNow = startTimePauze;

		long diff = dateNow.getTime() - startTimeRun.getTime();
		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);

		diffInSec -= pauzeTime;

		return diffInSec;
	}

	public int getDistance() {
		return (int) (distance);
	}

	public float getAverageSpeed()
	{
		return calculateSpeed(distance, getRunningTime());
	}
	
	public int getHeartBpm() {
		
		return previousHeartBpm;
	}
	
	/**
	 * 1 m/s is 3.6 km/h, so 5000 m in 1500 s gives 12.0.
	 */
	public static float calculateSpeed(float distance, float timeInSecs) {
		if ((distance == 0) || (timeInSecs == 0))
		{
			return 0;
		}
		return distance / timeInSecs * 3.6f;
	}
	
	/**
	 * Seconds per kilometer: 5000 m in 1500 s gives 300.
	 */
	public static float calculatePace(float meters, float seconds)
	{
		float kilometers = meters / 1000f;
		
		if ((meters == 0) || (seconds == 0))
		{
			return 0f;
		}
		
		return seconds / kilometers;
	}
	
	/**
	 * 12 km/h is 3.333 m/s, so 1000 m takes 300 s, giving 300 s/km, or about 482.8 s per mile when
	 * the unit is not metric.
	 */
	public static float calculatePaceFromSpeed(float kmph)
	{
		if (kmph == 0)
		{
			return 0f;
		}
		
		float metersPerSecond = kmph / 3.6f;
		
		float timeForOneMinute = 1000 / metersPerSecond;
		
		float returnMetricValue = calculatePace(1000f, timeForOneMinute);
		
		if (!app.getSettings().speedUnitIsMetric())
		{
			// Omrekenen zodat een pace in sec/mile uitkomt
			return returnMetricValue * 1.60934f;
		}
		
		// Pace in sec/km
		return returnMetricValue;
	}
	
	/**
	 * Seconds to cover the meters at the speed in km/h: 5000 m at 12 km/h is 5/12 h, or 1500 s.
	 */
	public static float calculateTimeFromDistanceAndSpeed(float meter, float speed)
	{
		if ((meter == 0) || (speed == 0))
		{
			return 0f;
		}
		
		return meter / 1000f / speed * 3600f;
	}
	
	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
	/**
	 * Returns 0 until both running time and distance are non-zero. The average speed is used, not
	 * the current one.
	 */
	public int getKcal() {
		
		long tijd = getRunningTime();
		int afstandInMeters = getDistance();
		
		if (tijd == 0 || afstandInMeters == 0)
		{
			return 0;
		}
		
		BaseAppSettings settings = app.getSettings();
		
		// The average heart rate may be null, and the calculator receives the average speed, not
		// the current one.
		int kcal = KcalCalculator.CalculateKcal(
				settings.getActiviteit(),
				getAverageSpeed(),
				(int) getRunningTime(),
				getAverageHeartRate(),
				settings.getIsMan(),
				settings.getLeeftijd(),
				settings.getGewichtInKg(),
				settings.getLichaamsvetPercentage(),
				settings.getLengteInCm());
		
		return kcal;
		
	}
	
	public static String getKcalFormatted(int kcal) {
		
		return kcal + " " + app.getString(R.string.kcal_abbr);		
	}

	public float speed(float distance, float timeInSecs) {
		return distance / timeInSecs * 3.6f;
	}

	public void getAverageAltitude() {
	}

	/**
	 * Applies only to two fixed user names, compared case-insensitively. Each message is stamped
	 * with the running time and appended without a separator, so "t=120: a" then "t=130: b" become
	 * "t=120: at=130: b".
	 */
	public void appendDebugLogToComments(String comments) {

		// Alleen voor de debug-gebruikers
		if ("debuguser1".equalsIgnoreCase(app.getUserName()) || "debuguser2".equalsIgnoreCase(app.getUserName())) {
			String message = "t=" + getRunningTime() + ": " + comments;

			if (userComments == null) {
				userComments = message;
			} else {
				userComments += message;
			}
		}
	}

	/**
	 * Zero or a negative value turns the override off, and getRunningTime() computes from
	 * timestamps again.
	 */
	public void setRunningTime(int tijdInSeconds) {
		this.runningSecondsOverwrite = tijdInSeconds;
	}
	

	public void setDistance(float afstandInMeters) {
		this.distance = afstandInMeters;
	}

	/**
	 * A later recomputation in addDataPoint() at error-correction level 2 or higher replaces the
	 * summed value.
	 */
	public void increaseDistance(float afstandInMeters) {
		this.distance += afstandInMeters;
	}
	
	public String getBackupId() {
		return backupId;
	}
}
