package nl.sybelix.common.api.models.fundrunner;

/**
 * Model for the SA api/Campagens call. Only shows fields that we currently use.
 */
@SuppressWarnings ("unused")
public class CampagnesModel {
    // A non-static inner class, so creating one directly needs an enclosing CampagnesModel
    // instance.
    public class CampagneSummary {
        public int Id;
        public String Naam;

        // Tag on fields
        public String LogoUrl;
        public String TagOnNaam;
        public String TagOnOmschrijving;
        public String TagOnWebsite;
        public double KilometerPrijs;
        public double MaxPrijs;
    }

}
