/*
 * Four weather summaries plus an untyped list; each summary holds temperature, minimum, maximum
 * and weather type as integers that can be null.
 */
package nl.sybelix.common.api.models;

import java.util.List;

public class WeersinformatieModel {

    public WeersinformatieSamenvatting Nu;
    public WeersinformatieSamenvatting Vandaag;
    public WeersinformatieSamenvatting Overmorgen;
    public WeersinformatieSamenvatting Morgen;

    public List<Object> Neerslag;

    public class WeersinformatieSamenvatting {
        public Integer Temperatuur;
        public Integer TemperatuurMin;
        public Integer TemperatuurMax;
        public Integer WeerType;
    }
}
