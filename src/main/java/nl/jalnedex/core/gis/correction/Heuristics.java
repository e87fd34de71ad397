/*
 * Cleans a track of DataPoints in place with two passes over sliding three-point windows. The
 * first pass drops the points of two sharp consecutive turns, and the second drops middle points
 * that stick out past their neighbours. Each pass collects points and removes them after its scan,
 * so it judges the list as it was when that pass began. The same list object is returned.
 */
package nl.jalnedex.core.gis.correction;

import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.gis.PolylineUtil;

public class Heuristics {

	public static List<DataPoint> applyHeuristics(List<DataPoint> dataPoints) {		
		cumulativeAngleLimit(dataPoints);
		pathIrregularityFilter(dataPoints);		
		return dataPoints;
	}
	
	/*
	 * Cumulative angle limit
	 * - Removes points where two consecutive angles add up to less than 90 degrees
	 */	
	private static void cumulativeAngleLimit(List<DataPoint> dataPoints) {
		LinkedList<DataPoint> remove = new LinkedList<DataPoint>();		
		DataPoint p2 = null, p1 = null;
		double angle = 0;
		double prevAngle = -1;
		for(DataPoint p3 : dataPoints){
			// The first two points only fill the window. Afterwards p2 is two back, p1 is one back
			// and p3 is current.
			if(p2 == null || p1 == null){				
				p2 = p1;
				p1 = p3;
				prevAngle = -1;
				continue;
			}
			
			double p12 = Math.sqrt(Math.pow( p1.latitude - p2.latitude,2)+ Math.pow(p1.longitude-p2.longitude,2));
			double p23 = Math.sqrt(Math.pow( p2.latitude - p3.latitude,2)+ Math.pow(p2.longitude-p3.longitude,2));
			double p13 = Math.sqrt(Math.pow( p1.latitude - p3.latitude,2)+ Math.pow(p1.longitude-p3.longitude,2));
			
			// By the law of cosines on planar degree distances, this is the angle at p1 between p2
			// and p3. A repeated point makes it NaN, and NaN fails the check below.
			angle = Math.acos( (p12*p12 + p13*p13 - p23*p23)/ (2*p12*p13) ); 				
			if(angle > Math.PI) // correct when greater than 180, we want absolute angles
				angle = Math.PI * 2 - angle;				
			
			// For example, turns of 30 and 40 degrees sum to 70, so both vertex points go.
			if(prevAngle >= 0 && (prevAngle + angle) < (Math.PI/2)){
				remove.add(p1);
				remove.add(p2);
			}
			
			p2 = p1;
			p1 = p3;
			prevAngle = angle;
		}
		
		dataPoints.removeAll(remove);
	}
	
	/*
	 * Irregularity filter
	 * - Filter unnecessary points from return paths etc.
	 */
	private static void pathIrregularityFilter(List<DataPoint> dataPoints) {
		LinkedList<DataPoint> remove = new LinkedList<DataPoint>();
		DataPoint p1 = null, p2 = null;
		// Here p1 is oldest and p2 is the middle point. The middle point is dropped when the track
		// jumps out and comes back: with p1 to p2 at 100 and p1 to p3 at 40, 80 < 100 removes p2.
		double c = 2;
		for(DataPoint p3 : dataPoints){
			if(p2 == null || p1 == null){
				p1 = p2;
				p2 = p3;
				continue;
			}
			
			double d1_2 = PolylineUtil.distance(p3, p1);
			double d1_3 = PolylineUtil.distance(p2, p1);
			
			if((d1_2 * c) < d1_3){
				remove.add(p2);
			}					
			
			p1 = p2;
			p2 = p3;
		}
		
		dataPoints.removeAll(remove);
	}

}
