package nl.sybelix.common.api.models.fundrunner;

/**
 * Model for the SA api/GoedeDoelen call. Only shows fields that we currently use.
 */
@SuppressWarnings ("unused")
public class GoedeDoelenModel {
    // A non-static inner class, so direct construction needs an enclosing GoedeDoelenModel.
    public class GoedDoelSummary {
        public int Id;
        public String NaamOpTwitter;
    }
}
