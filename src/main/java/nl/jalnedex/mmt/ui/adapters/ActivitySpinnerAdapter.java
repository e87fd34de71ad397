package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner of setup options. The closed spinner shows the description (android.R.id.text2) above
 * the chosen value (android.R.id.text1) in the given layout; the drop-down rows show the values
 * only, in the drop-down layout whose root is a TextView. The event setup screen passes
 * isEventSetup true; both screens get the same rows.
 */
public class ActivitySpinnerAdapter extends ArrayAdapter<String> {

    private final int mLayout;
    private final String mDescription;

    public ActivitySpinnerAdapter(Context context, int layout, String description, String[] values, boolean isEventSetup) {
        super(context, layout, values);
        mLayout = layout;
        mDescription = description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        ((TextView) view.findViewById(android.R.id.text2)).setText(mDescription);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
        return view;
    }
}
