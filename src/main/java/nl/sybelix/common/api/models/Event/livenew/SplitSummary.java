package nl.sybelix.common.api.models.Event.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Contains the status of a split
 */
@SuppressWarnings ("unused")
public class SplitSummary {
    /**
     * Name of the split
     */
    @SerializedName("name")
    public String Name;

    /**
     * Distance of the split from the start
     */
    @SerializedName("d")
    public int DistanceFromStartInM;

    /**
     * Expected time at this split
     */
    @SerializedName("et")
    public int EstimatedTimeInS;

    /**
     * Expected time of day to pass this split
     */
    @SerializedName("ept")
    public Date EstimatedTimeOfPassingUtc;

    /**
     * Actual time at this split
     */
    @SerializedName("t")
    public int TimeFromStartInS;

    /**
     * Actual time of day at which the split was passed
     */
    @SerializedName("pt")
    public Date TimeOfPassingInUtc;

    /**
     * Actual speed at this split
     */
    @SerializedName("spd")
    public double Speed;

    /**
     * True if this split has been passed, false otherwise
     */
    @SerializedName("p")
    public boolean Passed;

    /**
     * Current status of the participant
     */
    @SerializedName("status")
    public String Status;
}
