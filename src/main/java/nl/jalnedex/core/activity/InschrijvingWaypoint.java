/*
 * Holds one route waypoint as public fields: a title, an audio fragment key, a distance from the
 * start and a radius in meters, and a position. The constructor sets every field once.
 */
package nl.jalnedex.core.activity;

public class InschrijvingWaypoint {
        public double Latitude;
        public double Longitude;
        public String Titel;
        public String AudioFragmentKey;
        public int AfstandVanafStartInMeters;
        public int RadiusInMeters;
        public InschrijvingWaypoint(String titel, String audioFragmentKey, int afstandVanafStartInMeters, int radiusInMeters, double latitude, double longitude)
        {
                Titel = titel;
                this.AfstandVanafStartInMeters = afstandVanafStartInMeters;
                this.AudioFragmentKey = audioFragmentKey;
                this.RadiusInMeters = radiusInMeters;
                Latitude = latitude;
                Longitude = longitude;
        }
}
