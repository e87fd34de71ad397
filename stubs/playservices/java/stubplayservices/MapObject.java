// Stand-in for Google Play services' maps (com.google.android.gms.maps), which Robolectric lacks:
// nothing is drawn. One object of a map (the map, a marker, a line, a circle, the map's settings):
// it accepts every call and answers back what it was given or set to.
package stubplayservices;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MapObject implements InvocationHandler {

    private final ShadowMapView view;
    /** Its properties by name (Position, Points, Visible, CameraPosition, ...). */
    private final Map<String, Object> kept = new HashMap<>();

    MapObject(ShadowMapView view) {
        this.view = view;
    }

    /** Keeps what the options (MarkerOptions, PolylineOptions, ...) hold now. */
    MapObject keepAll(Object options) throws Exception {
        for (Method m : options.getClass().getMethods())
            if (m.getParameterTypes().length == 0 && m.getName().matches("(get|is)[A-Z].*"))
                keep(m.getName().replaceFirst("^(get|is)", ""), m.invoke(options));
        return this;
    }

    MapObject keep(String property, Object value) {
        kept.put(property, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        return this;
    }

    Object kept(String property) {
        return kept.get(property);
    }

    Object as(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        Class<?> type = m.getReturnType();
        int n = args == null ? 0 : args.length;
        // equals and hashCode, also as Marker, Polyline and Circle ask them of their object
        if (name.equals("equals") || n == 1 && m.getParameterTypes()[0] == m.getDeclaringClass() && type == boolean.class)
            return proxy == args[0];
        if (name.equals("hashCode") || n == 0 && type == int.class && name.startsWith("zz"))
            return System.identityHashCode(proxy);
        if (name.startsWith("add") && n == 1) {
            Object shape = new MapObject(view).keepAll(args[0]).as(type);
            view.shapes.add(shape);
            return shape;
        }
        if (name.equals("remove"))
            view.shapes.remove(proxy);
        else if (name.equals("clear"))
            view.shapes.clear();
        else if (name.equals("moveCamera") || name.startsWith("animateCamera"))
            moveCamera((IObjectWrapper) args[0]);
        else if (name.startsWith("set") && n == 1)
            keep(name.substring(3), args[0]);
        String property = name.replaceFirst("^(get|is)", "");
        // the map's settings and projection
        if (n == 0 && type.getName().startsWith("com.google.android.gms.maps.") && type.isInterface() && !kept.containsKey(property))
            keep(property, new MapObject(view).as(type));
        if (n == 0 && kept.containsKey(property))
            return kept.get(property);
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /** Moves the camera as the update says: to a position, a place, a place and zoom, or the middle of bounds. */
    private void moveCamera(IObjectWrapper update) {
        CameraPosition camera = (CameraPosition) kept.get("CameraPosition");
        LatLng target = camera.target;
        float zoom = camera.zoom;
        for (Object arg : (Object[]) ObjectWrapper.unwrap(update)) {
            if (arg instanceof CameraPosition) {
                target = ((CameraPosition) arg).target;
                zoom = ((CameraPosition) arg).zoom;
            } else if (arg instanceof LatLng)
                target = (LatLng) arg;
            else if (arg instanceof LatLngBounds)
                target = ((LatLngBounds) arg).getCenter();
            else if (arg instanceof Float)
                zoom = (Float) arg;
        }
        keep("CameraPosition", new CameraPosition(target, zoom, camera.tilt, camera.bearing));
    }
}
