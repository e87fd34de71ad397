/*
 * Plays a waypoint's audio fragment once the runner has passed it on the route of the current
 * inschrijving. On each location update, handleLocationUpdate takes the first unhandled waypoint
 * whose distance window holds the point and whose coordinates are within four times its radius
 * (skipped on an emulator). It then follows the straight-line distance to that waypoint across
 * calls, plays the fragment once that distance grows, and marks the waypoint handled in
 * runData.previousWaypointAfstand.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.gis.PolylineUtil;

public class WaypointManager {

    public final static boolean IsEnabled = true;
    public static final int CoordinaatRadiusMultiplier = 4;

    protected final BaseApplication app;
    private int currentWaypointAfstandVanafStartInMeters = 0;
    /**
     * Straight-line distance from the previous update; it is reset to 100000 for each new waypoint
     * so the first reading always counts as closer.
     */
    private float previousAfstandTotWaypoint = 1000;

    public WaypointManager(BaseApplication app){
        this.app = app;
    }

    public void handleLocationUpdate(DataPoint updatepoint){

        // Check if any new waypoint have been passed
        RunData runData = this.app.getRunData();
        if (!runData.hasInschrijving() || !runData.getInschrijving().hasWaypoints()) {
            return;
        }

        for (InschrijvingWaypoint wp : runData.getInschrijving().Waypoints) {

            // Waypoint is reeds verwerkt
            if (wp.AfstandVanafStartInMeters <= runData.previousWaypointAfstand) {
                continue;
            }

            float deltaInMeters = Math.abs(updatepoint.afstandInMeters - wp.AfstandVanafStartInMeters);
            // For a waypoint at 2000 m with radius 25 m, route distances from 1975 to 2025 m pass,
            // and the coordinate check allows up to 100 m.
            boolean checkAfstand = updatepoint.afstandInMeters >= wp.AfstandVanafStartInMeters - wp.RadiusInMeters &&
                    updatepoint.afstandInMeters <= wp.AfstandVanafStartInMeters + wp.RadiusInMeters;
            // Check of coordinaten dicht bij locatie liggen
            float distance = PolylineUtil.distance(updatepoint.latitude, updatepoint.longitude, wp.Latitude, wp.Longitude);

            boolean checkCoordinaten = distance <= wp.RadiusInMeters * CoordinaatRadiusMultiplier;

            if(checkAfstand && (app.isEmulator() || checkCoordinaten)){

                if(wp.AfstandVanafStartInMeters != currentWaypointAfstandVanafStartInMeters){
                    // Nieuw waypoint, neem eerste afstand

                    Log.i("WaypointManager", "In range van nieuw waypoint: " + wp.AfstandVanafStartInMeters);
                    currentWaypointAfstandVanafStartInMeters = wp.AfstandVanafStartInMeters;
                    previousAfstandTotWaypoint = 100000;
                }

                boolean jalnedexFlag = distance <= previousAfstandTotWaypoint;

                Log.i("WaypointManager", "Afstand: " + deltaInMeters + ", vorige meting: " + previousAfstandTotWaypoint + (jalnedexFlag ? " (beter)" : " (slechter)"));
                // A growing distance means the closest point is behind; recording the waypoint's
                // distance makes the loop skip it and all earlier ones from then on.
                if(!jalnedexFlag){
                    // Afstand laten groeien
                    app.getAudioCoach().waypoint(wp.AudioFragmentKey);
                    runData.previousWaypointAfstand = wp.AfstandVanafStartInMeters;
                }

                previousAfstandTotWaypoint = distance;
                // Only the first waypoint in range is handled per update.
                break;
            }
        }
    }

}
