/*
 * Checks the home screen's weather tile and its unit choice, and provides the tile and text
 * helpers that other card tests import.
 */
package nl.jalnedex.mmt.ui.cards;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class OverviewWeatherCardTest extends AppTestCase {

    /**
     * Returns the first home grid child of the given type, and fails the test with an
     * AssertionError naming the type when there is none.
     */
    static <T extends View> T tile(MainActivity a, Class<T> type) {
        GridLayout grid = (GridLayout) a.findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (type.isInstance(grid.getChildAt(i))) return type.cast(grid.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View v, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheForecastInTheChosenUnit() {
        OverviewWeatherCard card = tile(launchApp(), OverviewWeatherCard.class);
        assertEquals("Utrecht", text(card, R.id.weather_location_name));
        assertEquals("11 \u00b0C", text(card, R.id.weather_temperature));
        assertEquals("14 \u00b0C", text(card, R.id.weather_day1_max));
        assertEquals(View.VISIBLE, card.findViewById(R.id.weather_type_today).findViewById(R.id.pnlWeerType2).getVisibility());
        card.findViewById(R.id.tile_weather_overflow_icon).performClick();
        AlertDialog units = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the overflow dialog's list is the second unit choice; selecting it turns the
        // Celsius setting off.
        units.getListView().performItemClick(null, 1, 1);
        assertFalse(app().getSettings().tempUnitIsCelsius());
        // The same card redraws in the new unit: 11 °C is 51.8 °F, shown as 52.
        assertEquals("52 \u00b0F", text(card, R.id.weather_temperature));
        assertEquals("45 \u00b0F", text(card, R.id.weather_day1_min));
    }
}
