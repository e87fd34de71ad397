/*
 * Drives the marathon contact screen's emergency path under Robolectric, with GPS enabled and
 * gpsFix given 52.0907, 5.1214. It launches the app, clicks the marathon card on the home grid,
 * and presses the emergency button on the ContactActivity that opens. It then expects a dial
 * intent for tel:112 and, after settle(), a logged alarm answer that carries that latitude.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactActivityTest extends AppTestCase {

    @Test
    public void emergencyButtonSendsTheAlarmWithThePositionThenDials112() {
        enableGps();
        gpsFix(52.0907, 5.1214, System.currentTimeMillis());
        MainActivity a = launchApp();
        GridLayout grid = (GridLayout) a.findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof UtrechtMarathonCard) grid.getChildAt(i).performClick();
        ContactActivity contact = startedActivity(a, ContactActivity.class);
        contact.findViewById(R.id.activity_utrecht_marathon_contact_emergency_services).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        // The dial intent is checked as soon as the click returns; the logged answer is read only
        // after settle().
        settle();
        // The alarm service answers with the alarm it received; the form logs that answer.
        String answer = ShadowLog.getLogsForTag("ContactActivity").get(0).msg;
        // The message doubles as the assertion's failure text, so a mismatch prints the whole
        // logged answer.
        assertTrue(answer, answer.contains("alarm=1.0") && answer.contains("latitude=52.0907"));
    }
}
