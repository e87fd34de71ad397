/*
 * Decides from successive GPS fixes and a supplied speed when a run should be auto-paused and when
 * auto-pause should end. It changes the run data state and announces each change through
 * ActivityNotificationHub. Thresholds are set once in the constructor: defaults first, overridden
 * when the activity setting is 1, and overridden again on an emulator. Pausing needs a run of
 * slow, accurate fixes plus enough elapsed time since the first of them, while a fast accurate fix
 * ends an auto-pause.
 */
package nl.jalnedex.core.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.location.Location;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;

public class AutoPauseListener
{
    private final boolean enabled;
    private final int accuracyThreshold;
    private int pauseSpeedThreshold;
    private int pauseTimeInSecondsThreshold;
    private int pauseMeasurementsThreshold;
    private long pauseStartTime;
    private int pauseMeasurements;
    BaseApplication app;

    /**
     * The wrapper must be an Activity, or else a Service, whose application is a BaseApplication,
     * otherwise the casts fail. Emulator values are applied last, so they win over the activity
     * setting.
     */
    public AutoPauseListener(ContextWrapper activity)
    {
        enabled = true;
        accuracyThreshold = 25;
        pauseSpeedThreshold = 5;
        pauseTimeInSecondsThreshold = 3;
        pauseMeasurementsThreshold = 3;

        if (activity instanceof Activity)
        {
            app = (BaseApplication) (((Activity) activity).getApplication());
        }
        else
        {
            app = (BaseApplication) (((Service) activity).getApplication());
        }

        if (app.getSettings().getActiviteit() == 1)
        {
            pauseSpeedThreshold = 3;
            pauseTimeInSecondsThreshold = 4;
            pauseMeasurementsThreshold = 4;
        }

        if (app.isEmulator())
        {
            pauseSpeedThreshold = 15;
            pauseTimeInSecondsThreshold = 3;
            pauseMeasurementsThreshold = 3;
        }
    }

    public void handleLocationChanged(Location location, double snelheid)
    {
        // Acts only when auto-pause is enabled, the run is not stopped, and the run is either
        // running or currently auto-paused.
        if (!app.getSettings().enableAutoPause() || app.getRunData().isStopped
                || !(app.getRunData().isRunning() || app.getRunData().isAutoPause))
        {
            return;
        }

        // Accuracy must be under 25. On an emulator the accuracy check is skipped entirely.
        final boolean accuracyOk = (location.hasAccuracy() && location.getAccuracy() < accuracyThreshold) || app.isEmulator();
        final boolean wasAutoPaused = app.getRunData().isAutoPause;
        final boolean speedUnderThreshold = snelheid <= pauseSpeedThreshold;

        // AUTOPAUSE DETECT
        //
        if (wasAutoPaused && !accuracyOk && location.hasSpeed())
        {
            // While auto-paused, an inaccurate fix that carries a speed resumes the run whatever
            // that speed is.
            app.getRunData().start();
            ActivityNotificationHub.getInstance().notifyActivityStateChanged();

        }
        if (accuracyOk)
        {
            // SNELHEID BOVEN GRENS/OKAY
            //
            if (!speedUnderThreshold)
            {
                if (wasAutoPaused)
                {
                    app.getRunData().start();
                    ActivityNotificationHub.getInstance().notifyActivityStateChanged();

                }
                Log.i("AutoPause", "Speed above threshold of " + pauseSpeedThreshold + ".");

                // A fast accurate fix resets the count, so the slow fixes that lead to a pause
                // must not be broken by a fast one. Inaccurate fixes do not reset the count.
                pauseMeasurements = 0;
            }
            // SNELHEID ONDER GRENS
            //
            else if (!wasAutoPaused && speedUnderThreshold)
            {
                // The first slow fix of a run of slow fixes marks the start of the pause.
                if (pauseMeasurements == 0)
                {
                    Log.i("AutoPause", "Resetting pause time.");
                    // Begin van de pauze: bewaar starttijd
                    //
                    pauseStartTime = location.getTime();
                }

                // Worked example with a threshold of 3 and 3 seconds, and one fix per second
                // starting at 0 ms: the fixes at 0, 1000 and 2000 ms raise the count to 3. The fix
                // at 3000 ms fails because 3000 is not greater than 3000. The fix at 4000 ms
                // triggers the pause.
                if (pauseMeasurements < pauseMeasurementsThreshold)
                {
                    pauseMeasurements++;
                    Log.i("AutoPause", "Measurement " + pauseMeasurements + " of " + pauseMeasurementsThreshold + " at " + ((int)(snelheid)));
                }
                else if (location.getTime() - pauseStartTime > (pauseTimeInSecondsThreshold * 1000))
                {
                    // Resetting the count means a later slow stretch starts timing anew. Slow
                    // fixes while already auto-paused change nothing.
                    app.getRunData().pauze(true);
                    ActivityNotificationHub.getInstance().notifyActivityStateChanged();

                    pauseMeasurements = 0;
                    Log.i("AutoPause", "Autopause triggered.");
                }
            }
        }

    }

}
