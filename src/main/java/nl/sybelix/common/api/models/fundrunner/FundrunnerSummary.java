/*
 * Groups an activity, a campaign and a good-cause summary; hasFundrunnerSummary is true only when
 * the campaign and good-cause summaries are both set.
 */
package nl.sybelix.common.api.models.fundrunner;

@SuppressWarnings ("unused")
public class FundrunnerSummary {
    public ActiviteitSummary activiteitSummary;
    public CampagnesModel.CampagneSummary campagneSummary;
    public GoedeDoelenModel.GoedDoelSummary goedDoelSummary;

    public boolean hasFundrunnerSummary() {
        return campagneSummary != null && goedDoelSummary != null;
    }
}
