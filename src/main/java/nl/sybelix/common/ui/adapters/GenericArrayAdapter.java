/*
 * ArrayAdapter inflates or recycles each row from the given layout, and the subclass then sets the
 * text through drawText. This happens for both the closed view and the drop-down list. The
 * layout's root must be a TextView, because both row methods cast super's view to one.
 */
package nl.sybelix.common.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ArrayAdapter whose rows, closed and dropped down, are a TextView that the subclass fills
 * through drawText. The item id is the object's own id.
 */
public abstract class GenericArrayAdapter<T> extends ArrayAdapter<T> {

    public GenericArrayAdapter(Context context, ArrayList<T> objects, int textViewResourceId) {
        super(context, textViewResourceId, objects);
    }

    public abstract void drawText(TextView textfield, T item);

    public abstract long getObjectId(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super has already set the text from the item, and drawText then overwrites it.
        TextView view = (TextView) super.getView(position, convertView, parent);
        drawText(view, getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        drawText(view, getItem(position));
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the subclass, so two items with the same getObjectId get the same id.
        return getObjectId(getItem(position));
    }
}
