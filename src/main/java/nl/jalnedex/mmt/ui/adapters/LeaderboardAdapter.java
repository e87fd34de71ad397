/*
 * Shows a leaderboard as a list of rider rows, split by a single header row. setData stores the
 * timeline and inserts a header entry into its Positions list before the first position marked
 * NotYetPassed, then refreshes the list. getCount, getItem and getView all read that same
 * Positions list. getItemViewType uses each entry's item type to choose the layout: type 1 gets a
 * rider row, and any other type gets the header.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardTimeline;

public class LeaderboardAdapter extends BaseAdapter {

    private final MmtApplication mApp;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Null until setData is first called; getCount and getItem treat null as an empty list.
     */
    private LeaderboardTimeline mLeaderboard;

    public LeaderboardAdapter(final MmtApplication app, final Context context) {
        this.mApp = app;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The leaderboard must not be null. Its Positions list is changed in place, so the caller's
     * list gains the header entry. Example: entries [passed, passed, not yet, not yet] give itemId
     * 2, and the list becomes five entries with the header at index 2.
     */
    public void setData(final LeaderboardTimeline leaderboard) {
        this.mLeaderboard = leaderboard;

        int itemId = -1;
        List<LeaderboardPosition> positions = leaderboard.Positions;

        for (int i = 0; i < positions.size(); i++) {
            LeaderboardPosition p = positions.get(i);

            // Only the first not-yet-passed position matters, so the loop stops there. If none is
            // found, itemId stays -1 and no header is added.
            if (p.NotYetPassed) {
                itemId = i;
                break;
            }
        }

        // Insert a section header before the first position that has not yet passed
        if (itemId != -1) {
            LeaderboardPosition p = new LeaderboardPosition();
            p.isSection = true;
            leaderboard.Positions.add(itemId, p);
        }

        // Asks the attached list to re-query the count and redraw, which it needs after both the
        // swap and the insert.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeaderboard == null ? 0 : this.mLeaderboard.Positions.size();
    }

    @Override
    public LeaderboardPosition getItem(final int position) {
        return this.mLeaderboard != null ? this.mLeaderboard.Positions.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LeaderboardPosition item = this.mLeaderboard.Positions.get(position);

        // A recycled view is only ever handed back for the same view type, so the tag can be cast
        // to the matching holder class.
        if (getItemViewType(position) == 1) {
            ViewHolder holder;

            if (view == null) {
                view = this.mInflater.inflate(R.layout.leaderboard_list_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            holder.lblName.setText(item.Registration.DisplayName);
            holder.lblDescription.setText(item.Registration.CountryCode == null ? "Bib: " + item.Registration.Bibtag : "Bib: " + item.Registration.Bibtag + " " + Html.fromHtml("&#8226;") + " " + item.Registration.CountryCode);

            // The leader shows absolute time. Everyone else shows the gap to the leader, prefixed
            // with "+".
            if (item.Rank == 1) {
                holder.lblTime.setText(RunDataFormatter.secondesToDisplay(item.TimeInS, false));
            } else {
                holder.lblTime.setText("+" + RunDataFormatter.secondesToDisplay((long) item.DiffInS.doubleValue(), false));
            }

            holder.lblPosition.setText(Integer.toString(item.Rank));

            // Positions not yet passed get a light badge with grey text, which sets them apart
            // from those already through.
            if (item.NotYetPassed) {
                holder.lblPosition.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.circle_light_background));
                holder.lblPosition.setTextColor(mContext.getResources().getColor(R.color.app_grey));
            } else {
                holder.lblPosition.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.expandable_badge_circle));
                holder.lblPosition.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_dark));
            }
        } else {
            SectionViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.leaderboard_list_section, viewGroup, false);

                holder = new SectionViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SectionViewHolder) view.getTag();
            }

            // The header names the timeline's distance from the start, formatted to at most one
            // decimal with the default locale's symbols.
            holder.lblTitle.setText("Not yet passed " + RunDataFormatter.getFormattedDistanceInKmOrMile(this.mLeaderboard.DistanceFromStartInMeters, true, new DecimalFormat("#.#", new DecimalFormatSymbols())));
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemType can return, since the list uses these types to index
        // its recycling pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated, not on every
     * rebind.
     */
    static class ViewHolder
    {
        View view;
        TextView lblPosition;
        TextView lblName;
        TextView lblDescription;
        TextView lblTime;

        public ViewHolder(final View view)
        {
            this.view = view;
            this.lblPosition = (TextView)view.findViewById(R.id.leaderboard_list_position);
            this.lblName = (TextView) view.findViewById(R.id.leaderboard_list_name);
            this.lblDescription = (TextView) view.findViewById(R.id.leaderboard_list_description);
            this.lblTime = (TextView) view.findViewById(R.id.leaderboard_list_time);
        }
    }

    static class SectionViewHolder
    {
        View view;
        TextView lblTitle;

        public SectionViewHolder(final View view)
        {
            this.view = view;
            this.lblTitle = (TextView)view.findViewById(R.id.leaderboard_list_section_text);
        }
    }
}
