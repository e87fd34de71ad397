/*
 * Mutable latitude and longitude pair used by the track geometry helpers.
 */
package nl.jalnedex.core.gis;

public class Coordinate {

	public double Latitude;
	public double Longitude;
	
	public Coordinate(double lat, double lng){
		Latitude = lat;
		Longitude = lng;
	}
	
}
