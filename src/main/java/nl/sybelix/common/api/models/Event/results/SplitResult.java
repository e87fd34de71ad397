package nl.sybelix.common.api.models.Event.results;

/**
 * Results for one split
 */
public class SplitResult {
    /**
     * Units follow the suffixes: seconds, km/h and metres.
     */
    public int TimeInS;
    public float SpeedInKmH;
    public int DistanceInM;
}
