/*
 * Holds one race's map display state: its id, route and outline polylines, all and filtered points
 * of interest, distance markers, colour and a drawn flag. A static palette of ten colours is
 * shared by every instance. The constructor sets only the id and empty lists, leaving the
 * polylines null, raceColor 0 and hasBeenDrawn false.
 */
package nl.jalnedex.mmt.api.models;

import android.graphics.Color;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;

public class raceDisplayModel {
	/**
	 * It is filled once by the static block with ten entries, and as a public mutable list it is
	 * shared by all instances.
	 */
	public static List<Integer> colors = new LinkedList<Integer>();
	
	public int raceId;
	public Polyline routeLine;
	public Polyline routeOutline;
	public ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForTrack;
	public ArrayList<EventRacesModel.PointOfInterestSummary> filteredPois;
	public List<Marker> mDistanceMarkers;
	
	public int raceColor;
	
	public boolean hasBeenDrawn;
	
	static {
    colors.add(Color.rgb(232, 83, 12));
    colors.add(Color.rgb(91, 10, 255));
    colors.add(Color.rgb(12, 232, 150));
    colors.add(Color.rgb(255, 160, 0));
    colors.add(Color.rgb(255, 0, 0));
    colors.add(Color.rgb(219, 12, 232));
    colors.add(Color.rgb(0, 194, 255));
    colors.add(Color.rgb(0, 255, 0));
    colors.add(Color.rgb(183, 232, 12));
    colors.add(Color.rgb(255, 126, 10));
 
}
	
	/**
	 * Only the id and the three lists are set; the map objects stay null until assigned elsewhere.
	 */
	public raceDisplayModel (int Id)
	{
		raceId = Id;
		allPoisForTrack = new ArrayList<EventRacesModel.PointOfInterestSummary>();
		filteredPois = new ArrayList<EventRacesModel.PointOfInterestSummary>();
		mDistanceMarkers = new ArrayList<Marker> ();
		}
	
}
