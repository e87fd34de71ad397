package nl.sybelix.common.api.models.Event.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * LiveRacePosition model
 * Contains the position of a participant in a race
 */
public class LiveRacePosition {
    /**
     * ID of the race this position is in
     */
    @SerializedName("rid")
    public int RaceId;

    /**
     * Chip code for which this position applies
     */
    @SerializedName("cc")
    public String ChipCode;

    /**
     * ParticipantSummary containing position data
     */
    @SerializedName("pos")
    public ParticipantSummary EstimatedPosition;

    /**
     * List of splits
     */
    @SerializedName("splits")
    public List<SplitSummary> Splits;
}
