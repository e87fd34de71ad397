/*
 * Runs the screen state of a timed, GPS-tracked activity and drives it with a one-second update
 * loop. getInstance offers a lazily created shared instance; after attach sets the context and
 * application, create() registers it as location listener, starts GPS tracking and posts the tick
 * task. Each tick reads the application's RunData, refreshes the bound ActivityDataViewModel,
 * schedules backups by elapsed minutes and adds fake data points when real points stall. Lazily
 * built commands run start, stop, pause, reset and GPS-confirm dialogs, which change RunData and
 * the state and paused-state pair. pause, resume and destroy manage the headset receiver and end
 * the loop, and location callbacks are passed on to ActivitySubscriptionManager.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import de.greenrobot.event.EventBus;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.audio.HeadSetBroadCastReceiver;
import nl.jalnedex.core.bluetooth.Sensor;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.core.wear.HandHeldService;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.util.MathUtils;

public class ActivityViewModel extends BaseViewModel implements LocationUpdateListener {
    /**
     * Main states stored in mDataViewModel; updateGpsSignal, the commands and the dialogs choose
     * among these four values.
     */
    public static final int STATE_NO_GPS_SIGNAL = 2;
    public static final int STATE_GPS_DISABLED = 1;
    public static final int STATE_STARTED = 3;
    public static final int STATE_STOPPED = 4;

    /**
     * Paused sub-state, kept apart from the main state, so a run can be STATE_STOPPED and
     * PAUSED_STATE_AUTO_PAUSED at once, as doPause sets.
     */
    public static final int PAUSED_STATE_NOT_PAUSED = 1;
    public static final int PAUSED_STATE_PAUSED = 2;
    public static final int PAUSED_STATE_AUTO_PAUSED = 3;

    private static final String TAG = "ActivityViewModel";
    /**
     * Shared instance made on first call to getInstance.
     */
    private static ActivityViewModel instance;
    /**
     * When true, updateGpsSignal skips the no-signal branch, so a start the user confirmed with
     * weak or no GPS is not shown as searching again; only the two confirm dialogs set it, and
     * nothing in this class sets it back to false.
     */
    public boolean _overwriteGpsSearch = false;
    public TijdBackupManager backupManager;
    protected HeadSetBroadCastReceiver headsetReceiver;
    protected Activity mParentActivity;
    /**
     * Start delay in seconds; startTijd uses it once and sets it back to 0 right after scheduling.
     */
    public int delayedStartTime;
    public Handler mStartHandler = new Handler();
    /**
     * Posted by startTijd when a delay is set; it stops the service started at scheduling time and
     * calls startTijd again, which now sees delayedStartTime 0, starts RunData and starts the
     * service afresh.
     */
    public Runnable mStartDelayedTask = new Runnable() {

        @Override
        public void run() {
            stopForegroundService();
            startTijd();
        }
    };
    protected Handler mHandler = new Handler();
    /**
     * Tick task: runs about once a second while not destroyed and rebuilds every displayed value
     * from RunData.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            RunData runData = mApp.getRunData();
            updateGpsSignal();

            // Minutes use integer division, so 125 running seconds give 2 minutes.
            long runningSeconds = runData.getRunningTime();
            long minutes = runningSeconds / 60;

            // Whole kilometres rounded down, so 2450 metres give km 2.
            int km = (int) Math.floor(runData.getDistance() / 1000.0f);

            ActivitySubscriptionManager.getInstance().notifyUpdateDisplay();

            // Emulator moet steeds testlocaties nabootsen uit de simulator
            if (mApp.isEmulator() && mApp.getLocationManager() != null) {
                mApp.getLocationManager().pushTestLocation();
            }

            // Kijk of er een backup moet worden gemaakt
            if (shouldCreateBackup(minutes, runData.lastBackupTimeInMinutes)) {
                // Store the minute of this backup so the next interval in shouldCreateBackup is
                // measured from here.
                runData.lastBackupTimeInMinutes = (int) minutes;
                mApp.getBackupManager().createBackupInBackground();
            }

            // lastCompletedKm only moves upward, so a distance that drops slightly never lowers
            // it.
            if (km > runData.lastCompletedKm) {
                runData.lastCompletedKm = km;
            }

            updateDataViewModel();

            getTimerTickCommand().InvokeCommand(null);

            if (runData.isRunning()) {
                DataPoint prevPoint = DataPointSafe.getLatestDataPoint();
                // A fake point is needed when there is no point yet, the last one was already
                // fake, or the last real point is more than 5 s old; with a point at 40 s and
                // running time 46, 40 + 5 = 45 < 46, so a fake point is made.
                boolean needsFakePoint = prevPoint == null || prevPoint.isFake || prevPoint.tijdInSecondes + 5.0f < runData.getRunningTime();

                if (prevPoint == null) {
                    // Placeholder at position 0,0 with the current running time, so the fake point
                    // below has values to copy when no point exists yet.
                    prevPoint = new DataPoint(0, 0, 0, 100, runData.getRunningTime(), 0, 0);
                }

                if (needsFakePoint) {
                    // The fake point repeats the previous point's position, altitude, distance and
                    // speed but carries the current running time.
                    DataPoint fakePoint = new DataPoint(prevPoint.latitude, prevPoint.longitude, prevPoint.altitude, 100, runData.getRunningTime(), prevPoint.afstandInMeters, prevPoint.speed);
                    fakePoint.isFake = true;
                    // Intervals always see the fake point, whether or not it is stored below.
                    runData.getIntervalCalculator().updateIntervals(fakePoint);

                    if (mApp.getSensorManager() != null && mApp.getSensorManager().isEnabled()) {
                        Sensor.SensorDataSet sensorData = mApp.getSensorManager().getSensorDataSet();

                        if (sensorData != null && sensorData.isInitialized()) {
                            if (sensorData.hasHeartRate()) {
                                // The fake point is only stored in RunData when an enabled,
                                // initialized sensor reports heart rate.
                                runData.addDataPoint(fakePoint);
                            }
                        }
                    }
                }
            }

            // Rescheduling by uptime keeps the loop going; destroy sets mIisDestroyed and removes
            // the callback, so this ends it.
            if (!mIisDestroyed) {
                mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            }
        }
    };
    /**
     * Data model the screen binds to; every setter call here pushes a value to it.
     */
    public ActivityDataViewModel mDataViewModel = new ActivityDataViewModel();
    /**
     * Set once the first GPS fix arrives in the no-signal state; afterwards updateGpsSignal no
     * longer returns to STATE_NO_GPS_SIGNAL.
     */
    private boolean mHasReceivedGPSAtLeastOnce = false;
    private Command mStartCommand;
    private Command mStopCommand;
    private Command mPauseCommand;
    private Command mResetCommand;
    private Command mSearchGpsCommand;
    private Command mEnableGpsCommand;
    private Command mTimerTickCommand;
    /**
     * Stops the tick task from posting itself again once destroy has run.
     */
    private boolean mIisDestroyed;
    private Resources mResources;

    /**
     * A new model starts as searching for GPS and not paused until location data says otherwise.
     */
    public ActivityViewModel() {
        mDataViewModel.setState(STATE_NO_GPS_SIGNAL);
        mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
        mIisDestroyed = false;
    }

    /**
     * Double-checked lazy creation, so concurrent first calls build only one instance.
     */
    public static ActivityViewModel getInstance() {
        if (instance == null) {
            synchronized (ActivityViewModel.class) {
                if (instance == null) {
                    instance = new ActivityViewModel();
                }
            }
        }

        return instance;
    }

    public void setResources(Resources res) {
        mResources = res;
    }

    @Override
    public void attach(Activity activity) {
        super.attach(activity);
        mContext = activity;
        mApp = (BaseApplication) activity.getApplication();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mParentActivity = activity;
        mIisDestroyed = false;

        mResources = mContext.getResources();
    }

    /**
     * Service variant: sets context and application but leaves mParentActivity and the window
     * unchanged.
     */
    public void attach(Service service) {
        mContext = service;
        mApp = (BaseApplication) service.getApplication();

        mIisDestroyed = false;

        mResources = mContext.getResources();
    }

    /**
     * Needs attach first, because it uses mApp and mContext.
     */
    public void create() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadSetBroadCastReceiver();
        }

        // Removing before posting means a second create call still runs only one tick loop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);

        // GPS is set up before the listener is registered and tracking started, and tracking only
        // starts when the location service is enabled.
        mApp.initGpsTracking((ContextWrapper) mContext);

        if (mApp.getLocationManager() != null) {
            mApp.getLocationManager().registerListener(this);
            if (mApp.getLocationManager().isServiceEnabled()) {
                mApp.startGpsTracking((ContextWrapper) mContext);
            }
        }

        updateGpsSignal();

        backupManager = new TijdBackupManager(mApp);

        // GPS-disabled state is only shown for a stopped run on a real device; the emulator and
        // running sessions keep their state.
        if (mApp.getLocationManager() != null &&
                !mApp.getLocationManager().isServiceEnabled()
                && !mApp.isEmulator()
                && mApp.getRunData().isStopped()) {
            mDataViewModel.setState(STATE_GPS_DISABLED);
        }

        // Posts this model on the default EventBus so subscribers can pick it up.
        EventBus.getDefault().post(this);

        mIisDestroyed = false;
    }

    /**
     * GPS is only switched off when the run is neither running nor auto-paused, so a live run
     * keeps tracking while the screen is away.
     */
    public void pause() {
        if (mApp != null && !mApp.getRunData().isRunning() && !mApp.getRunData().isAutoPause) {
            mApp.stopGpsTracking();
            mApp.keepGpsOn = false;
            mApp.quickStartGpsInMainActivity = false;
        }

        ActivitySubscriptionManager.getInstance().notifyPause();

        // Unregistering a receiver that is not registered throws on Android; the exception is
        // ignored so pause can run in any order.
        try {
            mContext.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the startGpsTracking overload by the attached context type; an
     * IllegalArgumentException from it becomes an error dialog rather than a crash.
     */
    public void resume(BaseApplication app) {
        try {
            mApp = app;

            if (mContext instanceof Service)
                mApp.startGpsTracking((Service) mContext);
            else
                mApp.startGpsTracking((Activity) mContext);
        } catch (IllegalArgumentException ex) {
            DialogHelpers.showFoutMelding(mContext,
                    mResources.getString(R.string.activity_shared_gps_not_starting_dialog_title),
                    getString(R.string.activity_shared_gps_not_starting_dialog_message));
        }
        try {
            // Registers the headset receiver for headset plug broadcasts; failures are printed and
            // the resume still completes.
            mContext.registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mIisDestroyed = false;
    }

    /**
     * Ends the loop and the pending delayed start, and passes null in place of this listener to
     * the location manager.
     */
    public void destroy() {
        try {
            mContext.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }

        if (mApp != null && mApp.getLocationManager() != null) {
            mApp.getLocationManager().registerListener(null);
        }

        mStartHandler.removeCallbacks(mStartDelayedTask);
        mHandler.removeCallbacks(mUpdateTimeTask);

        mIisDestroyed = true;
    }

    /**
     * Checks run in order: GPS service off while stopped gives GPS_DISABLED; a weak signal
     * (strength 1 or less) while stopped without override gives NO_GPS_SIGNAL only if no fix ever
     * came, else the state is left as is; running or auto-paused gives STARTED; anything else
     * STOPPED. Nothing changes when there is no location manager.
     */
    public void updateGpsSignal() {
        ActivitySubscriptionManager.getInstance().notifyUpdateGpsSignal(mApp);

        if (mApp.getLocationManager() != null) {
            if (!mApp.getLocationManager().isServiceEnabled()
                    && mApp.getRunData().isStopped) {
                mDataViewModel.setState(STATE_GPS_DISABLED);
            } else if (!_overwriteGpsSearch && mApp.getLocationManager().getGpsStrength() <= 1
                    && mApp.getRunData().isStopped) {
                if (!mHasReceivedGPSAtLeastOnce) {
                    mDataViewModel.setState(STATE_NO_GPS_SIGNAL);
                }
            } else if (mApp.getRunData().isRunning() || mApp.getRunData().isAutoPause) {
                mDataViewModel.setState(STATE_STARTED);
            } else {
                mDataViewModel.setState(STATE_STOPPED);
            }
        }
    }

    public void startTijd() {
        // Missing GPS permission is requested, but the start below goes on without waiting for the
        // answer.
        PermissionsManager.resetAskingForPermissions();
        if (!PermissionsManager.hasGPSPermissions(mContext)) {
            PermissionsManager.requestGPSPermissions(mParentActivity);
        }

        if (delayedStartTime != 0) {
            // The delay is in seconds, so delayedStartTime 10 posts the task 10000 ms ahead;
            // clearing it makes the delayed call start right away.
            mStartHandler.postAtTime(mStartDelayedTask, SystemClock.uptimeMillis() + (delayedStartTime * 1000));
            delayedStartTime = 0;
        } else {
            mApp.getRunData().start();
            // State changes only on the immediate path; on the delayed path the state stays as it
            // was until the task fires.
            mDataViewModel.setState(STATE_STARTED);
            mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
            mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
        }

        // Runs on both paths, so with a delay the service starts now and the delayed task stops
        // and restarts it.
        startForegroundService();

        if (mApp.isEmulator()) {

        }
    }

    /**
     * Start from the watch: runs create first and starts RunData at once, with no permission
     * check, no delay and no foreground service.
     */
    public void startTijdFromWear() {
        create();
        mApp.getRunData().start();
        mDataViewModel.setState(ActivityViewModel.STATE_STARTED);
        mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
    }

    /**
     * The parent activity class goes into the intent as KEY_RETURN_ACTIVITY; the handheld service
     * for the watch is started along with it.
     */
    private void startForegroundService() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_RETURN_ACTIVITY", mParentActivity.getClass());
        intent.putExtras(bundle);
        intent.setClass(mContext, TrackActivityService.class);

        mContext.startService(intent);
        mContext.startService(new Intent(mContext, HandHeldService.class));
    }

    public void stopForegroundService() {
        mContext.stopService(new Intent(mContext, TrackActivityService.class));
    }

    /**
     * Confirm dialog for reset; only the positive button clears the run, cancel leaves it intact.
     */
    public void showTijdResetMelding(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.reset))
                .setMessage(getString(R.string.activity_shared_delete_recorded_activity_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        performHardResetWithoutWarning();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the backup id and discards that backup before RunData is reset, then clears route,
     * state and tracking service.
     */
    public void performHardResetWithoutWarning() {
        backupManager.discardBackup(mApp.getRunData().getBackupId());

        mApp.getRunData().reset();
        mApp.getRunData().resetTegelState();
        mApp.getRunData().resetInschrijving();

        removeRoute();

        mDataViewModel.setState(STATE_STOPPED);
        stopForegroundService();
    }

    /**
     * Same reset steps as performHardResetWithoutWarning, written inline, then opens
     * mainActivityClass with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void showTijdResetMelding(Context context, boolean goToMainActivity, final Class<?> mainActivityClass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.reset))
                .setMessage(getString(R.string.activity_shared_delete_recorded_activity_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        backupManager.discardBackup(mApp.getRunData().getBackupId());

                        mApp.getRunData().reset();
                        mApp.getRunData().resetTegelState();
                        mApp.getRunData().resetInschrijving();

                        removeRoute();

                        mDataViewModel.setState(STATE_STOPPED);
                        stopForegroundService();

                        dialog.dismiss();

                        Intent intent = new Intent(context, mainActivityClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks whether to start with weak GPS; yes sets the override so updateGpsSignal stops showing
     * the search state, then starts.
     */
    public void vraagAlsnogStartenMetSlechtOntvangst() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.activity_shared_gps_bad_dialog_title))
                .setMessage(getString(R.string.activity_shared_gps_bad_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.activity_shared_gps_bad_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                _overwriteGpsSearch = true;
                                startTijd();


                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.activity_shared_gps_bad_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        DialogHelpers.tryShowAlert(alert);
    }

    /**
     * Asks whether to start with GPS off; yes starts with the override set, the other button opens
     * the system location settings.
     */
    private void vraagAlsnogStartenZonderGpsOntvangst() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.activity_shared_gps_off_dialog_title))
                .setMessage(getString(R.string.activity_shared_gps_off_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.activity_shared_gps_off_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                _overwriteGpsSearch = true;
                                startTijd();

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.activity_shared_gps_off_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(myIntent);
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        DialogHelpers.tryShowAlert(alert);
    }

    public void removeRoute() {
        ActivitySubscriptionManager.getInstance().notifyRemoveRoute();
    }

    /**
     * Copies RunData into the view model on each tick; speed is shown as pace or as speed
     * according to the settings, and the unit label is one of four strings chosen by metric or
     * imperial and pace or speed.
     */
    protected void updateDataViewModel() {
        RunData runData = mApp.getRunData();

        mDataViewModel.setRunningTime(runData.getRunningTime());

        mDataViewModel.setDistance(RunDataFormatter.getFormattedDistance(runData.getDistance(), false));
        mDataViewModel.setNonFormattedDistanceInMeters(runData.getDistance());
        mDataViewModel.setDistanceUnit(mApp.getSettings().getDistanceUnit());
        mDataViewModel.setAvgSpeed(RunDataFormatter.getFormattedSpeed(runData.getAverageSpeed(), false, false));
        // Pace is worked out from the current speed and rounded to whole seconds before
        // formatting.
        mDataViewModel.setSpeed(mApp.getSettings().showSnelheidInPace() ?
                RunDataFormatter.secondesToDisplay(MathUtils.round(RunData.calculatePaceFromSpeed((float) runData.getSpeed())), false) :
                RunDataFormatter.getFormattedSpeed(runData.getSpeed(), false, false));

        mDataViewModel.setSpeedUnit(
                mApp.getSettings().speedUnitIsMetric() ?
                        (mApp.getSettings().showSnelheidInPace() ?
                                getString(R.string.pace_metric) :
                                getString(R.string.speed_metric_abbr)) :
                        (mApp.getSettings().showSnelheidInPace() ?
                                getString(R.string.pace_imperial) :
                                getString(R.string.speed_imperial_abbr)));
        mDataViewModel.setCalories(runData.getKcal());

        updateHartslag();

        // A paused run with running time 0 is shown as stopped and not paused, since nothing has
        // been recorded yet.
        if (runData.isPaused()) {
            if (runData.isAutoPause) {
                mDataViewModel.setPausedState(PAUSED_STATE_AUTO_PAUSED);
            } else if (runData.getRunningTime() == 0) {
                mDataViewModel.setState(STATE_STOPPED);
                mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
            } else {
                mDataViewModel.setPausedState(PAUSED_STATE_PAUSED);
            }
        } else {
            mDataViewModel.setPausedState(PAUSED_STATE_NOT_PAUSED);
        }
    }

    /**
     * Reads heart rate from the sensor when one is enabled and not connecting, else from the watch
     * when it reports heart rate; a zone label is only set when the settings return a zone for the
     * value.
     */
    public void updateHartslag() {
        RunData runData = mApp.getRunData();
        long runningSeconds;

        runningSeconds = runData.getRunningTime();
        long seconds = runningSeconds;

        if (mApp.getSensorManager() != null && mApp.getSensorManager().isEnabled() && !mApp.getSensorManager().isConnecting()) {
            // Ensure the sensor is started if we can.
            if ((seconds % 10) == 0) {
                if (!mApp.isSensorStarted()) {
                    Log.w("JalneDex", "Polling the sensor to check if we can create one.");
                    mApp.startSensor();
                }
            }

            // Restart the sensor every 10 seconds if it disconnects.
            if ((seconds % 10) == 0) {
                if (mApp.getSensorManager().getSensorState() == Sensor.SensorState.NONE) {
                    Log.w("JalneDex", "Sensor seems to have died, trying to restart it.");

                    mApp.restartSensor();
                }
            }

            Sensor.SensorDataSet sensorData = mApp.getSensorManager().getSensorDataSet();

            if (sensorData != null && sensorData.isInitialized()) {
                int hartslag = sensorData.getHeartRate().getValue();
                mDataViewModel.setHeartrate(hartslag);

                Integer zone = mApp.getSettings().getHartslagzone(hartslag);

                if (zone != null) {
                    mDataViewModel.setHeartrateZone("Zone " + zone);
                }
            }
        } else if ((mApp.getSensorManager() == null || !mApp.getSensorManager().isEnabled())
                && mApp.getHandHeldWrapper().getHasHeartRate()) {
            mDataViewModel.setHeartrate(runData.getHeartBpm());

            Integer zone = mApp.getSettings().getHartslagzone(runData.getHeartBpm());

            if (zone != null) {
                mDataViewModel.setHeartrateZone("Zone " + zone);
            }
        }
    }

    /**
     * Backup intervals grow with running time; at 12 minutes with the last backup at 9, 12 >= 9 +
     * 3 is true, while at 11 it is false; under 10 minutes each new minute counts, so minute 0
     * with last 0 gives no backup.
     */
    protected boolean shouldCreateBackup(long minutes, int lastBackupTimeInMinutes) {
        boolean backupMaken = true;

        // Als de tijd onder de 10 minuten is, moet er elke minuut worden gebackupped.
        if (minutes < 10) {
            backupMaken = minutes > lastBackupTimeInMinutes;
        } else if (minutes >= 10 && minutes < 30) {
            // Als de tijd onder de 30 minuten is, moet er elke 3 minuten worden gebackupped.
            backupMaken = minutes >= (lastBackupTimeInMinutes + 3);
        } else if (minutes >= 30 && minutes < 60) {
            // Als de tijd onder de 60 minuten is, moet er elke 5 minuten worden gebackupped.
            backupMaken = minutes >= (lastBackupTimeInMinutes + 5);
        } else {
            // In andere gevallen (60 minuten en langer), elke 10 minuten backuppen.
            backupMaken = minutes >= (lastBackupTimeInMinutes + 10);
        }

        return backupMaken;
    }

    /**
     * The analytics event is sent on every call to this getter, also when the cached command is
     * returned.
     */
    public Command getStartCommand() {
        AnalyticsWrapper.sendButtonPressEvent(mResources.getString(R.string.analytics_button_press_activity_start));

        if (mStartCommand != null)
            return mStartCommand;

        mStartCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doStartTime();
            }
        };

        return mStartCommand;
    }

    public boolean doStartTime() {
        startTijd();

        return true;
    }

    public Command getStopCommand() {
        AnalyticsWrapper.sendButtonPressEvent(mResources.getString(R.string.analytics_button_press_activity_stop));

        if (mStopCommand != null)
            return mStopCommand;

        mStopCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doStop();
            }
        };

        return mStopCommand;
    }

    /**
     * Order matters: state first, then RunData stops, the service stops, and the audio coach gets
     * distance in km and average speed from the stopped run.
     */
    public boolean doStop() {
        mDataViewModel.setState(STATE_STOPPED);
        mApp.getRunData().stop();
        stopForegroundService();

        mApp.getAudioCoach().stopTijd(mApp.getRunData().getDistance() / 1000f, mApp.getRunData().getAverageSpeed());

        return true;
    }

    public Command getPauseCommand() {
        AnalyticsWrapper.sendButtonPressEvent(mContext.getString(R.string.analytics_button_press_activity_pause));

        if (mPauseCommand != null)
            return mPauseCommand;

        mPauseCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doPause();
            }
        };

        return mPauseCommand;
    }

    /**
     * Pausing sets the main state to STOPPED and picks the paused sub-state from RunData's
     * auto-pause flag after pauze has run.
     */
    public boolean doPause() {
        mApp.getRunData().pauze();
        mApp.getAudioCoach().pauzeTraining();

        mDataViewModel.setState(STATE_STOPPED);
        mDataViewModel.setPausedState(mApp.getRunData().isAutoPause ? PAUSED_STATE_AUTO_PAUSED : PAUSED_STATE_PAUSED);

        return true;
    }

    public Command getResetCommand() {
        AnalyticsWrapper.sendButtonPressEvent(mResources.getString(R.string.analytics_button_press_activity_reset));

        if (mResetCommand != null)
            return mResetCommand;

        mResetCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                // Uses the view's context for the dialog, so this command needs a non-null view.
                return doReset(view.getContext());
            }
        };

        return mResetCommand;
    }

    private boolean doReset(Context context) {
        showTijdResetMelding(context);

        return true;
    }

    public Command getSearchGpsCommand() {
        AnalyticsWrapper.sendButtonPressEvent(mResources.getString(R.string.analytics_button_press_activity_searchgps));

        if (mSearchGpsCommand != null)
            return mSearchGpsCommand;

        mSearchGpsCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doSearchGps();
            }
        };

        return mSearchGpsCommand;
    }

    private boolean doSearchGps() {
        vraagAlsnogStartenMetSlechtOntvangst();

        return true;
    }

    public Command getEnableGpsCommand() {
        if (mEnableGpsCommand != null)
            return mEnableGpsCommand;

        mEnableGpsCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doEnableGps();
            }
        };

        return mEnableGpsCommand;
    }

    private boolean doEnableGps() {
        vraagAlsnogStartenZonderGpsOntvangst();

        return true;
    }

    /**
     * Invoked by the tick task each second; doTimerTick only returns true.
     */
    public Command getTimerTickCommand() {
        if (mTimerTickCommand != null)
            return mTimerTickCommand;

        mTimerTickCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doTimerTick();
            }
        };

        return mTimerTickCommand;
    }

    private boolean doTimerTick() {
        return true;
    }

    /**
     * The first fix while searching moves the state to STOPPED, which means ready to start, and
     * records that GPS has been seen.
     */
    @Override
    public void onSignalReceived(Location location) {
        if (mDataViewModel.getState() == STATE_NO_GPS_SIGNAL) {
            this.mHasReceivedGPSAtLeastOnce = true;
            mDataViewModel.setState(STATE_STOPPED);
        }

        ActivitySubscriptionManager.getInstance().onSignalReceived(location);
    }

    /**
     * Location updates are passed on untouched; track handling happens in the subscription
     * manager.
     */
    @Override
    public void onLocationChanged(Location location) {
        ActivitySubscriptionManager.getInstance().notifyLocationChanged(location);
    }

    /**
     * This and the next two provider callbacks do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
