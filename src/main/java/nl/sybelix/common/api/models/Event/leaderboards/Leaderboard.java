/*
 * A leaderboard held as an array of races, each with timelines.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class Leaderboard {
    public LeaderboardRace[] Races;
}
