package nl.jalnedex.mmt.util;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.raceDisplayModel;

public class MapPoiUtil {
    /**
     * Builds a start POI at the first route point. Returns null when the route line or its point
     * list is missing or empty.
     */
    @Nullable
    public static EventRacesModel.PointOfInterestSummary createStartPoi(MmtApplication app, EventRacesModel mEventRacesModel, raceDisplayModel model) {
        EventRacesModel.PointOfInterestSummary startPoi = mEventRacesModel.new PointOfInterestSummary();
        startPoi.Name = app.getString(R.string.event_course_map_poi_start);
        startPoi.Type = 1;
        startPoi.IncludeInTour = true;

        if(model.routeLine != null && model.routeLine.getPoints() != null && model.routeLine.getPoints().size() != 0) {
            //Take the starting location of the route line
            LatLng loc = model.routeLine.getPoints().get(0);
            startPoi.Latitude = loc.latitude;
            startPoi.Longitude = loc.longitude;
        }else{
            //If our route line does not exist, return null so we don't have any start poi to show
            startPoi = null;
        }

        return startPoi;
    }

    /**
     * Same as createStartPoi but uses the last route point. A single-point route puts start and
     * finish on the same spot.
     */
    @Nullable
    public static EventRacesModel.PointOfInterestSummary createFinishPoi(MmtApplication app, EventRacesModel mEventRacesModel, raceDisplayModel model){
        EventRacesModel.PointOfInterestSummary definiteFinishPoi = mEventRacesModel.new PointOfInterestSummary();
        definiteFinishPoi.Name = app.getString(R.string.event_course_map_poi_finish);
        definiteFinishPoi.Type = 2; //Use markertype Finish
        definiteFinishPoi.IncludeInTour = true;

        if(model.routeLine != null && model.routeLine.getPoints() != null && model.routeLine.getPoints().size() != 0) {
            //Take the last location of the route line
            List<LatLng> points = model.routeLine.getPoints();
            LatLng loc = points.get(points.size() - 1);
            definiteFinishPoi.Latitude = loc.latitude;
            definiteFinishPoi.Longitude = loc.longitude;
        }else{
            //If our route line does not exist, return null so we don't have any finish poi to show
            definiteFinishPoi = null;
        }

        return  definiteFinishPoi;
    }

    /**
     * POIs in the tour always show. For the others the checks run in order: importance 0 or lower
     * hides from 2000, 1 from 2500, and 2 from 5000. Importance 3 and up never hides. For example,
     * at 3000 importance 1 is hidden and 2 is shown.
     */
    public static boolean showPoiByDistance(float currentDisplayedDistance, EventRacesModel.PointOfInterestSummary poi) {

        boolean poiVisibility = true;
        if(!poi.IncludeInTour) {
            //van 2000 meter kan 'importance' op 0 gezet worden
            if (currentDisplayedDistance >= 2000 && poi.Importance <= 0) {
                poiVisibility = false;
            }
            //rond 2500 importance 1
            else if (currentDisplayedDistance >= 2500 && poi.Importance <= 1) {
                poiVisibility = false;
            }
            //rond 5000 importance 2
            else if (currentDisplayedDistance >= 5000 && poi.Importance <= 2) {
                poiVisibility = false;
            }
        }

        return poiVisibility;
    }
}
