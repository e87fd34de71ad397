/*
 * Data model for an event's races and the points of interest along each course, with a mapping
 * from a point's numeric Type to the drawable used as its map marker. Next to its data fields,
 * PointOfInterestSummary holds Google Maps Marker and Polyline references, so the objects drawn
 * for a point stay attached to it.
 */
package nl.jalnedex.core.api.models;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.R;

public class EventRacesModel {
    public List<EventRaceSummary> Races;

    /**
     * One race: start time, distance in metres, its points of interest and the course path as an
     * encoded string.
     */
    public class EventRaceSummary {
        public int Id;
        public Date StartTimeUtc;
        public String Name;
        public int DistanceInM;
        public ArrayList<PointOfInterestSummary> PointsOfInterest;
        public String PathEncoded;
    }

    public class PointOfInterestSummary {

        /**
         * These are map objects rather than data: the start-zone outline and its marker, drawn for
         * this point and stored with it.
         */
        public Polyline mStartZone;
        public Marker mStartZoneMarker;

        /**
         * Uses this point's own Type; the overload accepts any type code.
         */
        public int getIconId() {
            return getIconId(Type);
        }

        /**
         * Returns a drawable resource id for a type code. Most codes have their own marker, but
         * codes 38 to 42 and 100 all share poi_marker_38. Codes with no case, such as 4 to 9, 18,
         * 19 or 46, fall to the default, so any int yields a valid resource.
         */
        public int getIconId(int type) {

            switch (type) {
                case 1: {
                    return R.drawable.poi_marker_1;
                }
                case 2: {
                    return R.drawable.poi_marker_2;
                }
                case 3: {
                    return R.drawable.poi_marker_3;
                }
                case 10: {
                    return R.drawable.poi_marker_10;
                }
                case 11: {
                    return R.drawable.poi_marker_11;
                }
                case 12: {
                    return R.drawable.poi_marker_12;
                }
                case 13: {
                    return R.drawable.poi_marker_13;
                }
                case 14: {
                    return R.drawable.poi_marker_14;
                }
                case 15: {
                    return R.drawable.poi_marker_15;
                }
                case 16: {
                    return R.drawable.poi_marker_16;
                }
                case 17: {
                    return R.drawable.poi_marker_17;
                }
                case 20: {
                    return R.drawable.poi_marker_20;
                }
                case 21: {
                    return R.drawable.poi_marker_21;
                }
                case 22: {
                    return R.drawable.poi_marker_22;
                }
                case 23: {
                    return R.drawable.poi_marker_23;
                }
                case 24: {
                    return R.drawable.poi_marker_24;
                }
                case 25: {
                    return R.drawable.poi_marker_25;
                }
                case 26: {
                    return R.drawable.poi_marker_26;
                }
                case 27: {
                    return R.drawable.poi_marker_27;
                }
                case 28: {
                    return R.drawable.poi_marker_1;
                }
                case 29: {
                    return R.drawable.poi_marker_29;
                }
                case 30: {
                    return R.drawable.poi_marker_30;
                }
                case 31: {
                    return R.drawable.poi_marker_31;
                }
                case 32: {
                    return R.drawable.poi_marker_32;
                }
                case 33: {
                    return R.drawable.poi_marker_33;
                }
                case 34: {
                    return R.drawable.poi_marker_34;
                }
                case 35: {
                    return R.drawable.poi_marker_35;
                }
                case 36: {
                    return R.drawable.poi_marker_36;
                }
                case 37: {
                    return R.drawable.poi_marker_37;
                }
                case 38: {
                    return R.drawable.poi_marker_38;
                }
                case 39: {
                    return R.drawable.poi_marker_38;
                }
                case 40: {
                    return R.drawable.poi_marker_38;
                }
                case 41: {
                    return R.drawable.poi_marker_38;
                }
                case 42: {
                    return R.drawable.poi_marker_38;
                }
                case 43: {
                    return R.drawable.poi_marker_43;
                }
                case 44: {
                    return R.drawable.poi_marker_44;
                }
                case 45: {
                    return R.drawable.poi_marker_45;
                }
                case 100: {
                    return R.drawable.poi_marker_38;
                }
                case 101: {
                    return R.drawable.poi_marker_101;
                }
                // Fallback for every unlisted code, including 0 and negatives; it is the same icon
                // that type 27 gets.
                default:
                    return R.drawable.poi_marker_27;
            }
        }

        /**
         * Category code that selects the marker icon through getIconId().
         */
        public int Type;
        public String Name;
        public String Description;
        public String ImageUrl;
        public double Latitude;
        public double Longitude;
        public String ColorHex;
        public int Id;
        public boolean IncludeInTour;
        /**
         * Marker for the point itself, separate from mStartZoneMarker.
         */
        public Marker Marker;
        public String PolylineEncoded;
        public int Importance;
    }
}
