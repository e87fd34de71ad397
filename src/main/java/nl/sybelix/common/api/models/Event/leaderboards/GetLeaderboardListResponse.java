/*
 * Wraps a list of leaderboard definitions.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import java.util.List;

public class GetLeaderboardListResponse {
    public List<LeaderboardDefinition> Definitions;
}
