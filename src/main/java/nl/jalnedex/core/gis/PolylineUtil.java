package nl.jalnedex.core.gis;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.jalnedex.core.activity.DataPoint;

/**
 * Distances are great-circle distances in metres.
 */
public class PolylineUtil {

	public static float distance(double lat1, double lng1, double lat2, double lng2) {
		return distance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
	}

	public static float distance(LatLng from, LatLng to) {
		return (float) SphericalUtil.computeDistanceBetween(from, to);
	}

	public static float distance(DataPoint from, DataPoint to) {
		return distance(from.latitude, from.longitude, to.latitude, to.longitude);
	}

	/**
	 * The length of the path through the points in list order.
	 */
	public static float distance(List<DataPoint> points) {
		float total = 0;
		DataPoint previous = null;
		for (DataPoint point : points) {
			if (previous != null)
				total += distance(previous, point);
			previous = point;
		}
		return total;
	}

	/**
	 * A sorted copy, in DataPoint's own order (distance from the start). Douglas-Peucker gives its
	 * points as first, last, then the split points, so this puts them back in route order.
	 */
	public static List<DataPoint> sort(List<DataPoint> points) {
		List<DataPoint> sorted = new ArrayList<DataPoint>(points);
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * The point at the given fraction of the way from "from" to "to", along the great circle.
	 */
	public static LatLng interpolate(LatLng from, LatLng to, float fraction) {
		return SphericalUtil.interpolate(from, to, fraction);
	}

	/**
	 * Decodes a polyline in Google's encoded polyline format.
	 */
	public static List<LatLng> decodePoly(String encoded) {
		return PolyUtil.decode(encoded);
	}
}
