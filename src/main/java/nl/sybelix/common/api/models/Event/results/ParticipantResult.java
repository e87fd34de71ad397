package nl.sybelix.common.api.models.Event.results;

import java.util.List;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

/**
 * Results for one Participant
 */
public class ParticipantResult {
    /**
     * Registration details about the this classifcation
     */
    public Registration Registration;

    /**
     * The time that was the participant is in the race
     */
    public int ChipTimeInS;

    /**
     * The position of the participant in the overall classification
     */
    public int OverallPosition;

    /**
     * The position of the participant in the age or category classification
     */
    public Integer CategoryPosition;

    /**
     * The position of the participant in the gender classification
     */
    public Integer GenderPosition;

    /**
     * The average speed of the participant
     */
    public float SpeedInKmH;

    /**
     * The list of individual Split results
     */
    public List<SplitResult> Splits;

    /**
     * Race of this result. Unlike the boxed CategoryPosition and GenderPosition, the int fields
     * read as 0 when absent, not null.
     */
    public int RaceId;
}
