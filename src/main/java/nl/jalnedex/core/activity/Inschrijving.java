/*
 * Holds the plan a run follows: titles, exercises, waypoints, an encoded route and one goal type
 * from the DOEL_ codes, plus target fields for that goal. The goal code is private behind getDoel
 * and setDoel, while hasDoel also counts a set target time and distance as a goal under DOEL_NONE.
 * getStreefEindTijd predicts the finishing time from the current pace, and getStreefVerschil
 * compares it with the target time.
 */
package nl.jalnedex.core.activity;

import java.util.ArrayList;
import java.util.Date;

import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.util.MathUtils;

public class Inschrijving {

    /**
     * Goal codes kept in _doel; DOEL_NONE (-1) is the default and means no goal type.
     */
    public static final int DOEL_AFSTAND_TIJD = 0;
    public static final int DOEL_AFSTAND = 1;
    public static final int DOEL_TIJD = 2;
    public static final int DOEL_SNELHEID = 3;
    public static final int DOEL_CALORIEEN = 4;
    public static final int DOEL_HARTSLAG = 6;
    public static final int DOEL_HARDLOOPSPEL = 7;
    public static final int DOEL_ZELF = 8;
    public static final int DOEL_VRIEND = 9;
    public static final int DOEL_FUNDRUNNER = 10;
    public static final int DOEL_GHOST_RUNNING = 5;
    public static final int DOEL_NONE = -1;

    public static final int DOEL_ROUTE = 998;
    public static final int EIGEN_INTERVALTRAINING = 999;

    public String Titel;
    public String Omschrijving;
    public String Datum;
    public Date Date;
    public Integer TrainingId;
    public Integer TijdId;
    public int DoelKcal;
    public float DoelSnelheid;
    public int AfstandInMeters;
    public int StreeftijdInSecondes;
    public int DoelHartslagZone;
    public String DoelHardloopspelTegel;
    public int DoelHardloopspelTegelId;
    public boolean DoelHardloopspelFixedTegelId;
    public boolean HasHiddenStreven;
    public boolean HasHiddenOefeningen;
    public Integer ParcoursId;
    public String RoutePathEncoded;

    public ArrayList<InschrijvingOefening> Oefeningen = new ArrayList<InschrijvingOefening>();
    public ArrayList<InschrijvingWaypoint> Waypoints = new ArrayList<InschrijvingWaypoint>();
    public FundrunnerSummary FundrunnerSummary = new FundrunnerSummary();

    private int _doel = DOEL_NONE;

    public boolean hasRoute() {
        // Encodings of five characters or fewer count as no route.
        return RoutePathEncoded != null && RoutePathEncoded.length() > 5;
    }

    public boolean hasOefeningen() {
        return Oefeningen.size() > 0;
    }

    public boolean hasWaypoints() {
        return Waypoints.size() > 0;
    }

    public boolean hasStreven() {
        return StreeftijdInSecondes > 0 && AfstandInMeters > 0;
    }

    public float getAverageSpeed() {
        return RunData.calculateSpeed(AfstandInMeters, StreeftijdInSecondes);
    }

    public void clearOefeningen() {
        Oefeningen.clear();
    }

    /**
     * Resets the goal type and numeric targets, but not the hardloopspel tile fields, exercises,
     * waypoints or route.
     */
    public void clearDoel() {
        _doel = DOEL_NONE;
        DoelKcal = 0;
        DoelSnelheid = 0;
        AfstandInMeters = 0;
        StreeftijdInSecondes = 0;
    }

    public boolean hasDoel() {
        return _doel != DOEL_NONE || hasStreven();
    }

    public int getDoel() {
        return _doel;
    }

    public void setDoel(int doel) {
        _doel = doel;
    }

    /**
     * Positive when the predicted finish beats the target: target 1800 s, predicted 1700 s gives
     * 100.
     */
    public int getStreefVerschil(RunData data) {
        return StreeftijdInSecondes - getStreefEindTijd(data);
    }

    public int getStreefEindTijd(RunData data) {
        long actueleTijd = data.getRunningTime();
        int actueleAfstand = data.getDistance();
        int voorspeldeStreefTijd = 0;
        // Before more than 10 s and 10 m the pace is not used and the target time itself is
        // returned.
        if (actueleTijd > 10 && actueleAfstand > 10) {
            float actueelSnelheid = RunData.calculateSpeed(actueleAfstand, actueleTijd);
            int nogAfTeLeggenAfstand = AfstandInMeters - actueleAfstand; // meters
            float actueleSnelheidInMeterPerSeconde = actueelSnelheid;
            // Meters divided by speed times 3.6 gives seconds for a speed in km/h: 3000 m left at
            // 12 gives 900 s, added to the elapsed time. Past the target distance the remainder is
            // negative and the prediction falls below the elapsed time.
            float tijdInSecondesNogTeDoen =  nogAfTeLeggenAfstand / actueleSnelheidInMeterPerSeconde * 3.6f;
            voorspeldeStreefTijd = (int)actueleTijd + MathUtils.round(tijdInSecondesNogTeDoen);
        } else {
            voorspeldeStreefTijd = StreeftijdInSecondes;
        }
        return voorspeldeStreefTijd;
    }
}
