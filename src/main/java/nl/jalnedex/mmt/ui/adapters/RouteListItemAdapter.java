/*
 * Turns a list of string-keyed maps into rows that show a title and a caption. It fills each row's
 * holder with the title, id, type and url taken from the map. The holder is the row view's tag,
 * and the same click listener is set on every row. The listener can therefore tell which row was
 * clicked from the view's tag. getItem returns the position, not the map.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.select.ActivitySelectBaseFragmentBase;

public class RouteListItemAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Each map is read by the keys "title", "caption", "id", "type" and "url".
     */
    private List<? extends Map<String, ?>> _data;
    private int _resource;
    View.OnClickListener _onDetailsClickListener;

    public RouteListItemAdapter(final Context context, List<? extends Map<String, ?>> data, final int resource, final View.OnClickListener onDetailsClickListener) {
        this.mInflater = LayoutInflater.from(context);
        this._data = data;
        this._resource = resource;
        this._onDetailsClickListener = onDetailsClickListener;
    }

    public int getCount() {
        return this._data.size();
    }

    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ActivitySelectBaseFragmentBase.ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent when no recycled view is given. The holder is stored as
            // the view's tag for reuse.
            convertView = mInflater.inflate(this._resource, null);
            holder = new ActivitySelectBaseFragmentBase.ViewHolder();
            holder.titleLabel = (TextView) convertView.findViewById(R.id.list_complex_title);
            holder.detailsLabel = (TextView) convertView.findViewById(R.id.list_complex_caption);
            holder.listitem = convertView;

            convertView.setTag(holder);
        } else {
            holder = (ActivitySelectBaseFragmentBase.ViewHolder) convertView.getTag();
        }
        // The "" + value form turns a missing key into the text "null".
        holder.title = "" + _data.get(position).get("title");
        holder.titleLabel.setText(holder.title);
        holder.detailsLabel.setText("" + _data.get(position).get("caption"));
        // id is only set when the map has one. Otherwise it is cleared, so a recycled holder does
        // not keep the id of the row it showed before.
        if (_data.get(position).containsKey("id")) {
            holder.id = "" + _data.get(position).get("id");
        } else {
            holder.id = null;
        }
        // A missing type or url becomes the text "null". A missing id becomes a real null.
        holder.type = "" + _data.get(position).get("type");
        String url = "" + _data.get(position).get("url");
        holder.url = url;
        // listitem is the same view as convertView. Setting the tag again on each bind keeps the
        // listener reading the current holder.
        holder.listitem.setTag(holder);
        holder.listitem.setOnClickListener(_onDetailsClickListener);
        return convertView;

    }
}
