package nl.jalnedex.core.gis.correction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.core.activity.DataPoint;

/**
 * Same split as PolylineSimplifier, but each point's threshold is the larger of 10 and its own
 * accuracy, converted to degrees.
 */
public class DouglasPeuckerHybrid {
	  public static List<DataPoint> DouglasPeuckerReduction(List<DataPoint> Points) {
	        if (Points == null || Points.size() < 3)
	            return Points;
	         
	        Integer firstPoint = 0;
	        Integer lastPoint = Points.size() - 1;
	        List<Integer> pointIndexsToKeep = new LinkedList<Integer>();
	         
	        //Add the first and last index to the keepers
	        pointIndexsToKeep.add(firstPoint);
	        pointIndexsToKeep.add(lastPoint);

	        if (firstPoint < 0 || firstPoint >= Points.size() || lastPoint < 0 || lastPoint >= Points.size())
	        	return Points; // check bounds and return points if fail

	        //The first and the last point cannot be the same
	        while (lastPoint > 0 && Points.get(firstPoint).equals(Points.get(lastPoint))) 
	        {
	            lastPoint--;
	        }
	         
	        DouglasPeuckerReduction(Points, firstPoint, lastPoint, pointIndexsToKeep, 0);
	         
	        List<DataPoint> returnPoints = new LinkedList<DataPoint>();
	         
	        Collections.sort(pointIndexsToKeep);
	        for (Integer index : pointIndexsToKeep)
	        {
	            returnPoints.add(Points.get(index));
	        }
	         
	        Points = returnPoints;

	        return Points;
	    }
	 
	    //Recursive step of DouglasPeuckerReduction
	    private static void DouglasPeuckerReduction(List<DataPoint> Points, Integer firstPoint, Integer lastPoint, List<Integer> pointIndexsToKeep, int depth)
	    {
	    	int maxReduceIteration = 50;
	        Double maxDistance = 0.0;
	        Integer indexFarthest = 0;
	         
	        for (Integer index = firstPoint; index < lastPoint; index++)
	        {
	            Double distance = PerpendicularDistance(Points.get(firstPoint), Points.get(lastPoint), Points.get(index));
	            // accuracyToDegrees(10.0) ≈ 10/6371000 rad ≈ 0.00009 degrees. A point with
	            // accuracy 25 needs more than about 0.000225 degrees.
	            if (distance > maxDistance && distance > Math.max(accuracyToDegrees(10.0), accuracyToDegrees(Points.get(index).accuracy)) )
	            {
	                maxDistance = distance;
	                indexFarthest = index;
	            }
	        }
	         
	        // There is no tolerance test here: only points above their threshold could become
	        // indexFarthest.
	        if (indexFarthest != 0 && depth < maxReduceIteration)
	        {
	            //Add the largest point that exceeds the tolerance
	            pointIndexsToKeep.add(indexFarthest);
	             
	            DouglasPeuckerReduction(Points, firstPoint, indexFarthest, pointIndexsToKeep, depth+1);
	            DouglasPeuckerReduction(Points, indexFarthest, lastPoint, pointIndexsToKeep, depth+1);
	        }
	    }

	    //The distance of a point from a line made from point1 and point2.
	    public static Double PerpendicularDistance(DataPoint Point1, DataPoint Point2, DataPoint Point)
	    {
	        //Area = |(1/2)(x1y2 + x2y3 + x3y1 - x2y1 - x3y2 - x1y3)|   *Area of triangle
	        //Base = sqrt((x1-x2)²+(y1-y2)²)                            *Base of Triangle*
	        //Area = .5*Base*H                                          *Solve for height
	        //Height = Area/.5/Base
	     
	        Double area = Math.abs(.5 * (Point1.longitude * Point2.latitude + Point2.longitude * Point.latitude + Point.longitude * Point1.latitude - Point2.longitude * Point1.latitude - Point.longitude * Point2.latitude - Point1.longitude * Point.latitude));
	        Double bottom = Math.sqrt(Math.pow(Point1.longitude - Point2.longitude, 2) + Math.pow(Point1.latitude - Point2.latitude, 2));
	        Double height = area / bottom * 2;
	         
	        return height;    
	    }
	    
	    public static double accuracyToDegrees(double acc){
	    	double k = (180.0/Math.PI); // radians to degrees
	    	// For small acc, asin(x) ≈ x. An acc above 6371000 makes asin return NaN, and a
	    	// negative acc gives a negative result, which the 10.0 floor overrides.
	    	return k * Math.asin(acc / 6371000.0); // 6371000 = average radius of the earth 
	    }
}
