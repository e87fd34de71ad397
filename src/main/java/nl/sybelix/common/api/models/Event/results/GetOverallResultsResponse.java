package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * Response Model for GetOverallResultsAction
 */
@SuppressWarnings ("unused")
public class GetOverallResultsResponse {
    // One RaceResults entry per race, and each entry also has its own ResultsUrl.
    public List<RaceResults> RaceResults;

    /**
     * The url of a website that shows the results
     */
    public String ResultsUrl;
}
