/*
 * Shows progress through an event race. A running-time label is bound one way to the shared view
 * model. A progress bar takes its maximum, and a finish-distance label its text, from the race
 * summary received over EventBus between onStart and onStop. A Handler loop is posted in onResume
 * and removed in onPause, and sets the bar's progress to the covered distance every second.
 * Progress and maximum are both in metres, so the bar's fill is the share of the race distance
 * covered.
 */
package nl.jalnedex.mmt.fragments.activity.event;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.UiBinder;

import de.greenrobot.event.EventBus;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivityTrackEventFragment extends BaseFragment {
    private ActivityViewModel mViewModel;
    private ProgressBar mLoadingView;
    private ProgressBar mProgressBar;
    private TextView mTxtFinishDistance;

    // Updates the progress bar with the covered distance every second
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        public void run() {
            mProgressBar.setProgress(mViewModel.mDataViewModel.getNonFormattedDistanceInMeters());
            // Each tick posts the next one; removeCallbacks in onPause breaks the chain.
            handler.postDelayed(runnable, 1000);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mViewModel = ActivityViewModel.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // post runs the first update right away, and later updates follow every second.
        handler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_event_track_event_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_gps_live_tracking));

        mProgressBar = (ProgressBar) v.findViewById(R.id.activity_event_progress_bar);
        mTxtFinishDistance = (TextView) v.findViewById(R.id.activity_event_track_finish_distance);
        // onAttach normally sets the view model already; it is fetched again here only if it is
        // still null.
        if (mViewModel == null) {
            mViewModel = ActivityViewModel.getInstance();
        }
        UiBinder.bind(v, R.id.activity_record_activity_time_display, "Text", mViewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());

        return v;
    }

    public void onEvent(EventRacesModel.EventRaceSummary model) {
        setLoadingUi(false);
        // For a summary with DistanceInM 10000 the maximum becomes 10000, so 2500 m covered shows
        // a quarter-filled bar.
        mTxtFinishDistance.setText(RunDataFormatter.getDistanceInKmFormatted(model.DistanceInM, true));
        mProgressBar.setMax(model.DistanceInM);
    }

    public void setLoadingUi(boolean isLoading) {
    }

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
}
