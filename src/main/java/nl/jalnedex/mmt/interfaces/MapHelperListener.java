package nl.jalnedex.mmt.interfaces;

import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;

/**
 * Receives map data loaded from the server and taps on map markers and info windows.
 */
public interface MapHelperListener
{
    /**
     * Locations received from server, display on map...
     * @param lines - points of interest
     */
    void setPois(List<EventRacesModel.PointOfInterestSummary> lines);
    /**
     * Receives the races model whose tracks are to be drawn on the map.
     */
    void setTracks(EventRacesModel races);

    /**
     * Called when a pin on the map is clicked
     * @param poi - The clicked pin
     */
    void onMarkerClicked(EventRacesModel.PointOfInterestSummary poi);

    void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary poi);

    /**
     * The error is passed as an int code.
     */
    void displayError(int error);
}
