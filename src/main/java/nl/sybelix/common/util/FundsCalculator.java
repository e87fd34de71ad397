package nl.sybelix.common.util;

public class FundsCalculator {

    /**
     * What a fundrunner run raises: the price per kilometre times the distance, capped at the
     * campaign's maximum. For example 0.50 per km over 12500 m with a maximum of 5 gives 5.
     */
    public static double getFundrunnerYield(double pricePerKm, int distanceInMeters, double maxPrice) {
        return Math.min(pricePerKm * distanceInMeters / 1000d, maxPrice);
    }
}
