/*
 * Model of one hexagonal map tile, with a centre and a width ratio, plus the geometry that turns
 * it into six corner coordinates. Each corner comes from converting a distance and compass bearing
 * into latitude and longitude offsets from the centre, with a fixed radius of 2500.
 */
package nl.jalnedex.core.api.models;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;

public class HexagonTile
{
    public int id;
    public String name;
    public float lat;
    public float lng;
    public float ratio;

    public float getRadius() {
        return 2500.0F;
    }

    public Coordinate getCenter() {

        return new Coordinate(this.lat, this.lng);
    }

    /**
     * Corners 1 and 4 lie the full radius due north and south. Corners 2, 3, 5 and 6, at 60, 120,
     * 240 and 300 degrees, are pulled in to radius × (1 − ratio); with ratio 0.2 they sit at 2000
     * instead of 2500.
     */
    public Iterable<Coordinate> getVertices() {
        Coordinate viewCenter = getCenter();
        List<Coordinate> vertices = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            vertices.add(GetHexagonVertex(viewCenter, getRadius(), ratio, i));
        }

        return vertices;
    }

    private static Coordinate GetHexagonVertex(Coordinate center, double radius, double stretchRatioWidth, int vertexNumber) {
        if (vertexNumber == 1) {
            return OffsetWithBearing(center, radius, 0);
        }
        if (vertexNumber == 2) {
            return OffsetWithBearing(center, (radius - (radius * stretchRatioWidth)), 60);
        }
        if (vertexNumber == 3) {
            return OffsetWithBearing(center, (radius - (radius * stretchRatioWidth)), 120);
        }
        if (vertexNumber == 4) {
            return OffsetWithBearing(center, radius, 180);
        }
        if (vertexNumber == 5) {
            return OffsetWithBearing(center, (radius - (radius * stretchRatioWidth)), 240);
        }
        if (vertexNumber == 6) {
            return OffsetWithBearing(center, (radius - (radius * stretchRatioWidth)), 300);
        }
        return null;
    }

    /**
     * Scales the offset by the distance CoordinateUtil measures for a 0.001-degree step north and
     * east of the point. The east step shrinks away from the equator, so the same metres give a
     * larger longitude change there. Bearing 0 is north (cos term on latitude) and 90 is east (sin
     * term on longitude).
     */
    private static Coordinate OffsetWithBearing(Coordinate point, double distanceInMeters, int bearingInDegrees) {
        double latitudePerKmDegrees = (CoordinateUtil.distance(point, new Coordinate(point.Latitude + 0.001, point.Longitude))) * 1000F;
        double longitudePerKmDegrees = (CoordinateUtil.distance(point, new Coordinate(point.Latitude, point.Longitude + 0.001))) * 1000F;

        double latDegreesChange = (java.lang.Math.cos((bearingInDegrees * java.lang.Math.PI / 180)) * distanceInMeters) / latitudePerKmDegrees;
        double lngDegreesChange = (java.lang.Math.sin((bearingInDegrees * java.lang.Math.PI / 180)) * distanceInMeters) / longitudePerKmDegrees;


        return new Coordinate(point.Latitude + latDegreesChange, point.Longitude + lngDegreesChange);
    }
}
