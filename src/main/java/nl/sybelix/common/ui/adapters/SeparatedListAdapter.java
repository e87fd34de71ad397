package nl.sybelix.common.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections: a header row, then the rows of the section's own adapter. Header rows are
 * disabled, so list clicks only reach section items, and getItem returns the section adapter's
 * item (for a header row, the header). For sections "A" with 2 rows and "B" with 1, positions 0 to
 * 4 are header A, A0, A1, header B, B0.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    protected final Context mContext;
    private final int mHeaderLayout;
    private int mViewTypeCount = -1;
    protected final List<Object> mHeaders = new ArrayList<>();
    protected final List<Adapter> mSections = new ArrayList<>();

    private final DataSetObserver mSectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * The header layout's root must be a TextView.
     */
    public SeparatedListAdapter(Context context, int headerLayout) {
        mContext = context;
        mHeaderLayout = headerLayout;
    }

    public void addSection(String header, Adapter adapter) {
        addSectionWithHeader(header, adapter);
    }

    /**
     * Changes in the section adapter show up in this list.
     */
    protected void addSectionWithHeader(Object header, Adapter adapter) {
        mHeaders.add(header);
        mSections.add(adapter);
        adapter.registerDataSetObserver(mSectionObserver);
        notifyDataSetChanged();
    }

    /**
     * The header layout with the header's text.
     */
    protected View getHeaderView(int section, View convertView, ViewGroup parent) {
        TextView header = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mHeaderLayout, parent, false));
        header.setText(String.valueOf(mHeaders.get(section)));
        return header;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : mSections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return mHeaders.get(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        if (mViewTypeCount >= 0) {
            return mViewTypeCount;
        }
        int total = 1;
        for (Adapter adapter : mSections) {
            total += adapter.getViewTypeCount();
        }
        mViewTypeCount = total;
        return total;
    }

    /**
     * Type 0 is the header; each section's own types follow those of the sections before it.
     * Types beyond the count first reported by getViewTypeCount are not recycled.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : mSections) {
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                int result = type + adapter.getItemViewType(position - 1);
                return result < getViewTypeCount() ? result : IGNORE_ITEM_VIEW_TYPE;
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return getHeaderView(i, convertView, parent);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
