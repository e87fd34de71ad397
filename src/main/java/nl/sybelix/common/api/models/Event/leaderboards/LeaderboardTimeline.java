/*
 * The positions recorded at one distance from the start, in meters.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import java.util.List;

public class LeaderboardTimeline {

    public int DistanceFromStartInMeters;

    public List<LeaderboardPosition> Positions;
}
