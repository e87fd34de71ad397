package nl.sybelix.common.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager that measures its RecyclerView to the height (or width) of its rows, so a
 * wrap_content list inside a scrolling parent shows all rows.
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

    public WrappingLinearLayoutManager(RecyclerView view, int orientation, boolean reverseLayout) {
        super(view.getContext(), orientation, reverseLayout);
        setAutoMeasureEnabled(true);
    }
}
