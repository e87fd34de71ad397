/*
 * Lists a runner's splits in one of two modes. The LiveRacePosition constructor only inflates the
 * layout. The caller then calls the public loadView, possibly many times, and each call clears the
 * list and rebuilds a header with a passing-time column, one row and separator per split, and a
 * disclaimer footer. The List<SplitResult> constructor builds its rows at once, with no
 * passing-time column and no footer. Both modes share the header, separator and row layout, and
 * rows are inflated without a parent, so their layout parameters are set explicitly.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.LiveTrackingManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.livenew.LiveRacePosition;
import nl.sybelix.common.api.models.Event.livenew.SplitSummary;
import nl.sybelix.common.api.models.Event.results.SplitResult;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

public class SplitsCard extends FrameLayout {

    private final Activity mParentActivity;
    /**
     * The latest live model. loadView replaces it, even with null.
     */
    private LiveRacePosition mModel;
    private List<SplitResult> mResultSplits;
    private MmtApplication mApp;

    public SplitsCard(MmtApplication app, Activity parent, LiveRacePosition model){
        super(parent);

        mApp = app;
        mParentActivity = parent;
        mModel = model;

        View.inflate(mParentActivity, R.layout.timing_card_splits, this);
    }

    public SplitsCard(MmtApplication app, Activity parent, List<SplitResult> model){
        super(parent);

        mApp = app;
        mParentActivity = parent;
        mResultSplits = model;

        inflate(mParentActivity, R.layout.timing_card_splits, this);
        loadView(model);
    }

    /**
     * The header is inflated without a parent, which drops the root layout parameters, so the row
     * height is set here to the shared list item height. The column label follows the same
     * pace-or-speed setting used for the row values.
     */
    private void addHeaderView(LinearLayout splitHolder, boolean withLiveData){
        View listHeaderLayout = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_header, null);
        listHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.list_item_height)));

        listHeaderLayout.findViewById(R.id.live_tracking_detail_list_header_passing_time).setVisibility(withLiveData ? View.VISIBLE : View.GONE);

        TextView speedOrPace = (TextView) listHeaderLayout.findViewById(R.id.live_tracking_detail_list_header_speed_or_pace);
        speedOrPace.setText(mApp.getSettings().showSnelheidInPace() ? mParentActivity.getString(R.string.pace) : mParentActivity.getString(R.string.speed));

        splitHolder.addView(listHeaderLayout);
        splitHolder.addView(getSeperator());
    }

        /**
         * A null model returns before the list is cleared, so the rows from the previous call stay
         * on screen.
         */
        public void loadView(LiveRacePosition model) {

            mModel = model;
            if(mModel == null)
                return;

        LinearLayout splitHolder = (LinearLayout) this.findViewById(R.id.card_splits_split_holder);
        splitHolder.removeAllViews();

        addHeaderView(splitHolder, true);

        // Rows and separators alternate, so the list ends with a separator before the footer.
        List<SplitSummary> splits = mModel.Splits;
        for (int i = 0; i < splits.size(); i++) {
            SplitSummary item = splits.get(i);
            splitHolder.addView(getLiveListItem(item,i));
            splitHolder.addView(getSeperator());
        }

        View listFooterLayout = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_list_footer_disclaimer, null);
        //Hide the parent to get rid of the margins of the unused buttons
        listFooterLayout.findViewById(R.id.live_tracking_footer_buttons_container).setVisibility(View.GONE);
        splitHolder.addView(listFooterLayout);
    }

    /**
     * The list must be non-null. An empty list shows only the header and its separator.
     */
    private void loadView(List<SplitResult> splits){
        LinearLayout splitHolder = (LinearLayout) this.findViewById(R.id.card_splits_split_holder);
        splitHolder.removeAllViews();

        addHeaderView(splitHolder, false);

        for(int i = 0; i < splits.size(); i++){
            SplitResult item = splits.get(i);
            splitHolder.addView(getResultListItem(item));
            splitHolder.addView(getSeperator());
        }
    }

    /**
     * Result rows hide the clock-time column and show only distance, net time and speed. A speed
     * of zero or less shows as an empty cell.
     */
    private View getResultListItem(SplitResult split) {
        View listItem = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);

        TextView splitDistance = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_distance);
        TextView splitTime = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_time);
        TextView nettoSplitTime = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_netto_time);
        TextView splitSpeed = (TextView) listItem.findViewById(R.id.live_tracking_detail_speed);

        splitTime.setVisibility(View.GONE);

        splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(split.DistanceInM, true, LiveTrackingManager.ONE_DECIBELS_FORMAT));
        nettoSplitTime.setText(RunDataFormatter.secondesToDisplay(split.TimeInS, true));

        String speed = split.SpeedInKmH > 0 ? RunDataFormatter.getFormattedSpeed(split.SpeedInKmH, true, false) : "";
        splitSpeed.setText(speed);

        return listItem;
    }

    /**
     * Distance label rules: a name wins. Otherwise the distance is shown when it is above zero, or
     * always on the first row, so a start at 0 m still shows a formatted distance. Otherwise the
     * label is empty, for example on row 3 with 0 m and no name.
     */
    private View getLiveListItem(SplitSummary split, int index) {
        View listItem = LayoutInflater.from(mParentActivity).inflate(R.layout.live_tracking_detail_list_item, null);

        TextView splitDistance = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_distance);
        TextView splitTime = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_time);
        TextView nettoSplitTime = (TextView) listItem.findViewById(R.id.live_tracking_detail_split_netto_time);
        TextView splitSpeed = (TextView) listItem.findViewById(R.id.live_tracking_detail_speed);

        if(split.Name != null) {
            splitDistance.setText(split.Name);
        } else if(split.DistanceFromStartInM > 0 || index == 0){
            splitDistance.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(split.DistanceFromStartInM, true, LiveTrackingManager.ONE_DECIBELS_FORMAT));
        } else {
            splitDistance.setText("");
        }



        // A status only takes over while the split is not passed. Once it is passed, the times are
        // shown even if a status is still set.
        if(StringUtil.isNotNullOrEmpty(split.Status) && !split.Passed){
            //Data in time column
            splitTime.setText(split.Status);
            splitTime.setTextColor(getResources().getColor(R.color.app_grey));
            ((LinearLayout.LayoutParams)splitTime.getLayoutParams()).weight=3.0F;

            //When there is a status we want to remove the netto time and speed columns
            nettoSplitTime.setVisibility(View.GONE);
            splitSpeed.setVisibility(View.GONE);
        } else {
            // Actual times are shown when the time from start is positive, or on the first row
            // when a passing time exists, which covers a start at 0 s. Otherwise an estimate is
            // shown in grey, and with neither the time cells are blank.
            if(split.TimeFromStartInS > 0 || (index == 0 && split.TimeOfPassingInUtc != null)){
                //Regular Data
                nettoSplitTime.setText(RunDataFormatter.secondesToDisplay(split.TimeFromStartInS, true));

                if(split.TimeOfPassingInUtc != null) {
                    // The passing clock time is formatted in the device's 12- or 24-hour style.
                    splitTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(split.TimeOfPassingInUtc));
                }
            } else if(split.EstimatedTimeInS > 0){
                //Estimated time
                nettoSplitTime.setText(RunDataFormatter.secondesToDisplay(split.EstimatedTimeInS, true));
                nettoSplitTime.setTextColor(getResources().getColor(R.color.app_grey));

                if(split.EstimatedTimeOfPassingUtc != null) {
                    splitTime.setText(DateUtil.getDeviceTimeFormat(mParentActivity).format(split.EstimatedTimeOfPassingUtc));
                    splitTime.setTextColor(getResources().getColor(R.color.app_grey));
                }
            } else {
                splitTime.setText("");
                nettoSplitTime.setText("");
            }

            // A speed of zero or less leaves the cell empty.
            String speed = split.Speed > 0 ? RunDataFormatter.getFormattedSpeed(split.Speed, true, false) : "";
            splitSpeed.setText(speed);
        }

        // The minimum height matches the header height. The parameters are set here because
        // inflating with a null parent drops the root ones.
        listItem.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.list_item_height));
        listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return listItem;
    }

    /**
     * A 1 dp divider, inset by the medium margin on both sides.
     */
    private View getSeperator() {
        View listSeperator = LayoutInflater.from(mParentActivity).inflate(R.layout.shared_seperator, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpConverter.dpToPx(1));
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_medium);

        listSeperator.setLayoutParams(lp);

        return listSeperator;
    }
}
