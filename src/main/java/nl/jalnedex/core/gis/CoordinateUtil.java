/*
 * Geometry helpers for polyline tracks given as Coordinate lists. Each walk over a list sums
 * segment lengths from PolylineUtil.distance. A target distance along the track then becomes a
 * point by linear interpolation, in degrees, inside the segment that reaches it.
 * coordinateAtDistance, pathBetweenDistances and coordinatesWithDistanceInBetween all use this
 * walk. Offset projects a point by bearing and distance, and the convert methods map to and from
 * the maps LatLng type.
 */
package nl.jalnedex.core.gis;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class CoordinateUtil {

	// Determines the coordinate from a given coordinate with an offset
	public static Coordinate Offset(Coordinate point, double bearing, double distanceInM){
		// distance of 1 degree in lat/lng
		double latConv = distance(point, new Coordinate(point.Latitude + 0.001, point.Longitude)) * 1000;
		// This is the same probe in the east direction. Scaling the 0.001 degree step by 1000
		// gives a per-degree rate in the units distance returns, so Offset converts metres to
		// degrees using local rates.
		double lngConv = distance(point, new Coordinate(point.Latitude, point.Longitude + 0.001)) * 1000;
		
		// Bearing is in degrees clockwise from north: 0 changes only latitude, and 90 changes only
		// longitude (cos 0, sin 1).
		double lat = Math.cos(Math.PI * bearing / 180.0) * distanceInM / latConv;
		double lng = Math.sin(Math.PI * bearing / 180.0) * distanceInM / lngConv;
		
		return new Coordinate(point.Latitude + lat, point.Longitude + lng);
	}
	
	// Determines a list of coordinates between a specific range (distances over the track).
	public static List<Coordinate> pathBetweenDistances(List<Coordinate> coordinates, double distanceStart, double distanceEnd){
		List<Coordinate> path = new ArrayList<Coordinate>();
		
		// An empty list gives an empty path. Equal bounds give the single point from
		// coordinateAtDistance.
		if(coordinates.size() == 0)
			return path;
		else if(distanceStart == distanceEnd) {
			path.add(coordinateAtDistance(coordinates, distanceStart));
			return path;
		} else if(distanceEnd < distanceStart) {
			// Reversed bounds are swapped, so the path always runs in track order.
			double tmp = distanceStart;
			distanceStart = distanceEnd;
			distanceEnd = tmp;
		}
		
		boolean isInRange = false;
		// Starting prev at the first point makes the first step zero-length, so a start of 0
		// resolves to the first point.
		Coordinate prev = coordinates.get(0);
		double prevDistance = 0;
		double distanceOverTrack = 0;
		
		for(Coordinate coord: coordinates){
			distanceOverTrack += (double)distance(prev, coord);
			// Interpolate position at start index
			if(!isInRange && distanceOverTrack >= distanceStart){
				   // Interpolation: source, target, f, result
				   // A zero-length segment has nothing to interpolate
				   double ratio = distanceOverTrack == prevDistance ? 1 : 1 - (distanceOverTrack - distanceStart) / (distanceOverTrack - prevDistance);
				   
				   // The ratio above equals (start - prevDistance) / segment length. For example,
				   // with prevDistance 100, distanceOverTrack 150 and start 120, it is 1 - 30/50 =
				   // 0.4.
				   isInRange = true;				   
				   Coordinate startCoord = interpolate(prev, coord, ratio);
				   
				   path.add(startCoord);
			}
			
			// Add all coordinates in the range between the indices
			if(isInRange && distanceOverTrack > distanceStart && distanceOverTrack < distanceEnd)
				path.add(coord);
			
			// Interpolate position at end index
			if(isInRange && distanceOverTrack >= distanceEnd){
			   // Interpolation: source, target, f, result
			   double ratio = (distanceEnd - prevDistance) / (distanceOverTrack - prevDistance);
			   // Start and end can fall in the same segment, which gives a two-point path.
			   Coordinate endCoord = interpolate(prev, coord, ratio);
			   
			   path.add(endCoord);
			   return path;
			}
			
			prev = coord;
			prevDistance = distanceOverTrack;
		}
		
		// This is reached when distanceEnd lies past the track length, so the path has no
		// interpolated end point.
		return path;
	}

	public static float distance(Coordinate point1, Coordinate point2){
		return PolylineUtil.distance(point1.Latitude, point1.Longitude, point2.Latitude, point2.Longitude);
	}
	
	public static Coordinate interpolate(Coordinate point1, Coordinate point2, double ratio){
		// Interpolation is linear in degrees: ratio 0 gives point1, 1 gives point2 and 0.5 gives
		// the midpoint.
		double latitude = point1.Latitude - (point1.Latitude - point2.Latitude) * ratio;
		double longitude = point1.Longitude - (point1.Longitude - point2.Longitude) * ratio;
		return new Coordinate(latitude, longitude);
	}
	
	public static Coordinate coordinateAtDistance(List<Coordinate> coordinates, double distance){
		if(coordinates.size() == 0)
			return null;
		
		Coordinate prev = coordinates.get(0);
		double prevDistance = 0;
		double distanceOverTrack = 0;
		
		for(Coordinate coord: coordinates){
			distanceOverTrack += distance(prev, coord);
			
			// A distance of 0 or less matches on the first zero-length step, so ratio 1 returns a
			// copy of the first point.
			if(distanceOverTrack >= distance){
				   // Interpolation: source, target, f, result
				   // A zero-length segment has nothing to interpolate
				   double ratio = distanceOverTrack == prevDistance ? 1 : 1 - (distanceOverTrack - distance) / (distanceOverTrack - prevDistance);
				   return interpolate(prev, coord, ratio);
			}
			
			prev = coord;
			prevDistance = distanceOverTrack;
		}
		
		// A distance beyond the track length returns the last element itself, not a copy.
		return coordinates.get(coordinates.size() - 1);
	}
	
	public static List<Coordinate> coordinatesWithDistanceInBetween(List<Coordinate> coordinates, double distance){	
		
		List<Coordinate> points = new ArrayList<Coordinate>();
		
		// The spacing guard keeps the while loop below from running forever.
		if(coordinates.size() == 0 || distance <= 0)
			return points;

		Coordinate p1 = coordinates.get(0);
			
		// The first sample lies one spacing from the start, so the start itself is never included.
		double next = distance;
		double dist = 0;

		for (Coordinate p2 : coordinates) {
		    double olddist = dist;
		    dist += distance(p1, p2);
		    
		    // One long segment can emit several points. With spacing 100 and a segment from 50 to
		    // 250, m is 0.25 at 100 and 0.75 at 200. The strict comparison skips a sample that
		    // lands exactly on a vertex's cumulative distance.
		    while (dist > next) {
		        double m = (next-olddist) / (dist-olddist);
		        points.add(new Coordinate(p1.Latitude+((p2.Latitude-p1.Latitude)*m), p1.Longitude+((p2.Longitude-p1.Longitude)*m)));
		        next += distance;
		    }
		    p1 = p2;
		}
		    
		return points;
	}
	
	public static List<Coordinate> convertLatLngToCoordinate(List<LatLng> latLngs){
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		for(LatLng latLng : latLngs){
			coordinates.add(new Coordinate(latLng.latitude, latLng.longitude));
		}
		return coordinates;
	}
	
	public static List<LatLng> convertCoordinateToLatLng(List<Coordinate> coords){
		List<LatLng> latLngs = new ArrayList<LatLng>();
		for(Coordinate latLng : coords){
			latLngs.add(new LatLng(latLng.Latitude, latLng.Longitude));
		}
		return latLngs;
	}

}
