package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Strings in a spinner, with one layout for the closed spinner and one for the drop-down rows.
 * Both layouts have a TextView as root.
 */
public class SharedSpinnerAdapter extends ArrayAdapter<String> {

    public SharedSpinnerAdapter(Context context, List<String> items, int itemLayout, int dropDownLayout) {
        super(context, itemLayout, items);
        setDropDownViewResource(dropDownLayout);
    }
}
