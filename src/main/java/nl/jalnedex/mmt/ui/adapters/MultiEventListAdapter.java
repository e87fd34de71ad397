/*
 * Feeds a list view an endless-looking, cyclic run of sub-events. getCount reports
 * Integer.MAX_VALUE, and getItem and getView fold each position back onto filteredData by modulo,
 * so rows repeat. The source list and the filtered list are both read from the application's
 * parent configuration model. The text filter builds a new list of items whose name or city
 * matches and swaps it in. fixedSort reorders both lists and scrolls the list view back to
 * position 0.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.controls.FirstItemMaxListView;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;

public class MultiEventListAdapter extends ArrayAdapter<EventConfigurationModel> implements Filterable {

    public final int MIDDLE;
    private final MmtApplication mApp;
    private final List<EventConfigurationModel> mObjects;
    private final FirstItemMaxListView mListview;
    private List<EventConfigurationModel> filteredData;
    private ItemFilter mFilter = new ItemFilter();

    public MultiEventListAdapter(Context context, FirstItemMaxListView listview, int res, MmtApplication app) {
        super(context, res);
        mApp = app;
        mObjects = app.ConfigurationFactory().getParentModel().SubEvents;
        mListview = listview;
        filteredData = app.ConfigurationFactory().getParentModel().SubEvents;
        // start position near the middle of the endless list, aligned to the first item
        int mod = Integer.MAX_VALUE / 2;
        // This is the largest multiple of the item count that is not above Integer.MAX_VALUE / 2,
        // so a list placed there shows item 0 with room to scroll both ways. For example, with 4
        // sub-events 1073741823 % 4 = 3, which gives 1073741820. This needs at least one
        // sub-event, because a modulo by zero throws.
        MIDDLE = mod - (mod % mObjects.size());
    }

    @Override
    public int getCount() {
        // Positions wrap through modulo, so the user can keep scrolling in either direction.
        return Integer.MAX_VALUE;
    }

    @Override
    public EventConfigurationModel getItem(int position) {
        // With 4 items, position 1073741821 maps to index 1. Unlike getView, this does not check
        // for an empty filteredData.
        return filteredData.get(position % filteredData.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            // Inflates only when no recycled row was given, and does so without a parent.
            item = LayoutInflater.from(mApp).inflate(R.layout.multi_event_list_item, null);
        }
        TextView city = (TextView) item.findViewById(R.id.multi_event_item_city);
        TextView date = (TextView) item.findViewById(R.id.multi_event_item_date);
        ImageView headeImage = (ImageView) item.findViewById(R.id.multi_event_item_white_logo_image);
        ImageView topImage = (ImageView) item.findViewById(R.id.multi_event_item_background);
        // With an empty filtered list, the row is returned as inflated or recycled, with no text
        // or images set.
        if (filteredData.size() != 0) {
            EventConfigurationModel data = filteredData.get(position % filteredData.size());
            EventConfigurationModel.AppConfigModel config = data.Configuration;
            // Day without padding, short month name and year in US English, for example "5 Mar
            // 2017".
            SimpleDateFormat sdf = new SimpleDateFormat("d LLL yyyy", Locale.US);
            // An item without configuration leaves whatever a recycled row showed before.
            if (config != null) {
                city.setText(config.City);
                date.setText(sdf.format(config.EventDateUtc));
                // The width is the row's current measured width, which is 0 for a view that has
                // not been laid out yet.
                PicassoWrapper.with(mApp)
                        .load(config.TopPhotoUrl)
                        .resize(item.getWidth(), DpConverter.dpToPx(250))
                        .centerCrop()
                        .into(topImage);
                PicassoWrapper.with(mApp)
                        .load(config.MenuPhotoUrl)
                        .fit()
                        .centerInside()
                        .into(headeImage);
            }
        }
        return item;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Sorts the source list and the filtered list in place, then scrolls back to position 0.
     */
    public void fixedSort(Comparator<EventConfigurationModel> comparator) {
        // Sorting the source as well lets later filter results come out in the same order.
        Collections.sort(mObjects, comparator);
        Collections.sort(filteredData, comparator);
        notifyDataSetChanged();
        // Position 0 is the start of the cyclic range, not MIDDLE.
        mListview.smoothScrollToPosition(0);
    }

    private class ItemFilter extends Filter {
        protected FilterResults performFiltering(CharSequence constraint) {
            // Uses the default locale for lowercasing. An empty constraint matches every item,
            // because contains("") is true.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<EventConfigurationModel> list = mObjects;
            int count = list.size();
            final ArrayList<EventConfigurationModel> nlist = new ArrayList<>(count);
            EventConfigurationModel filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);

                // Case-insensitive match on name or city. Every source item needs a non-null
                // Configuration, Name and City.
                if (filterableString.Configuration.Name.toLowerCase().contains(filterString) || filterableString.Configuration.City.toLowerCase().contains(filterString)) {
                    nlist.add(filterableString);
                }
            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // When nothing matches, filteredData keeps the previous result and the view is only
            // invalidated, so those earlier rows are still what getView reads.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                filteredData = (List<EventConfigurationModel>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
