/*
 * Shows the split table for the current run, either as fixed time or distance intervals or, when
 * the run's enrollment has exercises, as a list of exercises the runner can jump to. The shared
 * IntervalCalculator from RunData does the calculations and posts numbered messages to
 * handlerIntervallen, which applies list changes and UI refreshes on the handler's thread.
 * Changing the interval type or value detaches that handler, rebuilds the whole table from copies
 * of the recorded data points on a background thread, and then reattaches it through the second
 * handler. The current adapter, list view and header panels are shared state that every refresh
 * path rewrites.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.IntervalOefeningAdapter;
import nl.jalnedex.mmt.ui.adapters.IntervalTableAdapter;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivitySplitFragment extends Fragment {

    private Context mContext;
    private MmtApplication mApp;
    /**
     * Type 0 means time intervals in seconds and type 1 means distance intervals in metres, going
     * by the setting strings parsed below; these defaults remain if the stored setting matches
     * none of them.
     */
    private int intervalTypeFromSettings = 1;
    private int intervalValueFromSettings = 1000;
    private static final String TAG = "SplitFragment";
    private IntervalCalculator intervalCalculator;
    private ProgressDialog progress;
    private TextView lblEmpty;
    private TextView lblPrimary;
    private TextView lblSecondary;
    private LinearLayout pnlHeader;
    private LinearLayout pnlOefeningHeader;
    private ListView listView;

    /**
     * Holds either an IntervalOefeningAdapter or an IntervalTableAdapter, and the rest of the
     * class checks which one it is to know the current mode.
     */
    private BaseAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mApp = (MmtApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_split_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_split));

        listView = (ListView) v.findViewById(R.id.activitySplitTable);
        lblEmpty = (TextView) v.findViewById(R.id.lblEmpty);
        lblPrimary = (TextView) v.findViewById(R.id.primary);
        lblSecondary = (TextView) v.findViewById(R.id.secondary);
        pnlHeader = (LinearLayout) v.findViewById(R.id.pnlHeader);
        pnlOefeningHeader = (LinearLayout) v.findViewById(R.id.pnlOefeningHeader);

        // The calculator is shared through RunData, so attaching this fragment's handler here
        // routes its updates into this view.
        intervalCalculator = mApp.getRunData().getIntervalCalculator();
        intervalCalculator.setHandler(handlerIntervallen);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                springNaarOefening(position);
            }
        });

        // On first creation the adapter can still be null here; switchToDefaultIntervalType below
        // creates one and sets it on the list.
        listView.setAdapter(adapter);
        loadSelectedIntervalStateFromSettings();
        switchToDefaultIntervalType();

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
        // Detaching the handler stops the shared calculator from posting to this destroyed
        // fragment.
        intervalCalculator.setHandler(null);
    }

    @Override
    public void onResume() {

        super.onResume();
        if (intervalCalculator == null) {
            intervalCalculator = mApp.getRunData().getIntervalCalculator();
        }
    }

    /**
     * Clicks only do something in exercise mode while a run is active; otherwise they are ignored.
     * The row position is used as the index into the exercise list for both the dialog text and
     * the switch.
     */
    public void springNaarOefening(int position) {
        RunData runData = mApp.getRunData();

        if (adapter instanceof IntervalOefeningAdapter && runData.isRunning()) {
            final int pos = position;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mApp.getString(R.string.activity_split_change_exercise_dialog_title))
                    .setMessage(mApp.getString(R.string.activity_split_change_exercise_dialog_message) +
                            DataPointSafe.getOefeningen().get(pos).oefeningName + "\"?")
                    .setCancelable(true)
                    .setPositiveButton(mApp.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switchIntervalSelected(pos);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(mApp.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Any existing dialog is dismissed first so only one is referenced. If the activity's window
     * is no longer valid, the BadTokenException is logged and progress stays null.
     */
    private void showProgressDialog() {

        hideProgressDialog();
        try {
            progress = ProgressDialog.show(getActivity(),
                    mApp.getString(R.string.activity_split_calculating_dialog_title),
                    mApp.getString(R.string.activity_split_calculating_dialog_message));
        }
        catch (WindowManager.BadTokenException ex) {
            Log.i(TAG, "BadTokenException! " + ex.getMessage());
        }
    }

    private void hideProgressDialog() {

        Log.i(TAG, "hideProgressDialog called.");
        if (progress != null) {
            try {
                progress.dismiss();
            }
            catch (Exception ex) {
                Log.i(TAG, "Exception " + ex.getMessage());
            }
            // Cleared even when dismiss throws, so a later call does not retry a broken dialog.
            progress = null;
        }
    }

    /**
     * Makes the chosen exercise current by storing how far its start lies from the running time;
     * for example startTime 600 and running time 450 give an offset of 150. The previous distance,
     * time and speed are reset to now so the new exercise measures from this moment.
     */
    private void switchIntervalSelected(int position) {

        RunData runData = mApp.getRunData();
        IntervalBucket item = DataPointSafe.getOefeningen().get(position);
        item.active = true;
        runData.oefeningCorrectieOffsetTime = (int) (item.startTime - runData.getRunningTime());

        intervalCalculator.deselectCurrentOefening();

        intervalCalculator.getOefeningenState().prevDistance = runData.getDistance();
        intervalCalculator.getOefeningenState().prevTime = runData.getRunningTime();
        intervalCalculator.getOefeningenState().prevSpeed = runData.getSpeed();
    }

    private void loadSelectedIntervalStateFromSettings() {

        String audioCoachInterval = mApp.getSettings().getAudioCoachInterval();
        if (audioCoachInterval.equals("1min")) {
            intervalTypeFromSettings = 0;
            intervalValueFromSettings = 60;
        } else if (audioCoachInterval.equals("5min")) {
            intervalTypeFromSettings = 0;
            intervalValueFromSettings = 5 * 60;
        } else if (audioCoachInterval.equals("500m")) {
            intervalTypeFromSettings = 1;
            intervalValueFromSettings = 500;
        } else if (audioCoachInterval.equals("1km")) {
            intervalTypeFromSettings = 1;
            intervalValueFromSettings = 1000;
        } else if (audioCoachInterval.equals("5km")) {
            intervalTypeFromSettings = 1;
            intervalValueFromSettings = 5000;
        } else if (audioCoachInterval.equals("10km")) {
            intervalTypeFromSettings = 1;
            intervalValueFromSettings = 10000;
        }
    }

    /**
     * Does nothing when both type and value already match the calculator. Otherwise updates are
     * paused, the progress dialog is shown and a full rebuild runs on a background thread.
     */
    public void SelectInterval(int intervalType, float intervalValue, String intervalSettingValue) {
        if ((intervalType != intervalCalculator.getIntervalType()) || (intervalValue != intervalCalculator.getIntervalValue())) {

            Log.i(TAG, "Stopping all updates.");
            // The flag and the null handler together keep live updates from changing the table
            // while it is being rebuilt; both are restored in handler once the rebuild finishes.
            intervalCalculator.isRebuilding = true;
            intervalCalculator.setHandler(null);

            showProgressDialog();

            switchToIntervalType(intervalType);

            // The next checkpoint starts from the current position: running time for time
            // intervals, distance for distance intervals.
            if (intervalType == 0) {
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getRunningTime();
            } else {
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getDistance();
            }

            mApp.getSettings().setAudioCoachInterval(intervalSettingValue);
            intervalCalculator.setIntervalValue(intervalValue);

            // The list is emptied while the background thread changes the data, and the adapter is
            // set again in handler.
            listView.setAdapter(null);
            new RebuildTableThread().start();
        }
    }

    private class RebuildTableThread extends Thread {
        /**
         * Runs off the main thread, then signals handler so the UI work happens on the handler's
         * looper thread.
         */
        public void run() {

            rebuildTable();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Replays every recorded data point into the cleared calculator and merges in the split times
     * in startTime order. Before each point, all split times starting earlier than that point are
     * injected; with split times at 30 and 90 and points at 10, 60 and 120, the one at 30 goes in
     * before point 60 and the one at 90 before point 120. A split time starting at or after the
     * last point's time is not injected.
     */
    private void rebuildTable() {

        Log.i(TAG, "rebuildTable called.");
        intervalCalculator.clear(true);
        List<DataPoint> dataPointList = DataPointSafe.getCopyOfDataPoints();
        List<IntervalBucket> tussenTijdList = DataPointSafe.getCopyOfTussentijden();
        int nextIndexVanTussentijdToegevoegd = 0;

        for (DataPoint point : dataPointList) {
            for (; nextIndexVanTussentijdToegevoegd < tussenTijdList.size() && (tussenTijdList.get(nextIndexVanTussentijdToegevoegd).startTime < point.tijdInSecondes); nextIndexVanTussentijdToegevoegd++) {
                DataPointSafe.injectTussentijdInIntervalList(tussenTijdList.get(nextIndexVanTussentijdToegevoegd));
            }

            intervalCalculator.updateTable(point, true);
        }
        Log.i(TAG, "rebuildTable done and isRebuilding set to false.");
    }

    /**
     * Receives the end-of-rebuild message. If the fragment is no longer added it only dismisses
     * the dialog and clears the rebuilding flag, leaving the calculator's handler detached.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, "rebuildTable finished.");
            if (!isAdded()) {
                hideProgressDialog();
                intervalCalculator.isRebuilding = false;
                return;
            }
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            intervalCalculator.setHandler(handlerIntervallen);
            hideProgressDialog();
            updateUiLabels();
            scrollMyListViewToBottom();
            intervalCalculator.isRebuilding = false;
        }
    };

    public void clearAndRemoveAllSessionData() {

        if (isAdded()) {
            Log.i(TAG, "clearAndRemoveAllSessionData called");
            intervalCalculator.clear(true);
            adapter.notifyDataSetChanged();
            switchToDefaultIntervalType();
        }
    }

    public void prepareTraining() {

        Log.i(TAG, "prepareTraining called");
        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            intervalCalculator.clear();
            switchToIntervalType(intervalTypeFromSettings);
        }
        updateUiLabels();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message codes 1 to 4 and 8
     * clear or add list entries, 5 refreshes the list, 6 the header labels and 7 scrolls to the
     * last row; any other code is ignored.
     */
    final Handler handlerIntervallen = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    intervalCalculator.doClearIntervalList();
                    break;
                case 2:
                    intervalCalculator.doClearOefeningenList();
                    break;
                case 3:
                    intervalCalculator.doAddInterval((IntervalBucket) msg.obj);
                    break;
                case 4:
                    intervalCalculator.doAddOefening((IntervalBucket) msg.obj);
                    break;
                case 5:
                    adapter.notifyDataSetChanged();
                    break;
                case 6:
                    updateUiLabels();
                    break;
                case 7:
                    scrollMyListViewToBottom();
                    break;
                case 8:
                    intervalCalculator.doAddTussentijd((IntervalBucket) msg.obj);
                    break;
            }
        }
    };

    /**
     * The value is set before the type so the calculator has both settings from the stored setting
     * when the type change is applied.
     */
    private void switchToDefaultIntervalType() {
        intervalCalculator.setIntervalValue(intervalValueFromSettings);
        switchToIntervalType(intervalTypeFromSettings);
    }

    /**
     * With exercises on the enrollment, the exercise adapter is created once and reused, and the
     * exercises are loaded into the calculator as intervals on every call. Without them, the
     * interval adapter is switched to the new type and the column headers are swapped so the
     * interval's own unit comes first. In both cases the calculator's type is updated last.
     */
    private void switchToIntervalType(int newIntervalType) {

        Log.i(TAG, "switchToIntervalType called: " + newIntervalType);
        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            if (!(adapter instanceof IntervalOefeningAdapter)) {
                Log.i(TAG, "switching adapter to Oefeningen");
                adapter = new IntervalOefeningAdapter(mApp, this, mContext, DataPointSafe.getOefeningen(), R.layout.activity_split_row_exercize);
                listView.setAdapter(adapter);
            }
            intervalCalculator.initOefeningenAlsIntervallen(mApp.getRunData().getInschrijving().Oefeningen);
            adapter.notifyDataSetChanged();
        } else {
            if (!(adapter instanceof IntervalTableAdapter)) {
                Log.i(TAG, "switching adapter to Intervallen");
                adapter = new IntervalTableAdapter(mApp, this, mContext, DataPointSafe.getIntervals(), R.layout.activity_split_row);
                listView.setAdapter(adapter);
            }
            ((IntervalTableAdapter) adapter).toggle(newIntervalType);

            if ((newIntervalType == 1)) {
                lblPrimary.setText(getString(R.string.distance));
                lblSecondary.setText(getString(R.string.time));
            } else {
                lblPrimary.setText(getString(R.string.time));
                lblSecondary.setText(getString(R.string.distance));
            }
            adapter.notifyDataSetChanged();
        }

        intervalCalculator.setIntervalType(newIntervalType);
        updateUiLabels();
    }

    /**
     * Exercise mode always shows the exercise header; otherwise an empty interval list shows only
     * the empty label, and a non-empty one shows the table header.
     */
    private void updateUiLabels() {

        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            pnlHeader.setVisibility(View.GONE);
            pnlOefeningHeader.setVisibility(View.VISIBLE);
            lblEmpty.setVisibility(View.GONE);
        } else {
            pnlOefeningHeader.setVisibility(View.GONE);
            if (DataPointSafe.getIntervalSize() == 0) {
                lblEmpty.setVisibility(View.VISIBLE);
                pnlHeader.setVisibility(View.GONE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                pnlHeader.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Posted so it runs after the list has laid out the new rows; it only scrolls when there are
     * more than one row.
     */
    private void scrollMyListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() > 1) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

}
