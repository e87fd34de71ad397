/*
 * Groups three lists of summaries for times, group trainings and registrations; none has an
 * initializer, so each stays null until assigned.
 */
package nl.sybelix.common.api.models;

import java.util.Date;
import java.util.List;

public class StatistiekenVoorGebruikerModel {
    public List<TijdSamenvatting> Tijden;

    public List<GroepsTrainingSamenvatting> GroepsTrainingen;

    public List<InschrijvingSamenvatting> Inschrijvingen;

    public class GroepsTrainingSamenvatting {
        public int Id;
        public String Datum;
        public String Titel;
    }

    public class InschrijvingSamenvatting {
        public int Id;
        /**
         * Keeps both a text date and a Date value.
         */
        public String Datum;
        public Date Date;
        public String Titel;
        public int WeekInPlan;
        public boolean IsCompleted;
    }
}
