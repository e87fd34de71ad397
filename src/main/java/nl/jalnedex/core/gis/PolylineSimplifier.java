package nl.jalnedex.core.gis;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import nl.jalnedex.core.activity.DataPoint;

public class PolylineSimplifier
{
	
	/**
	 * The tolerance is compared with PerpendicularDistance, which works in raw latitude/longitude,
	 * so it is in degrees.
	 */
	public static List<DataPoint> DouglasPeuckerReduction(List<DataPoint> Points)
	{
		// The default Tolerance is: 1.5 / 100000
		return DouglasPeuckerReduction(Points, 0.000015);
	}
    //Douglas Peucker algorithm
    public static List<DataPoint> DouglasPeuckerReduction(List<DataPoint> Points, Double Tolerance)
    {
        // Null or fewer than three points are returned as the same list instance.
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
        while (lastPoint >= 0 && Points.get(firstPoint).equals(Points.get(lastPoint))) 
        {
            // A closed loop would give a zero-length base line in PerpendicularDistance. The
            // original last index stays in the keep list, so the closing point is still returned.
            lastPoint--;
        }
         
        DouglasPeuckerReduction(Points, firstPoint, lastPoint, Tolerance, pointIndexsToKeep, 0);
         
        List<DataPoint> returnPoints = new LinkedList<DataPoint>();
         
        // Indices are sorted so points come out in track order.
        Collections.sort(pointIndexsToKeep);
        for (Integer index : pointIndexsToKeep)
        {
            returnPoints.add(Points.get(index));
        }
         
        Points = returnPoints;

        return Points;
    }
 
    //Recursive step of DouglasPeuckerReduction
    private static void DouglasPeuckerReduction(List<DataPoint> Points, Integer firstPoint, Integer lastPoint, Double tolerance, List<Integer> pointIndexsToKeep, int depth)
    {
    	// Caps recursion depth at 50, which bounds stack use on long tracks.
    	int maxReduceIteration = 50;
        Double maxDistance = 0.0;
        Integer indexFarthest = 0;
         
        for (Integer index = firstPoint; index < lastPoint; index++)
        {
            Double distance = PerpendicularDistance(Points.get(firstPoint), Points.get(lastPoint), Points.get(index));
            if (distance > maxDistance)
            {
                maxDistance = distance;
                indexFarthest = index;
            }
        }
         
        // indexFarthest stays 0 when no point exceeded maxDistance, which ends this branch.
        if (maxDistance > tolerance && indexFarthest != 0 && depth < maxReduceIteration)
        {
            //Add the largest point that exceeds the tolerance
            pointIndexsToKeep.add(indexFarthest);
             
            DouglasPeuckerReduction(Points, firstPoint, indexFarthest, tolerance, pointIndexsToKeep, depth+1);
            DouglasPeuckerReduction(Points, indexFarthest, lastPoint, tolerance, pointIndexsToKeep, depth+1);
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
        // Height = 2·area/base, planar in degrees. Example (lon,lat): a line from (0,0) to (2,0)
        // and the point (1,1) give area 1, base 2, height 1.
        Double height = area / bottom * 2;
         
        return height;
    }
}
