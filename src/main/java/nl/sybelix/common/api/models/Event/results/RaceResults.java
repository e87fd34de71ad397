package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * The results in one race
 */
public class RaceResults {
    /**
     * Same race identifier as ParticipantResult.RaceId.
     */
    public int RaceId;

    public String Name;

    /**
     * The total number of results
     */
    public int TotalResults;

    /**
     * The results
     */
    public List<ParticipantResult> Results;

    /**
     * The url of a website that shows the results
     */
    public String ResultsUrl;
}
