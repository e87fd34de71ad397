/*
 * Lists the target types a runner can pick, each with a label, an icon and the numeric type code
 * that ActivityTargetFragment switches on; codes 5 and 7 are not offered here. Tapping a row asks
 * the host activity, through FragmentListener, to replace the content with
 * ActivityTargetSetFragment for that code.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.AcitivitySelectTargetAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.FragmentListener;

public class ActivityTargetSelectFragment extends ListFragment {

    private Context context;
    private FragmentListener mListener;
    private AcitivitySelectTargetAdapter mAdapter;
    @Override
    public void onAttach(Activity activity) {
        context = activity;
        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException.
        mListener = (FragmentListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_select_target_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_select_target));

        // Generate a list with available target instances
        final List<targetViewProperties> targetList = new ArrayList<targetViewProperties>();
        targetList.add(new targetViewProperties(context.getString(R.string.distance_and_time), R.drawable.ic_action_target_distance_and_time, 0));
        targetList.add(new targetViewProperties(context.getString(R.string.distance), R.drawable.ic_action_target_distance, 1));
        targetList.add(new targetViewProperties(context.getString(R.string.time), R.drawable.ic_action_target_time, 2));
        targetList.add(new targetViewProperties(context.getString(R.string.speed), R.drawable.ic_action_target_speed, 3));
        targetList.add(new targetViewProperties(context.getString(R.string.calories), R.drawable.ic_action_target_calories, 4));
        targetList.add(new targetViewProperties(context.getString(R.string.heart_rate), R.drawable.ic_action_target_heartrate, 6));

        // Bind the list with target instances to the adapter
        mAdapter = new AcitivitySelectTargetAdapter(context, targetList);
        setListAdapter(mAdapter);

        return view;
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position, final long id) {

        // Create targetsettings fragment with the selected item in the list
        mListener.replaceFragment(android.R.id.content, ActivityTargetSetFragment.newInstance(mAdapter.getItem(position).getActivityId()));
        // Analytics receives the row position, not the type code; heart rate is position 5 but
        // code 6.
        AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_activity_setup_select_target), (long) position);
        super.onListItemClick(l, v, position, id);
    }




    /**
     * Holds one row's label, icon resource and type code. As a non-static inner class, each
     * instance also keeps a reference to the fragment.
     */
    public class targetViewProperties {

        public String mName;
        public int mImageResourceId;
        private int mActivityId;

        public targetViewProperties(final String name, final int img, final int activityId) {
            this.mName = name;
            this.mImageResourceId = img;
            this.mActivityId = activityId;
        }

        public int getActivityId() {
            return this.mActivityId;
        }

        public String getName() {
            return this.mName;
        }

        public int getImageResourceId() {
            return this.mImageResourceId;
        }

    }
}
