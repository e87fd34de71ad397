/*
 * Lists schema summaries, starting as an empty list; each has a name, description, image, workout
 * and week counts, level and distance.
 */
package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.List;

public class SchemaModel {
    public List<SchemaSamenvatting> Schemas = new ArrayList<SchemaSamenvatting>();

    public class SchemaSamenvatting {
        public int Id;
        public String Naam;
        public String Omschrijving;
        public String ImageUrl;
        public int AmountOfWorkouts;
        public int AmountOfWeeks;
        public int Niveau;
        public String NiveauForDisplay;
        /**
         * Boxed, so it can be null; AfstandForDisplay holds the text form.
         */
        public Integer AfstandInM;
        public String AfstandForDisplay;
    }
}
