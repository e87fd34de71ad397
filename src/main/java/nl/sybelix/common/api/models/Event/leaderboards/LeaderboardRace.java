/*
 * One race: its total distance in meters and its timelines.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class LeaderboardRace {

    public int TotalDistanceInM;
    public LeaderboardTimeline[] Timelines;
}
