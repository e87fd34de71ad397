/*
 * Builds one row per point-of-interest type from a map of type to shown flag, with the types
 * sorted in ascending order so the rows keep a fixed order. Each row's check box reads and writes
 * the caller's map directly. selectAll sets every listed type at once and redraws the rows, so the
 * caller reads the choices back through getHashMap or its own reference.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.sybelix.common.converters.DpConverter;

/**
 * One row per point-of-interest type: its map marker and a check box that shows and sets whether
 * the type is on the map. The rows change the given map itself.
 */
public class CourseViewFilterAdapter extends BaseAdapter {

    private final Context mContext;
    private final HashMap<Integer, Boolean> mHashMap;
    private final List<Integer> mTypes;
    // getIconId does not read the instance, so one summary serves every type.
    private final EventRacesModel.PointOfInterestSummary mIconSource = new EventRacesModel().new PointOfInterestSummary();

    public CourseViewFilterAdapter(Context context, HashMap<Integer, Boolean> markersEnabled) {
        mContext = context;
        mHashMap = markersEnabled;
        // The keys are copied once here, so types added to the map later get no row, and selectAll
        // only touches these types.
        mTypes = new ArrayList<>(markersEnabled.keySet());
        Collections.sort(mTypes);
    }

    public HashMap<Integer, Boolean> getHashMap() {
        return mHashMap;
    }

    public void selectAll(boolean selected) {
        for (Integer type : mTypes) {
            mHashMap.put(type, selected);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return mTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The type number itself serves as the row id.
        return mTypes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new row, so a check box never carries a listener bound to another
        // type.
        LinearLayout row = new LinearLayout(mContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DpConverter.dpToPx(8);
        row.setPadding(padding, padding, padding, padding);

        final Integer type = mTypes.get(position);
        ImageView icon = new ImageView(mContext);
        icon.setImageResource(mIconSource.getIconId(type));
        row.addView(icon, new LinearLayout.LayoutParams(0, DpConverter.dpToPx(40), 1));

        CheckBox check = new CheckBox(mContext);
        // A missing or null entry counts as hidden. The state is set before the listener is
        // attached, so building a row does not write back to the map.
        check.setChecked(Boolean.TRUE.equals(mHashMap.get(type)));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHashMap.put(type, isChecked);
            }
        });
        row.addView(check);
        return row;
    }
}
