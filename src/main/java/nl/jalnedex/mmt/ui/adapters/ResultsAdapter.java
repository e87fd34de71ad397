/*
 * Renders race results as leaderboard rows, reading straight from the Results list of the
 * RaceResults it was given. Each row shows the position, name, chip time and a bib/country line. A
 * gap marker appears when this row's overall position is more than one above the previous row's.
 * insert adds a result live: it skips duplicate bibs and places the result between the first
 * neighbouring pair whose positions enclose it.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;

public class ResultsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Held by reference, so insert changes the caller's Results list.
     */
    private final RaceResults mResults;

    public ResultsAdapter(Context context, RaceResults leaderboard) {
        super();
        mResults = leaderboard;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mResults.Results.size();
    }

    @Override
    public Object getItem(int i) {
        return mResults.Results.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ParticipantResult result = mResults.Results.get(i);
        ParticipantResult previousResult = null;
        // The previous result is used only to decide whether the gap marker shows.
        if (i > 0) previousResult = (ParticipantResult) mResults.Results.get(i - 1);

        final ViewHolder holder;

        if (view == null) {
            // Inflated without a parent when no recycled row is given. The holder is then created
            // once and kept as the row's tag.
            view = mInflater.inflate(R.layout.leaderboard_list_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only positions above 100 switch the label to WRAP_CONTENT. Other positions get the
        // layout's own width back when the view is reused.
        if (result.OverallPosition > 100) {
            holder.lblPosition.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            holder.lblPosition.getLayoutParams().width = holder.positionWidth;
        }
        holder.lblPosition.setText(Integer.toString(result.OverallPosition));
        holder.lblName.setText(result.Registration.DisplayName);
        holder.lblTime.setText(RunDataFormatter.secondesToDisplay(result.ChipTimeInS, false));

        // Bib "123" with country "NL" gives "Bib: 123 • NL". A null country gives just "Bib: 123".
        holder.lblDescription.setText(result.Registration.CountryCode == null ? "Bib: " + result.Registration.Bibtag : "Bib: " + result.Registration.Bibtag + " " + Html.fromHtml("&#8226;") + " " + result.Registration.CountryCode);

        // Previous 12 and current 15 differ by 3, so the marker shows. 12 then 13, or a tie, hides
        // it. Setting GONE explicitly also clears the marker on recycled rows.
        if (previousResult != null && (result.OverallPosition - previousResult.OverallPosition) > 1) {
            holder.imgPositionGapIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.imgPositionGapIndicator.setVisibility(View.GONE);
        }

        return view;
    }

    public Integer getRaceId() {
        return mResults.RaceId;
    }

    public void insert(final ParticipantResult newResult) {

        // Inserts change the Results list shared with the caller.
        final List<ParticipantResult> currentlyShownResults = mResults.Results;

        // don't add duplicates
        for (final ParticipantResult currentlyShownResult : currentlyShownResults) {
            // Bibs are compared with equals, so newResult's Bibtag must be non-null.
            if (newResult.Registration.Bibtag.equals(currentlyShownResult.Registration.Bibtag)) {
                return;
            }
        }

        // Walks adjacent pairs. For positions 3, 7, 10, a new 8 matches the pair (7, 10) and goes
        // in at index 2. A new 1 matches no pair and is appended at the end. With an empty list
        // the loop never runs and nothing is added.
        for (int i = 0; i < currentlyShownResults.size(); i++) {

            final ParticipantResult firstResultInList = currentlyShownResults.get(i);
            ParticipantResult secondResultInList = null;

            if (currentlyShownResults.size() > i + 1) {
                secondResultInList = currentlyShownResults.get(i + 1);
            }

            if (secondResultInList == null) {
                // The last row has been reached without a match, so the result is appended at the
                // end.
                mResults.Results.add(newResult);
                this.notifyDataSetChanged();
                return;
            } else if (newResult.OverallPosition >= firstResultInList.OverallPosition && newResult.OverallPosition <= secondResultInList.OverallPosition) {
                mResults.Results.add(i + 1, newResult);
                this.notifyDataSetChanged();
                return;
            }
        }
    }

    static class ViewHolder {

        View view;

        TextView lblPosition;
        TextView lblName;
        TextView lblDescription;
        TextView lblTime;
        ImageView imgPositionGapIndicator;
        int positionWidth;

        public ViewHolder(View v) {
            view = v;
            imgPositionGapIndicator = (ImageView) v.findViewById(R.id.position_gap_indicator);
            lblPosition = (TextView) v.findViewById(R.id.leaderboard_list_position);
            // Captured once from the layout, so getView can restore this width after a row used
            // WRAP_CONTENT.
            positionWidth = lblPosition.getLayoutParams().width;
            lblName = (TextView) v.findViewById(R.id.leaderboard_list_name);
            lblDescription = (TextView) v.findViewById(R.id.leaderboard_list_description);
            lblTime = (TextView) v.findViewById(R.id.leaderboard_list_time);
        }
    }
}
