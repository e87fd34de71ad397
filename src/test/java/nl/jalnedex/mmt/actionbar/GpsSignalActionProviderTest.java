/*
 * Checks the action-bar GPS indicator, a ViewSwitcher that shows a spinner as child 0 until good
 * fixes arrive and the signal bars as child 1 after them. Both tests open the workout screen with
 * GPS on, feed three fixes, and read which child the switcher shows. The second test also rebuilds
 * the menu and checks that only the new indicator reacts to the fixes.
 */
package nl.jalnedex.mmt.actionbar;

import android.view.View;
import android.widget.ViewSwitcher;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class GpsSignalActionProviderTest extends AppTestCase {

    /** Good fixes switch the spinner to the bars (it stayed on the spinner). */
    @Test
    public void barsFollowTheSignal() {
        enableGps();
        ActivityActivity a = openWorkout();
        View bar3 = a.getWindow().getDecorView().findViewById(R.id.imgGpsBar3);
        // The switcher is taken as the parent of the spinner view, so this lookup depends on that
        // nesting in the layout.
        ViewSwitcher switcher = (ViewSwitcher) a.getWindow().getDecorView().findViewById(R.id.shared_gps_progress).getParent();
        assertEquals(0, switcher.getDisplayedChild());

        long t = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++)
            gpsFix(52.09 + i * 0.0001, 5.12, t + 1000 * i);
        settle(2500);
        assertEquals(1, switcher.getDisplayedChild());
        // Constant states are compared because each getDrawable call returns a new Drawable; equal
        // states mean bar 3 carries shape_gps_on.
        assertEquals(a.getResources().getDrawable(R.drawable.shape_gps_on).getConstantState(), bar3.getBackground().getConstantState());
    }

    /** The menu is rebuilt on each resume: only the indicator shown follows the signal, not the one it replaced. */
    @Test
    public void replacedIndicatorStopsFollowing() {
        enableGps();
        ActivityActivity a = openWorkout();
        ViewSwitcher old = (ViewSwitcher) a.getWindow().getDecorView().findViewById(R.id.shared_gps_progress).getParent();
        // Rebuilding the menu creates a new indicator view, which assertNotSame then confirms is a
        // different switcher.
        a.invalidateOptionsMenu();
        settle(300);
        ViewSwitcher shown = (ViewSwitcher) a.getWindow().getDecorView().findViewById(R.id.shared_gps_progress).getParent();
        assertNotSame(old, shown);

        long t = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++)
            gpsFix(52.09 + i * 0.0001, 5.12, t + 1000 * i);
        settle(2500);
        assertEquals(1, shown.getDisplayedChild());
        // The replaced switcher stays on the spinner, which shows that it no longer receives the
        // signal.
        assertEquals(0, old.getDisplayedChild());
    }
}
