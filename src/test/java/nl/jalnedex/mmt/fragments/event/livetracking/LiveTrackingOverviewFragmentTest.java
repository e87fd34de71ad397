/*
 * Tests the live tracking overview in a launched app through public static helpers that other
 * tests can reuse: logIn stores a user guid, and openLiveTracking reaches the screen from the
 * navigation drawer. search and follow go through the participant search list, while tapRow and
 * rowText work on the overview's RecyclerView by adapter position. State carries through the app
 * object: the LiveTrackingManager's followed list, saved settings and the loaded event
 * configuration, which tests alter directly to stage a full list, a restart or an ended live
 * window. The navigating helpers end with a settle before the next step reads the screen.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.LiveTrackingSettingsHelper;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ActivityRecordEventActivity;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.interfaces.events.live.NetworkMessageEvent;
import nl.jalnedex.mmt.interfaces.events.live.StatusMessageEvent;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import stubplayservices.ShadowMapView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LiveTrackingOverviewFragmentTest extends AppTestCase {

    /** Logs in as sanne, as the login flow stores it. */
    public static void logIn() {
        // Setting the guid alone is enough for search to run as a logged-in user; no login request
        // is made.
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
    }

    /** Launches the app and opens live tracking from the drawer. */
    public static LiveTrackingOverviewFragment openLiveTracking() {
        return openLiveTracking(launchApp());
    }

    /**
     * Works on an already launched activity, so a test can alter configuration between launch and
     * opening; it returns the fragment added under its class name as tag, or null if there is
     * none.
     */
    public static LiveTrackingOverviewFragment openLiveTracking(MainActivity activity) {
        // AppTestCase.openDrawerItem's animated drawer never opens here, so without animation.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_live_tracking, 0);
        drawer.closeDrawer(Gravity.LEFT, false);
        settle(1500);
        return (LiveTrackingOverviewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LiveTrackingOverviewFragment.class.getName());
    }

    /** Taps the search button and types the query. */
    public static ListView search(LiveTrackingOverviewFragment f, String query) {
        f.getView().findViewById(R.id.button_search_participants).performClick();
        settle(300);
        TextView box = (TextView) f.getActivity().findViewById(R.id.search_src_text);
        // The search box is absent when the tap led to the login screen instead, so the query is
        // then skipped.
        if (box != null) box.setText(query);
        // The longer settle lets the search results arrive before the list is read.
        settle(1500);
        return (ListView) f.getView().findViewById(R.id.participant_search_list);
    }

    /** Searches and taps the first result, which follows that participant. */
    public static void follow(LiveTrackingOverviewFragment f, String query) {
        ListView list = search(f, query);
        // Taps row 0 of the results; an empty result leaves getChildAt(0) null.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(1500);
    }

    /** Taps the participant row at the adapter position, as a finger does. */
    public static void tapRow(LiveTrackingOverviewFragment f, int position) {
        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.live_tracking_overview_list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be on screen.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the row's centre, 50 ms apart, pass through the RecyclerView's own
        // touch handling, which performClick on the row would skip; 50 ms is well under the
        // long-press timeout, so this counts as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(1500);
    }

    static String rowText(LiveTrackingOverviewFragment f, int position, int id) {
        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.live_tracking_overview_list);
        // The text view is looked up inside that row's item view, so the same id gives each row's
        // own value.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void searchAsksLoginFirstThenFindsByNameOrChipCode() {
        LiveTrackingOverviewFragment f = openLiveTracking();
        f.getView().findViewById(R.id.button_search_participants).performClick();
        settle(300);
        // Without a user guid, the search button shows StartOnboardingFragment, added with an
        // empty tag, instead of the search.
        assertNotNull(f.getActivity().getSupportFragmentManager().findFragmentByTag(""));
        assertTrue(f.getActivity().getSupportFragmentManager().findFragmentByTag("") instanceof StartOnboardingFragment);

        logIn();
        // Each search opens live tracking afresh after logIn; the second search finds a
        // participant by chip code rather than by name.
        ListView list = search(openLiveTracking(), "bakker");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Femke Bakker", ((Registration) list.getAdapter().getItem(0)).DisplayName);
        list = search(openLiveTracking(), "UM03001");
        assertEquals("Noor Visser", ((Registration) list.getAdapter().getItem(0)).DisplayName);
    }

    @Test
    public void followShowsPositionAndIsRestoredAtNextStart() {
        logIn();
        LiveTrackingOverviewFragment f = openLiveTracking();
        follow(f, "bakker");
        assertEquals("Femke Bakker", rowText(f, 0, R.id.live_tracking_participant_name));
        // Before the start, the followed runner is the whole marathon, 42.195 km, from the finish.
        assertTrue(rowText(f, 0, R.id.live_tracking_distance_from_finish).contains("42.2"));

        // onPause saves the followed external ids to settings; clearing the manager's list
        // afterwards leaves the settings as the only source the reopened screen can restore the
        // follow from.
        f.onPause();
        assertTrue(LiveTrackingSettingsHelper.getExternalIdsFromSettings(app()).contains("r1002"));
        app().getLiveTrackingManager().mCurrentlyTrackingParticipants.clear(); // a new process
        f = openLiveTracking();
        settle(1500);
        assertEquals("Femke Bakker", rowText(f, 0, R.id.live_tracking_participant_name));
    }

    /** The display tick moves a followed runner on between polls (100 m at his pace takes 30 s). */
    @Test
    public void followedRowMovesBetweenPolls() {
        logIn();
        LiveTrackingOverviewFragment f = openLiveTracking();
        follow(f, "meijer");
        String before = rowText(f, 0, R.id.live_tracking_distance_from_finish);
        // Checks once a second for up to 60 s, twice the 30 s the runner needs for 100 m, and
        // stops as soon as the shown distance changes.
        for (int i = 0; i < 60 && before.equals(rowText(f, 0, R.id.live_tracking_distance_from_finish)); i++)
            settle(1000);
        assertNotEquals(before, rowText(f, 0, R.id.live_tracking_distance_from_finish));
    }

    /** Tapping a runner's info window on the map opens the runner's details. */
    @Test
    public void infoWindowOnTheMapOpensTheRunner() throws Exception {
        logIn();
        LiveTrackingOverviewFragment f = openLiveTracking();
        follow(f, "meijer");
        // The map view's Robolectric shadow, taken with Shadow.extract, lets the test fire the
        // info-window tap for the marker with that title.
        ShadowMapView map = Shadow.extract(f.getActivity().findViewById(R.id.track_racer_detail_map_view));
        map.tapInfoWindow("Lars Meijer");
        settle(500);
        assertEquals(ParticipantDetailActivity.class.getName(), shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void the26thFollowShowsTheMaximumError() {
        logIn();
        LiveTrackingOverviewFragment f = openLiveTracking();
        // Fills the followed list with 25 bare registrations, external ids x0 to x24, so the next
        // follow is the 26th.
        for (int i = 0; i < 25; i++) {
            Registration r = new Registration();
            r.ExternalId = "x" + i;
            app().getLiveTrackingManager().mCurrentlyTrackingParticipants.add(r);
        }
        follow(f, "bakker");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(f.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        // The error names the limit, 25, and the list stays at 25, so the 26th follow is refused
        // rather than added.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("25"));
        assertEquals(25, app().getLiveTrackingManager().mCurrentlyTrackingParticipants.size());
    }

    @Test
    public void chipCodeLinkOpensLiveTrackingForThoseParticipants() {
        // The event is set before the activity starts; the link itself names only two chip codes,
        // and both end up followed.
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://live.example/track?chipcode=UM00012&chipcode=UM03001"))).setup().get();
        settle(2000);
        LiveTrackingOverviewFragment f = (LiveTrackingOverviewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LiveTrackingOverviewFragment.class.getName());
        assertNotNull(f);
        assertEquals(2, app().getLiveTrackingManager().mCurrentlyTrackingParticipants.size());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.live_tracking_overview_list).getVisibility());
    }

    @Test
    public void ownRegistrationRowOpensTrackMe() {
        logIn();
        // The logged-in user's own registration, with start number 1234; following that start
        // number puts it in row 0.
        AccountStatusModel.EventRegistrationSummary reg = new AccountStatusModel().new EventRegistrationSummary();
        reg.StartNumber = "1234";
        reg.RaceId = 1;
        app().setUserEventRegistration(reg);
        LiveTrackingOverviewFragment f = openLiveTracking();
        follow(f, "1234");
        tapRow(f, 0);
        // The user's own row opens the activity recorder, whereas another runner opens
        // ParticipantDetailActivity, as the map test shows.
        Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ActivityRecordEventActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void statusMessageStaysHiddenWhileANetworkMessageShows() {
        LiveTrackingOverviewFragment f = openLiveTracking();
        // The network message is posted first, and the later status message must stay hidden while
        // it shows; both are checked straight after posting, with no settle.
        EventBus.getDefault().post(new NetworkMessageEvent("No network"));
        EventBus.getDefault().post(new StatusMessageEvent("Delayed start"));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.live_tracking_panel_no_connection).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.live_tracking_status_message_panel).getVisibility());
    }

    private static void endLiveWindow() {
        // Moves the end of the live window to a minute ago in the event configuration that live
        // tracking reads.
        app().ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc =
                new java.util.Date(System.currentTimeMillis() - 60000);
    }

    /** After the live window: the header's replay controls, and play fetches the positions at the start. */
    @Test
    public void afterTheLiveWindowPlayReplaysFromTheStart() {
        logIn();
        MainActivity main = launchApp();
        // The window is ended after launch but before the screen opens, so the fragment opens in
        // replay mode.
        endLiveWindow();
        LiveTrackingOverviewFragment f = openLiveTracking(main);
        follow(f, "bakker");
        // With the replay header in row 0, the followed runner moves to row 1.
        assertNotEquals("42.2 km", rowText(f, 1, R.id.live_tracking_distance_from_finish)); // finished by now

        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.live_tracking_overview_list);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        TextView status = (TextView) header.findViewById(R.id.live_tracking_playback_status_text);
        assertEquals(f.getString(R.string.event_timing_live_tracking_playback_paused), status.getText().toString());
        // A single tap on fast forward sets the speed to 120x.
        header.findViewById(R.id.live_tracking_expired_ff_btn).performClick();
        assertEquals("120x", ((TextView) header.findViewById(R.id.live_tracking_playback_speed_text)).getText().toString());

        endLiveWindow(); // the app has reloaded its configuration meanwhile
        header.findViewById(R.id.live_tracking_expired_play_btn).performClick();
        settle(1500);
        assertEquals(f.getString(R.string.event_timing_live_tracking_playback_playing), status.getText().toString());
        // At 240 s a km, 42.195 km takes 10126.8 s, which rounds to 10127, the progress bar's
        // maximum.
        android.widget.ProgressBar replay = (android.widget.ProgressBar) header.findViewById(R.id.live_tracking_playback_progressbar);
        assertEquals(Math.round(42.195 * 240), replay.getMax()); // her finish time in seconds
        assertEquals("42.2 km", rowText(f, 1, R.id.live_tracking_distance_from_finish)); // at the start line
        int at = replay.getProgress();
        settle(3000);
        assertTrue(replay.getProgress() > at); // the replay's clock runs
    }
}
