/*
 * Fills a spinner with leaderboard definitions: drawText puts each one's Name into a row's text
 * view, and getObjectId gives its Id.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardDefinition;
import nl.sybelix.common.ui.adapters.GenericArrayAdapter;

/**
 * The leaderboards to choose from, shown by name. A missing list gives an empty spinner.
 */
public class LeaderboardSpinnerAdapter extends GenericArrayAdapter<LeaderboardDefinition> {

    public LeaderboardSpinnerAdapter(Activity activity, List<LeaderboardDefinition> definitions) {
        // The list is copied, so later changes to the caller's list do not reach the spinner, and
        // null becomes an empty list.
        super(activity, definitions == null ? new ArrayList<LeaderboardDefinition>() : new ArrayList<>(definitions),
                android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void drawText(TextView textfield, LeaderboardDefinition item) {
        textfield.setText(item.Name);
    }

    @Override
    public long getObjectId(LeaderboardDefinition item) {
        return item.Id;
    }
}
