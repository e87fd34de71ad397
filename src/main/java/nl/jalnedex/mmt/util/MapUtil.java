/*
 * Map helpers: one measures how far the visible region reaches on the ground, and the others move
 * the camera even when the map is not yet ready. The public tryMoveCamera gets the GoogleMap
 * asynchronously and hands it to the private overload. That overload moves or animates the camera.
 * If the move throws, it initialises the maps library and schedules a retry through the public
 * path, either after the next layout pass or after the map finishes loading. Moves to bounds fall
 * back to zero padding.
 */
package nl.jalnedex.mmt.util;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import nl.sybelix.common.converters.DpConverter;

public class MapUtil {
    /**
     * Measures the north edge (NE to NW corner) and the east edge (NE to SE corner) in metres and
     * returns the shorter one; a view 3000 m wide and 5000 m tall yields 3000.
     */
    public static float getMeasuredDistance(LatLngBounds viewBounds) {
        Location northeast = new Location("northeast");
        northeast.setLatitude(viewBounds.northeast.latitude);
        northeast.setLongitude(viewBounds.northeast.longitude);

        Location northwest = new Location("northwest");
        northwest.setLatitude(viewBounds.northeast.latitude);
        northwest.setLongitude(viewBounds.southwest.longitude);

        Location southeast = new Location("southeast");
        southeast.setLatitude(viewBounds.southwest.latitude);
        southeast.setLongitude(viewBounds.northeast.longitude);

        float distance1 = northeast.distanceTo(northwest);
        float distance2 = northeast.distanceTo(southeast);
        Log.i("MapUtil",northwest.toString() + ", " + northeast.toString() + ", " + southeast.toString());
        return Math.min(distance1, distance2);
    }

    public static void tryMoveCamera(final MapView mapView, final LatLng loc, final int zoomLevel, final boolean animate) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    tryMoveCamera(mapView, map, loc, zoomLevel, animate);
                }
            });
        }
    }

    /**
     * A retry comes back into this method, so a camera update that keeps throwing can keep
     * scheduling itself again.
     */
    private static void tryMoveCamera(final MapView mapView, final GoogleMap map, final LatLng loc, final int zoomLevel, final boolean animate) {
        if (mapView != null) {
            try {
                if (animate) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                }
            } catch (Exception e) {
                MapsInitializer.initialize(mapView.getContext());
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = mapView.getViewTreeObserver();
                            // The listener is removed first so that each failure triggers one
                            // retry, not one retry per later layout pass.
                            observer.removeOnGlobalLayoutListener(this);
                            tryMoveCamera(mapView, loc, zoomLevel, animate);
                        }

                    });
                } else if (map != null) {
                    // Reached when the view tree observer is no longer alive; the retry waits for
                    // the map to load and is skipped when there is no target location.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if (loc != null) {
                                tryMoveCamera(mapView, loc, zoomLevel, animate);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Padding is given in dp and converted to pixels; width and height are passed to
     * newLatLngBounds as the map's size.
     */
    public static void tryMoveCameraToBounds(GoogleMap map, LatLngBounds bounds, int mapWitdth, int mapHeight, int padding) {
        try {
            // Move the camera to fit the bounds
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWitdth, mapHeight, DpConverter.dpToPx(padding)));
        } catch (IllegalStateException e) {
            // If the move still fails without padding, the exception is dropped and the camera
            // stays where it was.
            try {
                // Try again without padding:
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWitdth, mapHeight, 0 ));
            } catch (IllegalStateException e2) {

            }
        }
    }
}
