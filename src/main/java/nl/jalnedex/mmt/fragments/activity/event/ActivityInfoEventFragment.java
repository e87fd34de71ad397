/*
 * Shows live figures for an event run. Distance and speed are bound one way to the shared
 * ActivityViewModel. Heart rate and the target panel are refreshed by a one-second Handler loop
 * that calls updateDisplay, which first runs updateHartslag to check, restart and read the app's
 * sensor and then shows or hides the target child fragment. The loop is started in onCreateView,
 * after the label and container fields it touches are set, and is removed in onDestroyView. A
 * data-connection warning panel is hidden by one tap, and that choice is kept in default shared
 * preferences.
 */
package nl.jalnedex.mmt.fragments.activity.event;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.converters.ToStringConverter;
import com.bindroid.ui.UiBinder;

import java.util.List;

import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.bluetooth.Sensor;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.ActivityTargetFragment;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivityInfoEventFragment extends Fragment {

    /**
     * Preference key for the warning panel; once stored as true the panel starts hidden every time
     * the view is created.
     */
    public static final String PREF_LIVE_TRACKING_DATA_CONNECTION_ACKNOWLEDGED = "live_tracking_data_connection_acknowledged";
    private MmtApplication app;
    private ActivityViewModel mViewModel;

    private TextView lblHeartrate;
    private TextView lblHeartrateZone;
    private View mTargetContainer;
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Becomes true on the first initialized sensor reading and is never reset for the life of the
     * fragment.
     */
    private boolean _hasDoneAutoShowHeartBeat = false;

    /**
     * The view model and app are fetched here because onCreateView binds against mViewModel and
     * updateDisplay reads app; both would still be null if this were done later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mViewModel = ActivityViewModel.getInstance();

        app = (MmtApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_event_info_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_gps_live_tracking_info));

        // ONE_WAY copies view-model changes into the labels; the labels never write back.
        UiBinder.bind(v, R.id.lblDistance, "Text", mViewModel.mDataViewModel, "Distance", BindingMode.ONE_WAY);
        // The converter fills "%s" with the unit, so with a distance string "Distance" and unit
        // "km" the label reads "Distance (km)".
        UiBinder.bind(v, R.id.lblDistanceUnit, "Text", mViewModel.mDataViewModel, "DistanceUnit", BindingMode.ONE_WAY, new ToStringConverter(getString(R.string.distance) + " (%s)"));
        UiBinder.bind(v, R.id.lblSpeed, "Text", mViewModel.mDataViewModel, "Speed", BindingMode.ONE_WAY);
        UiBinder.bind(v, R.id.lblSpeedUnit, "Text", mViewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY, new ToStringConverter(getString(R.string.speed) + " (%s)"));


        lblHeartrate = (TextView) v.findViewById(R.id.lblHeartrate);
        lblHeartrateZone = (TextView) v.findViewById(R.id.lblHeartrateZone);
        // A Handler built without a looper uses the current thread's looper, which here is the UI
        // thread, so each tick may touch the labels.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateDisplay();
                // The Runnable will be executed every second.
                handler.postDelayed(this, 1000);
            }
        };
        // The first tick comes one second after creation; the direct updateDisplay call below
        // fills the screen straight away.
        handler.postDelayed(runnable, 1000);
        // Kept in fields so onDestroyView can remove the pending tick, because run re-posts itself
        // on every tick.
        mHandler = handler;
        mRunnable = runnable;


        mTargetContainer = v.findViewById(R.id.target_container);

        // Uses the child fragment manager so the target fragment lives and dies with this
        // fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.target_container, new ActivityTargetFragment()).commit();

        final FrameLayout pnlDataWarning = (FrameLayout) v.findViewById(R.id.pnlDataWarning);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hasAcknowledgedDataConnection = sp.getBoolean(PREF_LIVE_TRACKING_DATA_CONNECTION_ACKNOWLEDGED, false);
        // The default is false, so the warning shows until the user has tapped it once.
        pnlDataWarning.setVisibility(hasAcknowledgedDataConnection ? View.GONE : View.VISIBLE);
        pnlDataWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pnlDataWarning.setVisibility(View.GONE);
                // The panel is hidden at once; apply stores the flag in the background.
                sp.edit().putBoolean(PREF_LIVE_TRACKING_DATA_CONNECTION_ACKNOWLEDGED, true).apply();
            }
        });

        updateDisplay();

        return v;
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Removing the one pending post ends the loop, since only a running tick posts the
            // next one.
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Settings are made sure to be read before resuming; showHartslag looks up heart-rate
        // zones from these settings.
        app.getSettings().ensureReadSettings();
        super.onResume();
    }

    /**
     * Called once when the view is created and then on every tick; heart rate is handled before
     * the target panel.
     */
    public void updateDisplay() {
        updateHartslag();

        RunData runData = app.getRunData();
        // Checked on every tick, so the target panel appears or disappears as soon as
        // hasInschrijving changes.
        mTargetContainer.setVisibility((runData.hasInschrijving()) ? View.VISIBLE : View.GONE);

        final long runningSeconds = runData.getRunningTime();


        // Collect the speeds of the last ten intervals
        if (runData.isRunning() && runningSeconds % 5 == 0) {
            // Reached only while running and at running times that are multiples of five seconds,
            // such as 0, 5 or 10.
            final double[] data = new double[10];

            final List<IntervalBucket> buckets = DataPointSafe.getCopyOfIntervals();
            final int start;
            // With 14 buckets start is 4, and indices 4 to 13 fill data[0] to data[9]; with 6
            // buckets start is 0 and data[6] to data[9] stay 0.0.
            if (buckets.size() - 10 >= 0) {
                start = buckets.size() - 10;
            } else {
                start = 0;
            }
            for (int i = start; i < buckets.size(); i++) {
                data[i - start] = buckets.get(i).speed;
            }
        }


    }

    /**
     * Does nothing unless a sensor manager exists, is enabled and is not connecting. Both recovery
     * checks below fire only when the running time is a multiple of ten seconds, such as 0, 10 or
     * 20, which limits how often start and restart are attempted while the display ticks every
     * second.
     */
    public void updateHartslag() {
        final RunData runData = app.getRunData();
        final long runningSeconds = runData.getRunningTime();

        if (app.getSensorManager() != null && app.getSensorManager().isEnabled() && !app.getSensorManager().isConnecting()) {
            // If we have an active sensor and it's not connecting, check if the sensor seems to have died somehow..
            if (runningSeconds % 10 == 0 && !app.isSensorStarted()) {
                // If we haven't got a sensor (so we're stopped or something, maybe not started yet) check for it's existence every 10 seconds
                Log.w("JalneDex", "Polling the sensor to check if we can create one.");
                app.startSensor();
            }

            // Independent of the check above, so a start and a restart can both happen in the same
            // tick.
            if (runningSeconds % 10 == 0 && app.getSensorManager().getSensorState() == Sensor.SensorState.NONE) {
                // If our sensor is somehow broken, attempt to restart it.
                Log.w("JalneDex", "Sensor seems to have died, trying to restart it.");
                app.restartSensor();
            }


            Sensor.SensorDataSet sensorData = app.getSensorManager().getSensorDataSet();
            // A null or uninitialized data set leaves the labels showing their previous values.
            if (sensorData != null && sensorData.isInitialized()) {
                showHartslag(sensorData.getHeartRate().getValue());
                if (!_hasDoneAutoShowHeartBeat) {
                    _hasDoneAutoShowHeartBeat = true;
                }
            }

        }
    }

    /**
     * A rate of zero or less shows "-". The zone label changes only when settings return a zone;
     * otherwise it keeps its previous text.
     */
    private void showHartslag(int hartslag) {
        lblHeartrate.setText((hartslag > 0 ? hartslag + "" : "-"));

        final Integer zone = app.getSettings().getHartslagzone(hartslag);
        if (zone != null) {
            lblHeartrateZone.setText("Zone " + zone);
        }
    }


    /**
     * Before onCreateView or after onDestroyView getView returns null, so no redraw is requested.
     */
    public void invalidate() {
        View v = getView();
        if (v != null) {
            v.invalidate();
        }
    }
}
