/*
 * Wraps a status string and the LiveRacePosition list read from the JSON key positions.
 */
package nl.sybelix.common.api.models.Event.livenew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response from Position
 */
public class GetPositionResponse {
    public String status;

    @SerializedName("positions")
    public List<LiveRacePosition> LiveRacePositions;
}
