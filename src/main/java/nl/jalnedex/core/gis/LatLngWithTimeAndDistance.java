/*
 * Holds a map LatLng together with an integer distance and a float time, all set once in the
 * constructor.
 */
package nl.jalnedex.core.gis;

import com.google.android.gms.maps.model.LatLng;

/**
 * LatLng wrapper with time and distance
 *
 */
public class LatLngWithTimeAndDistance {

	private LatLng coord;
	private int distance;
	private float time;

	public LatLngWithTimeAndDistance(LatLng coord, int distance, float time) {
		this.coord = coord;
		this.distance = distance;		
		this.time = time;
	}
	
	public LatLng getLatLng(){
		return this.coord;
	}
	
	public float getTime(){
		return this.time;
	}

}
