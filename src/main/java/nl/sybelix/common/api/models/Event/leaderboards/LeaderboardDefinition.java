/*
 * Identifies one leaderboard by ID and name, with a live flag.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

public class LeaderboardDefinition {
    public long Id;
    public String Name;
    public boolean IsLive;
}
