/*
 * Robolectric tests of the participant detail screen for a followed runner, each reached from live
 * tracking. open logs in as a fixed user, follows the participants found by each query and taps a
 * row; each test then checks which cards the runner's state shows. A running runner has stats,
 * splits, follow, bell, share and map; a waiting one has only a countdown; a finished one has
 * finish and splits.
 */
package nl.jalnedex.mmt.activities.event;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingMapFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.sybelix.common.fragments.SocialShareDialogFragment;

import static nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragmentTest.*;
import static org.junit.Assert.*;

public class ParticipantDetailActivityTest extends AppTestCase {

    /** Pieter follows the participants found by each query, then opens the row at the position (his own row would open his run). */
    static ParticipantDetailActivity open(int row, String... queries) {
        // The same guid as PIETER in ActivityRecordEventActivityTest.
        app().setUserGuid("0b8e7d62-91aa-4f3c-8c2e-5e4d3c2b1a02");
        LiveTrackingOverviewFragment f = openLiveTracking();
        // Queries are followed in order, and row is a position in the resulting list.
        for (String q : queries) follow(f, q);
        tapRow(f, row);
        ParticipantDetailActivity pda = startedActivity(f.getActivity(), ParticipantDetailActivity.class);
        settle(2000);
        return pda;
    }

    /**
     * Returns the child count of a card container; 0 means that kind of card is not shown.
     */
    static int cards(ParticipantDetailActivity pda, int container) {
        return ((ViewGroup) pda.findViewById(container)).getChildCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void runnerShowsStatsAndSplitsAndFollowsBellSharesAndMaps() {
        ParticipantDetailActivity pda = open(0, "Sanne de Vries");
        assertEquals("Sanne de Vries", text(pda.getWindow().getDecorView(), R.id.live_tracking_detail_name));
        assertEquals(1, cards(pda, R.id.participant_activity_card_stats_container));
        assertEquals(1, cards(pda, R.id.participant_activity_card_splits_container));
        ProgressBar progress = (ProgressBar) pda.findViewById(R.id.participant_activity_card_during_stats_progress);
        assertEquals(42195, progress.getMax());
        assertTrue(progress.getProgress() > 20000); // the first display is not clamped to the old max

        View follow = pda.findViewById(R.id.live_tracking_detail_follow_button);
        assertEquals(pda.getString(R.string.event_timing_live_tracking_following), text(follow, R.id.live_tracking_detail_follow_button_text));
        // The participant starts as followed through open's query. Clicking unfollows them, and
        // with only one followed the tracked list becomes empty.
        follow.performClick();
        settle(500);
        assertEquals(pda.getString(R.string.event_timing_live_tracking_follow), text(follow, R.id.live_tracking_detail_follow_button_text));
        assertTrue(app().getLiveTrackingManager().mCurrentlyTrackingParticipants.isEmpty());

        pda.findViewById(R.id.participant_activity_button_notification).performClick();
        settle(500);
        // The bell stores a true flag in the default shared preferences, under a key built for
        // this participant.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pda).getBoolean("notification_r1005", false));

        pda.findViewById(R.id.participant_activity_button_share).performClick();
        settle(500);
        // The share dialog is found by its fragment tag.
        assertTrue(pda.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") instanceof SocialShareDialogFragment);

        pda.findViewById(R.id.participant_activity_button_show_on_map).performClick();
        settle(500);
        // Show on map puts the live-tracking map fragment in the main content container.
        assertTrue(pda.getSupportFragmentManager().findFragmentById(R.id.participant_activity_main_content) instanceof LiveTrackingMapFragment);
    }

    @Test
    public void waitingRunnerShowsTheCountdownToTheRaceStart() {
        // A runner who has not started gets only the countdown card: its header ends with the race
        // name, its day count is 0, and the map button is hidden.
        ParticipantDetailActivity pda = open(0, "Lotte Bos");
        assertEquals(1, cards(pda, R.id.participant_activity_card_countdown_container));
        View card = pda.findViewById(R.id.participant_activity_card_countdown_container);
        assertTrue(text(card, R.id.participant_activity_card_before_header).endsWith("Kids Run 5 km"));
        assertEquals("0", text(card, R.id.participant_activity_card_before_days));
        assertEquals(View.GONE, pda.findViewById(R.id.participant_activity_button_show_on_map).getVisibility());
    }

    @Test
    public void finishedRunnerShowsFinishAndSplitsCards() {
        ParticipantDetailActivity pda = open(0, "Abebe");
        assertEquals(1, cards(pda, R.id.participant_activity_card_finish_container));
        // 42.195 km at 175 s per km is about 7384 s, shown as 02:03:04.
        assertEquals("02:03:04", text(pda.getWindow().getDecorView(), R.id.participant_activity_card_finish_time_text)); // 42.195 km at 2:55/km
        assertEquals(1, cards(pda, R.id.participant_activity_card_splits_container));
        // A finished runner has finish and splits cards but no stats card.
        assertEquals(0, cards(pda, R.id.participant_activity_card_stats_container));
    }
}
