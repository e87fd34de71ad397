package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * Same per-race grouping as the overall response, but without a top-level ResultsUrl.
 */
public class GetSearchResultsResponse {
    /**
     * A list with the results grouped by race
     */
    public List<RaceResults> RaceResults;
}
