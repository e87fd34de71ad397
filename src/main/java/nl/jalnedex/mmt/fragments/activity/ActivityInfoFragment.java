/*
 * Shows live figures for a running activity: time, distance, speed, average speed, calories or
 * heart rate, a target panel and a graph of recent speeds. Text labels are bound one way to
 * properties of the shared ActivityViewModel's data model and update themselves. The rest is
 * driven by a handler loop that calls updateDisplay every 5 seconds while the view exists. That
 * loop also polls the heart-rate sensor, restarts it when needed and switches to the heart-rate
 * panel once on first data. Tapping either the calories or the heart-rate panel swaps it for the
 * other.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.converters.ToStringConverter;
import com.bindroid.ui.UiBinder;

import java.util.List;

import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.bluetooth.Sensor;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.GraphView;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivityInfoFragment extends Fragment {

	private ActivityViewModel mViewModel;
	protected View pnlCalories;
	protected View pnlHeartrate;
	private TextView lblHeartrate;
	private TextView lblHeartrateZone;

	private MmtApplication app;
	private GraphView graphView;
	private boolean _hasDoneAutoShowHeartBeat = false;
	private View mTargetContainer;
	private Handler mUpdateHandler;
	private Runnable mUpdateRunnable;


	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The view model is a shared instance, so the bindings in onCreateView read the same data
		// as other screens.
		mViewModel = ActivityViewModel.getInstance();
		app = (MmtApplication) activity.getApplication();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.activity_info_fragment, container, false);
		AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_info));

		UiBinder.bind(view, R.id.lblTime, "Text", mViewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());
		UiBinder.bind(view, R.id.lblDistance, "Text", mViewModel.mDataViewModel, "Distance", BindingMode.ONE_WAY);
		UiBinder.bind(view, R.id.lblDistanceUnit, "Text", mViewModel.mDataViewModel, "DistanceUnit", BindingMode.ONE_WAY, new ToStringConverter(getString(R.string.distance) + " (%s)"));
		UiBinder.bind(view, R.id.lblSpeed, "Text", mViewModel.mDataViewModel, "Speed", BindingMode.ONE_WAY);
		// The pace or speed wording is picked once, when the view is created, so a settings change
		// shows only after the view is rebuilt. The converter fills %s with the unit value.
		UiBinder.bind(view, R.id.lblSpeedUnit, "Text", mViewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY,
				app.getSettings().showSnelheidInPace() ? new ToStringConverter(getString(R.string.pace) + " (%s)") : new ToStringConverter(getString(R.string.speed) + " (%s)"));
		UiBinder.bind(view, R.id.lblAvgSpeed, "Text", mViewModel.mDataViewModel, "AvgSpeed", BindingMode.ONE_WAY);
		UiBinder.bind(view, R.id.lblAvgSpeedUnit, "Text", mViewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY,
				app.getSettings().showSnelheidInPace() ? new ToStringConverter(getString(R.string.averagepace_short) + " (%s)") : new ToStringConverter(getString(R.string.averagespeed_short) + " (%s)"));
		UiBinder.bind(view, R.id.lblCalories, "Text", mViewModel.mDataViewModel, "Calories", BindingMode.ONE_WAY, new ToStringConverter());


		pnlCalories = view.findViewById(R.id.pnlCalories);
		pnlHeartrate = view.findViewById(R.id.pnlHeartrate);
		lblHeartrate = (TextView) view.findViewById(R.id.lblHeartrate);
		lblHeartrateZone = (TextView) view.findViewById(R.id.lblHeartrateZone);
		graphView = (GraphView) view.findViewById(R.id.graphView);

		pnlCalories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pnlCalories.setVisibility(View.GONE);
				pnlHeartrate.setVisibility(View.VISIBLE);
			}
		});

		pnlHeartrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pnlHeartrate.setVisibility(View.GONE);
				pnlCalories.setVisibility(View.VISIBLE);
			}
		});

		// add fragment for target indication

		mTargetContainer = view.findViewById(R.id.target_container);
		// The target panel is a child fragment; updateDisplay shows or hides its container.
		getChildFragmentManager().beginTransaction().replace(R.id.target_container, new ActivityTargetFragment()).commit();

		final Handler h = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				updateDisplay();
				// The runnable reposts itself, so the loop runs until onDestroyView removes it.
				h.postDelayed(this, 5000);
			}
		};
		h.postDelayed(r, 5000);
		mUpdateHandler = h;
		mUpdateRunnable = r;

		// Fills the display at once instead of waiting 5 seconds for the first tick.
		updateDisplay();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (mUpdateHandler != null && mUpdateRunnable != null) {
			// Stops the repeating update, which would otherwise keep touching views after they are
			// destroyed.
			mUpdateHandler.removeCallbacks(mUpdateRunnable);
		}
		mUpdateHandler = null;
		mUpdateRunnable = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// Settings are read again on each resume. The view model is restored if it is still unset.
		app.getSettings().ensureReadSettings();
		if (mViewModel == null) {
			mViewModel = ActivityViewModel.getInstance();
		}
		super.onResume();
	}

	public void updateDisplay() {
		// Polsslag indicator.
		updateHartslag();

		// show/hide target frame
		final RunData data = app.getRunData();
		// The target container is visible only while the run data's hasInschrijving() is true.
		mTargetContainer.setVisibility(data.hasInschrijving() ? View.VISIBLE : View.GONE);

		// Hier een graph met de afgelopen 10 buckets
		final double[] b = new double[10];

		final List<IntervalBucket> l = DataPointSafe.getCopyOfIntervals();

		// Takes the last 10 buckets. With 25 buckets startIndex is 15 and b[0..9] gets buckets
		// 15..24. With 4 buckets startIndex stays 0, b[0..3] is filled and b[4..9] stays 0.
		int startIndex = 0;
		if ((l.size() - 10) >= 0) {
			startIndex = l.size() - 10;
		}

		for (int i = startIndex; i < l.size(); i++) {
			b[i - startIndex] = (l.get(i).speed);
		}
		graphView.update(b);

	}

	public void updateHartslag() {

		final RunData data = app.getRunData();

		long seconds = data.getRunningTime();

		// show HR
		if (app.getSensorManager() != null && app.getSensorManager().isEnabled() && !app.getSensorManager().isConnecting()) {

			// Both sensor checks run only when the running time is a multiple of 10 seconds, for
			// example at 30 but not 35. Because the loop ticks every 5 seconds, a given tick may
			// skip them.
			if ((seconds % 10) == 0 && !app.isSensorStarted()) { // just to check
				Log.w("JalneDex", "Polling the sensor to check if we can create one.");
				app.startSensor();
			}

			if ((seconds % 10) == 0 && app.getSensorManager().getSensorState() == Sensor.SensorState.NONE) {
				Log.w("JalneDex", "Sensor seems to have died, trying to restart it.");
				app.restartSensor();
			}

			final Sensor.SensorDataSet ds = app.getSensorManager().getSensorDataSet();
			if (ds != null && ds.isInitialized()) {
				showHartslag(ds.getHeartRate().getValue());
				// The switch to the heart-rate panel happens once per fragment instance. After
				// that, the user's own panel choice is kept.
				if (!_hasDoneAutoShowHeartBeat) {
					pnlHeartrate.setVisibility(View.VISIBLE);
					pnlCalories.setVisibility(View.GONE);
					_hasDoneAutoShowHeartBeat = true;
				}
			}
		}
	}

	// Hartslag update
	private void showHartslag(int value) {
		// A value of 0 or less shows "-". The zone text changes only when a zone is found;
		// otherwise the previous zone stays shown.
		lblHeartrate.setText(value > 0 ? "" + value : "-");
		final Integer zone = app.getSettings().getHartslagzone(value);
		if (zone != null) {
			lblHeartrateZone.setText("Zone " + zone);
		}
	}


	public void reset() {
		graphView.clear();
	}

	public void invalidate() {
		final View v = getView();
		if (v != null) {
			v.invalidate();
		}
	}
}
