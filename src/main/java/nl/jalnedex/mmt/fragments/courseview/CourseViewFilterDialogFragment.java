/*
 * A dialog with a checklist of point-of-interest types for the course map. The caller runs
 * occupyList first; it builds the adapter either from an earlier selection or from the types
 * present on the track, and stores the listener. onCreateDialog inflates the list with a Done
 * button and a button that toggles select all and select none. Each dismissal sends the adapter's
 * map to the listener. The map is saved into the instance state, and the instance is retained
 * across configuration changes.
 */
package nl.jalnedex.mmt.fragments.courseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.CourseViewFilterAdapter;
import nl.sybelix.common.AnalyticsWrapper;

/**
 * Dialog that lets the user choose which point-of-interest types are shown on the course map.
 */
public class CourseViewFilterDialogFragment extends DialogFragment {

    /**
     * Null until occupyList runs. onCreateDialog and onDismiss both use it, so occupyList must be
     * called before the dialog is shown. A dialog restored after its process ended rebuilds it from
     * its saved state, and its listener is its target fragment.
     */
    private CourseViewFilterAdapter mAdapter;
    /**
     * Set by occupyList, or taken from the target fragment when the dialog is rebuilt from saved
     * state.
     */
    private FilterDialogInterface mListener;
    /**
     * The attached activity; used to read the button labels.
     */
    private Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mAdapter == null) {
            // This branch reads savedInstanceState without a null check, so it needs a saved
            // state. The target fragment must implement FilterDialogInterface, or the cast throws.
            mAdapter = new CourseViewFilterAdapter(mContext, (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("markersEnabled"));
            mListener = (FilterDialogInterface) getTargetFragment();
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.course_view_filter_fragment, null);
        // Retaining the instance keeps mAdapter and mListener across configuration changes, so the
        // branch above is skipped then.
        setRetainInstance(true);
        AnalyticsWrapper.reportStartScreen(this.getString(R.string.analytics_screen_event_course_view_filter));
        ListView mListView = (ListView) v.findViewById(R.id.course_view_filter_fragment_list);
        mListView.setAdapter(mAdapter);

        Button btnDone = (Button) v.findViewById(R.id.btn_course_view_filter_done);
        Button btnSelectAll = (Button) v.findViewById(R.id.btn_course_view_filter_select_all);
        // The label depends on the current map. If any type is off, for example {1:true, 2:false},
        // it offers select all; if all are on, it offers select none.
        btnSelectAll.setText(mAdapter.getHashMap().containsValue(false) ? mContext.getString(R.string.event_course_map_filter_select_all) : mContext.getString(R.string.event_course_map_filter_select_none));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                // The button's own label is the only toggle state: matching the select-all string
                // means "turn everything on", and the label then flips.
                boolean selectAll = b.getText().equals(mContext.getString(R.string.event_course_map_filter_select_all));
                mAdapter.selectAll(selectAll);
                b.setText(selectAll ? mContext.getString(R.string.event_course_map_filter_select_none) : mContext.getString(R.string.event_course_map_filter_select_all));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Animated_theme);
        return builder.setView(v).create();
    }

    public void occupyList(FilterDialogInterface listener, Context context, HashMap<Integer, Boolean> oldHashMap, ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForCurrentTrack) {
        // Don't make a list with things that aren't on the map.
        HashMap<Integer, Boolean> markersEnabledDictionaryForAdapter = new HashMap<>();
        // A null or empty track list gives an empty map even when oldHashMap is supplied.
        if (allPoisForCurrentTrack != null && allPoisForCurrentTrack.size() != 0) {
            if (oldHashMap != null) {
                // The earlier map is used as is, not copied, so the removals below also change the
                // caller's map.
                markersEnabledDictionaryForAdapter = oldHashMap;
            }
            else {
                // Every type found on the track starts enabled; repeated types collapse into one
                // key.
                for (EventRacesModel.PointOfInterestSummary pointOfInterestSummary : allPoisForCurrentTrack) {
                    markersEnabledDictionaryForAdapter.put(pointOfInterestSummary.Type, true);
                }
            }
        }
        // These point-of-interest types are left out of the filter list.
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(202));
        // Removing a key that is absent does nothing, so these removals are harmless on an empty
        // map.
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(101));
        markersEnabledDictionaryForAdapter.remove(Integer.valueOf(201));
        // Replaces any earlier adapter, so the last call before showing wins.
        mAdapter = new CourseViewFilterAdapter(context, markersEnabledDictionaryForAdapter);
        mListener = listener;
    }

    public interface FilterDialogInterface {
        // Only this object is returned - use it to filter the results
        void onFilterDialogDismissed(HashMap<Integer, Boolean> markersEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection so that onCreateDialog can rebuild the adapter; mAdapter must be set
        // by then.
        outState.putSerializable("markersEnabled", mAdapter.getHashMap());
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, the dismiss message is cleared before its view is destroyed, so
        // that a rotation does not close the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is called before the base dismissal and gets the adapter's map itself. This
        // happens whether the dialog is closed by Done or in any other way.
        mListener.onFilterDialogDismissed(mAdapter.getHashMap());
        super.onDismiss(dialog);
    }
}
