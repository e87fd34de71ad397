// Stand-in for Google Play services' maps (com.google.android.gms.maps), which Robolectric lacks:
// nothing is drawn. A MapView answers getMapAsync on the main looper with a map that accepts every
// call and keeps what it is given; its create step adds nothing, so the map area stays plain.
package stubplayservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {

    private GoogleMap map;
    private MapObject delegate;
    /** The markers, lines and shapes on the map, in the order they were added. */
    final List<Object> shapes = new ArrayList<>();

    /** Leaves out the library's own create step, which puts its "unavailable" text over the map. */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            delegate = new MapObject(this).keep("CameraPosition", new CameraPosition(new LatLng(0, 0), 0, 0, 0));
            map = new GoogleMap((IGoogleMapDelegate) delegate.as(IGoogleMapDelegate.class));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The markers on the map now. */
    public List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (Object shape : shapes)
            if (shape instanceof zzt) markers.add(new Marker((zzt) shape));
        return markers;
    }

    /** The lines on the map now. */
    public List<Polyline> polylines() {
        List<Polyline> lines = new ArrayList<>();
        for (Object shape : shapes)
            if (shape instanceof zzz) lines.add(new Polyline((zzz) shape));
        return lines;
    }

    /** Taps the info window of the marker with the given title, as a finger on the map does. */
    public void tapInfoWindow(String title) throws RemoteException {
        for (Object shape : shapes)
            if (shape instanceof zzt && title.equals(((zzt) shape).getTitle()))
                ((zzab) delegate.kept("OnInfoWindowClickListener")).zze((zzt) shape);
    }
}
