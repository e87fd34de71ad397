package nl.sybelix.common.api.models.Event.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * ParticipantSummary model
 * Contains position data for a participant
 */
public class ParticipantSummary {
    /**
     * Start time configured for this participant
     */
    @SerializedName("st")
    public Date StartTimeUtc;

    /**
     * Estimated time in seconds since the start of the race
     */
    @SerializedName("t")
    public int TimeFromStartInS;

    /**
     * Estimated distance from the start of the race
     */
    @SerializedName("d")
    public int DistanceFromStartInM;

    /**
     * Estimated finish time in seconds since start of the race
     */
    @SerializedName("fs")
    public int EstimatedFinishTimeInS;

    /**
     * Estimated finish time (UTC)
     */
    @SerializedName("ft")
    public Date EstimatedFinishTimeUtc;

    /**
     * Current speed of the participant in km/h
     */
    @SerializedName("spd")
    public double SpeedInKmH;

    /**
     * Current position of the participant
     */
    @SerializedName("lat")
    public double Latitude;

    /**
     * Current position of the participant
     */
    @SerializedName("lng")
    public double Longitude;

    /**
     * Accuracy in metres
     */
    @SerializedName("am")
    public int AccuracyInM;

    /**
     * Accuracy in seconds
     */
    @SerializedName("as")
    public int AccuracyInS;

    /**
     * Current state of the tracking user
     */
    @SerializedName("state")
    public int CurrentState;
}
