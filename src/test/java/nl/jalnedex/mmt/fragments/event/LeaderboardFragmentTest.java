/*
 * Walks the leaderboard screen through its three races: the live race's positions and progress
 * bar, a tap on a position, and then the other two races picked in the spinner. A tapped position
 * starts ParticipantDetailActivity and leaves that participant's Registration as a sticky EventBus
 * event.
 */
package nl.jalnedex.mmt.fragments.event;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import de.greenrobot.event.EventBus;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.models.Event.leaderboards.LeaderboardPosition;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LeaderboardFragmentTest extends AppTestCase {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveBoardThenChosenBoardAndParticipant() {
        MainActivity activity = launchApp();
        openDrawerItem(activity, R.id.nav_leaderboards);
        Spinner races = (Spinner) activity.findViewById(R.id.leaderboard_races_spinner);
        assertEquals(3, races.getAdapter().getCount());
        // The marathon is live: its three finishers lead, on a bar that runs to the finish.
        ListView list = (ListView) activity.findViewById(R.id.leaderboard_list_view);
        assertEquals("Marathon", text(activity, R.id.leaderboard_title_postfix));
        assertEquals("Femke Bakker", ((LeaderboardPosition) list.getAdapter().getItem(1)).Registration.DisplayName);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.leaderboard_progress_race_indicator);
        // Max and progress are equal, so the bar is full for this race.
        assertEquals(42195, bar.getMax());
        assertEquals(42195, bar.getProgress());

        // Position 0 is clicked with no view; the started activity and the sticky Registration
        // show which participant was passed on.
        list.performItemClick(null, 0, 0);
        assertEquals(ParticipantDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Abebe Tadesse", EventBus.getDefault().getStickyEvent(Registration.class).DisplayName);

        races.setSelection(1);
        settle();
        assertEquals("Halve Marathon", text(activity, R.id.leaderboard_title_postfix));
        assertEquals("Noor Visser", ((LeaderboardPosition) list.getAdapter().getItem(0)).Registration.DisplayName);
        // Picking the second race changes the bar's maximum and refills the list with that race's
        // positions.
        assertEquals(21097, bar.getMax());

        races.setSelection(2); // no one has started yet
        settle();
        // For a race with no starters, the title shows the distance and the postfix shows the race
        // name.
        assertEquals("5 km", text(activity, R.id.leaderboard_title));
        assertEquals("Kids Run 5 km", text(activity, R.id.leaderboard_title_postfix));
    }
}
