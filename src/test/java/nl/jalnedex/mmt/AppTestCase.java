package nl.jalnedex.mmt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.projectx.events.activities.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app from its start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public abstract class AppTestCase {

    /** The example event of the server stand-in. */
    protected static final int EVENT_ID = 1618;

    @Before
    public void startServer() {
        StubServer.start();
    }

    /** Makes the app a debug build, whose API client writes each request in full to the log. */
    protected static void debugBuild() {
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        RetrofitApiClient.init(app());
    }

    protected static MmtApplication app() {
        return (MmtApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper for a while, its clock moving with the real one, so that the app's
     * network answers arrive and show and its animations and delayed posts run.
     */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        int sinceLoading = 10;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A request or picture still on its way on a slow machine keeps it going, up to 20 s more,
            // and for ten steps (500 ms of the looper's clock) after it, while its answer reaches the
            // main thread and shows.
            if (loading()) sinceLoading = 0;
            else if (++sinceLoading >= 10 && System.currentTimeMillis() >= end) break;
        } while (System.currentTimeMillis() < end + 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Retrofit or Picasso is loading: their threads are named after the request or picture until it is done. */
    private static boolean loading() {
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            if (threads[i].getName().matches("(Retrofit|Picasso)-.*") && !threads[i].getName().matches(".*-(Idle|Dispatcher|refQueue|Stats)"))
                return true;
        return false;
    }

    protected static void settle() {
        settle(1500);
    }

    /**
     * Launches the launcher activity as the device would, with the event that the user chose on an
     * earlier start, and lets its first loads finish.
     */
    protected static MainActivity launchApp() {
        return launchAppController().get();
    }

    /** As launchApp, for a test that also drives the launcher activity's lifecycle. */
    protected static ActivityController<MainActivity> launchAppController() {
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return c;
    }

    /** The section that the main screen shows. */
    protected static android.support.v4.app.Fragment shown(nl.jalnedex.mmt.activities.MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** Launches the app and opens the workout screen from the drawer. */
    protected static nl.jalnedex.mmt.activities.ActivityActivity openWorkout() {
        MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        return startedActivity(main, nl.jalnedex.mmt.activities.ActivityActivity.class);
    }

    /** Gives the workout screen its first fixes, then taps start, as a runner does once GPS is found. */
    protected void firstFixThenStart(Activity workout) {
        walk(2, 10);
        settle(1100);
        workout.findViewById(R.id.btnStart).performClick();
        settle(300);
    }

    /** Opens the drawer, taps the entry with the given menu id, and lets the drawer close. */
    protected static void openDrawerItem(MainActivity activity, int navId) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        slideDrawer(activity, drawer, true);
        android.support.design.widget.NavigationView nav =
                (android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(navId, 0);
        drawer.closeDrawers();
        slideDrawer(activity, drawer, false);
        settle();
    }

    /** Draws the window and runs the looper until the drawer is open (or shut): a device's frames move it. */
    private static void slideDrawer(Activity activity, DrawerLayout drawer, boolean open) {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60 && (open ? !drawer.isDrawerOpen(Gravity.LEFT) : drawer.isDrawerVisible(Gravity.LEFT)); i++) {
            decor.draw(new android.graphics.Canvas(bitmap));
            settle(50);
        }
        decor.draw(new android.graphics.Canvas(bitmap));
    }

    /** Grants the location permissions and switches the GPS provider on, as on a phone. */
    protected static void enableGps() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Delivers one GPS fix (5 m accuracy) through the location manager, as the GPS chip does. */
    protected static void gpsFix(double lat, double lon, long timeMillis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(timeMillis);
        shadowOf(locationManager()).simulateLocation(l);
    }

    protected long fixTime = System.currentTimeMillis();
    protected double lat = 52.09;

    /** Walks north from Utrecht: n GPS fixes, the given metres and 2 s apart. */
    protected void walk(int n, double metres) {
        for (int i = 0; i < n; i++)
            gpsFix(lat += metres / 111320.0, 5.12, fixTime += 2000);
        settle(200);
    }

    /** The activity that the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        return startedController(from, type).get();
    }

    /** As startedActivity, for a test that also drives the started activity's lifecycle. */
    protected static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The first view of the given type under root. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
