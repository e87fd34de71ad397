/*
 * Carries a single integer Id and no other state.
 */
package nl.sybelix.common.api.models.fundrunner;

public class ActiviteitSummary {
    public int Id;
}
