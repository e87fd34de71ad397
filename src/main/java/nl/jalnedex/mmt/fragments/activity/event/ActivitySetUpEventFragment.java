/*
 * Lets the user configure an event run before it starts: audio coach and auto-pause checkboxes, a
 * delayed-start spinner, a split-interval spinner, and a button that opens target selection. The
 * host activity must implement both FragmentListener and ActivitySetupListener, since onAttach
 * casts it to each. Spinner choices are passed to ActivitySetupListener, either as a delay in
 * seconds or as an interval type, amount and key, and are logged through BaseAppSettings. A
 * checkbox change toggles the stored setting rather than copying the box's state. The interval
 * spinner's items depend on whether speed units are metric, and refreshIntervalSpinner rebuilds
 * it.
 */
package nl.jalnedex.mmt.fragments.activity.event;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.activity.ActivityTargetSelectFragment;
import nl.jalnedex.mmt.interfaces.ActivitySetupListener;
import nl.jalnedex.mmt.ui.adapters.ActivitySpinnerAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.FragmentListener;

public class ActivitySetUpEventFragment extends BaseFragment {

    private CheckBox chckBoxAudiocoach;
    private CheckBox chckBoxAutopause;
    private Spinner spinnerIntervals;
    private FragmentListener mListener;
    private ActivitySetupListener mSetupListener;
    /**
     * Delay in seconds for each delayed-start position, so position 3 means 60. The option array
     * may hold at most five entries; a higher position would index past this array.
     */
    final int[] seconds = new int[]{0, 10, 30, 60, 300};
    private AdapterView.OnItemSelectedListener onDelayedStartListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // For example, position 4 logs "300" and reports 300 seconds to the setup listener.
            BaseAppSettings.logPreferenceChanged("activity_setup_delayed_start_", "" + seconds[position]);
            mSetupListener.DelayedStartSet(seconds[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemSelectedListener onIntervalSpinnerListener = new AdapterView.OnItemSelectedListener() {
        // Spinner positions the code maps to intervals; the name and key arrays are read as
        // listing the options in this order.
        final int
                INTERVAL_1MIN = 0,
                INTERVAL_5MIN = 1,
                INTERVAL_500M = 2,
                INTERVAL_1KM = 3,
                INTERVAL_5KM = 4,
                INTERVAL_10KM = 5;

        // Interval types: 1 is distance based, 0 is time based
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Stays empty for any position outside 0 to 5; then nothing is reported, but the empty
            // key is still logged.
            String key = "";
            if (position == INTERVAL_500M) {
                if (mApp.getSettings().speedUnitIsMetric()) {
                    mSetupListener.SelectInterval(1, 500.0f, "500m");
                    key = "500m";
                } else {
                    // In imperial units the 500 m slot becomes one mile, 1609.344 metres, with key
                    // "1mi"; the other distance slots stay in kilometres.
                    mSetupListener.SelectInterval(1, 1609.344f, "1mi");
                    key = "1mi";
                }
            }
            if (position == INTERVAL_1KM) {
                mSetupListener.SelectInterval(1, 1000.0f, "1km");
                key = "1km";
            }
            if (position == INTERVAL_5KM) {
                mSetupListener.SelectInterval(1, 5000.0f, "5km");
                key = "5km";
            }
            if (position == INTERVAL_10KM) {
                mSetupListener.SelectInterval(1, 10000.0f, "10km");
                key = "10km";
            }

            if (position == INTERVAL_1MIN) {
                // Time-based amounts are in seconds: 60 here and 300 for five minutes.
                mSetupListener.SelectInterval(0, 60, "1min");
                key = "1min";
            }
            if (position == INTERVAL_5MIN) {
                mSetupListener.SelectInterval(0, 300, "5min");
                key = "5min";
            }
            BaseAppSettings.logPreferenceChanged("activity_setup_intervallen_", key);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private CheckBox.OnCheckedChangeListener onCheckboxChangedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The isChecked value is ignored and the stored setting is flipped. Box and setting
            // stay in step because onCreateView checks the boxes from the settings before adding
            // this listener.
            if (buttonView.getId() == R.id.activity_event_setup_checkbox_audiocoach) {
                setAudioCoach(true);
            }
            if (buttonView.getId() == R.id.activity_event_setup_checkbox_autopause) {
                setAutoPause(true);
            }
        }

    };

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attach a callback
        mListener = (FragmentListener) activity;
        mSetupListener = (ActivitySetupListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_event_setup_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_gps_live_tracking_settings));

        // Find all the UI elements
        chckBoxAudiocoach = (CheckBox) v.findViewById(R.id.activity_event_setup_checkbox_audiocoach);
        chckBoxAutopause = (CheckBox) v.findViewById(R.id.activity_event_setup_checkbox_autopause);


        final Button btnTarget = (Button) v.findViewById(R.id.btn_Target);
        btnTarget.setOnClickListener(new btnTargetOnClickListener());

        // Done before the listeners are attached below, so filling the boxes does not toggle any
        // setting.
        chckBoxAudiocoach.setChecked(mApp.getSettings().enableAudioCoach());
        chckBoxAutopause.setChecked(mApp.getSettings().enableAutoPause());

        // Add events for handling different config settings
        chckBoxAudiocoach.setOnCheckedChangeListener(onCheckboxChangedListener);
        chckBoxAutopause.setOnCheckedChangeListener(onCheckboxChangedListener);

        final Spinner spinnerDelayedStart = (Spinner) v.findViewById(R.id.spinnerDelayedStart);
        String[] mDelayedStartSpinnerValues = getResources().getStringArray(R.array.activity_delayed_start_options);
        final ActivitySpinnerAdapter delayedStartAdapter = new ActivitySpinnerAdapter(mContext, R.layout.shared_spinner_item_with_description, mContext.getString(R.string.activity_setup_start_delay), mDelayedStartSpinnerValues, true);
        delayedStartAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown);
        spinnerDelayedStart.setAdapter(delayedStartAdapter);
        spinnerDelayedStart.setOnItemSelectedListener(onDelayedStartListener);

        // Find interval spinner and add options

        spinnerIntervals = (Spinner) v.findViewById(R.id.spinnerInterval);
        refreshIntervalSpinner();

        // Runs after all widgets are set up, each time the view is created.
        init();

        return v;
    }

    /**
     * Turns live tracking on. The two calls with false write the current audio coach and
     * auto-pause values back unchanged.
     */
    private void init() {
        mApp.getSettings().enableLiveTracking(true, true);
        setAudioCoach(false);
        setAutoPause(false);
    }

    public void refreshIntervalSpinner() {
        // getResources needs an attached fragment, and this public method can be called when the
        // fragment is not added; in that case it does nothing.
        if (isAdded()) {
            String[] intervalSpinnerValues;
            if (mApp.getSettings().speedUnitIsMetric()) {
                intervalSpinnerValues = getResources().getStringArray(R.array.audiocoaching_interval_names_metric);
            } else {
                intervalSpinnerValues = getResources().getStringArray(R.array.audiocoaching_interval_names_imperial);
            }
            final ActivitySpinnerAdapter intervalAdapter = new ActivitySpinnerAdapter(mContext, R.layout.shared_spinner_item_with_description, mContext.getString(R.string.splits), intervalSpinnerValues, true);
            intervalAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown);
            spinnerIntervals.setAdapter(intervalAdapter);
            List<String> intervalOptions;
            if (mApp.getSettings().speedUnitIsMetric()) {
                intervalOptions = Arrays.asList(getResources().getStringArray(R.array.audiocoaching_interval_keys_metric));
            } else {
                intervalOptions = Arrays.asList(getResources().getStringArray(R.array.audiocoaching_interval_keys_imperial));
            }
            // The stored interval is looked up in the key array of the same unit system, so its
            // index matches the names adapter; a key not in the list gives -1.
            spinnerIntervals.setSelection(intervalOptions.indexOf(mApp.getSettings().getAudioCoachInterval()));
            spinnerIntervals.setOnItemSelectedListener(onIntervalSpinnerListener);
        }
    }

    /**
     * With true the stored value is flipped, so true becomes false; with false the current value
     * is stored again as it is.
     */
    private void setAudioCoach(boolean changeSetting) {
        boolean currentAudiocoachSetting = mApp.getSettings().enableAudioCoach();
        if (changeSetting) {
            currentAudiocoachSetting = !currentAudiocoachSetting;
        }

        mApp.getSettings().enableAudioCoach(currentAudiocoachSetting);
    }

    /**
     * Same toggle rule as setAudioCoach, applied to auto-pause.
     */
    private void setAutoPause(boolean changeSetting) {
        boolean currentAutoPauseSetting = mApp.getSettings().enableAutoPause();
        if (changeSetting) {
            currentAutoPauseSetting = !currentAutoPauseSetting;
        }

        mApp.getSettings().enableAutoPause(currentAutoPauseSetting);
    }

    /**
     * Takes no action on a race summary.
     */
    public void onEvent(EventRacesModel.EventRaceSummary model) {
    }

    private class btnTargetOnClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Asks the host to put target selection into the activity's root content container, so
            // it covers the whole screen rather than this fragment's area.
            mListener.replaceFragment(android.R.id.content, new ActivityTargetSelectFragment());
        }
    }
}
