/*
 * Lists the target types as rows of the platform's one-line text layout, with each row's icon
 * drawn to the left of its name.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.mmt.fragments.activity.ActivityTargetSelectFragment;
import nl.sybelix.common.converters.DpConverter;

/**
 * The target types to choose from, each row its icon followed by its name.
 */
public class AcitivitySelectTargetAdapter extends ArrayAdapter<ActivityTargetSelectFragment.targetViewProperties> {

    public AcitivitySelectTargetAdapter(Context context, List<ActivityTargetSelectFragment.targetViewProperties> targets) {
        super(context, android.R.layout.simple_list_item_1, targets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform layout's root is a TextView, so the superclass view can be cast and reused.
        // The superclass fills it from the item's toString, which the next lines replace with
        // getName.
        TextView row = (TextView) super.getView(position, convertView, parent);
        ActivityTargetSelectFragment.targetViewProperties target = getItem(position);
        row.setText(target.getName());
        row.setCompoundDrawablesWithIntrinsicBounds(target.getImageResourceId(), 0, 0, 0);
        // 16 dp between icon and text, converted to pixels for this screen's density.
        row.setCompoundDrawablePadding(DpConverter.dpToPx(16));
        return row;
    }
}
