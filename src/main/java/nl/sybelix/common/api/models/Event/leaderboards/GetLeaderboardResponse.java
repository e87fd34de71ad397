/*
 * Wraps one leaderboard; Gson maps the JSON key leaderboard onto this field.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import com.google.gson.annotations.SerializedName;

public class GetLeaderboardResponse {
    @SerializedName("leaderboard")
    public Leaderboard Leaderboard;
}
