/*
 * Builds the screen shown before an activity starts: three toggle panels (audio coach, live
 * tracking, auto pause), spinners for split interval, delayed start and sport, and buttons that
 * open the target, route and training plan screens. onAttach must run before onCreateView, because
 * it stores the context, the two listeners and the application that all later setup uses. Toggles
 * write straight to the app settings and then repaint their text and icon. Spinner choices either
 * go to the host activity through ActivitySetupListener or are written to settings, and each
 * change is also sent to analytics and logged through BaseAppSettings.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.select.ActivitySelectBasePagerFragment;
import nl.jalnedex.mmt.interfaces.ActivitySetupListener;
import nl.jalnedex.mmt.ui.adapters.ActivitySpinnerAdapter;
import nl.jalnedex.mmt.ui.controls.CheckableLinearLayout;
import nl.jalnedex.mmt.util.DrawableThemer;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.FragmentListener;

public class ActivitySetUpFragment extends Fragment implements OnClickListener {
	/**
	 * Maps sport spinner rows to stored activity codes, so its order must match
	 * R.array.activity_names; row 2 saves code 2 and row 1 saves code 5. It is read both ways:
	 * indexOf restores the row and sports[pos] saves the code.
	 */
	final int[] sports = new int[] { 1, 5, 2, 6, 8, 7, 10, 99 };
	/**
	 * Maps delayed start spinner rows to seconds in the order of
	 * R.array.activity_delayed_start_options; row 3 sends 60 seconds to the host.
	 */
	final int[] seconds = new int[] { 0, 10, 30, 60, 300 };
	private Context mContext;
	private CheckableLinearLayout pnlAudiocoach;
	private TextView audiocoachTextview;
	private ImageView audiocoachImageview;

	private CheckableLinearLayout pnlLiveTracking;
	private TextView liveTrackingTextView;
	private ImageView liveTrackingImageView;

	private CheckableLinearLayout pnlAutoPause;
	private TextView autoPauseTextView;
	private ImageView autoPauseImageView;

	private Spinner spinnerIntervals;

	private FragmentListener mListener;
	private ActivitySetupListener mSetupListener;
	private MmtApplication app;

	private OnItemSelectedListener onDelayedStartListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The options array must have no more rows than seconds has entries, or seconds[pos]
			// throws.
			BaseAppSettings.logPreferenceChanged("activity_setup_delayed_start_", seconds[pos] + "");

			mSetupListener.DelayedStartSet(seconds[pos]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private OnItemSelectedListener onIntervalSpinnerListener = new OnItemSelectedListener() {
		// These are spinner row positions in the order of the interval name arrays: 0 is 1min, 1
		// is 5min, 2 is 500m or 1mi, 3 is 1km, 4 is 5km and 5 is 10km.
		private static final int INTERVAL_1KM = 3;
		private static final int INTERVAL_500M = 2;
		private static final int INTERVAL_10KM = 5;
		private static final int INTERVAL_5KM = 4;
		private static final int INTERVAL_1MIN = 0;
		private static final int INTERVAL_5MIN = 1;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Interval type: 1 = distance (meters), 0 = time (seconds)
			// Stays empty for a row that matches no constant, so the analytics event name then
			// ends in the bare prefix.
			String selected = "";
			// Only row 2 depends on the unit setting: metric sends 500 meters, imperial sends one
			// mile as 1609.344 meters.
			if (pos == INTERVAL_500M) {
				if (app.getSettings().speedUnitIsMetric()) {
					mSetupListener.SelectInterval(1, 500.0F, "500m");
					selected = "500m";
				} else {
					mSetupListener.SelectInterval(1, 1609.344F, "1mi");
					selected = "1mi";
				}
			}
			// Rows 3 to 5 send metric distances and labels without checking the unit setting.
			if (pos == INTERVAL_1KM) {
				mSetupListener.SelectInterval(1, 1000.0F, "1km");
				selected = "1km";
			}
			if (pos == INTERVAL_5KM) {
				mSetupListener.SelectInterval(1, 5000.0F, "5km");
				selected = "5km";
			}
			if (pos == INTERVAL_10KM) {
				mSetupListener.SelectInterval(1, 10000.0F, "10km");
				selected = "10km";
			}

			// Time intervals use type 0 with the value in seconds, so 1min is 60 and 5min is 300.
			if (pos == INTERVAL_1MIN) {
				mSetupListener.SelectInterval(0, 60.0F, "1min");
				selected = "1min";
			}
			if (pos == INTERVAL_5MIN) {
				mSetupListener.SelectInterval(0, 300.0F, "5min");
				selected = "5min";
			}

			// The event name is the prefix plus the label, for example
			// activity_setup_intervallen_1km.
			AnalyticsWrapper.sendSettingChangedEvent("activity_setup_intervallen_" + selected);
			BaseAppSettings.logPreferenceChanged("activity_setup_intervallen_", selected);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.activity_setup_fragment, container, false);
		AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_setup));

		/* Audiocoach */
		pnlAudiocoach = (CheckableLinearLayout) view.findViewById(R.id.pnlActivityToggleAudiocoach);
		audiocoachTextview = (TextView) view.findViewById(R.id.txtAudiocoachIndicator);
		audiocoachImageview = (ImageView) view.findViewById(R.id.imgAudiocoachState);

		/* Live tracking */
		pnlLiveTracking = (CheckableLinearLayout) view.findViewById(R.id.pnlActivityToggleLiveTracking);
		liveTrackingTextView = (TextView) view.findViewById(R.id.txtLiveTrackingIndicator);
		liveTrackingImageView = (ImageView) view.findViewById(R.id.imgLiveTrackingState);

		/* Autopause */
		pnlAutoPause = (CheckableLinearLayout) view.findViewById(R.id.pnlActivityToggleAutoPause);
		autoPauseTextView = (TextView) view.findViewById(R.id.txtAutoPauseIndicator);
		autoPauseImageView = (ImageView) view.findViewById(R.id.imgAutoPauseState);

		// All three panels share this fragment's onClick, which tells them apart by view id.
		pnlAudiocoach.setOnClickListener(this);
		pnlLiveTracking.setOnClickListener(this);
		pnlAutoPause.setOnClickListener(this);

		spinnerIntervals = (Spinner) view.findViewById(R.id.spinnerInterval);
		// The interval spinner is filled by refreshIntervalSpinner. That method is public, so it
		// can be called again to reload the labels after the unit setting changes.
		refreshIntervalSpinner();

		/* Delayed start */
		Spinner spinnerDelayedStart = (Spinner) view.findViewById(R.id.spinnerDelayedStart);
		String[] mDelayedStartSpinnerValues = getResources().getStringArray(R.array.activity_delayed_start_options);

		// mContext is set in onAttach, so the adapter cannot be built before the fragment is
		// attached.
		ActivitySpinnerAdapter delayedStartAdapter = new ActivitySpinnerAdapter(mContext,
				R.layout.shared_spinner_item_with_description, mContext.getString(R.string.activity_setup_start_delay),
				mDelayedStartSpinnerValues, false);
		delayedStartAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown);
		// Apply the adapter to the spinner
		spinnerDelayedStart.setAdapter(delayedStartAdapter);
		spinnerDelayedStart.setOnItemSelectedListener(onDelayedStartListener);

		/* mutli sport */
		Spinner spinnerActivity = (Spinner) view.findViewById(R.id.spinnerActivity);
		String[] mMultiSportSpinnerValues = getResources().getStringArray(R.array.activity_names);

		ActivitySpinnerAdapter activityAdapter = new ActivitySpinnerAdapter(mContext,
				R.layout.shared_spinner_item_with_description, mContext.getString(R.string.activity),
				mMultiSportSpinnerValues, false);
		activityAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown);

		spinnerActivity.setAdapter(activityAdapter);
		// Ints.indexOf turns the stored code back into a row; code 2 gives row 2, and a code
		// missing from sports gives -1.
		spinnerActivity.setSelection(Ints.indexOf(sports, app.getSettings().getActiviteit()));
		// The listener is attached only after the stored row has been selected.
		spinnerActivity.setOnItemSelectedListener(new onMultiSportListener());

		/* Target */
		Button btnTarget = (Button) view.findViewById(R.id.btn_Target);
		btnTarget.setOnClickListener(new btnTargetOnClickListener());

		/* Route */
		Button btnRoute = (Button) view.findViewById(R.id.btn_Route);
		btnRoute.setOnClickListener(new btnRouteOnClickListener());

		Button btnTrainingPlans = (Button) view.findViewById(R.id.btnTrainingPlans);
		btnTrainingPlans.setOnClickListener(new btnTrainingPlansOnClickListener());
		// When the feature is off, the button is hidden with GONE so it takes no space, but its
		// listener stays attached.
		if (!app.ConfigurationFactory().featureHasTrainingPlansEnabled()) {
			btnTrainingPlans.setVisibility(View.GONE);
		}
		// Passing false paints each toggle from its stored value without flipping it.
		init();
		return view;
	}

	private void init() {
		setAudioCoach(false);
		setLiveTracking(false);
		setAutoPause(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The host activity must implement both FragmentListener and ActivitySetupListener, or
		// these casts throw ClassCastException.
		mListener = (FragmentListener) activity;
		mSetupListener = (ActivitySetupListener) activity;
		app = (MmtApplication) activity.getApplication();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each id check is separate, but a view has one id, so each click flips at most one
		// setting.
		if (id == R.id.pnlActivityToggleAudiocoach) {
			setAudioCoach(true);
		}
		if (id == R.id.pnlActivityToggleLiveTracking) {
			setLiveTracking(true);
		}
		if (id == R.id.pnlActivityToggleAutoPause) {
			setAutoPause(true);
		}

	}

	public void refreshIntervalSpinner() {
		// The guard is needed because getResources requires the fragment to be attached; when it
		// is not, the call does nothing.
		if (isAdded()) {
			String[] intervalSpinnerValues;
			if (app.getSettings().speedUnitIsMetric()) {
				intervalSpinnerValues = getResources().getStringArray(R.array.audiocoaching_interval_names_metric);
			} else {
				intervalSpinnerValues = getResources().getStringArray(R.array.audiocoaching_interval_names_imperial);
			}

			ActivitySpinnerAdapter intervalAdapter = new ActivitySpinnerAdapter(mContext,
					R.layout.shared_spinner_item_with_description, mContext.getString(R.string.splits),
					intervalSpinnerValues, false);
			intervalAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown);
			spinnerIntervals.setAdapter(intervalAdapter);

			List<String> index;
			if (app.getSettings().speedUnitIsMetric()) {
				// The key arrays give each row its stored key, so their order must match the name
				// arrays. A stored key that is not found gives -1.
				index = Arrays.asList(getResources().getStringArray(R.array.audiocoaching_interval_keys_metric));
			} else {
				index = Arrays.asList(getResources().getStringArray(R.array.audiocoaching_interval_keys_imperial));
			}
			spinnerIntervals.setSelection(index.indexOf(app.getSettings().getAudioCoachInterval()));
			spinnerIntervals.setOnItemSelectedListener(onIntervalSpinnerListener);
		}
	}

	/**
	 * Reads the stored flag, inverts it only when changeSetting is true, writes it back and
	 * reports 1 or 0. This means init also rewrites the setting and sends an analytics event each
	 * time the view is created.
	 */
	private void setAudioCoach(boolean changeSetting) {
		boolean newVal = app.getSettings().enableAudioCoach();

		if (changeSetting) {
			newVal = !newVal ? true : false;
		}
		app.getSettings().enableAudioCoach(newVal);

		// report audio coach enabled/disabled
		AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_toggle_audio_coach), newVal ? (long) 1
				: (long) 0);

		// Enabled uses solid white text and icon; disabled uses the transparent white color for
		// both.
		audiocoachTextview.setTextColor(newVal ? getResources().getColor(R.color.app_white) : getResources().getColor(R.color.app_transparant_white));
		audiocoachImageview
		.setImageDrawable(newVal ? DrawableThemer.ThemedDrawable(getResources().getDrawable(R.drawable.ic_action_audiocoach),
				getResources().getColor(android.R.color.white)) : DrawableThemer.ThemedDrawable(
						getResources().getDrawable(R.drawable.ic_action_audiocoach), getResources()
						.getColor(R.color.app_transparant_white)));

		// The checked state is read back from settings after the write, not taken from newVal.
		pnlAudiocoach.setChecked(app.getSettings().enableAudioCoach());
	}

	/**
	 * Works like setAudioCoach, passing an extra true flag to the settings setter.
	 */
	private void setLiveTracking(boolean changeSetting) {
		boolean newVal = app.getSettings().enableLiveTracking();

		if (changeSetting) {
			newVal = !newVal ? true : false;
		}
		app.getSettings().enableLiveTracking(newVal, true);
		AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_toggle_live_tracking), newVal ? (long) 1
				: (long) 0);
		liveTrackingTextView.setTextColor(newVal ? getResources().getColor(R.color.app_white) : getResources().getColor(R.color.app_transparant_white));
		liveTrackingImageView
		.setImageDrawable(newVal ? DrawableThemer.ThemedDrawable(getResources().getDrawable(R.drawable.ic_action_livetracking_on),
				getResources().getColor(android.R.color.white)) : DrawableThemer.ThemedDrawable(
						getResources().getDrawable(R.drawable.ic_action_livetracking_on), getResources()
						.getColor(R.color.app_transparant_white)));
		pnlLiveTracking.setChecked(app.getSettings().enableLiveTracking());
	}

	/**
	 * Works like setAudioCoach, using the auto pause setting and icon.
	 */
	private void setAutoPause(boolean changeSetting) {
		boolean newVal = app.getSettings().enableAutoPause();
		if (changeSetting) {
			newVal = !newVal ? true : false;
		}
		app.getSettings().enableAutoPause(newVal);
		AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_toggle_autopause), newVal ? (long) 1 : (long) 0);
		autoPauseTextView.setTextColor(newVal ? getResources().getColor(R.color.app_white) : getResources().getColor(R.color.app_transparant_white));
		autoPauseImageView.setImageDrawable(newVal ? DrawableThemer.ThemedDrawable(
				mContext.getResources().getDrawable(R.drawable.ic_action_autopause), getResources().getColor(android.R.color.white)) : DrawableThemer
				.ThemedDrawable(getResources().getDrawable(R.drawable.ic_action_autopause), getResources().getColor(R.color.app_transparant_white)));

		pnlAutoPause.setChecked(app.getSettings().enableAutoPause());
	}

	// ***************Button-listener***************
	public class btnTargetOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_target));
			Fragment newFragment = new ActivityTargetSelectFragment();
			// Each navigation button replaces the whole activity content through the host's
			// FragmentListener.
			mListener.replaceFragment(android.R.id.content, newFragment);
		}
	}

	private class btnRouteOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_route));
			// Route and training plans open the same pager fragment and differ only in the boolean
			// passed to newInstance.
			Fragment newFragment = ActivitySelectBasePagerFragment.newInstance(true);
			mListener.replaceFragment(android.R.id.content, newFragment);
		}
	}

	private class btnTrainingPlansOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_trainingplans));
			Fragment newFragment = ActivitySelectBasePagerFragment.newInstance(false);
			mListener.replaceFragment(android.R.id.content, newFragment);
		}
	}

	private class onMultiSportListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The stored value is the sport code from sports, while the preference log below
			// records the row position.
			app.getSettings().setActiviteit(sports[pos]);
			BaseAppSettings.logPreferenceChanged("activity_setup_multisport_", pos + "");

			String selected;
			// Picks a localized label, so the analytics event name depends on the device language.
			// Code 99 and any unlisted code both map to the "other" label.
			switch (sports[pos]) {
			case 1:
				selected = getString(R.string.activity_setup_multisport_running);
				break;
			case 2:
				selected = getString(R.string.activity_setup_multisport_cycling);
				break;
			case 5:
				selected = getString(R.string.activity_setup_multisport_hiking);
				break;
			case 6:
				selected = getString(R.string.activity_setup_multisport_inline_skating);
				break;
			case 7:
				selected = getString(R.string.activity_setup_multisport_rowing);
				break;
			case 8:
				selected = getString(R.string.activity_setup_multisport_ice_skating);
				break;
			case 10:
				selected = getString(R.string.activity_setup_multisport_fitness);
				break;
			case 99:
				selected = getString(R.string.activity_setup_multisport_other);
				break;
			default:
				selected = getString(R.string.activity_setup_multisport_other);
				break;
			}

			AnalyticsWrapper.sendSettingChangedEvent("activity_setup_multisport_" + selected);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
