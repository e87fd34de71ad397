/*
 * One ranked entry on a timeline: times as BigDecimal seconds, rank, registration, and a flag
 * marking section rows.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import java.math.BigDecimal;

public class LeaderboardPosition {
    public BigDecimal TimeInS;
    public BigDecimal DiffInS;
    public int Rank;
    public boolean NotYetPassed;

    public boolean isSection;

    /**
     * Returns 0 for a section row and 1 for any other row.
     */
    public int getItemType() {
        return this.isSection ? 0 : 1;
    }

    public Registration Registration;
}
