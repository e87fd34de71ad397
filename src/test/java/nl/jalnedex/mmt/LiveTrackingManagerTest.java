/*
 * Exercises the live-tracking manager through the app's screens and its event bus: the position
 * poll, unfollowing a participant whose detail screen a push notification opened, and unfollowing
 * within a chosen sub-event. Each test logs in and follows a participant from the overview
 * fragment before it acts. Results are read back from the manager, from a Counter registered on
 * the default EventBus, or from a direct Unfollow call on the live service. The default bus is a
 * process-wide singleton, so a Counter registered on it must be unregistered before the test ends.
 */
package nl.jalnedex.mmt;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.livenew.GetPositionResponse;
import nl.sybelix.common.api.models.GenericModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LiveTrackingManagerTest extends AppTestCase {

    /** Counts the position answers posted straight to the screens. */
    public static class Counter {
        /**
         * Atomic, so an increment from whichever thread posts the event is not lost; the count is
         * read only after the counter is unregistered.
         */
        final AtomicInteger posted = new AtomicInteger();

        /**
         * EventBus finds this handler by its onEvent name and its parameter type, so only
         * GetPositionResponse posts are counted here.
         */
        public void onEvent(GetPositionResponse r) {
            posted.incrementAndGet();
        }
    }

    @Test
    public void theFifteenSecondPollWaitsForTheDisplayTick() {
        logIn();
        follow(openLiveTracking(), "bakker");
        app().getLiveTrackingManager().setMapCourseHelper(null); // no map yet: the display tick posts nothing
        Counter counter = new Counter();
        EventBus.getDefault().register(counter);
        // idleFor moves the main looper's clock forward by 15 seconds and runs every task that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the poll
        settle(1500);
        EventBus.getDefault().unregister(counter);
        // Zero posts shows that the poll's answer was held for the display tick, which posts
        // nothing without a map, and was not posted straight to the screens.
        assertEquals(0, counter.posted.get());
    }

    @Test
    public void unfollowFromAPushOpenedDetailMatchesOnExternalId() {
        logIn();
        LiveTrackingOverviewFragment f = openLiveTracking();
        follow(f, "bakker");
        // A livetrackingupdate push for r1002 opens the detail screen, and the unfollow there must
        // match the participant by that external id.
        EventBus.getDefault().post(new NotificationEvent("Femke passed 30 km", "livetrackingupdate", "r1002"));
        settle(1500);
        ParticipantDetailActivity pda = startedActivity(f.getActivity(), ParticipantDetailActivity.class);
        settle(1500);
        pda.findViewById(R.id.live_tracking_detail_follow_button).performClick();
        settle(500);
        // The unfollow only passes this check if it cleared the entry tracked under r1002.
        assertFalse(app().getLiveTrackingManager().isBeingTracked("r1002"));
    }

    @Test
    public void unfollowUsesTheChosenSubEvent() {
        logIn();
        // Sub-event 1619 is chosen before MainActivity starts, so the follow and the unfollow
        // below must both go to that event.
        app().getSettings().setCurrentMultiEventId(1619);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle(1500);
        LiveTrackingOverviewFragment f = openLiveTracking(main);
        follow(f, "Lotte Bos");
        tapRow(f, 0);
        ParticipantDetailActivity pda = startedActivity(f.getActivity(), ParticipantDetailActivity.class);
        settle(1500);
        pda.findViewById(R.id.live_tracking_detail_follow_button).performClick(); // unfollow
        settle(1000);
        // A one-slot array lets the anonymous callback store a result that the test can read
        // afterward.
        final Boolean[] stillFollowed = new Boolean[1];
        // A second Unfollow for r3001 in event 1619 is expected to answer IsOk false, because the
        // click above already removed the follow; onFailure leaves the slot null, which also fails
        // the assertion.
        MmtRetrofitApiClient.getLiveService().Unfollow(1619, "r3001", new nl.sybelix.common.api.models.Event.livenew.FollowRequest(), new CancelableCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel m, Response response) {
                stillFollowed[0] = m.IsOk;
            }

            @Override
            public void onFailure(RetrofitError error) {
            }
        });
        settle(1500);
        assertEquals(Boolean.FALSE, stillFollowed[0]);
    }
}
