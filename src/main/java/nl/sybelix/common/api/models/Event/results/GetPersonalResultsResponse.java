package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * Response model for GetPersonalResultsAction
 */
public class GetPersonalResultsResponse {
    /**
     * A flat list; each ParticipantResult carries its own RaceId to tell races apart.
     */
    public List<ParticipantResult> Results;
}
