/*
 * Holds training and route summaries, each with ID, title and description; both lists start empty,
 * so they can be iterated without a null check.
 */
package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.List;

public class InschrijvingenModel {
    public List<TrainingSamenvatting> Trainingen = new ArrayList<TrainingSamenvatting>();

    public List<RouteSamenvatting> Routes = new ArrayList<RouteSamenvatting>();

    public class TrainingSamenvatting {
        public int Id;
        public String Titel;
        public String Omschrijving;
        /**
         * Only training summaries carry IsOpenbaar.
         */
        public boolean IsOpenbaar;
    }

    public class RouteSamenvatting {
        public int Id;
        public String Omschrijving;
        public String Titel;
    }
}
