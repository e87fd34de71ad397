package nl.jalnedex.mmt.fragments.courseview;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CourseViewFragmentTest extends AppTestCase {

    /** The route lines that the app drew on the map. */
    private final List<PolylineOptions> lines = new ArrayList<>();

    /**
     * Play services stand-in for one object: keeps what it is given (a polyline's points), answers
     * a camera at zoom 12, and hands out such a stand-in for every object it makes.
     */
    private Object fake(final Class<?> type, final Object given) {
        if (given instanceof PolylineOptions) lines.add((PolylineOptions) given);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            Class<?> r = m.getReturnType();
            switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "getPoints": return ((PolylineOptions) given).getPoints();
                case "getCameraPosition": return new CameraPosition(new LatLng(52.09, 5.12), 12, 0, 0);
            }
            if (r.isInterface() && r.getName().startsWith("com.google") || r == android.os.IBinder.class)
                return fake(r, args != null && args.length == 1 ? args[0] : null);
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    /** Opens "Course map" from the drawer and lets the map arrive, as Play services would deliver it. */
    private MainActivity openCourseMap() throws Exception {
        for (Class<?> factory : new Class[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class})
            for (Method m : factory.getMethods())
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInterface())
                    m.invoke(null, fake(m.getParameterTypes()[0], null));
        MainActivity activity = launchApp();
        openDrawerItem(activity, R.id.nav_course_map);
        GoogleMap map = new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, null));
        MapView view = (MapView) activity.findViewById(R.id.course_view_map_view);
        for (Field f : MapView.class.getDeclaredFields()) {
            f.setAccessible(true);
            for (Field g : f.getType().getDeclaredFields())
                if (g.getType() == List.class) {
                    g.setAccessible(true);
                    for (Object callback : new ArrayList<>((List<?>) g.get(f.get(view))))
                        ((OnMapReadyCallback) callback).onMapReady(map);
                }
        }
        settle();
        return activity;
    }

    private static List<String> tour(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.course_view_viewpager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            names.add(((nl.jalnedex.mmt.ui.adapters.CourseViewPagerAdapter) pager.getAdapter()).getCurrentItem(i).Name);
        return names;
    }

    @Test
    public void racesAndCourseLoadedFromServer() throws Exception {
        MainActivity activity = openCourseMap();
        Spinner races = (Spinner) activity.findViewById(R.id.course_view_spinner);
        assertEquals(3, races.getAdapter().getCount());
        assertEquals("Halve Marathon", races.getAdapter().getItem(1));
        // The marathon's course is drawn (outline and line), and its tour stops fill both pagers.
        assertEquals(97, lines.get(0).getPoints().size());
        assertEquals("[start, Verzorgingspost Maliebaan, EHBO Wilhelminapark, Verzorgingspost Oudegracht, Juichpunt Domplein, finish]",
                tour(activity).toString());
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.course_view_small_viewpager)).getAdapter().getCount());

        lines.clear();
        races.setSelection(2);
        settle();
        assertEquals("[start, Waterpost Griftpark, finish]", tour(activity).toString());
        assertEquals(25, lines.get(0).getPoints().size());
    }

    @Test
    public void pointOfInterestOpensDetail() throws Exception {
        MainActivity activity = openCourseMap();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.course_view_viewpager);
        pager.setCurrentItem(1);
        settle(300);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.course_view_small_viewpager)).getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) ((ViewGroup) ((ViewGroup) page).getChildAt(1)).getChildAt(0)).getText().toString().startsWith("Verzorgingspost Maliebaan"))
                page.performClick();
        }
        settle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof CourseViewDetailFragment);
        assertEquals("Water, sportdrank en bananen", ((TextView) activity.findViewById(R.id.course_view_detail_text_view)).getText().toString());
    }

    @Test
    public void filterHidesCategory() throws Exception {
        MainActivity activity = openCourseMap();
        ((Toolbar) activity.findViewById(R.id.shared_toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        settle(300);
        // The dialog is shown once, by its fragment, not while it is built.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.course_view_filter_fragment_list);
        // Start, finish, refreshment, first aid, toilets: zone and cheering types are not filtered.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(10, list.getAdapter().getItemId(2));
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_course_view_filter_done).performClick();
        settle(300);
        assertEquals("[start, EHBO Wilhelminapark, finish]", tour(activity).toString());
    }
}
