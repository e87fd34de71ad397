/*
 * Tests whether a coordinate lies in a pointy-topped hexagon tile, comparing degree differences
 * from the tile centre.
 */
package nl.jalnedex.core.activity;

import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;

public class HexagonMap {
    public static boolean CoordInHex(Coordinate pnt, HexagonTile hexTile) {
        double radius = 0.5 * hexTile.getRadius();
        double apotheem = hexTile.getRadius() * Math.cos(Math.PI / 6);
        double verschilY = CoordinateUtil.Offset(hexTile.getCenter(), 0, radius).Latitude - hexTile.lat;
        double verschilX = CoordinateUtil.Offset(hexTile.getCenter(), 90, apotheem - (hexTile.ratio * apotheem)).Longitude - hexTile.lng;
        final double distX = Math.abs(pnt.Longitude - hexTile.lng);
        final double distY = Math.abs(pnt.Latitude - hexTile.lat);
        if (distX > verschilX) {
            return false;
        }
        if (distY > verschilY*2) {
            return false;
        }
        // Corner test: dy <= 2*verschilY - (verschilY/verschilX)*dx, a slanted edge from (0,
        // 2*verschilY) to (verschilX, verschilY).
        final double diff = 2*verschilY * verschilX - verschilY * distX - verschilX * distY;
        return diff >= 0;
    }
}
