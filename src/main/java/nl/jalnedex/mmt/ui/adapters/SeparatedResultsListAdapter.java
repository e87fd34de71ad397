package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.events.ResultsSectionClickEvent;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.api.models.Event.results.RaceResults;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;

/**
 * Results per race: a header with the race name and its number of results, then the race's
 * results. Tapping a header posts a ResultsSectionClickEvent with the race's ResultsUrl.
 */
public class SeparatedResultsListAdapter extends SeparatedListAdapter {

    public SeparatedResultsListAdapter(Context context) {
        super(context, R.layout.shared_list_header);
    }

    public void addSection(RaceResults raceResults, ResultsAdapter adapter) {
        addSectionWithHeader(raceResults, adapter);
    }

    /**
     * Puts the result into the section of its race; the section adapter's change shows here.
     */
    public void insert(ParticipantResult result) {
        for (int i = 0; i < mSections.size(); i++) {
            ResultsAdapter adapter = (ResultsAdapter) mSections.get(i);
            if (adapter.getRaceId() == result.RaceId) {
                adapter.insert(result);
            }
        }
    }

    @Override
    protected View getHeaderView(int section, View convertView, ViewGroup parent) {
        TextView header = (TextView) super.getHeaderView(section, convertView, parent);
        final RaceResults raceResults = (RaceResults) mHeaders.get(section);
        header.setText(raceResults.Name + " (" + raceResults.TotalResults + ")");
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ResultsSectionClickEvent(raceResults.ResultsUrl));
            }
        });
        return header;
    }
}
